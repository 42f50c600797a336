/*
 * Lets a subclass's draw either paint straight onto the target Graphics at an offset, or be
 * rendered once into a cached image that is then drawn at that offset.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a part directly, or (buffered) once into an image that is reused until reset().
 */
public abstract class BufferedDrawer {
	private final boolean mBuffered;
	private Image mBuffer;
	private boolean mBufferSelected;

	public BufferedDrawer(boolean buffered) {
		mBuffered = buffered;
	}

	protected abstract void draw(int x, int y, boolean selected, Graphics g) throws Exception;

	public void draw(boolean selected, Graphics g, int x, int y, int width, int height) throws Exception {
		// Unbuffered drawers, and a zero or negative width or height, draw in place at x, y.
		if (!mBuffered || width <= 0 || height <= 0) {
			draw(x, y, selected, g);
			return;
		}
		// The cache is rebuilt when the selected state or the size changes, so 40x20 followed by
		// 40x24 draws again. Calling reset forces a redraw on the next call.
		if (mBuffer == null || mBufferSelected != selected || mBuffer.getWidth() != width
				|| mBuffer.getHeight() != height) {
			mBuffer = GraphicsImage.createImage(width, height, true);
			mBufferSelected = selected;
			draw(0, 0, selected, mBuffer.getGraphics());
		}
		g.drawImage(mBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void reset() {
		mBuffer = null;
	}
}
