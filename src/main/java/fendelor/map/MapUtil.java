package fendelor.map;

import fendelor.track.TrackPoint;

/**
 * Geometry on map pixels.
 */
public class MapUtil {

	public static void initStatic() {
	}

	/** Direction from x1,y1 to x2,y2 in degrees: 0 up (north), 90 right, clockwise. */
	public static int getAngle(int x1, int y1, int x2, int y2) {
		int a = (int) Math.round(Math.toDegrees(Math.atan2(x2 - x1, y1 - y2)));
		return (a + 360) % 360;
	}

	/** Writes into xy the point of the segment a-b nearest to x,y. */
	public static void getNearestPos(int x, int y, TrackPoint a, TrackPoint b, int[] xy) {
		double dx = b.mPixelPosX - a.mPixelPosX;
		double dy = b.mPixelPosY - a.mPixelPosY;
		double l = dx * dx + dy * dy;
		double t = l == 0 ? 0 : ((x - a.mPixelPosX) * dx + (y - a.mPixelPosY) * dy) / l;
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		xy[0] = (int) Math.round(a.mPixelPosX + t * dx);
		xy[1] = (int) Math.round(a.mPixelPosY + t * dy);
	}
}
