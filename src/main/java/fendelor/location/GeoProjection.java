package fendelor.location;

/**
 * A grid in latitude and longitude with a fixed cell size: "Geo,<metres per pixel>". Without the
 * size it is measured along the top edge of the first reference section.
 */
public class GeoProjection extends MapProjectionBase {

	public double mCelSize;

	public GeoProjection(String[] parameters, ReferenceSection[] sections) throws Exception {
		super(sections);
		if (parameters.length > 1) {
			mCelSize = Double.parseDouble(parameters[1]);
		} else {
			ReferencePoint[] r = mRefsection.mRefPoints;
			mCelSize = r[0].mWorldCoordinate.distance(r[1].mWorldCoordinate) / Math.abs(r[1].mX - r[0].mX);
		}
	}

	protected double[] ll2xy(double lat, double lon) {
		return new double[] { lon, lat };
	}

	protected double[] xy2ll(double e, double n) {
		return new double[] { n, e };
	}
}
