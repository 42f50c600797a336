package onyx.microedition.lcdui;

/**
 * A layer of a canvas: its place in the stack (lower values lie below) and whether it shows.
 */
public interface ILayerPos
{

	int getLayerZPosition();

	boolean isVisible();
}
