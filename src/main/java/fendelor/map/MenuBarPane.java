/*
 * Draws a bottom menu bar of icon items and handles key and touch input for it. Each item may
 * carry a WmMenuList sub menu that pops up above it while flag 4 or 8 is set. Items that do not
 * fit are split into a second pane, and MoveAnimation slides between the two panes by writing
 * mScrollPosX. That animation also drives draw() and toggles mNextPane when it is released. draw()
 * refreshes each item's click region, and the pointer handlers hit-test against those regions, so
 * a press only finds items that have already been drawn once. Subclasses decide what choosing an
 * item does in onMenuItemSelected.
 */
package fendelor.map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Animation;
import fendelor.gui.AnimationValueTranslator;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.gui.ICanvasLayer;
import fendelor.gui.LayerCanvas;
import fendelor.gui.Style;
import fendelor.gui.WmMenuList;
import fendelor.util.Icons;
import fendelor.util.Region;

public abstract class MenuBarPane implements Component, Style{
    /**
     * Item that switches between the two panes when pressed. next() and previous() step over it,
     * and hasNextItems() does not count it.
     */
    public MenuBarItem mNextBackItem = new MenuBarItem(NEXT_ID, "next.png", "Position", 33);
    /**
     * Two ARGB rows of mWidth pixels each, all set to 0xc0e0e0e0. Without alpha support they are
     * stamped by drawRGB, two rows at a time, to paint the bar.
     */
    private int[] mPanel;
    /**
     * Number of left-anchored items on the first pane. Items at this index and above belong to the
     * second pane.
     */
    private int mMaxItems;
    /**
     * Bar height, taken from the first item's icon in setMenuItems.
     */
    private int mH;
    /**
     * Item width, first taken from the first icon. draw() later overwrites it with the width of
     * each image it draws.
     */
    private int mW;
    public Font mFont = GuiMaster.FONT_LARGE;
    /**
     * Index into mItems of the selected item. Callers assume it stays within the array.
     */
    private int mCurIdx;
    protected boolean mEnabled;
    /**
     * Snapshot of hasNextItems() taken on each press. It gates drag scrolling and lets an item
     * show as selected while mIsNewVisible is set.
     */
    boolean mHasNextItems;
    private MenuBarItem[] mItems;
    /**
     * Horizontal shift of the items. While animating it is the displacement from the current pane.
     * At rest it is 0 on the first pane and mWidth on the second.
     */
    protected int mScrollPosX;
    protected int mScrollPosY;
    protected boolean mIsNew;
    /**
     * Set when the pane goes from disabled to enabled. While set, the selection is not highlighted
     * (unless mHasNextItems) and no sub menu shows (unless in options mode). Key and pointer input
     * clears it.
     */
    protected boolean mIsNewVisible;
    /**
     * True while a MoveAnimation owns drawing. draw() then skips the background, the sub menus and
     * the click-region updates.
     */
    public boolean mInAnimation;
    protected int mHeight;
    protected int mWidth;
    /**
     * Position of the first item in pixels.
     * By default 0.
     */
    protected int mXOffset;
    /**
     * Bar origin, recomputed at the start of drawBg() and draw(). contains() and new animations
     * read it.
     */
    private int mX;
    private int mY;
    public static final int MENU_EVENT_PROCESSED = 999999999;
    public static final int NEXT_ID = 6;
    /**
     * Options mode: only item 0 is drawn, hit-tested and selected, and incrementCurIdx ignores its
     * offset.
     */
    protected boolean mShowOptions;
    /**
     * True while the second pane (items from mMaxItems on) is shown.
     */
    protected boolean mNextPane;

