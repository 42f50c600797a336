package fendelor.track;

import fendelor.util.VectorNS;

/**
 * Finds the part of a track inside a pixel window. The view vector keeps every point in track
 * order (callers index it with track indices); the range gives the first and last index of the
 * visible part, one point beyond on each side so that lines leaving the window are drawn.
 */
public class TrackClipping {

	public TrackClipping() {
	}

	public void Reset() {
	}

	public void clipTrack(Track track, int xMin, int xMax, int yMin, int yMax, VectorNS view, int[] range) {
		VectorNS points = track.getSmartTrackPoints();
		Object[] ps = points.getAllElements();
		int n = points.size();
		int first = -1, last = -1;
		for (int i = 0; i < n; i++) {
			TrackPoint tp = (TrackPoint) ps[i];
			if (tp.mPixelPosX >= xMin && tp.mPixelPosX <= xMax && tp.mPixelPosY >= yMin && tp.mPixelPosY <= yMax) {
				if (first == -1) {
					first = i;
				}
				last = i;
			}
		}
		if (view != points) {
			view.removeAllElements();
			if (first != -1) {
				for (int i = 0; i < n; i++) {
					view.addElement(ps[i]);
				}
			}
		}
		if (first == -1) {
			range[0] = 0;
			range[1] = n - 1;
		} else {
			range[0] = Math.max(0, first - 1);
			range[1] = Math.min(n - 1, last + 1);
		}
	}
}
