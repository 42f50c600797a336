package fendelor.util;

/** Turns an object into the text shown for it (InfoPane.setText). */
public abstract class Format {
	public abstract String parseObject(Object obj);
}
