package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

/**
 * An off-screen ARGB image to draw on; createImage() hands it out.
 */
public class GraphicsImage {
	/** alpha of an icon that is not selected */
	private static final int DIMMED = 0xa0;
	private final Image mImage;
	private final Graphics mGraphics;

	public GraphicsImage(int width, int height) {
		mImage = Image.createImage(width, height);
		mGraphics = mImage.getGraphics();
	}

	/** Clears the image to transparent. */
	public void initAlpha() {
		mImage.mBitmap.eraseColor(0);
	}

	public void setAlphaColor(int argb) {
		GraphicsEx.setAlphaColor(mGraphics, argb);
	}

	public void setColor(int rgb) {
		mGraphics.setColor(rgb);
	}

	public void fillRect(int x, int y, int width, int height) {
		mGraphics.fillRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		mGraphics.drawLine(x1, y1, x2, y2);
	}

	public void drawArc(int x, int y, int width, int height, int start, int arc) {
		mGraphics.drawArc(x, y, width, height, start, arc);
	}

	public void fillArc(int x, int y, int width, int height, int start, int arc) {
		mGraphics.fillArc(x, y, width, height, start, arc);
	}

	public Image createImage() {
		return mImage;
	}

	/** A mutable image; with alpha it starts transparent. */
	public static Image createImage(int width, int height, boolean alpha) {
		Image img = Image.createImage(width, height);
		if (alpha) img.mBitmap.eraseColor(0);
		return img;
	}

	/** Draws an icon, full when selected and dimmed otherwise. */
	public static void drawImageEx(Graphics g, Image img, int x, int y, int anchor, boolean selected) {
		if (!selected && g instanceof IGraphicsEx) {
			IGraphicsEx gex = (IGraphicsEx) g;
			gex.setAlpha(DIMMED);
			g.drawImage(img, x, y, anchor);
			gex.setAlpha(0xff);
		} else {
			g.drawImage(img, x, y, anchor);
		}
	}
}
