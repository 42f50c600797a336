package fendelor.map;

import fendelor.gui.WmMenuList;
import fendelor.util.Region;

/**
 * An icon of a menu bar (main menu, hot icons) with its sub menu. Flags: 1 and 2 show the item
 * in the main menu, 2 also marks a hot icon as switched on, 4 opens the sub menu, 8 shows the sub
 * menu without invoking the item, 16 hot icon, 32 anchored at the right edge.
 */
public class MenuBarItem {
	public int mId;
	public String mIcon;
	public String mTxt;
	public int mFlags;
	public boolean mEnabled = true;
	public MenuBarPane mStyle;
	public WmMenuList mSubMenu;
	public Region mClickRegion;

	public MenuBarItem(int id, String icon, String txt, int flags) {
		mId = id;
		mIcon = icon;
		mTxt = txt;
		mFlags = flags;
	}

	public boolean getFlag(int flag) {
		return (mFlags & flag) != 0;
	}

	public void setFlag(int flag) {
		mFlags |= flag;
	}

	public void clearFlag(int flag) {
		mFlags &= ~flag;
	}

	public boolean isAlive() {
		return getFlag(2);
	}

	public boolean isHotIcon() {
		return getFlag(16);
	}

	public boolean isAnchorRightItem() {
		return getFlag(32);
	}

	public String getIconName() {
		return mIcon;
	}

	public String getIconNameDeselected() {
		return mIcon;
	}

	public String getAliveIconName() {
		return mIcon;
	}

	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	public WmMenuList getMenu() {
		return mSubMenu;
	}

	public void setMenu(WmMenuList menu) {
		mSubMenu = menu;
		if (menu != null && mStyle != null) {
			menu.setStyle(mStyle);
		}
	}

	public void initClickRegion(int x1, int y1, int x2, int y2) {
		mClickRegion = new Region(x1, y1, x2, y2);
	}

	public String toString() {
		return mTxt;
	}
}
