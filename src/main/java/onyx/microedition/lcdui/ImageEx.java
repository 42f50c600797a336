package onyx.microedition.lcdui;

import javax.microedition.lcdui.Image;

public interface ImageEx
{

	/** returns a gray version of the image
	 */
	Image getGrayImage();

	boolean isAlphaSupported();
}
