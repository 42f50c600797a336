package fendelor.statistic.gui.renderitems;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.GraphicsEx;

/**
 * The overlay's panel; it lays out the control buttons (left column), the value pages and the page
 * number strip (bottom) inside its frame.
 */
public class Background {
	private static final int PAGE_NUMBER_HEIGHT = 12;
	private int mX1, mY1, mX2, mY2;
	private int mButtonSize;
	private int mMenuButtonSize;
	private int mColour;
	private boolean mEnabled;

	public Background() {
	}

	public void setFrame(int x1, int y1, int x2, int y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	public void setButtonSize(int size) {
		mButtonSize = size;
	}

	/** A negative size raises the panel by its amount, above the menu button. */
	public void setMenuButtonSize(int size) {
		mMenuButtonSize = size;
	}

	public void setMoveable(boolean moveable) {
	}

	public void setBGColour(int argb) {
		mColour = argb;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	private int bottom() {
		return mY2 + Math.min(0, mMenuButtonSize);
	}

	private int top() {
		return mY1 + Math.min(0, mMenuButtonSize);
	}

	public boolean contains(int x, int y) {
		return x >= mX1 && x < mX2 && y >= top() && y < bottom();
	}

	public void draw(Graphics g) {
		if (mEnabled) {
			GraphicsEx.setAlphaColor(g, mColour);
			g.fillRect(mX1, top(), mX2 - mX1, bottom() - top());
		}
	}

	public int[] getControlFramePosition() {
		return new int[] { mX1, top(), mX1 + mButtonSize + 8, bottom() };
	}

	public int[] getStatisticImageFramePosition() {
		return new int[] { mX1 + mButtonSize + 8, top(), mX2, bottom() - PAGE_NUMBER_HEIGHT };
	}

	public int[] getPageNumberFramePosition() {
		return new int[] { mX1 + mButtonSize + 8, bottom() - PAGE_NUMBER_HEIGHT, mX2, bottom() };
	}
}
