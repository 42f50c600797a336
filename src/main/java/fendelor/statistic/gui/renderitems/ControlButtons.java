/*
 * Two stacked buttons in the overlay's left column. Hit tests split the frame at its vertical
 * middle, and a tap counts only when press and release land on the same half. The last tapped
 * index is kept for getButtonIdx. The lower icon is chosen at each draw from
 * StatisticProvider.isStarted.
 */
package fendelor.statistic.gui.renderitems;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.statistic.StatisticProvider;

/**
 * The overlay's two buttons in a column: settings (index 1) on top, start/stop (index 2) below;
 * the start/stop icon follows the provider's state.
 */
public class ControlButtons {
	private int[] mFrame = new int[4];
	private Image mStart, mStop, mProperty;
	private boolean mEnabled;
	private int mPressed;
	private int mButtonIdx;

	public ControlButtons() {
	}

	public void setFrame(int[] frame) {
		mFrame = frame;
	}

	public void setStartButton(Image img) {
		mStart = img;
	}

	public void setStopButton(Image img) {
		mStop = img;
	}

	public void setPropertyButton(Image img) {
		mProperty = img;
	}

	public void setMoveable(boolean moveable) {
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * Returns 0 for no button. For the frame {0,10,40,110} the middle is 60, so y 59 gives 1 and y
	 * 60 gives 2.
	 */
	private int buttonAt(int x, int y) {
		if (!mEnabled || x < mFrame[0] || x >= mFrame[2] || y < mFrame[1] || y >= mFrame[3]) {
			return 0;
		}
		return y < (mFrame[1] + mFrame[3]) / 2 ? 1 : 2;
	}

	public void draw(Graphics g) {
		if (!mEnabled) {
			return;
		}
		int cx = (mFrame[0] + mFrame[2]) / 2, mid = (mFrame[1] + mFrame[3]) / 2;
		// Each icon is centred in its half: at 35 and 85 in that example.
		drawButton(g, mProperty, cx, (mFrame[1] + mid) / 2);
		drawButton(g, StatisticProvider.getInstance().isStarted() ? mStop : mStart, cx, (mid + mFrame[3]) / 2);
	}

	private void drawButton(Graphics g, Image img, int cx, int cy) {
		if (img != null) {
			g.drawImage(img, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean pointerPressed(int x, int y) {
		mPressed = buttonAt(x, y);
		return mPressed != 0;
	}

	/** @return true when the release is on the button that was pressed. */
	public boolean pointerReleased(int x, int y) {
		// mButtonIdx keeps the last hit; a miss does not clear it.
		int b = buttonAt(x, y);
		boolean hit = b != 0 && b == mPressed;
		mPressed = 0;
		if (hit) {
			mButtonIdx = b;
		}
		return hit;
	}

	public int getButtonIdx() {
		return mButtonIdx;
	}
}
