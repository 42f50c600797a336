/*
 * Lets the user mark a preload area on the opened map zoom with two taps. pointerPressed only
 * records the press point and returns false, so the map still pans. A release that moved at most
 * 10 px counts as a tap: it is turned into a map pixel by toMap and then into a Coordinate. The
 * first tap sets the first corner, the second tap sets the second, and a third tap starts over.
 * getTopLeft and getBottomRight order the corners into north-west and south-east, and isAreaTooBig
 * and the preload read them. draw maps the corners back through toScreen.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.Application;
import fendelor.location.Compass;
import fendelor.location.Coordinate;

/**
 * The area to preload: two taps on the map set its corners; panning in between stays possible.
 */
public abstract class MapRectangle extends MapComponentAdapter {
	/**
	 * Largest width or height of the area in km, used by isAreaTooBig.
	 */
	private static final int MAX_KM = 50;
	private Coordinate mA, mB;
	private int mPressX, mPressY;
	/**
	 * Reused by every toMap call, so its result must be read before the next call.
	 */
	private int[] mXY = new int[2];

	/** shows a hint to the user */
	public abstract void setText(String t);

	public void setEnabled(boolean en) {
		super.setEnabled(en);
		// the corners stay when disabled: GuiLayer reads them after enableRect(false)
		if (en) {
			// Enabling starts a fresh area; disabling keeps the corners for the caller.
			mA = mB = null;
		}
		setText(en ? "Erste Ecke des Bereichs antippen" : null);
	}

	public boolean pointerPressed(int x, int y) {
		mPressX = x;
		mPressY = y;
		return false;
	}

	/** A tap sets the next corner; a drag is left to the map. */
	public boolean pointerReleased(int x, int y) {
		// Press at (100,100) and release at (105,112) moves 12 px vertically, so it is a drag and
		// is left to the map.
		if (Math.abs(x - mPressX) > 10 || Math.abs(y - mPressY) > 10) {
			return false;
		}
		MapDescriptor d = Application.getInstance().getMap().getOpenedMapZoom();
		if (d == null) {
			return false;
		}
		int[] p = toMap(x, y);
		Coordinate c = d.toCoordinate(p[0], p[1]);
		// No corner yet, or both already set: this tap starts a new area.
		if (mA == null || mB != null) {
			mA = c;
			mB = null;
			setText("Zweite Ecke des Bereichs antippen");
		} else {
			mB = c;
			setText("Bereich gewählt: Menü > Vorladen");
		}
		return true;
	}

	/** screen point to map pixel: the inverse of transform() */
	private int[] toMap(int x, int y) {
		// Undoes the view rotation on the offset from the centre; for orientation 5, dx = 10, dy =
		// 0 becomes dx = 0, dy = -10.
		int dx = x - mXCenter, dy = y - mYCenter, t;
		switch (Compass.getOrientation()) {
			case 3: dx = -dx; dy = -dy; break;
			case 5: t = dx; dx = dy; dy = -t; break;
			case 6: t = dx; dx = -dy; dy = t; break;
		}
		// Scale is divided out before anchor, centre and offset are added back; integer division
		// drops the sub-pixel rest.
		mXY[0] = mXAnchor + mXCenter + dx / mScale + mXOffset;
		mXY[1] = mYAnchor + mYCenter + dy / mScale + mYOffset;
		return mXY;
	}

	public Coordinate getTopLeft() {
		// Top-left takes the larger latitude (north) and the smaller longitude (west), whatever
		// order the taps came in.
		return mA == null || mB == null ? null
				: new Coordinate(Math.max(mA.getLatitude(), mB.getLatitude()), Math.min(mA.getLongitude(), mB.getLongitude()), 0);
	}

	public Coordinate getBottomRight() {
		return mA == null || mB == null ? null
				: new Coordinate(Math.min(mA.getLatitude(), mB.getLatitude()), Math.max(mA.getLongitude(), mB.getLongitude()), 0);
	}

	/** true when the area is wider or higher than 50 km */
	public boolean isAreaTooBig() {
		Coordinate tl = getTopLeft(), br = getBottomRight();
		if (tl == null) {
			return false;
		}
		// The top-right corner lets the top edge (tl to tr) and the right edge (tr to br) be
		// measured separately against 50000.
		Coordinate tr = new Coordinate(tl.getLatitude(), br.getLongitude(), 0);
		return tl.distance(tr) > MAX_KM * 1000 || tr.distance(br) > MAX_KM * 1000;
	}

	private int[] toScreen(MapDescriptor d, Coordinate c) {
		int[] p = d.toXyPoint(c);
		// Map pixel relative to the anchor; transform then applies the view's scale and rotation.
		int[] xy = new int[] { p[0] - mXAnchor, p[1] - mYAnchor };
		transform(xy);
		return xy;
	}

	public boolean draw(Graphics g) throws Exception {
		MapDescriptor d = Application.getInstance().getMap().getOpenedMapZoom();
		if (d == null || mA == null) {
			return false;
		}
		// The previous colour is restored at the end so later drawing is not turned red.
		int c = g.getColor();
		g.setColor(0xFF0000);
		int[] a = toScreen(d, mA);
		if (mB == null) {
			g.drawLine(a[0] - 8, a[1], a[0] + 8, a[1]);
			g.drawLine(a[0], a[1] - 8, a[0], a[1] + 8);
		} else {
			int[] b = toScreen(d, mB);
			// The other two corners mix the latitudes and longitudes of the taps; four lines are
			// drawn because a rotated view turns the rectangle on the screen.
			int[] e = toScreen(d, new Coordinate(mA.getLatitude(), mB.getLongitude(), 0));
			int[] f = toScreen(d, new Coordinate(mB.getLatitude(), mA.getLongitude(), 0));
			g.drawLine(a[0], a[1], e[0], e[1]);
			g.drawLine(e[0], e[1], b[0], b[1]);
			g.drawLine(b[0], b[1], f[0], f[1]);
			g.drawLine(f[0], f[1], a[0], a[1]);
		}
		g.setColor(c);
		return true;
	}
}
