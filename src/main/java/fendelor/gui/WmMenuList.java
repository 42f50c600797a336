package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.IMenu;
import fendelor.apps.common.IMenuCallback;

/**
 * A popup list of icon and text entries drawn on the canvas (sub menus of the menu bar, the
 * info pane's buttons). A pick goes to onItemSelected, which calls the entry's callback.
 * keyAction returns -1 for a key it does not use, -2 for a move inside the list and the index
 * of a picked entry.
 */
public class WmMenuList implements IMenu {
	private static final int BG_COLOR = 0xc0e0e0e0;
	private static final int TEXT_COLOR = 0x000000;
	private static final int DISABLED_COLOR = 0x808080;
	private static final int SELECTED_TEXT_COLOR = 0xffffff;
	private static final int CAPTION_COLOR = 0x505050;
	private static final int GAP = 4;

	public Font mFont = GuiMaster.FONT_MEDIUM;
	/** true after a pick that should close the menu */
	public boolean mHideMenu;
	/** draw no highlight (buttons) */
	public boolean mNoSelectedItem;
	public int mWidth;

	private final Vector mItems = new Vector();
	private Style mStyle;
	private int mSelected = -1;
	private int mScroll;
	private int mBorder = 2;
	private String mCaption;
	private int mMaxHeight = Integer.MAX_VALUE;
	private int mItemHeight;
	private int mX, mY;

	public Object addMenuItem(String name, String iconName, IMenuCallback callback, Object context) {
		WmImageItem item = new WmImageItem(WmImageItem.imageOnlyIfLargeIcons(iconName), name, context);
		item.mCallback = callback;
		add(item);
		return item;
	}

	public void addMenuItem(Object item) {
		add((WmImageItem) item);
	}

	public boolean removeMenuItem(Object item) {
		return remove((WmImageItem) item);
	}

	public boolean contains(Object item) {
		return mItems.contains(item);
	}

	public void updateItems() {
		doItemAutoSize();
	}

	public void invokeMenuItem(Object item) {
		onItemSelected(true, item, mItems.indexOf(item));
	}

	/** Runs the entry's callback; false when it has none. */
	public boolean onItemSelected(boolean execute, Object item, int idx) {
		WmImageItem it = (WmImageItem) item;
		if (it == null || it.mCallback == null) return false;
		if (execute) it.mCallback.onMenuItemSelected(it.mContext);
		return true;
	}

	public void add(WmImageItem item) {
		mItems.addElement(item);
		if (mSelected < 0) mSelected = 0;
	}

	/** Entries keep their order of adding whatever the second argument. */
	public void add(WmImageItem item, int flags) {
		add(item);
	}

	public void add(Image image, String text, Object context) {
		add(new WmImageItem(image, text, context));
	}

	public boolean remove(WmImageItem item) {
		boolean r = mItems.removeElement(item);
		if (mSelected >= mItems.size()) mSelected = mItems.size() - 1;
		return r;
	}

	public void removeAll() {
		mItems.removeAllElements();
		mSelected = -1;
		mScroll = 0;
	}

	public int size() {
		return mItems.size();
	}

	/** The item showing text; for a text no item shows now (e.g. "Stop Track" while "Start Track" shows), a detached item. */
	public WmImageItem getChild(String text) {
		for (int i = 0; i < mItems.size(); i++) {
			WmImageItem it = (WmImageItem) mItems.elementAt(i);
			if (text.equals(it.mText)) return it;
		}
		return new WmImageItem(null, text, null);
	}

	public int getSelectedIndex() {
		return mSelected;
	}

	public void setStyle(Style style) {
		mStyle = style;
		doItemAutoSize();
	}

	public void setBorder(int border) {
		mBorder = border;
		doItemAutoSize();
	}

