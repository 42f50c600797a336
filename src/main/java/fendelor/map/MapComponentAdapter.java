package fendelor.map;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.Animation;
import fendelor.gui.GuiMaster;
import fendelor.location.Compass;

/**
 * Base of the panes of the map view. The view state they share is static: the view size and
 * centre, the anchor (map pixel at the top left of the view), the digital scale and the offsets
 * of the navigation view.
 */
public abstract class MapComponentAdapter implements MapComponent {
	public static int mWidth, mHeight;
	/** margin of the square view of square tiles: half the difference of the screen sides */
	public static int mOffset;
	public static int mXCenter, mYCenter;
	public static int mXAnchor, mYAnchor;
	public static int mXOffset, mYOffset, mNavYOffset;
	public static int mScale = 1;
	public static int mMapWidth, mMapHeight;
	public static int mCurLocId;
	public static boolean mXEnd, mYEnd;
	public static boolean mIsShown, mColorSwitch;
	/** metres per pixel, written by the scale overlay */
	public static float mDistProPx;

	public boolean mHasValidAnchor;
	public boolean mQuatTiled;
	public boolean mEnabled;
	protected MapDescriptor mDesc;

	public MapComponentAdapter() {
	}

	public MapComponentAdapter(MapDescriptor desc) {
		mDesc = desc;
		init(mWidth, mHeight, desc);
	}

	public static void initStatic() {
		mWidth = mHeight = mOffset = mXCenter = mYCenter = 0;
		mXAnchor = mYAnchor = mXOffset = mYOffset = mNavYOffset = 0;
		mMapWidth = mMapHeight = mCurLocId = 0;
		mScale = 1;
		mXEnd = mYEnd = mIsShown = mColorSwitch = false;
		mDistProPx = 0;
	}

	public static void init(int w, int h) {
		init(w, h, null);
	}

	public static void init(int w, int h, MapDescriptor desc) {
		mWidth = w;
		mHeight = h;
		mXCenter = w / 2;
		mYCenter = h / 2;
		mOffset = Math.abs(w - h) / 2;
		if (desc != null) {
			mMapWidth = desc.mMapWidth < w ? w : desc.mMapWidth;
			mMapHeight = desc.mMapHeight < h ? h : desc.mMapHeight;
		}
	}

	public static int getXAnchor() {
		return mXAnchor;
	}

	public static int getYAnchor() {
		return mYAnchor;
	}

	/** map pixel at the centre of the view */
	public int getXLocation() {
		return mXAnchor + mXCenter;
	}

	public int getYLocation() {
		return mYAnchor + mYCenter;
	}

	/**
	 * Centres the view on the map pixel x,y, kept within the map; mXEnd and mYEnd tell that an
	 * edge was reached. initial marks the first location of a newly set map, whose anchor the map
	 * accepts (mCurLocId).
	 */
	public boolean setLocation(int x, int y, boolean initial) throws Exception {
		mXEnd = x <= 0 || x >= mMapWidth - 1;
		mYEnd = y <= 0 || y >= mMapHeight - 1;
		x = Math.max(0, Math.min(x, mMapWidth - 1));
		y = Math.max(0, Math.min(y, mMapHeight - 1));
		// the navigation view shows the location below the centre, in the map's direction
		mXOffset = mYOffset = 0;
		switch (mNavYOffset != 0 ? Compass.getOrientation() : -1) {
			case 0: mYOffset = -mNavYOffset; break;
			case 3: mYOffset = mNavYOffset; break;
			case 5: mXOffset = -mNavYOffset; break;
			case 6: mXOffset = mNavYOffset; break;
		}
		int ax = x - mXCenter;
		int ay = y - mYCenter;
		if (initial) {
			mCurLocId = ax ^ ay;
		}
		return setAnchor(ax, ay);
	}

	public boolean setAnchor(int ax, int ay) {
		mXAnchor = ax;
		mYAnchor = ay;
		return true;
	}

	public void initAnchor() {
	}

	/**
	 * Turns a point relative to the anchor into its screen position: navigation offset, digital
	 * scale about the centre and the rotation of the map (Sprite transforms 3, 5, 6).
	 *
	 * @return true when the point was moved
	 */
	public boolean transform(int[] xy) {
		int o = Compass.getOrientation();
		if (mXOffset == 0 && mYOffset == 0 && mScale == 1 && o == 0) {
			return false;
		}
		int x = scaleX(xy[0] - mXOffset) - mXCenter;
		int y = scaleY(xy[1] - mYOffset) - mYCenter;
		switch (o) {
			case 3: x = -x; y = -y; break;
			case 5: { int t = x; x = -y; y = t; } break;
			case 6: { int t = x; x = y; y = -t; } break;
		}
		xy[0] = x + mXCenter;
		xy[1] = y + mYCenter;
		return true;
	}

	public int scaleX(int x) {
		return mXCenter + (x - mXCenter) * mScale;
	}

	public int scaleY(int y) {
		return mYCenter + (y - mYCenter) * mScale;
	}

	public void setScale(int scale) {
		mScale = scale;
	}

	public int getScale() {
		return mScale;
	}

	public void setAnimation(Animation a) {
		GuiMaster.getInstance().mLayerCanvas.setAnimation(a);
	}

	public int getTxtSlotNr() {
		return 0;
	}

	public boolean useMapAnchor() {
		return false;
	}

	// ---- Component ----

	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void update() {
	}

	public void initSize(int width, int height) {
	}

	public boolean draw(Graphics g) throws Exception {
		return false;
	}

	public int keyAction(int key, int keyCode) {
		return -1;
	}

	public String getTxt() {
		return null;
	}

	public void pointerPressed(int x1, int y1, int x2, int y2) {
	}

	public void pointerReleased(int x1, int y1, int x2, int y2) {
	}

	public void pointerDragged(int x1, int y1, int x2, int y2) {
	}

	public boolean pointerPressed(int x, int y) {
		return false;
	}

	public boolean pointerReleased(int x, int y) {
		return false;
	}

	public boolean pointerDragged(int x, int y) {
		return false;
	}
}