    /**
     * setMenuItems runs before mPanel is allocated because it needs only mWidth and the icons.
     * mPanel holds two rows because draw calls stamp a two-row strip with scanlength mWidth.
     */
    public MenuBarPane(MenuBarItem[] items, int w, int h) {
        mHeight = h;
        mWidth = w;
        setMenuItems(items);
        mPanel = new int[mWidth * 2];
        for (int i = 0; i < mPanel.length; i++) {
            mPanel[i] = 0xc0e0e0e0;
        }
    }
    /**
     * Default handler for a choice in a sub menu. It hands the choice back to the list with true
     * and reports it handled.
     */
    protected boolean onSubMenuItemSelected(MenuBarItem item, WmMenuList sub_menu, Object sub_menu_item, int sub_menu_item_idx) {
        sub_menu.onItemSelected(true, sub_menu_item, sub_menu_item_idx);
        return true;
    }
    /**
     * Enabling options mode also returns to the first pane at index 0. It calls incrementCurIdx(0)
     * before the flag is set, so the old item's flag 4 is still cleared.
     */
    public void showOptions(boolean b) {
        if(b) {
            mNextPane = false;
            mCurIdx = 0;
            mScrollPosX = 0;
            incrementCurIdx(0);
        }
        mShowOptions = b;
    }
    /**
     * Resets to the first pane without running an animation. incrementCurIdx(0) closes the old sub
     * menu and enables item 0's sub menu.
     */
    public void setFirstPane() {
        mNextPane = false;
        mCurIdx = 0;
        mScrollPosX = 0;
        incrementCurIdx(0);
    }
    @Override
    public void setFont(Font f) {
        mFont = f;
        if(mItems != null) {
            for (int i = 0; i < mItems.length; i++) {
                WmMenuList list = mItems[i].getMenu();
                if(list != null && list.mFont != f) {
                    list.doItemAutoSize();
                }
            }
        }
    }
    @Override
    public Font getFont() {
        return mFont;
    }
    public static boolean isMenuKey(int keyCode) {
        return keyCode == ICanvasLayer.SOFT1 || keyCode == ICanvasLayer.SOFT2;
    }
    public boolean isSubMenuVisible() {
        // The sub menu counts as visible only when the current item has one and flag 4 or 8 is
        // set. A freshly enabled pane also hides it, except in options mode.
        WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
        return (!mIsNewVisible || mShowOptions) 
        	&& sub_menu != null 
        	&& (mItems[mCurIdx].getFlag(4) 
        		|| mItems[mCurIdx].getFlag(8));
    }
    public MenuBarItem getItem(int id) {
        for (int i = 0; i < mItems.length; i++) {
            if(mItems[i].mId == id) {
                return mItems[i];
            }
        }
        return null;
    }
    /**
     * Sizing example: a bar 240 wide with 40 px icons gives mMaxItems = 6. With alpha support and
     * 3 items, 6 - 2 >= 3, so the bar is centred: mXOffset = (240 - 120) / 2 = 60 and mMaxItems =
     * 3. Otherwise 6 * 40 + 13 * 2 = 266 > 236, so mMaxItems drops to 5. With null or empty items,
     * mMaxItems stays 0 and the array is stored as given.
     */
    protected void setMenuItems(MenuBarItem[] items) { 
        boolean alignMenuBarCentered = false;
        mXOffset = 0;
        mMaxItems = 0;
        if(items != null && items.length > 0) {
            mH = Icons.getIcon(items[0].mIcon).getHeight();
            mW = Icons.getIcon(items[0].mIcon).getWidth();
            mMaxItems = mWidth / mW;

            if(mMaxItems - 2 >= items.length 
                && GuiMaster.ALPHA_SUPPORT) {
                alignMenuBarCentered = true;
            }
            if(alignMenuBarCentered) {
                mXOffset = (mWidth - items.length * mW) / 2;
                mMaxItems = items.length;
            } else {
                if(mMaxItems * mW + mW / 3 * 2 > mWidth - 4) {
                    mMaxItems--;
                }
            }
            // Items are rebound to this style and their sub menus are re-attached only when a
            // different array is passed in.
            if(mItems != items) {
                for (int i = 0; i < items.length; i++) {
                    MenuBarItem it = items[i];
                    it.mStyle = this;
                    if(it.mSubMenu != null) {
                        it.setMenu(it.mSubMenu);
                    }
                    // preload the deselected icon
                    Icons.getIcon(it.getIconNameDeselected());
                }
            }
        }
        mItems = items;
    }
    /**
     * Overrides the computed pane size. Zero or negative values are ignored.
     */
    public void setPanelSize(int maxItems) {
        if(maxItems > 0) {
            mMaxItems = maxItems;
        }
    }
    /**
     * A new Region is allocated only when the bounds change, so redrawing every frame does not
     * create garbage.
     */
    public void initClickRegion(MenuBarItem item, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY) {
        if(item.mClickRegion == null ||
        item.mClickRegion.mTopLeftX != topLeftX ||
        item.mClickRegion.mTopLeftY != topLeftY ||
        item.mClickRegion.mBottomRightX != bottomRightX ||
        item.mClickRegion.mBottomRightY != bottomRightY) {

            item.mClickRegion = new Region(topLeftX, topLeftY, bottomRightX, bottomRightY);
        }
    }
    /**
     * The bar starts at mXOffset. Its width is mWidth - 2 * mXOffset + mMaxItems + 6.
     */
    private void drawBg(Graphics g) {
        mY = mHeight - mH;
        mX = mXOffset;
        int xl = mX + 4;
        int xr = mWidth - 2 * mXOffset + mMaxItems + 6;
         if(GuiMaster.ALPHA_SUPPORT) {
             GraphicsEx.setAlphaColor(g, 0xc0e0e0e0);
             // When every item fits on one pane, the rounded fill is drawn with edge lines inset 4
             // px at both ends, and the method returns early. Otherwise a square fill falls
             // through to the full-width lines below.
             if(mMaxItems >= mItems.length) {
                 g.fillRoundRect(mX, mY - 3, xr, mH, 10, 10);
                 g.setColor(0x00e0e0e0);
                 g.drawLine(xl, mY - 3, xl + (xr - 8), mY - 3);
                 g.drawLine(xl, mY + mH - 3, xl + (xr - 8), mY + mH - 3);
                 return;
             } else {
                 g.fillRect(mX, mY - 3, xr, mH);
             }
         } else {
             // The buffer is rebuilt when initSize has changed the width since it was allocated.
             if(mPanel.length != mWidth * 2) {
                 mPanel = new int[mWidth * 2];
                 for (int i = 0; i < mPanel.length; i++) {
                     mPanel[i] = 0xc0e0e0e0;
                 }
             }
             // Each pass paints a 2-row strip, mWidth - 6 wide and 3 px in from the left. For
             // example, mH = 40 gives 20 strips.
             for (int i = 0; i < mH; i+=2) {
                 g.drawRGB(mPanel, 0, mWidth, mX + 3, mY + i - 2, mWidth - 6, 2, true);
             }
         }

         g.setColor(0x00e0e0e0);
         g.drawLine(mX, mY - 3, mX + (xr), mY - 3);
         g.drawLine(mX, mY + mH - 3, mX + xr, mY + mH - 3);

    }
	/**
	 * Left-anchored items are laid out rightward from xl, and right-anchored items leftward from
	 * xr. A selected icon is drawn 4 px higher (bottom at mHeight - 6 instead of mHeight - 2). The
	 * last item's position is kept so its sub menu can be placed above it.
	 */
	public boolean draw(Graphics g) throws Exception { 
        mY = mHeight - mH;
        mX = mXOffset;
        int xl = mX;
        int xr = mWidth - mXOffset;

        // While animating, MoveAnimation draws or restores the background itself.
        if(!mInAnimation) {
            drawBg(g);
        }

        int len = mItems.length;
        if(mShowOptions) {
            mCurIdx = 0;
            len = 1;
        }
        for (int i = 0; i < len; i++) {
            MenuBarItem item = mItems[i];
            // Items without flag 3 take no space and lose their click region, so pointer presses
            // cannot hit them.
            if(!item.getFlag(3)) {
                item.mClickRegion = null;
                continue;
            }
            Image img;
            // A freshly enabled bar shows no highlight unless a second pane exists.
            boolean selected = i == mCurIdx && (mHasNextItems || !mIsNewVisible);

            int last_item_pos_x;
            int last_item_width;
            int last_item_pos_y;
            // A hot icon swaps between the selected and deselected image. Other right-anchored
            // icons are rotated 180° on the second pane and keep their old click region while
            // animating.
            if(item.isAnchorRightItem()) { 
                if(item.isHotIcon()) {
                    img = Icons.getIcon
                    (selected ? item.getIconName() : item.getIconNameDeselected());
                    g.drawImage(img, xr - 4, selected ? mHeight - 6 : mHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    initClickRegion(item, xr - 3 - img.getWidth(), mHeight - 6 - img.getHeight(), xr, mHeight);
                } else {
                    img = Icons.getIcon(item.getIconName());
                    if(mInAnimation) {
                        selected = false;
                    } else {
                        initClickRegion(item, xr - 10 - img.getWidth(), mHeight - 6 - img.getHeight(), xr, mHeight);
                    }
                    if(mNextPane) {
                        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, 
                            xr - 4, selected ? mHeight - 6 : mHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        g.drawImage(img, xr - 4, selected ? mHeight - 6 : mHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                mW = img.getWidth();
                last_item_pos_x = xr - 3;
                last_item_width = mW; 
                last_item_pos_y = mHeight - 3 - img.getHeight();
                xr = xr - (mW + 1);
            } else {
                img = Icons.getIcon(item.getIconName());
                // Second-pane items restart at the left edge, so they take the same slots as
                // first-pane items.
                if(i == mMaxItems) {
                    xl = mX;
                }

                // During the slide the current pane moves by mScrollPosX and the other pane is
                // drawn one mWidth away. For example, with width 240 moving forward at scroll 100,
                // first-pane items sit 100 px right and second-pane items sit 140 px left of their
                // slots.
                if(mInAnimation) {
                    if(i < mMaxItems) {
                        if(mNextPane) {
                            g.drawImage(img, xl + 3 + mScrollPosX + mWidth, mHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(img, xl + 3 + mScrollPosX, mHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    } else {
                        if(mNextPane) {
                            g.drawImage(img, xl + 3 + mScrollPosX, mHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(img, xl + 3 + mScrollPosX - mWidth, mHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                } else {
                    // At rest, only the shown pane's items are drawn and get click regions. On the
                    // second pane mScrollPosX is mWidth, so the subtraction cancels it.
                    if(mNextPane) {
                        if(i >=  mMaxItems) {
                            GraphicsImage.drawImageEx(g, img, xl + 3 + mScrollPosX - mWidth, 
                                selected ? mHeight - 6 : mHeight - 2, Graphics.BOTTOM | Graphics.LEFT, selected);
                            initClickRegion(item, xl + 3, mHeight - 6 - img.getHeight(), xl + 3 + img.getWidth(), mHeight);
                        }
                    } else {
                        if(i < mMaxItems) {
                            GraphicsImage.drawImageEx(g, img, xl + 3 + mScrollPosX, 
                                selected ? mHeight - 6 : mHeight - 2, Graphics.BOTTOM | Graphics.LEFT, selected);
                            initClickRegion(item, xl + 3, mHeight - 6 - img.getHeight(), xl + 3 + img.getWidth(), mHeight);
                        }
                    }
                }
                mW = img.getWidth();
                last_item_pos_x = xl+3;
                last_item_width = mW;
                last_item_pos_y = mHeight - 3 - img.getHeight();
                xl = xl + (mW + 1);
            }

            if(selected && !mInAnimation) {
                WmMenuList sub_menu = mItems[i].mSubMenu;
                if(sub_menu == null) {
                    continue;
                }
                if(mItems[i].getFlag(4)
                    || mItems[i].getFlag(8)) {

                    int off;
                    // off is one fiftieth of the larger side. For example, 240x320 gives 6 px of
                    // border and gap.
                    if(mWidth > mHeight) {
                        off = mWidth / 50;
                    } else {
                        off = mHeight / 50;
                    }
                    // If the list would run past the right edge, its right edge is lined up with
                    // the item's right edge. If there is not enough room for that, it starts at 0.
                    // Either way it is then clamped to off.
                    if(mWidth < last_item_pos_x + sub_menu.getMaximalRequiredWidth()) {
                        if(last_item_pos_x + last_item_width >= sub_menu.mWidth) {
                            last_item_pos_x = (last_item_pos_x + last_item_width) - (sub_menu.mWidth);
                        } else {
                            last_item_pos_x = 0;
                        }
                    }
                    if(last_item_pos_x < off) {
                        last_item_pos_x = off;
                    }
                    sub_menu.setBorder(off); 
                    // Limits the list height to the space above the item, less the arrow image
                    // height and 30 px.
                    sub_menu.setMaxHeight(last_item_pos_y - MapSymbols.UP_ARROW.getHeight() - 10 - 20);
                    int sub_menu_pos_y = last_item_pos_y - sub_menu.getHeight() - (off);
                    sub_menu.draw(last_item_pos_x, sub_menu_pos_y, g);
                } else {
                    // The current item has a sub menu but flag 4 and 8 are clear, so the sub menu
                    // is released.
                    sub_menu.release();
                }
            }
        }
        return true;
	}

    public boolean isEnabled() {
        return mEnabled;
    }
    /**
     * mIsNewVisible is set only on a disabled-to-enabled transition. Clearing mPointerPressedX
     * ends any drag in progress.
     */
    public void setEnabled(boolean en) {
        mPointerPressedX = 0;
        if(!mEnabled && en) {
            mIsNewVisible = true;
        } else {
            mIsNewVisible = false;
        }
        setEnabledInternal(en);
    }
    /**
     * Unlike setEnabled, this never sets mIsNewVisible, so MoveAnimation can toggle the pane
     * without marking it new. Disabling releases every sub menu.
     */
    protected void setEnabledInternal(boolean en) {
        if(mEnabled || !en) {
            mIsNewVisible = false;
        }
        mEnabled = en;
        if(!en) {
            for (int i = 0; i < mItems.length; i++) {
                WmMenuList sub_menu = mItems[i].mSubMenu;
                if(sub_menu != null) {
                    sub_menu.release();
                }
            }
        }
    }
    /**
     * Steps back with wraparound, skips items without flag 3, then steps again if it lands on the
     * pane-switch item. Returns the new item's id.
     */
    public int previous() {
        incrementCurIdx(-1);
        if(mNextBackItem == mItems[mCurIdx]) {
            incrementCurIdx(-1);
        }
        return mItems[mCurIdx].mId;
    }
    /**
     * Forward counterpart of previous(), with the same skipping.
     */
    public int next() {
        incrementCurIdx(1);
        if(mNextBackItem == mItems[mCurIdx]) {
            incrementCurIdx(1);
        }
        return mItems[mCurIdx].mId;
    }
    public int current() {
        return mItems[mCurIdx].mId;
    }
    public MenuBarItem currentItem() {
        return mItems[mCurIdx];
    }
    /**
     * Returns -1 after navigation keys and unknown keys. For FIRE it returns the item id or the
     * selection result. A soft key returns 1 after closing an open sub menu. If an open sub menu
     * handles the key itself, its own result is passed up instead.
     */
    public int keyAction(int key, int key_code) {
        int r = 1;
        if(mShowOptions) {
            mCurIdx = 0;
        }
        // In options mode keys always act on item 0.
        WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
        boolean invoke = (mItems[mCurIdx].getFlag(4)
            || mItems[mCurIdx].getFlag(8));

        if(isMenuKey(key_code)) {
            if(invoke) {
                mItems[mCurIdx].clearFlag(4);
            }
        } else {
            // An open sub menu gets the key first. Only -1 lets the bar handle the key.
            if(sub_menu != null && invoke) {
                r = sub_menu.keyAction(key);
                if(-1 != r) {
                    return r;
                }
            }
            mIsNewVisible = false;
            switch (key) {
                // UP opens the current item's sub menu by setting flag 4.
                case Canvas.UP:
                    if(sub_menu != null) {
                        mItems[mCurIdx].setFlag(4);
                    }
                    break;
                case Canvas.LEFT:
                    if(invoke) {
                        mItems[mCurIdx].clearFlag(4);
                    }
                    // On the second pane, stepping left into the first pane's range slides back.
                    if(mNextPane) {
                        previous();
                        if(mCurIdx < mMaxItems) {
                            moveBack();
                        }
                    } else if(hasNextItems() && mCurIdx == 0) {
                        moveNext();
                        previous();
                        return -1;
                    } else {                        
                        // Scans back from the last first-pane slot to the nearest item with flag
                        // 3. If the selection sits beyond it, for example on a right-anchored
                        // item, the selection jumps there. Only that one visible item is checked.
                        for (int i = mMaxItems - 1; i > 0 && i < mItems.length; i--) {
                            MenuBarItem item = mItems[i];
                            if(!item.getFlag(3)) {
                                continue;
                            }
                            if(mCurIdx > i) {
                                mCurIdx = i;
                                incrementCurIdx(0);
                                return -1;
                            }
                            break;
                        }
                        previous();
                    }
                    break; 
                case Canvas.RIGHT:
                    if(invoke) {
                        mItems[mCurIdx].clearFlag(4);
                    }
                    if(mNextPane) {
                        // From the pane-switch item, the search restarts at the first second-pane
                        // slot.
                        if(mItems[mCurIdx] == mNextBackItem) {
                            mCurIdx = mMaxItems - 1;
                        }
                        for (int i = mCurIdx + 1; i < mItems.length; i++) {
                            MenuBarItem item = mItems[i];
                            if(!item.getFlag(3)) {
                                continue;
                            }
                            // If the next visible item is the last array entry, selection wraps to
                            // 0 and the bar slides back to the first pane.
                            if(i == mItems.length - 1) {
                                mCurIdx = 0;
                                incrementCurIdx(0);
                                moveBack();
                                return -1;
                            }
                            break;
                        }
                        next();
                    } else if(hasNextItems()) { // try move next
                        // Moving right into the first second-pane slot selects it and slides
                        // forward.
                        for (int i = mCurIdx + 1; i < mItems.length; i++) {
                            MenuBarItem item = mItems[i];
                            if(item.getFlag(3)) {
                                if(i == mMaxItems) {
                                    mCurIdx = i;
                                    incrementCurIdx(0);
                                    moveNext();
                                    return -1;
                                }
                                break;
                            }
                        }
                        next();
                    } else {
                        next();
                    }
                    break; 
                case Canvas.FIRE:
                    if(invoke) {
                        mItems[mCurIdx].clearFlag(4);
                    }
                    GuiMaster.getInstance().mLayerCanvas.repaint();

                    // If a sub menu was open, FIRE just reports the item id. Otherwise the
                    // subclass handles the selection.
                    r = invoke ? current() : onMenuItemSelected(mItems[mCurIdx]);
                    return r;
            }
            r = -1;
        }
        return r;
    }
    public String getTxt() {
        return mItems[mCurIdx].mTxt;
    }
    private void onChangeCurrentIndex() {
        WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
        if(sub_menu != null) {
            sub_menu.setEnabled(true);
        }
    }
    /**
     * True if any item from mMaxItems on has flag 3, not counting the pane-switch item.
     */
    private boolean hasNextItems() {
        for (int i = mMaxItems; i < mItems.length; i++) {
            MenuBarItem item = mItems[i];
            if(item != mNextBackItem && item.getFlag(3)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Clears flag 4 on the old item, so leaving an item closes its sub menu. Offset 0 reselects
     * the same index and enables its sub menu.
     */
    private void incrementCurIdx(int offset) {
        if(mShowOptions) {
            offset = 0;
        }
        mItems[mCurIdx].clearFlag(4);
        mCurIdx = mCurIdx + offset;
        if(offset > 0 && mCurIdx >= mItems.length) {
            mCurIdx = 0;
        }
        if(offset < 0 && mCurIdx < 0) {
            mCurIdx = mItems.length - 1;
        }
        int idx = mCurIdx;
        if(offset > 0) {
            // Forward scan example: length 5, start at 3, items 3 and 4 lacking flag 3. The index
            // goes 3, 4, 0, and the scan stops at 0.
            for (int i = 0; i <= mItems.length; i++) {
                if (!mItems[mCurIdx].getFlag(3)) {
                    mCurIdx = (idx + i) % mItems.length;
                } else {
                    break;
                }
            }
        } else if(offset < 0) {
            // Backward scan tries idx, idx - 1, ... modulo length. For example, length 5, start at
            // 2, items 2 and 1 hidden: the index goes 2, 1, 0, and the scan stops at 0.
            for (int i = mItems.length; i > 0; i--) {
                if (!mItems[mCurIdx].getFlag(3)) {
                    mCurIdx = (idx + i) % mItems.length;
                } else {
                    break;
                }
            }
        }
        onChangeCurrentIndex();
    }

    public void pointerPressed(int x1, int y1, int x2, int y2) {}
    public void pointerReleased(int x1, int y1, int x2, int y2) {}
    public void pointerDragged(int x1, int y1, int x2, int y2) {}
	public void update() {}

	/**
	 * Resets the selection but not the computed slot sizes. drawBg rebuilds mPanel on its next
	 * call.
	 */
	public void initSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mCurIdx = 0;
	}
    /**
     * x of the last press. Zero means no press is being tracked.
     */
    int mPointerPressedX;
    /**
     * Releasing during a slide settles it smoothly and consumes the event. Otherwise an open sub
     * menu gets the release first.
     */
    public boolean pointerReleased(int x, int y) {
        boolean z = false;
        WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
        mPointerPressedX = 0;
        LayerCanvas c = GuiMaster.getInstance().mLayerCanvas;
        if(c != null) { // move animation breakage only
            Animation move = c.getCurrentAnimation();
            if(move != null && move instanceof MoveAnimation && move.isAlive()) {
                if(mNextPane) {
                    ((MoveAnimation)move).stopSmooth(-mWidth);
                } else {
                    ((MoveAnimation)move).stopSmooth(mWidth);
                }
                return z;
            }
        }
        if(isSubMenuVisible() && sub_menu.pointerReleased(x, y)) {
            return sub_menu.mHideMenu;
        }

        MenuBarItem item = mItems[mCurIdx];
        // Shifting y by the region height tests a band one item-height above the icon. A release
        // there opens the sub menu.
        if(item.mClickRegion != null && item.mClickRegion.contains(x, y + item.mClickRegion.getHeight())) {
            if(sub_menu != null) {
                mItems[mCurIdx].setFlag(4);
            }
        }
        return z;
    }
    /**
     * Hit-test against the bar rectangle computed by the last drawBg() or draw() call.
     */
    public boolean contains(int x, int y) {
        return mX <= x && x <= mX + mWidth
        && mY <= y && y <= mY + mH;
    }
	public boolean pointerDragged(int x, int y) {
        // Only a tracked press can become a drag. An open sub menu gets the drag.
        if(mPointerPressedX != 0) {
            WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
            
            int d = mPointerPressedX - x;
            if(!mIsNewVisible && isSubMenuVisible()) {
                return sub_menu.pointerDragged(x, y);
            } else {
                // A horizontal move of more than 10 px starts an interactive slide, but only if a
                // second pane exists. Mode 3 keeps the animation alive until a release stops it.
                if(mHasNextItems && (d > 10 || d < -10)
                   && mMaxItems < mItems.length) {
                   LayerCanvas c = GuiMaster.getInstance().mLayerCanvas;
                   if(c != null) { // move animation breakage only
                       Animation move = c.getCurrentAnimation();
                       if(move == null || !move.isAlive()) {
                           mIsNewVisible = true;
                           move = new MoveAnimation(this, mX + 3, mY - 7, 
                                    mWidth - 9, mH + 4, 10000, 3);
                           setAnimation(move);
                       }
                       if(move instanceof MoveAnimation && move.isAlive()) {
                           ((MoveAnimation)move).animate(x);
                       }
                   }
                    return true;
                }
            }
        }
        return contains(x, y);
    }
	/**
	 * Returns false when a press selects a different item, lands on a hidden-pane item or hits the
	 * pane-switch item. Returns true when it misses every item or activates one. If no item is
	 * pressed, any running slide is stopped.
	 */
	public boolean pointerPressed(int x, int y) {
        WmMenuList sub_menu = mItems[mCurIdx].mSubMenu;
        mHasNextItems = hasNextItems();
        mPointerPressedX = x;
        if(isSubMenuVisible() && sub_menu.pointerPressed(x, y)) {
            return sub_menu.mHideMenu;
        }
        boolean pressed = false;
        boolean z = true;
        int len;
        if(mShowOptions) {
            len = 1;
        } else {
            len = mItems.length;
        }
        for (int i = 0; i < len; i++) {
            MenuBarItem item = mItems[i];
            if(item.mClickRegion != null) {
                if(item.mClickRegion.contains(x, y)) {
                    mIsNewVisible = false;
                    z = false;
                    // The pane-switch item slides only when visible items lie beyond the first
                    // pane and mMaxItems < len - 1.
                    if(item == mNextBackItem) {
                        mCurIdx = i;
                        incrementCurIdx(0);
                        if(hasNextItems() && mMaxItems < len - 1) {
                            mIsNewVisible = true;
                            if(mNextPane) {
                                moveBack();
                            } else {
                                moveNext();
                            }
                            pressed = true;
                        }
                        break;
                    }
                    // Only items on the shown pane react. Pressing the selected item again selects
                    // it, unless flag 8 is set. Pressing another item only moves the highlight.
                    if( (mNextPane && i >= mMaxItems) || 
                        (!mNextPane && i < mMaxItems) ) {
                        if(mCurIdx == i) {
                            if(!item.getFlag(8)) {
                                onMenuItemSelected(item);
                                z = true;
                            }
                        } else {
                            mCurIdx = i;
                            incrementCurIdx(0);
                        }
                        pressed = true;
                        break;
                    }
                }
                // A press in the band one region-height above the selected icon is swallowed, so
                // the slide is not stopped.
                if( (mNextPane && i >= mMaxItems) || 
                    (!mNextPane && i < mMaxItems) ) {
                    if(mCurIdx == i) {
                       if(item.mClickRegion.contains(x, y + item.mClickRegion.getHeight())) {
                           pressed = true;
                           break;
                       }
                    }
                }
            }
        }
        if(!pressed) {
            LayerCanvas c = GuiMaster.getInstance().mLayerCanvas;
            if(c != null) {
                Animation move = c.getCurrentAnimation();
                if(move instanceof MoveAnimation && move.isAlive()) {
                    ((MoveAnimation)move).stop();
                }
            }
            return z;
        } else {
            GraphicsEx.click();
            return z;
        }
    }
    /**
     * Sets the flag on the item with the given id. Unknown ids are ignored.
     */
    public synchronized void setFlag(int item_id, int flag) {
        MenuBarItem item = itemid2item(item_id);
        if(item != null) {
            item.setFlag(flag);
        }
    }
    /**
     * Clearing bit 1 or 2 on the selected item moves the selection straight to index 0 without
     * skipping hidden items.
     */
    public synchronized void clearFlag(int item_id, int flag) {
        MenuBarItem item = itemid2item(item_id);
        if(item != null) {
            item.clearFlag(flag);

            if((flag & 1) != 0
               || (flag & 2) != 0) {
                if(item == mItems[mCurIdx]) {
                    mCurIdx = 0;
                    onChangeCurrentIndex();
                }
            }
        }
    }

    /**
     * Attaches a sub menu and gives it this pane as its style. Unknown ids are ignored.
     */
    public void setMenu(int item_id, WmMenuList sub_menu) {
        int item_idx = itemid2itemidx(item_id);
        if(item_idx >= 0) {
            mItems[item_idx].setMenu(sub_menu);
            sub_menu.setStyle(this);
        }
    }
    private int itemid2itemidx(int id) {
        for ( int i = 0; i < mItems.length; i++) {
            if(mItems[i].mId == id) {
                return i;
            }
        }
        return -1;
    }
    private MenuBarItem itemid2item(int id) {
        int idx = itemid2itemidx(id);
        return idx < 0 ? null : mItems[idx];
    }
    /**
     * Selects by id directly. Unlike incrementCurIdx, it neither skips hidden items nor clears
     * flag 4 on the old item.
     */
    public void setCurrentItem(int item_id) {
        int item_idx = itemid2itemidx(item_id);
        if(item_idx >= 0) {
            mCurIdx = item_idx;
            onChangeCurrentIndex();
        }
    }
    public String toString() {
        return "MenuPane";
    }
    public boolean useMapAnchor() {
        return false;
    }
    public void setAnimation(Animation a) {
        GuiMaster.getInstance().mLayerCanvas.setAnimation(a);
    }
    private void moveNext() {
        setAnimation(createAnimation(mWidth));
    }
    private void moveBack() {
        setAnimation(createAnimation(-mWidth));
    }
    /**
     * Duration equals the distance in pixels. For example, a 240-wide bar slides for 240 ms. The
     * animated area covers the bar plus margins: 3 px in, 7 px above and 4 px taller.
     */
    private Animation createAnimation(int end_pos) {
        AnimationValueTranslator value_translator = new AnimationValueTranslator(0, end_pos);
        int duration_ms = Math.abs(end_pos);
        GuiMaster.getInstance().mLayerCanvas.repaint();
        return new MoveAnimation(this, mX + 3, mY - 7, 
                 mWidth - 9, mH + 4, duration_ms, 2, value_translator);
    }

    /**
     * Animation that repaints the bar while mScrollPosX changes. It shifts the pane into and out
     * of animation mode and, on release, snaps to a pane.
     */
    static class MoveAnimation extends Animation {
        private MenuBarPane pane;
        /**
         * False when the layer canvas already keeps a background. Then drawBg() repaints under the
         * bar instead of this animation capturing one.
         */
        private boolean mNeedBg = true;
        private AnimationValueTranslator mValueTranslator;
        
        public MoveAnimation(MenuBarPane c, int x, int y, int width, int height, int duration, int mode) {
            this(c, x, y, width, height, duration, mode, null);
        }

        public MoveAnimation(MenuBarPane c, int x, int y, int width, int height, int duration, int mode, AnimationValueTranslator translator) {
            super(x, y, width, height, 
                PhoneInfo.getPhone().IsFlagSet(16) 
                    ? 15 : 30, 
                duration, mode, true);
            mValueTranslator = translator;
            pane = c;
            mHasFg = false;
        }

        /**
         * Ease the scroll position along a cosine curve when a translator is set. A drag, which
         * has no translator, sets it in animate() instead.
         */
        public void draw(Graphics g) throws Exception {
            if(mNeedBg) {
                super.draw(g);
            } else {
                pane.drawBg(g);
            }
            if(mValueTranslator != null) {
                double prog = getProgressCos();
                pane.mScrollPosX = mValueTranslator.getValue(prog);
            }
            pane.draw(g);
        }

        /**
         * Draws the bar background into the captured image when one is used, and re-enables the
         * pane.
         */
        public void paint(Graphics g) {
            if(mNeedBg && g != null) {
                pane.drawBg(g);
            }
            pane.setEnabledInternal(true);
        }
        public Graphics initBg() {
            mNeedBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();
            pane.mInAnimation = true;
            return super.initBg();
        }
        /**
         * Disabling while the background is captured releases the sub menus.
         */
        public Graphics initBgImage() {
            Graphics g = super.initBgImage();
            pane.setEnabledInternal(false);
            return g;
        }
        public Graphics initBgImage(int width, int height) {
            Graphics g = super.initBgImage(width, height);
            pane.setEnabledInternal(false);
            return g;
        }
        protected boolean needBg() {
            return mNeedBg;
        }
        /**
         * Snaps to a pane. Width 240, first pane, scroll 240: neither rest case holds, so
         * mNextPane becomes true and scroll stays 240. Second pane, scroll -240: mNextPane flips
         * back and scroll becomes 0.
         */
        public Runnable release() {
            Runnable r = super.release();
            pane.mInAnimation = false;
            if( (pane.mScrollPosX <= 0 && !pane.mNextPane)) {
                pane.mScrollPosX = 0;
            } else if( (pane.mScrollPosX >= 0 && pane.mNextPane)) {
                pane.mScrollPosX = pane.mWidth;
            } else {
                pane.mNextPane = !pane.mNextPane;
                if(pane.mNextPane) {
                    pane.mScrollPosX = pane.mWidth;
                } else {
                    pane.mScrollPosX = 0;
                }
            }
            return r;
        }
        /**
         * Mode 3 is the drag mode. The frame is still processed, but the animation is forced to
         * stay alive and repeat.
         */
        public boolean hasFrame() {
            if(mDurationMode == 3) {
                super.hasFrame();
                mAlive = true;
                mOnce = false;
                return true;
            } else {
                return super.hasFrame();
            }
        }

        private long mDrawTimeLast;
        private int mXDrawLast;
        
        /**
         * Scroll follows the finger's offset from the press point. A repaint happens only after
         * more than 30 time units or more than 6 px of movement.
         */
        public void animate(int x) {
            long t = time();
            pane.mScrollPosX = x - pane.mPointerPressedX;
            int dx = (x - mXDrawLast);
            if( (t - mDrawTimeLast) > 30
                || (dx * dx) > 6 * 6) {
                mDrawTimeLast = t;
                mXDrawLast = x;
                run();
            }
        }

        /**
         * Switches to mode 2 and stops rendering before one final run.
         */
        public void stop() {
            mDurationMode = 2;
            mStopRendering = true;
            run();
        }

        /**
         * Dragging away from the other pane snaps back to 0. Otherwise it completes to end_pos.
         * Example, width 240 on the first pane: scroll 100 ends at 240 over 140 ms. Scroll -50
         * ends at 0 over 50 ms.
         */
        public void stopSmooth(int end_pos) { 
            int start_pos = pane.mScrollPosX;
            if( (pane.mScrollPosX < 0 && !pane.mNextPane) ||
                (pane.mScrollPosX > 0 && pane.mNextPane)) {
                end_pos = 0;
                start_pos = pane.mScrollPosX;
            }
            mValueTranslator = new AnimationValueTranslator(start_pos, end_pos);
            int duration_ms = Math.abs(end_pos - start_pos);
            setDuration(duration_ms, 2);
            run();
        }
    }

    /**
     * Called when an item is chosen by FIRE or by pressing it again. The returned value becomes
     * keyAction's result.
     */
    public abstract int onMenuItemSelected(MenuBarItem item);
}
