package fendelor.map;

/**
 * An input event for the native 3D view, the parameter of GLMap.nativeSendEvent.
 */
public class IrrlichtEvent
{
}
