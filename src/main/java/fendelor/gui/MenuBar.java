/*
 * Draws a row or column of icon items in a translucent rounded box at the screen's right edge, and
 * turns pointer presses and releases into item selections that subclasses handle in
 * onMenuItemSelected. Layout is computed lazily by initSize on the first draw, while the position
 * is still 0,0, and that same pass builds each enabled item's click region. A press inside an item
 * region records mCurIdx, and a later release inside the bar passes that item to
 * onMenuItemSelected.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.map.MenuBarItem;
import fendelor.util.Icons;

public abstract class MenuBar implements Component {

	/**
	 * Size of the first item's icon, which is used as the cell size for every item.
	 */
	private int mW,mH;
	protected int mHeightTxt;
	protected int mWidthBg;
	protected boolean mEnabled;
	protected int mWidth;
	protected int mHeight;
	protected boolean mAktion;
	private int mX;
	private int mY;
	private int mCurIdx;
	private MenuBarItem[] mItems;
	/**
	 * Time of the last switch to enabled, so presses in the next 100 ms are ignored; 0 means no
	 * wait.
	 */
	private long mDelay;
	private int mAnchor;

	public MenuBar(final MenuBarItem[] items, final int anchor) {
		mAnchor = anchor;
		setMenuItems(items);
	}

	public MenuBarItem getItem(final int id) {
		for (int i = 0; i < mItems.length; i++) {
			if (mItems[i].mId == id) {
				return mItems[i];
			}
		}
		return null;
	}

	protected void setMenuItems(final MenuBarItem[] items) {
		mItems = items;

		if (mItems != null && mItems.length > 0) {
			// Only the first icon is measured, so all icons are laid out as if they had its size.
			mH = Icons.getIcon(mItems[0].mIcon).getHeight();
			mW = Icons.getIcon(mItems[0].mIcon).getWidth();
		}
		mHeight = mH;
		for (int i = 0; i < mItems.length; i++) {
			if(mItems[i] != null){
				mItems[i].clearFlag(2);
			}
		}

	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth(){
		return mWidth;
	}

	public abstract int onMenuItemSelected(MenuBarItem selectedItem);

	public void drawBg(final Graphics g) {
		if (mEnabled) {
			final int c = g.getColor();
			GraphicsEx.setAlphaColor(g, GuiMaster.DEFAULT_COLOR);

			// A top bar's box spans almost the full width (mWidthBg) with an extra icon at its
			// left, while a side bar's box covers only the item column.
			if (mAnchor == Graphics.TOP) {
				g.fillRoundRect(2, mY, mWidthBg, mHeight, 10, 10);
				g.setColor(c);
				final Image img = Icons.getIcon("apemap.png");
				g.drawImage(img, mHeight/2, mY + mHeight /2, Graphics.LEFT | Graphics.VCENTER);
			} else {
				g.fillRoundRect(mX - 2, mY, mWidth, mHeight, 10, 10);
				g.setColor(c);
			}
		}
	}

	public boolean contains(final int x, final int y) {
		// The hit area grows by a third of the bar height; mHeight 30 gives a 10 px margin. While
		// disabled, only the right-hand strip one bar height wide counts.
		final int h = mHeight/3;
		return mEnabled ? (mX - h) <= x && (mY - h) < y && y < mY + mHeight+h
				: (mX + mWidth -mHeight - h) < x && (mY - h) < y && y < mY + mHeight+h;
	}

	public boolean draw(final Graphics g) throws Exception {
		// Layout is computed on the first draw, while the position is still at its initial 0,0.
		if (mX == 0 && mY == 0) {
			initSize();
		}
		drawBg(g);
		if (mEnabled) {
			final int length = mItems.length;
			// r advances along x for a top bar and along y for a side bar, and disabled items take
			// no space.
			int r = mAnchor == Graphics.TOP ? mX:mY;
			final IGraphicsEx gTemp = g instanceof IGraphicsEx ? (IGraphicsEx)g : null;
			for (int i = 0; i < length; i++) {

				final boolean selected = i == mCurIdx;
				final MenuBarItem item = mItems[i];
				if (item.mEnabled) {
					final String name = selected ? item.getIconName() : item.getAliveIconName();
					final Image img = Icons.getIcon(name);
					if(gTemp != null){
						// The selected item is drawn opaque and the others at 170 of 255; alpha is
						// reset to 255 after the loop so later drawing is not faded.
						gTemp.setAlpha(selected ? 255 : 170);
					}
					if (mAnchor == Graphics.TOP) {
						// The selected item is drawn 4 px higher on a top bar, or 4 px further
						// left on a side bar.
						g.drawImage(img, r, selected ? mY-4 : mY, Graphics.LEFT | Graphics.TOP);
						r += mW+2;
					} else {
						g.drawImage(img, selected ? (mX - 4) : mX, r, Graphics.LEFT | Graphics.TOP);
						r += mH+2;
					}
				}
			}
			if(gTemp != null){
				gTemp.setAlpha(255);
			}
		}
		return mEnabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(final boolean en) {
		// Only a change from disabled to enabled starts the delay; any other call clears it, and
		// every call drops the current selection.
		if (en && mEnabled != en) {
			mDelay = System.currentTimeMillis();
		} else {
			mDelay = 0;
		}
		mEnabled = en;
		mAktion = false;
		mCurIdx = -1;
	}

	public int keyAction(final int type, final int key_code) {
		return -1;
	}

	public String getTxt() {
		// Returns an empty string when no item is selected.
		return mCurIdx != -1 ? mItems[mCurIdx].mTxt : "";
	}

	public void pointerPressed(final int x, final int y, final int px, final int py) {

	}

	public void pointerReleased(final int x, final int y, final int px, final int py) {

	}

	public void pointerDragged(final int x, final int y, final int px, final int py) {

	}

	public void update() {

	}

	public void initSize() {
		initSize(GuiMaster.This.getWidth(), GuiMaster.This.getHeight());
	}

	public void initSize(final int width, final int height) {

		mWidthBg = width - 4;
		mHeightTxt = GuiMaster.FONT_LARGE.getHeight();

		// Counts the enabled items, since only they take space.
		int length = 0;
		for(int i=0;i < mItems.length;i++ ){
			if(mItems[i].mEnabled){
				length++;
			}
		}

		switch (mAnchor) {
		case Graphics.TOP:
			mHeight = mH;
			// With width 240, 32 px icons and 3 enabled items: mWidth = 34 * 3 = 102 and mX = 138,
			// so the row ends at the right edge.
			mWidth = (mW + 2) * length;
			mY = 4;
			mX = width - mWidth;
			int r = mX;
			for (int i = 0; i < mItems.length; i++) {
				final MenuBarItem item = mItems[i];
				if(item.mEnabled){
					// The first item's region reaches half a bar height further left than its
					// icon.
					final int startX = (r == mX) ? (r - (mHeight/2)) : r;
					final int inset =mHeight/3;
					item.initClickRegion(startX, mY-inset, mW+r+4,mHeight+inset);
					r += mW + 2;
				}
			}
			break;
		default:
			mWidth = mW + 4;
			mHeight = (mH + 2) * length;
			// With height 320, 32 px icons and 3 enabled items: mHeight = 102 and mY = (320 - 102)
			// / 2 = 109, which centres the column vertically.
			mY = (height - mHeight) / 2;
			mX = width - mWidth;
			r = mY;
			for (int i = 0; i < mItems.length; i++) {
				final MenuBarItem item = mItems[i];
				if(item.mEnabled){
					item.initClickRegion(mX,r,width,mH+r);
					r += mH + 2;
				}
			}
			break;
		}
	}

	public boolean pointerReleased(final int x, final int y) {
		boolean result = false;
		// A release outside the bar clears flag 2 on the pressed item but keeps mCurIdx. A release
		// inside fires the selection and returns true.
		if (!contains(x, y)) {
			if(mCurIdx != -1){
				mItems[mCurIdx].clearFlag(2);
			}
		} else {
			if (mCurIdx != -1) {
				final MenuBarItem item = mItems[mCurIdx];
				onMenuItemSelected(item);
				result = true;
			}
		}
		return result;
	}

	public MenuBarItem getCurItem() {
		return (mCurIdx >= 0 && mCurIdx < mItems.length) ? mItems[mCurIdx] : null;
	}

	public boolean pointerDragged(final int x, final int y) {
		return false;
	}

	public boolean pointerPressed(final int x, final int y) {
		if (mEnabled) {
			if (contains(x, y)) {
				mCurIdx = -1;
				// Presses within 100 ms of enabling are ignored and return false.
				if (mDelay == 0 || (System.currentTimeMillis()-mDelay) > 100) {
					for (int i = 0; i < mItems.length; i++) {
						final MenuBarItem item = mItems[i];
						if(item.mEnabled){
							if (item.mClickRegion != null && item.mClickRegion.contains(x, y)) {
								
									mCurIdx = i;
									// Flag 2 is cleared for an alive item and set for any other
									// item; the press then plays a click and is consumed.
									if(item.isAlive()){
										item.clearFlag(2);
									} else {
										item.setFlag(2);
									}
								GraphicsEx.click();
								return true;
							}
						}
					}
					// If no item was hit, the delay is cleared so later presses skip the time
					// check.
					mDelay = 0;
				}
			}
		}
		return false;
	}

	public String toString() {
		return "Menu Bar";
	}

	public boolean useMapAnchor(){
		return false;
	}


}
