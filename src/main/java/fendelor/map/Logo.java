package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.gui.Animation;
import fendelor.gui.Component;
import fendelor.gui.GuiMaster;
import fendelor.util.Icons;

/**
 * Background of the map view: a logo and a text while no map is shown or a map is loading, and
 * the picture of the map scaled while zooming (zoom animation, pinch).
 */
public class Logo implements Component {
	/** Zoom animation; mImg is the picture of the map before the zoom. */
	public class ZoomAnimation extends Animation {
		public Image mImg;
		float mFrom = 1, mTo = 1;

		ZoomAnimation(int w, int h) {
			super(0, 0, w, h, 30, 300, 2, false);
			mHasFg = false;
		}

		float getScale() {
			return mFrom + (mTo - mFrom) * (float) getProgressCos();
		}

		public void draw(Graphics g) throws Exception {
			drawScaled(g, mImg, getScale());
		}

		public Runnable release() {
			Runnable r = super.release();
			mHasAnimation = false;
			if (mCallback != null) {
				mCallback.run();
			}
			return r;
		}
	}

	public ZoomAnimation mAnimation;
	public boolean mHasAnimation;
	/** atlas index (negative: digital scale on index 0) chosen by the pinch */
	public int mMapIdx;
	/** digital scale when the pinch started */
	public int mPreScale = 1;

	private String mDefaultIcon;
	private String mIcon;
	private String mText;
	private int mWidth, mHeight;
	private boolean mEnabled = true;
	private boolean mMapInfo;
	private boolean mEnabledAnimation;
	private Runnable mCallback;
	private float[] mLevelScales;
	private float mPinchScale = 1;
	private double mDist0;

	public Logo(String icon, String text, int w, int h) {
		mDefaultIcon = icon;
		mIcon = icon;
		mText = text;
		mWidth = w;
		mHeight = h;
	}

	/** null, null shows the default logo without text */
	public void setLogo(String icon, String text) {
		mIcon = icon != null ? icon : mDefaultIcon;
		mText = text;
	}

	public void setCallback(Runnable r) {
		mCallback = r;
	}

	/** false ends the zoom state, so the map is drawn again */
	public void setEnabledAnimation(boolean en) {
		mEnabledAnimation = en;
		if (!en) {
			mHasAnimation = false;
			mLevelScales = null;
		}
	}

	public void setMapInfo(boolean info) {
		mMapInfo = info;
	}

	public void initAnimation() {
		if (mAnimation == null) {
			mAnimation = new ZoomAnimation(mWidth, mHeight);
		}
	}

	public boolean hasScaleAnimation() {
		return mAnimation != null && mEnabledAnimation && mAnimation.isAlive();
	}

	public void setAnimation(Animation a) {
		GuiMaster.getInstance().mLayerCanvas.setAnimation(a);
	}

	/** Zooms the picture of the map from scale from to scale to. */
	public void setAnimation(Image img, float from, float to) {
		ZoomAnimation a = new ZoomAnimation(mWidth, mHeight);
		a.mImg = img;
		a.mFrom = from;
		a.mTo = to;
		mAnimation = a;
		mEnabledAnimation = true;
		setAnimation(a);
	}

	/** Starts a pinch on the picture of the map; levelScales are the scales of the atlas levels. */
	public void setAnimation(Image img, float[] levelScales) {
		initAnimation();
		mAnimation.mImg = img;
		mLevelScales = levelScales;
		mPinchScale = 1;
		mEnabledAnimation = true;
	}

	/** true for a touch with two pointers */
	public boolean hasPointerDiv(int x1, int y1, int x2, int y2) {
		return mAnimation != null && x2 >= 0 && y2 >= 0 && (x1 != x2 || y1 != y2);
	}

	public void initSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		mAnimation = null;
	}

	private void drawScaled(Graphics g, Image img, float scale) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, mWidth, mHeight);
		if (img == null) {
			return;
		}
		if (g instanceof IGraphicsEx) {
			IGraphicsEx gex = (IGraphicsEx) g;
			gex.saveState();
			gex.setScaleCentered(scale);
			g.drawImage(img, mWidth / 2, mHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			gex.restoreState();
		} else {
			g.drawImage(img, mWidth / 2, mHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean draw(Graphics g) throws Exception {
		if (mHasAnimation && mAnimation != null && mAnimation.mImg != null && mLevelScales != null) {
			drawScaled(g, mAnimation.mImg, mPinchScale);
			return true;
		}
		if (mHasAnimation && mAnimation != null && mAnimation.isAlive() && mAnimation.mImg != null) {
			drawScaled(g, mAnimation.mImg, mAnimation.getScale());
			return true;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, mWidth, mHeight);
		Image icon = mIcon != null ? Icons.getIcon(mIcon) : null;
		int y = mHeight / 2;
		if (icon != null) {
			g.drawImage(icon, mWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
			y += icon.getHeight() / 2 + 4;
		}
		if (mMapInfo && mText != null) {
			g.setColor(0x000000);
			g.drawString(mText, mWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		return true;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	public void update() {
	}

	public int keyAction(int key, int keyCode) {
		return -1;
	}

	public String getTxt() {
		return mText;
	}

	private static double dist(int x1, int y1, int x2, int y2) {
		return Math.sqrt((double) (x1 - x2) * (x1 - x2) + (double) (y1 - y2) * (y1 - y2));
	}

	public void pointerPressed(int x1, int y1, int x2, int y2) {
		mDist0 = Math.max(1, dist(x1, y1, x2, y2));
	}

	/**
	 * Scales the picture with the distance of the pointers and picks the zoom that comes nearest:
	 * an atlas level or a digital scale 2, 4 on level 0.
	 */
	public void pointerDragged(int x1, int y1, int x2, int y2) {
		if (mDist0 <= 0) {
			return;
		}
		mPinchScale = (float) (dist(x1, y1, x2, y2) / mDist0);
		if (mLevelScales != null) {
			double best = Double.MAX_VALUE;
			double f = Math.log(mPinchScale);
			for (int i = 0; i < mLevelScales.length; i++) {
				double d = Math.abs(f - Math.log(mLevelScales[i] / mPreScale));
				if (d < best) {
					best = d;
					mMapIdx = i;
				}
			}
			for (int s = 2; s <= 4; s *= 2) {
				double d = Math.abs(f - Math.log(mLevelScales[0] * s / mPreScale));
				if (d < best) {
					best = d;
					mMapIdx = -s;
				}
			}
		}
		GuiMaster.getInstance().mLayerCanvas.repaint();
	}

	public void pointerReleased(int x1, int y1, int x2, int y2) {
		mDist0 = 0;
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

	public String toString() {
		return "Logo";
	}
}
