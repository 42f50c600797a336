package fendelor.location;

import fendelor.util.StringTokenizer;

/**
 * Turns positions into map pixels and back: ll2xy projects a position to plane coordinates
 * (e, n), and an affine transform fitted to the three points of a reference section turns them
 * into pixels. Of several sections, the one covering the point is used.
 * The map.mf entry "Projection" names the projection: none (linear in latitude and longitude),
 * "OSM,<zoom>" or "Geo[,<metres per pixel>]".
 */
public abstract class MapProjectionBase {

	public ReferenceSection mRefsection;
	protected ReferenceSection[] mSections;
	/**
	 * Per section: {x0, x/e, x/n, y0, y/e, y/n} and {e0, e/x, e/y, n0, n/x, n/y}.
	 */
	private double[][] mToPixel;
	private double[][] mToPlane;

	protected MapProjectionBase(ReferenceSection[] sections) {
		mSections = sections;
		mRefsection = (sections != null && sections.length > 0) ? sections[0] : null;
	}

	public static MapProjectionBase create(String projection, ReferenceSection[] sections) throws Exception {
		if (projection == null || projection.trim().length() == 0) {
			return new MapProjectionBase(sections) {

				protected double[] ll2xy(double lat, double lon) {
					return new double[] { lon, lat };
				}

				protected double[] xy2ll(double e, double n) {
					return new double[] { n, e };
				}
			};
		}
		StringTokenizer t = new StringTokenizer(projection, ",");
		String[] parameters = new String[t.countTokens()];
		for (int i = 0; i < parameters.length; i++) {
			parameters[i] = t.nextToken().trim();
		}
		if (parameters[0].equalsIgnoreCase("OSM")) {
			return new OsmProjection(parameters, sections);
		}
		if (parameters[0].equalsIgnoreCase("Geo")) {
			return new GeoProjection(parameters, sections);
		}
		throw new Exception("Unknown projection: " + projection);
	}

	/**
	 * Returns {e, n} of a position.
	 */
	protected abstract double[] ll2xy(double lat, double lon);

	/**
	 * Returns {lat, lon} of plane coordinates.
	 */
	protected abstract double[] xy2ll(double e, double n);

	public int[] toXyPoint(Coordinate point) {
		return toXyPoint(point, null);
	}

	public int[] toXyPoint(Coordinate point, int[] p) {
		double lat = point.getLatitude();
		double lon = point.getLongitude();
		int s = 0;
		for (int i = 0; mSections != null && i < mSections.length; i++) {
			ReferencePoint[] r = mSections[i].mRefPoints;
			if (point.contains(r[0].mWorldCoordinate, r[1].mWorldCoordinate, r[2].mWorldCoordinate)) {
				s = i;
				break;
			}
		}
		double[] en = ll2xy(lat, lon);
		double[] c = transforms(true)[s];
		if (p == null) {
			p = new int[2];
		}
		p[0] = (int) Math.floor(c[0] + c[1] * en[0] + c[2] * en[1] + 0.5);
		p[1] = (int) Math.floor(c[3] + c[4] * en[0] + c[5] * en[1] + 0.5);
		return p;
	}

	/**
	 * The pixel on a map level whose pixels are div times as large.
	 */
	public int[] toXyPoint(Coordinate point, int[] p, int div) {
		p = toXyPoint(point, p);
		p[0] /= div;
		p[1] /= div;
		return p;
	}

	public Coordinate toCoordinate(int x, int y) {
		int s = 0;
		for (int i = 0; mSections != null && i < mSections.length; i++) {
			ReferencePoint[] r = mSections[i].mRefPoints;
			if (x >= r[0].mX && x <= r[2].mX && y >= r[0].mY && y <= r[2].mY) {
				s = i;
				break;
			}
		}
		double[] c = transforms(false)[s];
		double[] ll = xy2ll(c[0] + c[1] * x + c[2] * y, c[3] + c[4] * x + c[5] * y);
		return new Coordinate(ll[0], ll[1], 0.0f);
	}

	private synchronized double[][] transforms(boolean to_pixel) {
		if (mToPixel == null) {
			int n = mSections.length;
			double[][] to_pixel_tmp = new double[n][];
			double[][] to_plane_tmp = new double[n][];
			for (int i = 0; i < n; i++) {
				ReferencePoint[] r = mSections[i].mRefPoints;
				double[] px = new double[3], py = new double[3], e = new double[3], nn = new double[3];
				for (int k = 0; k < 3; k++) {
					px[k] = r[k].mX;
					py[k] = r[k].mY;
					double[] en = ll2xy(r[k].mWorldCoordinate.getLatitude(), r[k].mWorldCoordinate.getLongitude());
					e[k] = en[0];
					nn[k] = en[1];
				}
				to_pixel_tmp[i] = fit(e, nn, px, py);
				to_plane_tmp[i] = fit(px, py, e, nn);
			}
			mToPlane = to_plane_tmp;
			mToPixel = to_pixel_tmp;
		}
		return to_pixel ? mToPixel : mToPlane;
	}

	/**
	 * The affine transform that takes the three points (u, v) to (x, y).
	 */
	private static double[] fit(double[] u, double[] v, double[] x, double[] y) {
		double det = (u[1] - u[0]) * (v[2] - v[0]) - (u[2] - u[0]) * (v[1] - v[0]);
		if (det == 0) {
			throw new IllegalArgumentException("Reference points lie on a line");
		}
		double[] r = new double[6];
		double[][] d = { x, y };
		for (int k = 0; k < 2; k++) {
			double[] w = d[k];
			double a = ((w[1] - w[0]) * (v[2] - v[0]) - (w[2] - w[0]) * (v[1] - v[0])) / det;
			double b = ((u[1] - u[0]) * (w[2] - w[0]) - (u[2] - u[0]) * (w[1] - w[0])) / det;
			r[k * 3] = w[0] - a * u[0] - b * v[0];
			r[k * 3 + 1] = a;
			r[k * 3 + 2] = b;
		}
		return r;
	}
}
