/*
 * Full-screen altitude profile of a Track. paint makes one pass over the points to get cumulative
 * distance, ascent and altitude range, writes four text lines, then draws the curve scaled into
 * the area below them. Any key or a pointer release hides the layer and shows the Displayable it
 * was given.
 */
package fendelor.track;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;

/**
 * The altitude profile of a track over its distance, with length, duration and the metres of
 * ascent. A key or a tap returns to the screen it was opened from.
 */
public class GraphCanvas extends fendelor.gui.CanvasLayer {
	private Track mTrack;
	private Displayable mBack;

	public GraphCanvas(Track track, Displayable back) {
		mTrack = track;
		mBack = back;
	}

	public static void initStatic() {
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		int n = mTrack.getTrackPointCount();
		// dist[i] is the distance from the first point. A segment separator adds 0, so the jump
		// between segments is not counted.
		double[] dist = new double[n];
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, up = 0;
		for (int i = 0; i < n; i++) {
			TrackPoint tp = mTrack.getTrackPoint(i);
			float a = tp.getAltitude();
			min = Math.min(min, a);
			max = Math.max(max, a);
			if (i > 0) {
				TrackPoint p = mTrack.getTrackPoint(i - 1);
				dist[i] = dist[i - 1] + (tp.isNewSegmentSeparator() ? 0 : p.distanceWithoutAltitude(tp));
				// Only climbs add to the ascent: altitudes 100, 110, 105, 120 give 10 + 15 = 25 m.
				if (a > p.getAltitude()) {
					up += a - p.getAltitude();
				}
			}
		}
		int fh = g.getFont().getHeight();
		long s = mTrack.getTrackDurationSeconds();
		g.setColor(0x000000);
		g.drawString(StringTable.mTrackStatistic_AltModel, 4, 2, Graphics.TOP | Graphics.LEFT);
		// Expects the track to have at least one point. Metres are cut to tens before dividing, so
		// 12345.6 m gives 1234 / 100.0 = 12.34 km.
		g.drawString(StringTable.mTrackStatistic_Length + ": " + ((int) (dist[n - 1] / 10)) / 100.0 + " km", 4, 2 + fh, Graphics.TOP | Graphics.LEFT);
		// Shows hours and zero-padded minutes, so 3725 s shows as 1:02.
		g.drawString(StringTable.mTrackStatistic_Duration + ": " + s / 3600 + ":" + (s / 60 % 60 < 10 ? "0" : "") + s / 60 % 60,
				4, 2 + 2 * fh, Graphics.TOP | Graphics.LEFT);
		g.drawString(StringTable.mTrackStatistic_Heightmeters + ": " + (int) up + " m (" + (int) min + " - " + (int) max + " m)",
				4, 2 + 3 * fh, Graphics.TOP | Graphics.LEFT);
		// the graph area below the texts
		int gx = 4, gy = 4 + 4 * fh, gw = w - 8, gh = h - gy - 4;
		g.drawLine(gx, gy + gh, gx + gw, gy + gh);
		g.drawLine(gx, gy, gx, gy + gh);
		// Both spans are at least 1, so a flat or single-point track does not divide by zero.
		double range = Math.max(1, max - min), len = Math.max(1, dist[n - 1]);
		g.setColor(0x0000C0);
		int px = 0, py = 0;
		for (int i = 0; i < n; i++) {
			int x = gx + (int) (dist[i] * gw / len);
			// min maps to the bottom edge and max to the top. x grows with distance: with gw 200
			// and len 1000, a point at 500 m sits 100 pixels right of gx.
			int y = gy + gh - (int) ((mTrack.getTrackPoint(i).getAltitude() - min) * gh / range);
			if (i > 0) {
				g.drawLine(px, py, x, y);
			}
			px = x;
			py = y;
		}
	}

	private void close() {
		hideDisplayable();
		GuiMaster.getDefaultDisplay().setCurrent(mBack);
	}

	public boolean keyPressed(int keyCode) {
		close();
		return true;
	}

	public boolean pointerPressed(int x, int y) {
		return true;
	}

	/**
	 * The press is consumed and the release closes, so a tap returns to mBack.
	 */
	public boolean pointerReleased(int x, int y) {
		close();
		return true;
	}
}
