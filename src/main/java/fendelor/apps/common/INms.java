package fendelor.apps.common;

/** The message (NMS) service of the application. */
public interface INms {
}
