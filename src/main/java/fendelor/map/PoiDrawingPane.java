package fendelor.map;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.AlertBox;
import fendelor.poi.PoiProvider;
import fendelor.track.TrackPoint;

/**
 * Draws the waypoints around the shown part of the map; a tap on one selects and shows it.
 */
public class PoiDrawingPane extends MapComponentAdapter {
	private static final int R = 5;
	public int mCurrentNaviPointIdx = -1;
	private TrackPoint[] mPois = new TrackPoint[0];
	private boolean mEnabledAnchor = true;
	private int[] mXY = new int[2];

	public PoiDrawingPane() {
		mEnabled = true;
	}

	public void updateMapDescriptor(MapDescriptor desc) {
		mDesc = desc;
		mCurrentNaviPointIdx = -1;
		initAnchor();
	}

	/** Reloads the waypoints around the centre of the view, unless the anchor is held. */
	public void initAnchor() {
		if (mDesc == null || !mEnabledAnchor) {
			return;
		}
		mPois = PoiProvider.getInstance().getPois(mDesc.toCoordinate(getXLocation(), getYLocation()));
		for (int i = 0; i < mPois.length; i++) {
			int[] p = mDesc.toXyPoint(mPois[i]);
			mPois[i].setPixelXYPos(p[0], p[1]);
		}
		if (mCurrentNaviPointIdx >= mPois.length) {
			mCurrentNaviPointIdx = -1;
		}
	}

	/** false holds the waypoints while the map is moved; true reloads them. */
	public void setEnabledAnchor(boolean en) {
		mEnabledAnchor = en;
		if (en) {
			initAnchor();
		}
	}

	public void draw(Graphics g, int ax, int ay) {
		int c = g.getColor();
		for (int i = 0; i < mPois.length; i++) {
			mXY[0] = mPois[i].mPixelPosX - ax;
			mXY[1] = mPois[i].mPixelPosY - ay;
			transform(mXY);
			g.setColor(i == mCurrentNaviPointIdx ? 0xFF0000 : 0x0000FF);
			g.fillArc(mXY[0] - R, mXY[1] - R, 2 * R, 2 * R, 0, 360);
			String t = mPois[i].getMetaInfoText();
			if (i == mCurrentNaviPointIdx && t != null) {
				g.setColor(0x000000);
				g.drawString(t, mXY[0] + R + 2, mXY[1] - R, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setColor(c);
	}

	/** x, y are screen coordinates of the unrotated view. */
	public boolean isWaypointSelectedAndClicked(int x, int y) {
		for (int i = 0; i < mPois.length; i++) {
			int dx = scaleX(mPois[i].mPixelPosX - getXAnchor() - mXOffset) - x;
			int dy = scaleY(mPois[i].mPixelPosY - getYAnchor() - mYOffset) - y;
			if (dx * dx + dy * dy <= 4 * R * R * 4) {
				mCurrentNaviPointIdx = i;
				return true;
			}
		}
		return false;
	}

	/** Shows the selected waypoint; false when none is selected. */
	public boolean requestShowWaypoint() {
		if (mCurrentNaviPointIdx < 0 || mCurrentNaviPointIdx >= mPois.length) {
			return false;
		}
		TrackPoint tp = mPois[mCurrentNaviPointIdx];
		String t = tp.getMetaInfoText();
		AlertBox.showInfo2("Wegpunkt", (t != null ? t + "\n" : "") + tp.toTab());
		return true;
	}
}
