package fendelor.gui;

import javax.microedition.lcdui.Graphics;

/**
 * A panel drawn translucent when the "transparency" setting is on and the device has alpha,
 * else opaque.
 */
public class TransparentRectangle {
	private static boolean sUseTransparency = true;
	private final boolean mAlphaSupport;
	private int mColor;

	public TransparentRectangle(boolean unused, boolean alphaSupport) {
		mAlphaSupport = alphaSupport;
	}

	public static void setUseTransparency(boolean use) {
		sUseTransparency = use;
	}

	public void setColor(int argb) {
		mColor = argb;
	}

	public void draw(Graphics g, int x, int y, int width, int height) {
		if (sUseTransparency && mAlphaSupport) {
			GraphicsEx.setAlphaColor(g, mColor);
		} else {
			g.setColor(mColor & 0xffffff);
		}
		g.fillRect(x, y, width, height);
	}
}
