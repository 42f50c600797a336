package onyx.microedition.lcdui;

import javax.microedition.lcdui.Image;

public interface IGraphicsEx
{

	void setRotationCentered(float angle);

	void setScaleCentered(float scale);

	void setFilterBitmap(boolean filter);

	/** zeichnet ein skaliertes bild
	 * @param img
	 * @param xOffset
	 * @param yOffset
	 * @param destx
	 * @param desty
	 * @param showCircle
	 */
	void drawImageScaled(Image img, int xOffset, int yOffset, int destx, int desty, boolean showCircle);

	void restoreState();

	void saveState();

	boolean hasAlphaSupport();

	void setAlpha(int i);
}
