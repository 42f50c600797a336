package fendelor.map;

import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;

/**
 * The main menu bar of the map screen: main menu, zoom, search, track, NMS and waypoint items.
 */
public abstract class MenuBarPane_Main extends MenuBarPane {
	public static final int ID_MAIN = 1;
	public static final int ID_ZOOM = 2;
	public static final int ID_SEARCH = 3;
	public static final int ID_TRACK = 4;
	public static final int ID_NMS = 5;
	public static final int ID_WP = 7;

	private int mZoomLevels;
	private java.util.Vector mZoomItems = new java.util.Vector();
	private java.util.Vector mZoomNames = new java.util.Vector();

	private WmMenuList mZoomMenu = new WmMenuList() {
		public boolean onItemSelected(boolean execute, Object item, int idx) {
			if (execute) {
				openZoom(((Integer) ((WmImageItem) item).mContext).intValue());
			}
			return true;
		}
	};

	public MenuBarPane_Main(int w, int h) {
		super(null, w, h);
		setMenuItems(new MenuBarItem[] { new MenuBarItem(ID_MAIN, "menu.png", "Menü", 9),
				new MenuBarItem(ID_ZOOM, "zoom.png", "Zoom", 8),
				new MenuBarItem(ID_SEARCH, "search.png", "Suche", 9),
				new MenuBarItem(ID_TRACK, "track.png", "Track", 8),
				new MenuBarItem(ID_NMS, "nms.png", "NMS", 0),
				new MenuBarItem(ID_WP, "wp.png", "Wegpunkt", 9), mNextBackItem });
		getItem(ID_ZOOM).setMenu(mZoomMenu);
	}

	public MenuBarItem getHideMenuItem() {
		return getItem(ID_MAIN);
	}

	public MenuBarItem getSearchMenuItem() {
		return getItem(ID_SEARCH);
	}

	public MenuBarItem getTrackMenuItem() {
		return getItem(ID_TRACK);
	}

	public MenuBarItem getWpMenuItem() {
		return getItem(ID_WP);
	}

	/** Opens the menu on the main item; open shows its sub menu at once. */
	public void showHidePopup(boolean open) {
		setFirstPane();
		setCurrentItem(ID_MAIN);
		if (open) {
			mIsNewVisible = false;
		}
	}

	public void showHidePopup() {
		showHidePopup(false);
	}

	public void showExitPopup() {
		showHidePopup(true);
	}

	/**
	 * Fills the zoom menu: the levels of an atlas from the overview to the most detailed, then
	 * the digital scales 2x and 4x of the most detailed level. A single map has no zoom menu.
	 */
	public void onMapOpened(MapDescriptorBase m) {
		mZoomMenu.removeAll();
		mZoomItems.removeAllElements();
		mZoomNames.removeAllElements();
		if (!(m instanceof MapAtlas)) {
			clearFlag(ID_ZOOM, 1);
			mZoomLevels = 0;
			return;
		}
		MapAtlas a = (MapAtlas) m;
		mZoomLevels = a.size();
		for (int i = mZoomLevels - 1; i >= -4; i = (i == 0 ? -2 : i < 0 ? i * 2 : i - 1)) {
			String name = i >= 0 ? ((MapReference) a.mMaps.elementAt(i)).mMapName : (-i) + "x";
			WmImageItem it = new WmImageItem(null, name, Integer.valueOf(i));
			mZoomItems.addElement(it);
			mZoomNames.addElement(name);
			mZoomMenu.add(it);
		}
		mZoomMenu.doItemAutoSize();
		zoomIdx(mZoomLevels - a.getCurrentMapIdx() - 1);
	}

	/** Marks the entry of the shown zoom (menu index: 0 = overview level). */
	public void zoomIdx(int idx) {
		int s = getScale();
		if (s > 1 && idx == mZoomLevels - 1) {
			idx = mZoomLevels + (s >= 4 ? 1 : 0);
		}
		for (int i = 0; i < mZoomItems.size(); i++) {
			((WmImageItem) mZoomItems.elementAt(i)).setText((i == idx ? "> " : "") + mZoomNames.elementAt(i));
		}
	}

	public void openZoom(int idx) {
	}

	public int getScale() {
		return 1;
	}
}
