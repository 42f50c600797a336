/*
 * Draws the map's central reticle: crosshair lines through the view centre, a ring, an optional
 * blue centre point, a direction pointer and an optional compass rose with a heading needle. The
 * constructor registers three choice properties with the shared property manager and reads them
 * back at once through propertyChanged, which also runs on later changes and keeps the mode fields
 * current. It also builds the label disc image and measures the ink height of an "N" glyph to
 * place the compass labels. draw picks heading sources from those modes; touch taps and direction
 * keys toggle the map move flag.
 */
package fendelor.map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

/**
 * Map Reticle is the central item in the map view. It toggles the map move mode
 * and hosts the compass and the direction pointer.
 */
public class ReticlePane extends MapComponentAdapter implements IPropertyListener {

	/* Hinweis Zeiger and Mittelpunktschalter */
	private static final String PROPERTY_DIRECTION_POINTER = "direction pointer";
	private static final String PROPERTY_COMPASS = "compass";
	private static final String PROPERTY_CENTRAL_POINT_SWITCH = "central point";
	private int mLocPointer;
	private int mCompass;

	private int mCentralPoint;

	private boolean mMapMove;

	private int mPointerX;
	private int mPointerY;

	private int mOrientation = 0;

	private boolean mUserEnabled = true;

	Image mNorthImage = null;

