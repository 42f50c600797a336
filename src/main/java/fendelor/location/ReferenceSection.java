/*
 * Ties map pixels to world coordinates through reference points, built either from parallel arrays
 * or by parsing the semicolon-separated text form that toString writes back. Parsed coordinates
 * get Coordinate.NOT_SET_F as their third value.
 */
package fendelor.location;

import fendelor.util.StringTokenizer;

/**
 * Three reference points of a map: top-left, top-right and bottom-right. As text (the map.mf
 * entry RefSection<n>) it is "x,y,lat,lon;x,y,lat,lon;x,y,lat,lon" with pixels and decimal
 * degrees.
 */
public class ReferenceSection {

	public ReferencePoint[] mRefPoints;

	/**
	 * The number of points comes from points.length and is not checked against 3, so xs and ys
	 * need at least that many entries.
	 */
	public ReferenceSection(int[] xs, int[] ys, Coordinate[] points) {
		mRefPoints = new ReferencePoint[points.length];
		for (int i = 0; i < points.length; i++) {
			mRefPoints[i] = new ReferencePoint(xs[i], ys[i], points[i]);
		}
	}

	public ReferenceSection(String section) {
		StringTokenizer points = new StringTokenizer(section, ";");
		mRefPoints = new ReferencePoint[points.countTokens()];
		// Exactly three points are required; the section is rejected before any field is parsed.
		if (mRefPoints.length != 3) {
			throw new IllegalArgumentException("RefSection needs 3 points: " + section);
		}
		for (int i = 0; i < mRefPoints.length; i++) {
			// Each point needs its fields in the order x, y, lat, lon; trim allows spaces around
			// the commas.
			StringTokenizer t = new StringTokenizer(points.nextToken(), ",");
			int x = Integer.parseInt(t.nextToken().trim());
			int y = Integer.parseInt(t.nextToken().trim());
			double lat = Double.parseDouble(t.nextToken().trim());
			double lon = Double.parseDouble(t.nextToken().trim());
			mRefPoints[i] = new ReferencePoint(x, y, new Coordinate(lat, lon, Coordinate.NOT_SET_F));
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mRefPoints.length; i++) {
			ReferencePoint p = mRefPoints[i];
			if (i > 0) {
				sb.append(';');
			}
			sb.append(p.mX).append(',').append(p.mY).append(',');
			sb.append(p.mWorldCoordinate.getLatitude()).append(',').append(p.mWorldCoordinate.getLongitude());
		}
		return sb.toString();
	}
}
