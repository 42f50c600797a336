/*
 * Computes and draws a map scale indicator: a distance label above a four-segment bar sized to a
 * round distance, with zoom icons at each end on touch devices. initSize lays out the position and
 * width from the smaller screen side and picks a font matching the icon height.
 * requestUpdateScaleOverlay turns the current projection and scale into the label and bar length,
 * and publishes metres per pixel in a static field of MapComponentAdapter. draw positions the
 * overlay on first use and hands painting to a BufferedDrawer, which calls drawInternal.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.BufferedDrawer;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.gui.ICanvasLayer;
import fendelor.location.Coordinate;
import fendelor.location.MapProjectionBase;
import fendelor.util.Icons;

/**
 * <p>ScaleOverlay is a simple scale overlay that is shown inside a map view. It shows the scale as text
 * above a four-segment scale bar, with zoom icons on touch devices.
 */
public class ScaleOverlay implements Component {

	protected int mXOff;
	protected int mYOff;

	private int mWidth;
	private int mHeight;
	private int mMaxWidth;
	private MapProjectionBase mProjection;
	private Font mFont = GuiMaster.FONT_SMALL_BOLD;

	private int mScale = 1;
	private MapDescriptorBase mDesc;
	private Image mBgImage;
	private String mText;
	private boolean mChangeSize = true;
	private boolean mIs3D;
	private String mEinheit;
	private int mWidthReal;
	private int mWidthPixel;

	protected int mX;
	protected int mY;
	private boolean mEnabled;

	/**
	 * The buffered drawer caches the painted overlay; requestUpdateScaleOverlay resets it so new
	 * text is repainted.
	 */
	BufferedDrawer bufferedDrawer = new BufferedDrawer(false) {
		@Override
		protected void draw(int x, int y, boolean selected, Graphics graphics) throws Exception {
			drawInternal(x, y, graphics);
		}
	};

	public ScaleOverlay(ICanvasLayer parent) {
		if (GuiMaster.TOUCH_SUPPORT) {
			img1 = Icons.getIcon("lupe1.png");
			img2 = Icons.getIcon("lupe2.png");
		}
		initSize(parent.getWidth(), parent.getHeight());
	}

	@Override
	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public void update() {
	}

