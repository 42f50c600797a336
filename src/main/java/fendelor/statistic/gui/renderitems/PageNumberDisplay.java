package fendelor.statistic.gui.renderitems;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.CanvasLayer;

/**
 * One dot per page of the value pages, the current one in the active colour.
 */
public class PageNumberDisplay {
	private int[] mFrame = new int[4];
	private int mActive = 0x454545, mInactive = 0xFFFFFF;
	int mPages = 1;
	int mPage;

	public PageNumberDisplay(CanvasLayer layer) {
	}

	public void setFrame(int[] frame) {
		mFrame = frame;
	}

	public void setMoveable(boolean moveable) {
	}

	public void setActivePageColor(int c) {
		mActive = c;
	}

	public void setInactivePageColor(int c) {
		mInactive = c;
	}

	/** Called by the value pages when the page or the page count changes. */
	void update(int page, int pages) {
		mPage = page;
		mPages = pages;
	}

	public void draw(Graphics g) {
		if (mPages < 2) {
			return;
		}
		int d = Math.max(4, (mFrame[3] - mFrame[1]) / 2);
		int cx = (mFrame[0] + mFrame[2]) / 2 - mPages * d;
		int cy = (mFrame[1] + mFrame[3]) / 2;
		for (int i = 0; i < mPages; i++) {
			g.setColor(i == mPage ? mActive : mInactive);
			g.fillArc(cx + i * 2 * d, cy - d / 2, d, d, 0, 360);
		}
	}
}
