/*
 * Draws the shown statistic values as pages of cells and turns pages on horizontal swipes.
 * createTable collects the keys StatisticProperty marks as shown. Every change of page or page
 * count is pushed to the registered PageNumberDisplay. draw reads current values from
 * StatisticProvider on each paint, building the table first if it was never built. A page turn
 * sets mChanged and the next draw clears it.
 */
package fendelor.statistic.gui.renderitems;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.gui.StatisticProperty;
import fendelor.util.Icons;
import fendelor.util.VectorNS;

/**
 * The pages of statistic values: a grid of cells (2x2 in portrait, 3x2 in landscape) with icon,
 * name and value. A swipe or swap() turns the page.
 */
public class StatisticValueImg {
	/**
	 * Minimum horizontal travel in pixels, from press to release, that counts as a swipe.
	 */
	private static final int SWIPE = 30;
	public boolean mChanged;

	private CanvasLayer mLayer;
	private int[] mFrame = new int[4];
	/**
	 * 1 gives 4 cells per page; any other value gives 6.
	 */
	private int mViewMode = 1;
	private int mBGColour = 0xFFFFFF;
	private boolean mShortName;
	private Font mFont = GuiMaster.FONT_SMALL;
	private boolean mEnabled;
	private PageNumberDisplay mObserver;
	private VectorNS mKeys;
	private int mPage;
	private boolean mHolding;
	private int mPressX;

	public StatisticValueImg(CanvasLayer layer) {
		mLayer = layer;
	}

	public void setFrame(int[] frame) {
		mFrame = frame;
	}

	public void setViewMode(int mode) {
		mViewMode = mode;
		// Rebuilt because the page count depends on the cells per page.
		createTable();
	}

	public void setBGColour(int c) {
		mBGColour = c;
	}

	public void setMoveable(boolean moveable) {
	}

	public void setShortName(boolean s) {
		mShortName = s;
	}

	public void setFontSize(int size) {
		// Sizes up to 10 map to the small font, up to 15 to medium, and larger sizes to large.
		mFont = size <= 10 ? GuiMaster.FONT_SMALL : size <= 15 ? GuiMaster.FONT_MEDIUM : GuiMaster.FONT_LARGE;
	}

	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	public void registerObserver(PageNumberDisplay observer) {
		mObserver = observer;
		notifyObserver();
	}

	private int cellsPerPage() {
		return mViewMode == 1 ? 4 : 6;
	}

	private int pages() {
		// Ceiling division with at least one page: 8 keys at 6 per page give (8 + 5) / 6 = 2, and
		// no keys still give 1.
		return mKeys == null ? 1 : Math.max(1, (mKeys.size() + cellsPerPage() - 1) / cellsPerPage());
	}

	private void notifyObserver() {
		if (mObserver != null) {
			mObserver.update(mPage, pages());
		}
	}

	/** Collects the values to show, as chosen in StatisticProperty. */
	public void createTable() {
		VectorNS keys = new VectorNS();
		StatisticProvider p = StatisticProvider.getInstance();
		for (int i = 0; i < p.size(); i++) {
			if (StatisticProperty.isShown(i)) {
				keys.addElement(new Integer(i));
			}
		}
		mKeys = keys;
		// If the current page is beyond the new count, for example after values were hidden, it
		// falls back to the first page.
		if (mPage >= pages()) {
			mPage = 0;
		}
		notifyObserver();
	}

	/** Turns to the next page. */
	public void swap() {
		turn(1);
	}

	private void turn(int d) {
		// Adding pages() keeps the sum non-negative, so going back from page 0 of 2 gives (0 - 1 +
		// 2) % 2 = 1.
		mPage = (mPage + d + pages()) % pages();
		mChanged = true;
		notifyObserver();
		repaint();
	}

	public boolean isAnimated() {
		return false;
	}

	public boolean isHolding() {
		return mHolding;
	}

	private boolean inFrame(int x, int y) {
		return mEnabled && x >= mFrame[0] && x < mFrame[2] && y >= mFrame[1] && y < mFrame[3];
	}

	public boolean pointerPressed(int x, int y) {
		// Only a press inside the enabled frame starts holding; pointerDragged just reports that
		// state.
		mHolding = inFrame(x, y);
		mPressX = x;
		return mHolding;
	}

	public boolean pointerDragged(int x, int y) {
		return mHolding;
	}

	public boolean pointerReleased(int x, int y) {
		if (!mHolding) {
			return false;
		}
		mHolding = false;
		// A move of more than SWIPE pixels to the right shows the previous page and one to the
		// left shows the next. A shorter move is still consumed.
		if (x - mPressX > SWIPE) {
			turn(-1);
		} else if (mPressX - x > SWIPE) {
			turn(1);
		}
		return true;
	}

	public void repaint() {
		mLayer.repaint();
	}

	public void draw(Graphics g) {
		if (!mEnabled) {
			return;
		}
		if (mKeys == null) {
			createTable();
		}
		mChanged = false;
		// There are always two rows, with 2 or 3 columns. Cell c sits at column c % cols and row c
		// / cols, so with 6 cells c = 4 is column 1, row 1.
		int cols = cellsPerPage() / 2;
		int cw = (mFrame[2] - mFrame[0]) / cols, ch = (mFrame[3] - mFrame[1]) / 2;
		StatisticProvider p = StatisticProvider.getInstance();
		Font small = GuiMaster.FONT_SMALL;
		for (int c = 0; c < cellsPerPage(); c++) {
			int i = mPage * cellsPerPage() + c;
			// The last page may be only partly filled.
			if (i >= mKeys.size()) {
				break;
			}
			AStatisticValue v = p.getStatisticValue(((Integer) mKeys.elementAt(i)).intValue());
			int x = mFrame[0] + (c % cols) * cw + 2, y = mFrame[1] + (c / cols) * ch + 2;
			g.setColor(mBGColour);
			g.fillRect(x, y, cw - 4, ch - 4);
			int tx = x + 2;
			Image icon = Icons.getIcon(v.getIcon());
			if (icon != null) {
				g.drawImage(icon, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
				tx += icon.getWidth() + 2;
			}
			String name = v.getName();
			// Short names drop everything from " (" on, so "Entfernung (km)" shows as
			// "Entfernung".
			if (mShortName && name.indexOf(" (") > 0) {
				name = name.substring(0, name.indexOf(" ("));
			}
			g.setColor(0x404040);
			g.setFont(small);
			g.drawString(name, tx, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.setFont(mFont);
			// The value is anchored at the lower right of the cell, in the chosen font.
			g.drawString(v.getFormattedValue(), x + cw - 8, y + ch - 6, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