	@Override
	public void initSize(int width, int height) {
		mHeight = height;
		mWidth = width;
		// Layout uses the shorter screen side. Example: mMaxWidth=240 gives mX=12 and mXOff=96
		// with touch, or mX=20 and mXOff=80 without.
		mMaxWidth = mWidth > mHeight ? mHeight : mWidth;
		mX = GuiMaster.TOUCH_SUPPORT ? mMaxWidth / 4 - mMaxWidth / 5 : mMaxWidth / 4 - mMaxWidth / 6;
		mY = 0;
		mXOff = GuiMaster.TOUCH_SUPPORT ? (mMaxWidth / 5) * 2 : (mMaxWidth / 6) * 2;
		mYOff = 0;
		mChangeSize = true;

		// The largest font shorter than the icon is chosen; large is only used when four of its
		// line heights fit in mXOff. The row height is the taller of the icon and the font.
		int h = 0;
		if (img1 != null) {
			h = img1.getHeight();
			if (GuiMaster.FONT_LARGE_BOLD.getHeight() < h
				&& GuiMaster.FONT_LARGE_BOLD.getHeight() * 4 < mXOff) {
				mFont = GuiMaster.FONT_LARGE_BOLD;
			} else if (GuiMaster.FONT_MEDIUM_BOLD.getHeight() < h) {
				mFont = GuiMaster.FONT_MEDIUM_BOLD;
			} else {
				mFont = GuiMaster.FONT_SMALL_BOLD;
			}
			mYOff = img1.getHeight() > mFont.getHeight() ? img1.getHeight() : mFont.getHeight();
		} else {
			mFont = GuiMaster.FONT_MEDIUM_BOLD;
			mYOff = mFont.getHeight();
		}
		// On touch devices the bar is widened to fit four characters plus both icons.
		int sw = mFont.stringWidth("OOOO") + h * 2;
		if (GuiMaster.TOUCH_SUPPORT && mXOff < sw) {
			mXOff = sw;
		}
		try {
			// mChangeSize was just set, so the text is recomputed for the last descriptor; with
			// none stored yet this returns early.
			requestUpdateScaleOverlay(mDesc, mScale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int floorPowerOfTen(double valE) {
		// Returns the largest power of ten not above the value, or 1 below 10. Example: 3456 leads
		// to 345, 34, 3, 0, giving 1000.
		int ret = 1;
		for (int val = (int) valE;; ret *= 10) {
			val /= 10;
			if (val < 1)
				break;
		}
		return ret;
	}

	private Image img1;
	private Image img2;

	public void requestUpdateScaleOverlay(MapDescriptorBase desc, int scale) throws Exception {
		bufferedDrawer.reset();
		// A null descriptor reuses the last one, so a resize can refresh without the caller
		// supplying it.
		if (desc == null) {
			desc = mDesc;
			if (desc == null)
				return;
		}

		if (desc instanceof MapAtlas) {
			// An atlas is unwrapped to its inner descriptor; bit 0x10 of its type marks 3D, and
			// then the label is just the scale with "m".
			mIs3D = (desc.mType & 0x10) != 0;
			MapAtlas atlas = (MapAtlas) desc;
			desc = atlas.getMapDescriptor();
		}

		MapProjectionBase proj = ((MapDescriptor) desc).getDetail().mMapProjection;
		// Text is recomputed only when the projection or scale changed or a resize was flagged.
		if (proj != mProjection || scale != mScale || mChangeSize) {
			if (proj != null) {
				if (mIs3D) {
					mEinheit = "m";
					mText = "" + scale + mEinheit;
					mBgImage = null;
				} else {
					int max_width = this.mXOff;
					mEinheit = "m";
					// Measures the ground distance across mXOff pixels of the top row and rounds
					// it down to a multiple of its power of ten. Example: 3456 over 96 px gives 36
					// per pixel, 3000, a bar of 83 px, and at scale 1 the label 3km.
					Coordinate p1 = proj.toCoordinate(0, 0);
					Coordinate p2 = proj.toCoordinate(max_width, 0);
					double dist = p1.distance(p2);
					MapComponentAdapter.mDistProPx = (float) dist / max_width;
					int power = floorPowerOfTen(dist);
					mWidthReal = (int) (dist / power) * power;
					mWidthPixel = (int) (mWidthReal / MapComponentAdapter.mDistProPx);
					mWidthReal = mWidthReal / scale;

					if (mWidthReal >= 1000) {
						mWidthReal = mWidthReal / 1000;
						mEinheit = "km";
					}
					mText = "" + mWidthReal + mEinheit;

					mBgImage = null;
				}
			}

			mProjection = proj;
			mDesc = desc;
			mScale = scale;
		}
	}

	/**
	 * 0 no button, 1 +, -1 -
	 * @param x
	 * @param y
	 */
	public int contains(int x, int y) {
		// mY is 0 until the first draw, so before then every y down to the bottom counts.
		if (x >= 0 && x <= mMaxWidth / 2 && mY <= y && y <= mHeight) {
			return x > mMaxWidth / 4 ? -1 : 1;
		}
		return 0;
	}

	@Override
	public void pointerPressed(int x1, int y1, int x2, int y2) {
	}

	@Override
	public void pointerReleased(int x1, int y1, int x2, int y2) {
	}

	@Override
	public void pointerDragged(int x1, int y1, int x2, int y2) {
	}

	@Override
	public boolean pointerPressed(int x, int y) {
		return false;
	}

	@Override
	public boolean pointerReleased(int x, int y) {
		return false;
	}

	@Override
	public boolean pointerDragged(int x, int y) {
		// Drags in the zoom button region are consumed.
		return x >= 0 && x <= mMaxWidth / 2 && mY <= y && y <= mHeight;
	}

	@Override
	public boolean draw(Graphics g) throws Exception {
		// The vertical position is fixed on first draw, mYOff+11 pixels above the bottom.
		if (mY == 0) {
			mY = mHeight - mYOff - 11;
		}

		int w = mXOff;
		// Even row heights gain 1 and odd ones 6, plus 10 for the bar. Example: mYOff 20 gives 31,
		// and 21 gives 37.
		int h = (mYOff % 2 == 0 ? mYOff + 1 : mYOff + 6) + 10;

		bufferedDrawer.draw(false, g, mX, mY, w, h);
		return true;
	}

	private boolean drawInternal(int x, int y, Graphics g) throws Exception {
		if (mProjection != null) {
			g.setColor(GuiMaster.MENU_COLOR);
			g.setFont(mFont);

			// The row height is made odd so d centres the rounded ends. Example: mYOff=20 gives
			// h=21 and d=10.
			int h = mYOff % 2 == 0 ? mYOff + 1 : mYOff;
			int w = mXOff;
			int d = h / 2;
			if (GuiMaster.ALPHA_SUPPORT) {
				GraphicsEx.setAlphaColor(g, 0xc0e0e0e0);
				g.fillRect(x + d, y + 1, w - h, h - 3);
			} else if (mBgImage == null || mChangeSize) {
				mChangeSize = false;
				GraphicsImage gi = new GraphicsImage(w, h);
				gi.initAlpha();
				gi.setAlphaColor(0xc0e0e0e0);
				gi.fillRect(0, 0, w - h, h);
				mBgImage = gi.createImage();
			}
			if (mBgImage != null) {
				g.drawImage(mBgImage, x + d, y, Graphics.TOP | Graphics.LEFT);
			}
			if (GuiMaster.TOUCH_SUPPORT) {
				GraphicsEx.setAlphaColor(g, 0);
				g.drawImage(img1, x - 3, y, Graphics.TOP | Graphics.LEFT);
				g.drawImage(img2, x + w - h, y, Graphics.TOP | Graphics.LEFT);
			}

			int i;
			// Bars under 10 px fall back to a quarter of mMaxWidth so the bar stays visible.
			if (mWidthPixel < 10) {
				i = mMaxWidth / 4;
			} else {
				i = mWidthPixel;
			}

			int py = y + h;
			int px = x + (w - i) / 2;

			// Segments use i/4 truncated, so the drawn bar can be narrower than i. Example: i=83
			// gives four 20 px segments, 80 px in total.
			w = i / 4;
			g.setColor(GuiMaster.MENU_COLOR);
			g.fillRect(px, py, w, 6);
			g.setColor(0xffffff);
			g.fillRect(px + w, py, w, 6);
			g.setColor(GuiMaster.MENU_COLOR);
			g.fillRect(w * 2 + px, py, w, 6);
			g.setColor(0xffffff);
			g.fillRect(w * 3 + px, py, w, 6);
			g.setColor(GuiMaster.MENU_COLOR);
			g.drawRect(px, py, w * 4, 6);

			// The label is bottom-anchored on the bar's top edge, centred over the intended bar
			// width i.
			g.drawString(mText, i / 2 + px, py, Graphics.BOTTOM | Graphics.HCENTER);
		}
		return true;
	}

	@Override
	public int keyAction(int key, int key_code) {
		return -1;
	}

	@Override
	public String getTxt() {
		return null;
	}

	public boolean useMapAnchor() {
		return false;
	}

}
