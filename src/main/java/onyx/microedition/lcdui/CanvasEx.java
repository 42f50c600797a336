/*
 * Optional canvas extras: adding and removing layer objects, reporting pointer speed per axis, and
 * telling whether speed and a background layer are available.
 */
package onyx.microedition.lcdui;

public interface CanvasEx
{

	boolean addLayer(Object foreground);

	boolean removeLayer(Object layer);

	float pointerXSpeed();

	float pointerYSpeed();

	boolean supportsSpeed();

	boolean hasBgLayer();

}