	/** With show, the caption is written above the entries. */
	public void setBorder(boolean show, String caption) {
		mCaption = show ? caption : null;
		doItemAutoSize();
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	/** Measures the entries in the style's font. */
	public void doItemAutoSize() {
		if (mStyle != null && mStyle.getFont() != null) mFont = mStyle.getFont();
		int h = mFont.getHeight();
		int w = mCaption != null ? GuiMaster.FONT_SMALL.stringWidth(mCaption) : 0;
		for (int i = 0; i < mItems.size(); i++) {
			WmImageItem it = (WmImageItem) mItems.elementAt(i);
			int iw = it.mText != null ? mFont.stringWidth(it.mText) : 0;
			if (it.mImage != null) {
				iw += it.mImage.getWidth() + GAP;
				if (it.mImage.getHeight() > h) h = it.mImage.getHeight();
			}
			if (iw > w) w = iw;
		}
		mItemHeight = h + 2 * GAP;
		mWidth = w + 2 * (GAP + mBorder);
	}

	private int captionHeight() {
		return mCaption != null ? GuiMaster.FONT_SMALL.getHeight() + GAP : 0;
	}

	private int visibleRows() {
		if (mItemHeight == 0) doItemAutoSize();
		int rows = (mMaxHeight - 2 * mBorder - captionHeight()) / mItemHeight;
		if (rows < 1) rows = 1;
		return rows < mItems.size() ? rows : mItems.size();
	}

	public int getHeight() {
		return visibleRows() * mItemHeight + 2 * mBorder + captionHeight();
	}

	public int getMaximalRequiredWidth() {
		if (mWidth == 0) doItemAutoSize();
		return mWidth;
	}

	public void draw(int x, int y, Graphics g) {
		if (mItemHeight == 0) doItemAutoSize();
		mX = x;
		mY = y;
		int rows = visibleRows();
		if (mSelected >= 0) {
			if (mSelected < mScroll) mScroll = mSelected;
			if (mSelected >= mScroll + rows) mScroll = mSelected - rows + 1;
		}
		GraphicsEx.setAlphaColor(g, BG_COLOR);
		g.fillRoundRect(x, y, mWidth, getHeight(), 8, 8);
		int ty = y + mBorder;
		if (mCaption != null) {
			g.setColor(CAPTION_COLOR);
			g.setFont(GuiMaster.FONT_SMALL);
			g.drawString(mCaption, x + mBorder + GAP, ty, Graphics.TOP | Graphics.LEFT);
			ty += captionHeight();
		}
		g.setFont(mFont);
		for (int i = mScroll; i < mScroll + rows; i++) {
			WmImageItem it = (WmImageItem) mItems.elementAt(i);
			int tx = x + mBorder + GAP;
			boolean sel = i == mSelected && !mNoSelectedItem;
			if (sel) {
				g.setColor(GuiMaster.MENU_COLOR);
				g.fillRoundRect(x + mBorder, ty, mWidth - 2 * mBorder, mItemHeight, 6, 6);
			}
			if (it.mImage != null) {
				g.drawImage(it.mImage, tx, ty + mItemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				tx += it.mImage.getWidth() + GAP;
			}
			if (it.mText != null) {
				g.setColor(!it.mEnabled ? DISABLED_COLOR : sel ? SELECTED_TEXT_COLOR : TEXT_COLOR);
				g.drawString(it.mText, tx, ty + (mItemHeight - mFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			ty += mItemHeight;
		}
	}

	/** Index of the entry at the point, or -1. */
	private int itemAt(int x, int y) {
		if (mItemHeight == 0 || x < mX || x > mX + mWidth) return -1;
		int row = (y - mY - mBorder - captionHeight());
		if (row < 0) return -1;
		row /= mItemHeight;
		return row < visibleRows() ? mScroll + row : -1;
	}

	private boolean inside(int x, int y) {
		return mItemHeight != 0 && x >= mX && x <= mX + mWidth && y >= mY && y <= mY + getHeight();
	}

	private boolean pick(int idx) {
		WmImageItem it = (WmImageItem) mItems.elementAt(idx);
		if (!it.mEnabled) return false;
		mSelected = idx;
		mHideMenu = onItemSelected(true, it, idx);
		return true;
	}

	public int keyAction(int gameAction) {
		int n = mItems.size();
		if (n == 0) return -1;
		switch (gameAction) {
		case Canvas.UP:
			if (mSelected > 0) mSelected--;
			return -2;
		case Canvas.DOWN:
			if (mSelected < n - 1) mSelected++;
			return -2;
		case Canvas.FIRE:
			return pick(mSelected) ? mSelected : -2;
		default:
			return -1;
		}
	}

	public boolean pointerPressed(int x, int y) {
		mHideMenu = false;
		if (!inside(x, y)) return false;
		int idx = itemAt(x, y);
		if (idx >= 0) mSelected = idx;
		return true;
	}

	public boolean pointerDragged(int x, int y) {
		if (!inside(x, y)) return false;
		int idx = itemAt(x, y);
		if (idx >= 0) mSelected = idx;
		return true;
	}

	/** A release on an entry picks it. */
	public boolean pointerReleased(int x, int y) {
		mHideMenu = false;
		if (!inside(x, y)) return false;
		int idx = itemAt(x, y);
		if (idx >= 0) pick(idx);
		return true;
	}

	/** Back to the first entry when the menu is hidden. */
	public void release() {
		mSelected = mItems.size() > 0 ? 0 : -1;
		mScroll = 0;
	}

	/** Disabling hides the menu. */
	public void setEnabled(boolean enabled) {
		if (!enabled) release();
	}
}