	public ReticlePane() {
		try {
			// Each property is registered with a default ("1", "3", "2") and then read back, so
			// the mode fields hold valid values before the first draw.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_DIRECTION_POINTER, "1",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_INTEGER,
					PropertyTypeInfo.FLAG_NO_DELETE, null, new PropertyValidatorChoice(
						StringTable.mMapCanvas_DirectionPointerValues), "Richtungszeiger", this));
			propertyChanged(PROPERTY_DIRECTION_POINTER);

			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_COMPASS, "3",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_INTEGER,
					PropertyTypeInfo.FLAG_NO_DELETE, null, new PropertyValidatorChoice(
						StringTable.mMapCanvas_CompassPointerValues), "Richtungszeiger(Kompass)", this));

			propertyChanged(PROPERTY_COMPASS);

			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_CENTRAL_POINT_SWITCH, "2",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_INTEGER,
					PropertyTypeInfo.FLAG_NO_DELETE, null, new PropertyValidatorChoice(
						StringTable.mMapCanvas_CentralPointValues), "Mittelpunkt", this));
			propertyChanged(PROPERTY_CENTRAL_POINT_SWITCH);

			// mH is half the bold font height and serves as the radius of the label discs in
			// drawCompass.
			int h = GuiMaster.FONT_MEDIUM_BOLD.getHeight();
			mH = h / 2;
			// Off Android a translucent disc with a faint cross is prerendered once; on Android
			// mBg stays null and drawCompass and draw paint plain arcs instead.
			if (!PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
				GraphicsImage gi = new GraphicsImage(h, h);
				gi.initAlpha();
				gi.setAlphaColor(0xa0ffffff);
				gi.fillArc(0, 0, h, h, 0, 360);
				gi.setAlphaColor(0xc0efefef);
				gi.drawLine(0, mH, h, mH);
				gi.drawLine(mH, 0, mH, h);
				mBg = gi.createImage();
			}
			// Nordrichtung Text
			mNorthImage = Image.createImage(h, h);
			// The glyph is drawn blue on black so that a nonzero low byte marks ink when rows are
			// scanned below.
			Graphics gg = mNorthImage.getGraphics();
			gg.setFont(GuiMaster.FONT_MEDIUM_BOLD);
			gg.setColor(0x0);
			gg.fillRect(0, 0, h, h);
			gg.setColor(0xff);
			gg.drawString("N", 0, h, Graphics.LEFT | Graphics.BASELINE);
			int w = mNorthImage.getWidth();
			int[] data = new int[w];
			int yoff1 = 0;
			int y;
			// Scans down from the top for the first row holding ink; yoff1 is the row just above
			// it.
			outer1: for (y = 0; y < h; y++) {
				mNorthImage.getRGB(data, 0, w, 0, y, w, 1);
				for (int i = 0; i < w; i++) {
					if ((data[i] & 0xff) != 0) {
						yoff1 = y - 1;
						break outer1;
					}
				}
			}
			int yoff2 = 0;
			// Scans up from the bottom; yoff2 counts the rows below the last inked row.
			outer2: for (y = h - 1; y > 0; y--) {
				mNorthImage.getRGB(data, 0, w, 0, y, w, 1);
				for (int i = 0; i < w; i++) {
					if ((data[i] & 0xff) != 0) {
						yoff2 = h - (y + 1);
						break outer2;
					}
				}
			}
			// Half of h minus the difference of the offsets, rounded up. Example: h=20 with ink on
			// rows 5..14 gives yoff1=4, yoff2=5, 20-(4-5)=21, which is odd, so mTxtH=11.
			mTxtH = (h - (yoff1 - yoff2));
			if (mTxtH % 2 == 0) {
				mTxtH = mTxtH / 2;
			} else {
				mTxtH = (mTxtH / 2 + 1);
			}
		} catch (Exception e) {
			Log.logErrorNoUi("Can't init Reticle properties", e);
		}
	}

	private int mH;
	private Image mBg;
	private int mTxtH;

	@Override
	public synchronized void propertyChanged(String name) throws Exception {
		if (name.equals(PROPERTY_DIRECTION_POINTER)) {
			mLocPointer = PropertyManagerMe.getInstance().getPropertyInt(name);
		} else if (name.equals(PROPERTY_COMPASS)) {
			mCompass = PropertyManagerMe.getInstance().getPropertyInt(name);
		} else {
			mCentralPoint = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_CENTRAL_POINT_SWITCH);
		}
	}

	@Override
	public void initAnchor() {

		mMapMove = false;
	}

	private boolean contains(int x, int y) {
		int ax = getXAnchor();
		int ay = getYAnchor();
		return x > ax && x < ax + mWidth && y > ay && y < ay + mHeight;
	}

	/**
	 * Compass angles run clockwise from screen up, so x uses the sine and y subtracts the cosine
	 * because screen y grows downward. Example: angle 90 and length 10 give (centre x + 10, centre
	 * y).
	 */
	private static int getHandX(double angle, double length) {
		double alpha = Math.toRadians(angle);
		return mXCenter + (int) (Math.sin(alpha) * length);
	}

	private static int getHandY(double angle, double length) {
		double alpha = Math.toRadians(angle);
		return mYCenter - (int) (Math.cos(alpha) * length);
	}

	public void drawCompass(Graphics g, double heading) {
		// r is the smaller half dimension less a 7 px margin; the labels sit at rh, roughly three
		// quarters of r. Example: r=100 gives rh=25*3-10=65.
		int r;
		if (mWidth < mHeight) {
			r = mXCenter - 7;
		} else {
			r = mYCenter - 7;
		}
		int rh = (r / 4) * 3 - 10;

		//nav
		int yCenter = mYCenter + mNavYOffset;

		g.setFont(GuiMaster.FONT_MEDIUM_BOLD);
		if (mBg == null) {
			int h = mH * 2;
			g.setColor(0xa0ffffff);
			g.fillArc(mXCenter - mH, yCenter - rh - mH, h, h, 0, 360);
			g.fillArc(mXCenter - mH, yCenter + rh - mH, h, h, 0, 360);
			g.fillArc(mXCenter - rh - mH, yCenter - mH, h, h, 0, 360);
			g.fillArc(mXCenter + rh - mH, yCenter - mH, h, h, 0, 360);
		} else {
			g.drawImage(mBg, mXCenter, yCenter - rh, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(mBg, mXCenter, yCenter + rh, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(mBg, mXCenter - rh, yCenter, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(mBg, mXCenter + rh, yCenter, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(GuiMaster.MENU_COLOR);
		g.drawString(Compass.getOrientationPoint(0), mXCenter + 1, yCenter - rh + mTxtH, Graphics.HCENTER //
			| Graphics.BASELINE);
		g.drawString(Compass.getOrientationPoint(2), mXCenter + 1, yCenter + rh + mTxtH, Graphics.HCENTER //
			| Graphics.BASELINE);

		g.drawString(Compass.getOrientationPoint(3), mXCenter - rh + 1, mTxtH + yCenter, Graphics.HCENTER //
			| Graphics.BASELINE);
		g.drawString(Compass.getOrientationPoint(1), mXCenter + rh + 1, mTxtH + yCenter, Graphics.HCENTER //
			| Graphics.BASELINE);

		// outer compass circle
		g.drawArc(mXCenter - r, yCenter - r, r * 2, r * 2, 0, 360);

		int ht1 = r - 25;
		int ht2 = r;
		// The needle is a triangle with base corners 7 degrees either side of the heading at r-25
		// and its tip on the outer circle. getHand* work from the unshifted centre, so the nav
		// offset is added to each y.
		int h1 = getHandX((heading - 7) % 360, ht1);
		int h2 = getHandY((heading - 7) % 360, ht1) + mNavYOffset;
		int h3 = getHandX((heading + 7) % 360, ht1);
		int h4 = getHandY((heading + 7) % 360, ht1) + mNavYOffset;
		int h5 = getHandX(heading, ht2);
		int h6 = getHandY(heading, ht2) + mNavYOffset;
		// Colour switching only applies to compass modes 3 and 4. Green marks a geomagnetic
		// heading with no movement counted; otherwise the pointer colour is used at alpha 0xa0.
		if (mCompass > 2 && mColorSwitch) {
			if (Compass.mGeomagnetic && (Compass.mMovingCount == 0)) {
				g.setColor(0xa0a0ff40);
			} else {
				g.setColor(0xa0 << 24 | MapSymbols.POINTER_COLOR);
			}
		} else {
			g.setColor(MapSymbols.COLOR_BLUE);
		}
		g.fillTriangle(h1, h2, h3, h4, h5, h6);

		g.setColor(MapSymbols.POINTER_COLOR);
		GraphicsEx.setPenSize(g, MapSymbols.PEN);
		g.drawLine(h5, h6, h3, h4);
		g.drawLine(h1, h2, h5, h6);
		GraphicsEx.setPenSize(g, 1);
	}

	public boolean drawTrackView(Graphics g) {
		// The central point setting is zeroed for one draw so the blue point is not painted in the
		// track view, then restored.
		int p = mCentralPoint;
		mCentralPoint = 0;
		draw(g);
		mCentralPoint = p;
		return true;
	}

	// nav
	@Override
	public boolean draw(Graphics g) {
		int x = mXCenter;
		int y = mYCenter + mNavYOffset;
		// When the orientation differs from mOrientation and a rotating mode is set, the mode is
		// reset to 0 if the map rotate permission is not granted.
		int o = Compass.getOrientation();
		if (o != mOrientation) {
			if ((Compass.mOrientationMode != 0)) {
				if (!Permissions.getPERMISSION_MAP_ROTATE(true)) {
					Compass.setOrientationMode(0);
				}
			}
		}

		GraphicsEx.setAntiAlias(g, true);
		g.setColor(GuiMaster.MENU_COLOR);

		// The crosshair stops offset pixels short of the centre, leaving room for the ring and
		// pointer drawn below.
		int offset = MapSymbols.POINTER.mVertex[0];
		int offset2 = offset * 2;

		// With a compass shown, the lines are limited to the compass radius i; otherwise they run
		// to the pane edges. Each pair is drawn only when the centre lies within the pane on that
		// axis.
		if (mCompass != 0) {
			int i;
			if (mWidth < mHeight) {
				i = mXCenter - 7;
			} else {
				i = mYCenter - 7;
			}
			// draw lines
			if (x >= 0 && x <= mWidth) {
				g.drawLine(x, y - i, x, y - offset);
				g.drawLine(x, y + offset, x, y + i);
			}
			if (y >= 0 && y <= mHeight) {
				g.drawLine(x - i, y, x - offset, y);
				g.drawLine(x + offset, y, x + i, y);
			}
		} else {
			// draw lines
			if (x >= 0 && x <= mWidth) {
				g.drawLine(x, 0, x, y - offset);
				g.drawLine(x, y + offset, x, mHeight);
			}
			if (y >= 0 && y <= mHeight) {
				g.drawLine(0, y, x - offset, y);
				g.drawLine(x + offset, y, mWidth, y);
			}
		}

		// Ring, point, pointer and compass are drawn only when the centre is more than 7 px inside
		// every edge.
		if ((x > 7) && (x < mWidth - 7) && y > 7
			&& y < (mHeight - 7)) {

			// mDistProPx is the metres per pixel shared through MapComponentAdapter and written by
			// ScaleOverlay. Setting 1 shows the point regardless of mColorSwitch; higher values
			// show it only while mColorSwitch is set, and never at 16 or more metres per pixel.
			if (mCentralPoint > 0 && mDistProPx < 16.0f && (mColorSwitch || mCentralPoint == 1)) {

				//Point
				int d = MapSymbols.RP;
				g.setColor(MapSymbols.COLOR_BLUE);
				if (mBg == null) {
					g.fillArc(x - d, y - d, d * 2, d * 2, 0, 360);
				} else {
					g.drawImage(MapSymbols.POINT_BLUE, x - d, y - d, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setColor(GuiMaster.MENU_COLOR);
			if (mBg == null) {
				GraphicsEx.setPenSize(g, 2);
				g.drawArc(x - offset, y - offset, offset2, offset2, 0, 360);
				GraphicsEx.setPenSize(g, 1);
			} else {
				// inner circle ring
				g.drawArc(x - offset, y - offset, offset2, offset2, 0, 360);
				g.drawArc(x - offset - 2, y - offset - 2, offset2 + 4, offset2 + 4, 0, 360);
			}

			// Pointer and compass are skipped entirely on devices without a compass.
			if (Compass.hasCompass()) {
				// mLocPointer selects the heading source: 1 direct course, 2 course, 3 compass, 4
				// geomagnetic course.
				switch (mLocPointer) {
				case 0:
					//keine pos
					break;
				case 1:
					MapSymbols.POINTER.draw(g, x, y, Compass.getDirectCourse());
					break;
				case 2:
					MapSymbols.POINTER.draw(g, x, y, Compass.getCourse());
					break;
				case 3:
					MapSymbols.POINTER.draw(g, x, y, Compass.getCompass());
					break;
				case 4:
					MapSymbols.POINTER.draw(g, x, y, Compass.getGeomagneticCourse());
					break;
				}

				// Modes 1 and 3 use the compass heading and modes 2 and 4 the geomagnetic one. 3
				// and 4 also enable the colour switch in drawCompass.
				switch (mCompass) {
				case 0:
					break;
				case 1:
					drawCompass(g, Compass.getCompass());
					break;
				case 2:
					drawCompass(g, Compass.getGeomagneticCourse());
					break;
				case 3:
					drawCompass(g, Compass.getCompass());
					break;
				case 4:
					drawCompass(g, Compass.getGeomagneticCourse());
					break;
				}
			}

		}

		GraphicsEx.setAntiAlias(g, false);
		mIsShown = true;
		return true;
	}

	@Override
	public boolean pointerPressed(int x, int y) {
		mPointerX = x;
		mPointerY = y;
		return false;
	}

	@Override
	public boolean pointerReleased(int x, int y) {
		// Squared deltas below 26 on both axes mean at most 5 px of movement per axis (5*5=25,
		// 6*6=36).
		int dx = mPointerX - x;
		int dy = mPointerY - y;
		int qx = dx * dx;
		int qy = dy * dy;

		// a short tap acts like the fire key
		if (qx < 26 && qy < 26) {
			// The tap is passed on as FIRE; within keyAction of this class FIRE reaches the
			// default branch and returns 0.
			keyAction(Canvas.FIRE, 0);
		}
		return false;
	}

	@Override
	public int keyAction(int key, int key_code) {
		int i = 0;
		// direction keys toggle the map move mode
		switch (key) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
			// Returns 3 when leaving move mode and -1 when entering it; every other key returns 0
			// and leaves the flag unchanged.
			if (mMapMove) {
				mMapMove = false;
				i = 3;
				break;
			}
			mMapMove = true;
			i = -1;
			break;
		default:
			break;
		}
		return i;
	}

	public void setUserEnabled(boolean en) {
		mUserEnabled = en;
	}

	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		// Enabling or disabling the reticle also switches the compass on or off.
		Compass.enableCompass(en);
		//nav
		if (en && GuiMaster.PERSPECTIVE_VIEW && mScale == 1) {
			// In perspective view at scale 1 the centre is pushed down by a third of the larger
			// dimension. Example: 200x300 gives an offset of 100. Leaving that state clears all
			// offsets.
			mNavYOffset = mHeight > mWidth ? mHeight / 3 : mWidth / 3;
		} else if (mNavYOffset != 0) {
			mXOffset = 0;
			mYOffset = 0;
			mNavYOffset = 0;
		}
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled();
	}

	@Override
	public String getTxt() {
		return null;
	}

	@Override
	public String toString() {
		return "ReticlePane";
	}

	@Override
	public boolean useMapAnchor() {
		return true;
	}

}
