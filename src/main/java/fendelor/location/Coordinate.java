/*
 * Holds a geographic point (latitude, longitude, altitude) and provides parsing, formatting,
 * distance, bearing and bounding-box tests. Values are stored in one of two ways, chosen once per
 * class load. In local mode the instance fields hold the values. When the location provider
 * reports JSR179, every accessor forwards to a delegate in This, which is created by reflection.
 * Strings are parsed by convert or convert2 and pass through the validating setters. Output
 * depends on the global STD_COORDINATE_FORMAT and on the projection helpers.
 */
package fendelor.location;

import fendelor.lang.StringTable;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.StringHelper;

public class Coordinate {

	/**
	 * Caches the reflectively loaded delegate class, shared by all instances, so Class.forName is
	 * not repeated after a successful lookup.
	 */
	private static Class mCoordinateInternal = null;

	public static final int DD_MM_SS = 1;
	public static final int DD_MM = 2;
	public static final int DD = 3;
	public static final int DD_MM_SS_F = 4;
	public static final int UTM = 5;
	public static final int CH1903 = 6;
	public static final int UTMREF_MGRS = 7;

	public static final String NOT_DEF = "Undefined";

	public static final float NOT_SET_F = -1.0f;

	/**
	 * Entry i names the format whose constant is i + 1, e.g. index 4 "UTM" for UTM = 5; str2format
	 * maps these strings back to constants.
	 */
	public static String[] COORDINATE_FORMATS = { "DD:MM:SS", "DD:MM.MMMMM",
			"DD.DDDD", "DD:MM:SS.SSS", "UTM", "CH1903", "UTMREF/MGRS" };
	public static String[] COORDINATE_FORMATS_COMPRESSED = { "DDMMSS",
			"DDMM.MMMMM", "DD.DDDD", "DDMMSS.SSS", "UTM", "CH1903", "UTMREF/MGRS" };

	/**
	 * Global and mutable: toString and toTab read it on every call, so changing it changes the
	 * output of every instance.
	 */
	public static int STD_COORDINATE_FORMAT = DD_MM_SS;

	/**
	 * Evaluated once at class initialisation, so all instances share the same storage mode.
	 */
	protected static final boolean useLocApi = LocationProvider.getType() == LocationProvider.JSR179;

	/**
	 * These three fields are read and written only when useLocApi is false.
	 */
	protected double mLatitude = 0.0;
	protected double mLongitude = 0.0;
	protected float mAltitude = NOT_SET_F;
	/**
	 * Target of all reads and writes: this object in local mode, otherwise the delegate; it stays
	 * null if the delegate could not be created.
	 */
	protected Coordinate This;

	protected Coordinate() {
	}

	/**
	 * Leaves the local fields unused; all reads and writes go to the given delegate. Without the
	 * location API the delegate's values are copied instead.
	 */
	Coordinate(Coordinate delegate) {
		// In local mode This points to itself and the values are copied through transferValues,
		// whose setters apply the range checks.
		This = useLocApi ? delegate : this;
		if (!useLocApi) {
			transferValues(delegate);
		}
	}

	/**
	 * The argument is not read; it only selects this overload, which prepares This before any
	 * setter forwards to it.
	 */
	public Coordinate(boolean init) {
		if (useLocApi) {
			try {
				if (mCoordinateInternal == null) {
					mCoordinateInternal = Class
							.forName("fendelor.location.CoordinateInternal");
				}
				This = ((Coordinate) mCoordinateInternal.newInstance());
			} catch (Throwable e) {
				// The failure is logged and not rethrown, so construction still completes.
				Log.logErrorNoUi("No CoordinateInternal found!", e);
			}
		} else {
			This = this;
		}
	}

	/**
	 * Only the long strings of COORDINATE_FORMATS match; anything else, including the compressed
	 * "DDMMSS", falls back to DD_MM_SS, and null throws from equals.
	 */
	public static int str2format(String format) {
		if (format.equals("DD:MM:SS"))
			return DD_MM_SS;
		if (format.equals("DD:MM.MMMMM"))
			return DD_MM;
		if (format.equals("DD.DDDD"))
			return DD;
		if (format.equals("DD:MM:SS.SSS"))
			return DD_MM_SS_F;
		if (format.equals("UTM"))
			return UTM;
		if (format.equals("CH1903"))
			return CH1903;
		if (format.equals("UTMREF/MGRS"))
			return UTMREF_MGRS;
		return DD_MM_SS;
	}

	public Coordinate(double latitude, double longitude, float altitude) {
		// Must come first so that This exists before the setters run; the setters throw on
		// out-of-range values.
		this(true);
		setLatitude(latitude);
		setLongitude(longitude);
		setAltitude(altitude);
	}

	public Coordinate(String latitude, String longitude) {
		// Both strings go through the strict parser: "47:30:36" and "8:15:00" give 47.51 and 8.25,
		// and the altitude is left as NOT_SET_F.
		this(convert(latitude), convert(longitude), NOT_SET_F);
	}

	public Coordinate(String latitude_longitude) {
		this(0.0, 0.0, NOT_SET_F);
		// Splits at the first comma and parses with the lenient convert2: "47:30,8:15" gives 47.5
		// and 8.25. With no comma, or a comma at index 0, the point stays at 0.0, 0.0.
		int i = latitude_longitude.indexOf(",");
		if (i > 0) {
			String latitude = latitude_longitude.substring(0, i);
			String longitude = latitude_longitude.substring(i + 1);
			setLatitude(convert2(latitude));
			setLongitude(convert2(longitude));
		}
	}

	/**
	 * Reads through src's getters and writes through this object's setters, so it works in either
	 * mode and checks the ranges again.
	 */
	public void transferValues(Coordinate src) {
		setLatitude(src.getLatitude());
		setLongitude(src.getLongitude());
		setAltitude(src.getAltitude());
	}

	/**
	 * Grows a box corner by keeping the larger latitude and the smaller longitude, and reports
	 * whether either changed. E.g. this (10, 5) with other (12, 7) becomes (12, 5) and returns
	 * true.
	 */
	public boolean topleft(Coordinate other) {
		boolean ret = false;

		if (other.getLatitude() > getLatitude()) {
			setLatitude(other.getLatitude());
			ret = true;
		}

		if (other.getLongitude() < getLongitude()) {
			setLongitude(other.getLongitude());
			ret = true;
		}
		return ret;
	}

	/**
	 * Mirror of topleft: keeps the smaller latitude and the larger longitude.
	 */
	public boolean bottomright(Coordinate other) {
		boolean ret = false;

		if (other.getLatitude() < getLatitude()) {
			setLatitude(other.getLatitude());
			ret = true;
		}

		if (other.getLongitude() > getLongitude()) {
			setLongitude(other.getLongitude());
			ret = true;
		}
		return ret;
	}

	public float getAltitude() {
		// A NaN altitude reads as 0 in local mode, while NOT_SET_F is returned as -1.
		if (!useLocApi)
			return Float.isNaN(mAltitude) ? 0 : mAltitude;
		else
			return This.getAltitude();
	}

	public double getLatitude() {
		if (!useLocApi)
			return mLatitude;
		else
			return This.getLatitude();
	}

	public double getLongitude() {
		if (!useLocApi)
			return mLongitude;
		else
			return This.getLongitude();
	}

	public void setAltitude(float altitude) {
		if (!useLocApi)
			mAltitude = altitude;
		else
			This.setAltitude(altitude);
	}

	public void setLatitude(double latitude) {
		// The check runs before delegation, so both modes reject NaN and values outside [-90, 90].
		if (Double.isNaN(latitude) || latitude < -90 || latitude > 90)
			throw new IllegalArgumentException(
					StringHelper.replaceVariables(StringTable.mError_0052,
							new String[] { latitude + "" }));
		if (!useLocApi)
			mLatitude = latitude;
		else
			This.setLatitude(latitude);
	}

	public void setLongitude(double longitude) {
		// Half-open range [-180, 180): -180 is accepted and 180 throws.
		if (Double.isNaN(longitude) || longitude < -180 || longitude >= 180)
			throw new IllegalArgumentException(
					StringHelper.replaceVariables(StringTable.mError_0053,
							new String[] { longitude + "" }));
		if (!useLocApi)
			mLongitude = longitude;
		else
			This.setLongitude(longitude);
	}

	public boolean isValid() {
		// Reads the storage directly. Points within 0.1 degrees of the equator or the prime
		// meridian, or at longitude exactly 179 or -179, are invalid, so the default 0.0, 0.0
		// prints as NOT_DEF.
		double lat = useLocApi ? This.getLatitude() : mLatitude;
		double lon = useLocApi ? This.getLongitude() : mLongitude;
		return (!Double.isNaN(lat) && !Double.isNaN(lon)
				&& (lat > 0.1 || lat < -0.1) && (lon > 0.1 || lon < -0.1)
				&& lon != -179 && lon != 179);
	}

	public boolean hasDiv(Coordinate to) {
		// True when either axis differs by more than the threshold in degrees; hasDiv25 runs the
		// same test with a coarser threshold.
		return Math.abs(getLatitude() - to.getLatitude()) > 0.00003
				|| Math.abs(getLongitude() - to.getLongitude()) > 0.00003;
	}

	public boolean hasDiv25(Coordinate to) {
		return Math.abs(getLatitude() - to.getLatitude()) > 0.001
				|| Math.abs(getLongitude() - to.getLongitude()) > 0.001;
	}

	/**
	 * Each axis difference is scaled to microdegrees and truncated to int, then squared and summed
	 * with no root. A null target gives 0, and so does a non-positive sum.
	 */
	public int calMicroDegreeDiv(Coordinate to) {
		if (to != null) {
			int a = (int) ((getLatitude() - to.getLatitude()) * 1000000);
			int b = (int) ((getLongitude() - to.getLongitude()) * 1000000);
			int r = a * a + b * b;
			return r <= 0 ? 0 : r;
		}
		return 0;
	}

	/**
	 * Squared difference in degrees without the square root, which is enough for comparing
	 * distances; a null target gives 0.
	 */
	public double calDoubleDiv(Coordinate to) {
		double div = 0;
		if (to != null) {
			double a = getLatitude() - to.getLatitude();
			double b = getLongitude() - to.getLongitude();
			div = a * a + b * b;
		}
		return div;
	}

	/**
	 * Both axis differences are divided by the same constant before taking the Euclidean norm, so
	 * longitude is not scaled by latitude.
	 */
	public double calMeterDiv(Coordinate to) {
		double div = 0;
		if (to != null) {
			double a = (getLatitude() - to.getLatitude()) / 0.0000133;
			double b = (getLongitude() - to.getLongitude()) / 0.0000133;
			double r = a * a + b * b;
			div = Math.sqrt(r);
		}
		return div;
	}

	public double distance(Coordinate to) {
		double d;
		// Local mode gives the surface distance in metres combined with the altitude difference;
		// delegate mode passes the other object's delegate to This.distance.
		if (!useLocApi) {
			d = distanceWithoutAltitude(to);
			d = calDistanceWithAltitude(d, to);
		} else {
			d = This.distance(to.This);
		}
		return d;
	}

	public double distanceWithoutAltitude(Coordinate to) {
		double d = 0;
		if (!useLocApi) {
			// Wo=R*acos[sin(N1)*sin(N2) + cos(N1)*cos(N2)*cos(E2-E1)]
			double v = Math.sin(Math.toRadians(mLatitude))
					* Math.sin(Math.toRadians(to.mLatitude))
					+ Math.cos(Math.toRadians(mLatitude))
					* Math.cos(Math.toRadians(to.mLatitude))
					* Math.cos(Math.toRadians(mLongitude - to.mLongitude));
			// Rounding can push the cosine sum just outside [-1, 1] for nearly equal points, where
			// acos is undefined, so such pairs count as 0 apart.
			if (v > 1 || v < -1) {
				return 0;
			}
			d = MathUtil.acos(v);
			d = Math.toDegrees(d);

			// for statute miles
			d = 60 * d * 1.1515;

			// to meters
			d = d * 1609.344;
		} else {
			d = This.distance(to.This);
		}
		return d;
	}

	public double calDistanceWithAltitude(double d, Coordinate to) {
		// Pythagoras on the surface distance and the altitude difference: d = 30 with altitudes 50
		// and 10 gives sqrt(900 + 1600) = 50. Unset altitudes take part as -1.
		float diff = getAltitude() - to.getAltitude();
		return Math.sqrt(d * d + diff * diff);
	}

	public float azimuthTo(Coordinate to) {
		// The local path returns only the azimuth from computeDistanceAndDirection; no distance
		// comes back.
		if (!useLocApi)
			return computeDistanceAndDirection(to);
		else
			return This.azimuthTo(to.This);

	}

	/*
	 * Iterative solution on the ellipsoid; returns the forward azimuth in
	 * degrees (0..360).
	 */
	public float computeDistanceAndDirection(Coordinate end) {
		double lat1 = this.getLatitude();
		double long1 = this.getLongitude();
		double lat2 = end.getLatitude();
		double long2 = end.getLongitude();

		// ellipsoid flattening
		double f = 0.0033528106647474805;
		double eps = -12.5;

		// Convert to radians.
		double glon1 = long1 * .01745329252;
		double glat1 = lat1 * .01745329252;
		double glon2 = long2 * .01745329252;
		double glat2 = lat2 * .01745329252;

		// reduced latitudes
		double r = 1.0 - f;
		// tu is (1 - f) times the tangent of the latitude; cu and su are the cosine and sine of
		// the reduced latitude derived from it.
		double tu1 = Math.sin(glat1) * r / Math.cos(glat1);
		double tu2 = Math.sin(glat2) * r / Math.cos(glat2);
		double cu1 = 1.0 / Math.sqrt(1.0 + tu1 * tu1);
		double su1 = cu1 * tu1;
		double cu2 = 1.0 / Math.sqrt(1.0 + tu2 * tu2);
		double s = cu1 * cu2;
		double baz = s * tu2;
		double faz = baz * tu1;
		// x starts as the longitude difference in radians and is refined inside the loop using the
		// flattening term c.
		double x = glon2 - glon1;
		double d;
		do {
			double sx = Math.sin(x);
			double cx = Math.cos(x);
			tu1 = cu2 * sx;
			tu2 = baz - su1 * cu2 * cx;
			double sy = Math.sqrt(tu1 * tu1 + tu2 * tu2);
			double cy = s * cx + faz;
			double y = MathUtil.atan2(sy, cy);
			double sa = s * sx / sy;
			double c2a = -sa * sa + 1.0;
			double cz = faz + faz;
			if (c2a > 0.0) {
				cz = -cz / c2a + cy;
			}
			double e = cz * cz * 2.0 - 1.0;
			double c = ((-3.0 * c2a + 4.0) * f + 4.0) * c2a * f / 16.0;
			d = x;
			x = ((e * cy * c + cz) * sy * c + y) * sa;
			x = (1.0 - c) * x * f + glon2 - glon1;
		} while (Math.abs(d - x) <= eps);

		// The azimuth comes from tu1 and tu2 as left by the last pass and is converted back to
		// degrees; negative angles are then shifted by 360 into [0, 360).
		double azimuth = MathUtil.atan2(tu1, tu2) / .01745329252;

		if (azimuth < 0.0) {
			azimuth = azimuth + 360.0;
		}
		// The tangent is undefined at a pole, so fixed values replace the result: 180 from the
		// north pole and 0 from the south pole.
		if (lat1 == 90.0) {
			azimuth = 180.0;
		} else if (lat1 == -90.0) {
			azimuth = 0.0;
		}
		return (float) azimuth;
	}

	public boolean contains(Coordinate topLeftPoint, Coordinate bottomRightPoint) {
		double lat = getLatitude();
		double lon = getLongitude();
		// Strict comparisons, so a point on an edge or a corner counts as outside; a null corner
		// yields false.
		return (topLeftPoint != null && bottomRightPoint != null
				&& topLeftPoint.getLatitude() > lat
				&& bottomRightPoint.getLatitude() < lat
				&& topLeftPoint.getLongitude() < lon && bottomRightPoint
				.getLongitude() > lon);
	}

	public boolean contains2(Coordinate topRightPoint,
			Coordinate bottomLeftPoint) {
		double lat = getLatitude();
		double lon = getLongitude();
		// Same box test, given the top-right and bottom-left corners instead.
		return (topRightPoint != null && bottomLeftPoint != null
				&& topRightPoint.getLatitude() > lat
				&& bottomLeftPoint.getLatitude() < lat
				&& topRightPoint.getLongitude() > lon && bottomLeftPoint
				.getLongitude() < lon);
	}

	public boolean contains(Coordinate topLeftPoint,
			Coordinate topRightPoint, Coordinate bottomRightPoint) {
		double lat = getLatitude();
		double lon = getLongitude();
		// Reads all corners without null checks, so a null corner throws.
		double topLeftLat = topLeftPoint.getLatitude();
		double topLeftLon = topLeftPoint.getLongitude();
		double topRightLat = topRightPoint.getLatitude();
		double topRightLon = topRightPoint.getLongitude();
		double bottomRightLat = bottomRightPoint.getLatitude();
		double bottomRightLon = bottomRightPoint.getLongitude();

		// If the top-left corner lies lower than the top-right one, topLeftLat is raised by the
		// latitude gap per degree of longitude times the point's longitude distance from the
		// top-right corner. E.g. top-left (10, 0), top-right (12, 10) and a point at longitude 4
		// give 2/10*6 = 1.2, so topLeftLat becomes 11.2.
		if (topLeftLat < topRightLat) {
			double d = Math.abs(topLeftLat - topRightLat)
					/ Math.abs(topLeftLon - topRightLon)
					* Math.abs(topRightLon - lon);
			topLeftLat += d;
		}

		// Same adjustment on the right side: bottomRightLon moves east by the longitude gap per
		// degree of latitude times the point's latitude distance from the top-right corner.
		if (bottomRightLon < topRightLon) {
			double d = Math.abs(bottomRightLon - topRightLon)
					/ Math.abs(topRightLat - bottomRightLat)
					* Math.abs(topRightLat - lat);
			bottomRightLon += d;
		}

		return (topLeftLat > lat && bottomRightLat < lat
				&& topLeftLon < lon && bottomRightLon > lon);
	}

	public boolean compareTo(Coordinate geo_loc) {
		// Exact double equality on latitude and longitude, with altitude ignored; the result is a
		// boolean, not an ordering.
		return geo_loc.getLatitude() == getLatitude()
				&& geo_loc.getLongitude() == getLongitude();
	}

	public String toTab() {
		StringBuffer sb = new StringBuffer();
		// An invalid point gives an empty string. Projection formats print their own text with
		// newline separators; degree formats print longitude on the first line and latitude on the
		// second.
		if (isValid()) {
			if (STD_COORDINATE_FORMAT == UTM) {
				sb.append(TransversalMercatorProjection.ll2utmString(
						getLatitude(), getLongitude(), '\n'));
			} else if (STD_COORDINATE_FORMAT == UTMREF_MGRS) {
				sb.append(TransversalMercatorProjection.ll2utmrefString(
						getLatitude(), getLongitude(), true, '\n'));
			} else if (STD_COORDINATE_FORMAT == CH1903) {
				sb.append(Ch1903Projection.ll2ch1903String(getLatitude(),
						getLongitude(), '\n'));
			} else {
				sb.append(StringTable.mGpsWatchLon);
				sb.append(" ");
				sb.append(Coordinate.convert(getLongitude(),
						Coordinate.STD_COORDINATE_FORMAT));
				sb.append("\n");
				sb.append(StringTable.mGpsWatchLat);
				sb.append(" ");
				sb.append(Coordinate.convert(getLatitude(),
						Coordinate.STD_COORDINATE_FORMAT));
			}
			// The altitude is truncated to int, and its line is added only when the result is
			// nonzero, so 0.9 is suppressed.
			int alt = (int) getAltitude();
			if (alt != 0) {
				sb.append("\n");
				sb.append(StringTable.mGpsWatchAlt);
				sb.append(" ");
				sb.append(String.valueOf(alt));
			}
		}
		return sb.toString();
	}

	public String toStringWithAlt() {
		// Reference comparison works because toString returns the NOT_DEF constant itself for
		// invalid points.
		String c = toString();
		// Check against the interned String
		if (NOT_DEF != c) {
			int alt = (int) getAltitude();
			if (alt != 0) {
				// Example result: "La47:30:36 Lo8:15:00 H420".
				c += " H" + String.valueOf(alt);
			}
		}
		return c;
	}

	public String toString() {
		String s;
		// For degree formats latitude comes first, e.g. "La47:30:36 Lo8:15:00" under DD_MM_SS.
		if (isValid()) {
			if (STD_COORDINATE_FORMAT == UTM) {
				s = TransversalMercatorProjection.ll2utmString(getLatitude(),
						getLongitude(), ' ');
			} else if (STD_COORDINATE_FORMAT == UTMREF_MGRS) {
				s = TransversalMercatorProjection.ll2utmrefString(getLatitude(),
						getLongitude(), true, '\n');
			} else if (STD_COORDINATE_FORMAT == CH1903) {
				s = Ch1903Projection.ll2ch1903String(getLatitude(),
						getLongitude(), ' ');
			} else {
				StringBuffer sb = new StringBuffer(32);
				sb.append("La");
				sb.append(Coordinate.convert(getLatitude(),
						Coordinate.STD_COORDINATE_FORMAT));
				sb.append(" Lo");
				sb.append(Coordinate.convert(getLongitude(),
						Coordinate.STD_COORDINATE_FORMAT));
				s = sb.toString();
			}
		} else {
			s = NOT_DEF;
		}
		return s;
	}

	public String toString(int type) {
		// Unlike toString(), the format comes from the argument and there is no validity check.
		// Any exception is logged and the text built so far, possibly empty, is returned.
		StringBuffer sb = new StringBuffer();
		try {
			if (type == UTM) {
				double easting_northing[] = TransversalMercatorProjection.ll2utm(
						getLatitude(), getLongitude());
				// Index 1 of the projection result is printed before index 0, each truncated to an
				// int.
				sb.append(String.valueOf((int) easting_northing[1]));
				sb.append(",");
				sb.append(String.valueOf((int) easting_northing[0]));
			} else if (type == CH1903) {
				double easting_northing[] = Ch1903Projection.ll2ch1903(getLatitude(),
						getLongitude());
				sb.append(String.valueOf((int) easting_northing[1]));
				sb.append(",");
				sb.append(String.valueOf((int) easting_northing[0]));
			} else {
				sb.append(Coordinate.convert(getLatitude(), type));
				sb.append(",");
				sb.append(Coordinate.convert(getLongitude(), type));
			}
		} catch (Exception ex) {
			Log.logErrorNoUi("Format Err", ex);
		}
		return sb.toString();
	}

	public Coordinate clone() {
		// Goes through the three-argument constructor, so in delegate mode the copy gets a fresh
		// delegate of its own instead of sharing This; the values pass the setters again.
		Coordinate ret = new Coordinate(0.0, 0.0, 0.0F);
		ret.setLatitude(getLatitude());
		ret.setLongitude(getLongitude());
		ret.setAltitude(getAltitude());
		return ret;
	}

	public static double convert2(final String coordinate_str) {
		// Lenient parser with float precision: the parts are degrees and then optional minutes and
		// seconds, with no range or digit checks.
		String[] parts = StringHelper.split(coordinate_str, ':', 3);
		float sign = 1;
		float dd = Float.valueOf(parts[0]).floatValue();
		// "-0:30" parses degrees as -0.0, which is not below 0, so the leading minus catches the
		// sign and the result is -0.5.
		if (dd < 0 || parts[0].trim().startsWith("-")) {
			dd *= -1;
			sign = -1;
		}
		float mm = 0;
		float ss = 0;
		if (parts.length >= 2) {
			mm = Float.valueOf(parts[1]).floatValue();
		}
		if (parts.length >= 3) {
			ss = Float.valueOf(parts[2]).floatValue();
		}
		// "47:30:36" gives (47 + 30/60 + 36/3600) * 1 = 47.51.
		return (dd + (mm / 60) + (ss / 3600)) * sign;
	}

	/**
	 * Strict parser for "D:MM", "D:MM.mmmmm", "D:MM:SS" and "D:MM:SS.sss". Null throws
	 * NullPointerException; every other failure throws IllegalArgumentException.
	 */
	public static double convert(final String coordinate) {
		if (coordinate == null) {
			throw new NullPointerException();
		}
		String s = coordinate.trim();
		// Strings under 4 characters, or not ending in a digit, are rejected before any parsing.
		if (s.length() < 4) {
			throw new IllegalArgumentException(
					"Coordinate should have 3 parts, actual: " + s.length()
							+ " : " + s);
		}
		char lastChar = s.charAt(s.length() - 1);
		if (lastChar < '0' || lastChar > '9') {
			throw new IllegalArgumentException(
					"Last character is not between 0-9! " + lastChar);
		}
		{
			int ddix = s.indexOf(':');
			// Degrees need at least one character before the first colon. A leading zero on
			// multi-digit degrees, such as "047:..." or "-047:...", is rejected.
			if (ddix < 1) {
				throw new IllegalArgumentException("S1");
			} else if (ddix > 1 && s.charAt(0) == '0' ||
					ddix > 2 && s.charAt(0) == '-' && s.charAt(1) == '0') {
				throw new IllegalArgumentException("S2");
			}

			try {
				// "-8:15:00" parses dd as -8; the minus sign then sets sign to -1 and dd to 8, so
				// the result is -(8 + 0.25) = -8.25.
				int dd = Integer.parseInt(s.substring(0, ddix));
				if (dd > 180 || dd < -180) {
					throw new IllegalArgumentException(
							"Value should be between -180 and 180! : " + dd);
				}
				int sign = 1;
				if (s.startsWith("-")) {
					sign = -1;
					dd = -dd;
				}
				int type = 1;
				int mmix = s.indexOf(':', ddix + 1);
				// With only one colon the remainder is read as decimal minutes (type 2).
				if (mmix < 1) {
					type = 2;
					mmix = s.length(); // Kann nicht +1 sein!
				}
				if (type == 2) {
					String mmstr = s.substring(ddix + 1, s.length());
					if (mmstr.length() < 2) {
						throw new IllegalArgumentException("Length < 2 \""
								+ mmstr + "\"");
					}
					// Minutes must start with two digits, have a point at index 2 if longer, and
					// stay within 8 characters. E.g. "47:30.5" gives 47 + 30.5/60, about 47.5083.
					if (mmstr.length() > 2 && mmstr.charAt(2) != '.') {
						throw new IllegalArgumentException("Missing . at 2 "
								+ mmstr);
					}
					char s1 = mmstr.charAt(0);
					if (s1 < '0' || s1 > '9') {
						throw new IllegalArgumentException(
								"minIntChar1 character is not between 0-9! "
										+ lastChar);
					}
					char s2 = mmstr.charAt(1);
					if (s2 < '0' || s2 > '9') {
						throw new IllegalArgumentException(
								"minIntChar2 character is not between 0-9! "
										+ lastChar);
					}
					if (mmstr.length() > 8) {
						throw new IllegalArgumentException("Length>8 "
								+ mmstr.length());
					}
					double mm = Double.parseDouble(mmstr);
					if (mm < 60 && mm >= 0) {
						double res = sign * (dd + (mm / 60.0));
						if (res <= 180 && res >= -180) {
							return res;
						}
					} else {
						throw new IllegalArgumentException(
								"Minutes and seconds must be 0-59!");
					}
					throw new IllegalArgumentException("S3");
				}
				if (type != 1) {
					throw new IllegalArgumentException("S15");
				}
				// In the two-colon form the minutes must be at least two characters and are parsed
				// as a whole number, so a fraction here fails in parseInt.
				if ((mmix - (ddix + 1)) < 2) {
					throw new IllegalArgumentException("S4");
				}
				String mmstr = s.substring(ddix + 1, mmix);
				if (mmstr.length() > 2 && mmstr.charAt(2) != '.') {
					throw new IllegalArgumentException("S5");
				}
				{
					char s1 = mmstr.charAt(0);
					if (s1 < '0' || s1 > '9') {
						throw new IllegalArgumentException("S6");
					}
					char s2 = mmstr.charAt(1);
					if (s2 < '0' || s2 > '9') {
						throw new IllegalArgumentException("S7");
					}
					int mm = Integer.parseInt(mmstr);
					if (mm > 59 || mm < 0) {
						throw new IllegalArgumentException("S8");
					}
					double ss = 0;
					// Seconds need two leading digits plus an optional fraction and must lie in
					// [0, 60); without a second colon ss stays 0.
					if (mmix != s.length()) {
						String ssstr = s.substring(mmix + 1, s.length());
						if (ssstr.length() < 2) {
							throw new IllegalArgumentException("S9");
						}
						if (ssstr.length() > 2 && ssstr.charAt(2) != '.') {
							throw new IllegalArgumentException();
						}
						{
							s1 = ssstr.charAt(0);
							if (s1 < '0' || s1 > '9') {
								throw new IllegalArgumentException("S10");
							}
							s2 = ssstr.charAt(1);
							if (s2 < '0' || s2 > '9') {
								throw new IllegalArgumentException("S11");
							}
							ss = Double.parseDouble(ssstr);
							if (ss >= 60) {
								throw new IllegalArgumentException("S13");
							}
							if (ss < 0) {
								throw new IllegalArgumentException("S13");
							}
						}
					}
					double res = sign * (dd + (mm / 60.0) + (ss / 3600.0));
					// Here 180 is excluded, which matches the range setLongitude accepts.
					if (res < 180 && res >= -180) {
						return res;
					}
					throw new IllegalArgumentException("S14");
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("S16");
			} catch (Exception e) {
				throw new IllegalArgumentException("S17" + e);
			}
		}
	}

	/*
	 * Formats a coordinate in degrees according to outputType (DD_MM_SS,
	 * DD_MM, DD or DD_MM_SS_F).
	 */

	public static String convert(final double signedCoordinate,
			final int outputType) {
		double coordinate = signedCoordinate;
		// Accepts [-180, 180) like setLongitude; NaN is rejected separately.
		if (coordinate >= 180 || coordinate < -180) {
			throw new IllegalArgumentException();
		}
		if (Double.isNaN(coordinate)) {
			throw new IllegalArgumentException();
		}
		final StringBuffer result = new StringBuffer(16);
		boolean sign = false;
		if(coordinate<0)
			sign = true;
		// The magnitude is formatted and the sign is prefixed separately, so rounding behaves the
		// same on both sides of zero.
		coordinate = Math.abs(coordinate);
		if (outputType == DD_MM) {
			// rmm counts hundred-thousandths of a minute, rounded half up. 47.508333 gives
			// 285049998, so dd 47, mmi 30, mmd 49998, printed as "47:30.49998".
			final int rmm = (int) Math.floor(coordinate * (1000000 * 6) + 0.5);
			final int dd = rmm / (1000000 * 6);
			final int mmi = (rmm / 100000) - (dd * 60);
			int mmd = rmm - (100000 * (dd * 60 + mmi));
			result.append(sign ? "-" : "");
			result.append(dd);
			result.append(":");
			result.append(mmi < 10 ? "0" : "");
			result.append(mmi);
			result.append(".");
			// mmd is left-padded to five digits and then its trailing zeros are dropped: 500
			// becomes "00" + "5", i.e. ".005". When mmd is 0 the output ends in ".0".
			if (mmd != 0) {
				if (mmd < 10) {
					result.append("0000");
				} else if (mmd < 100) {
					result.append("000");
				} else if (mmd < 1000) {
					result.append("00");
				} else if (mmd < 10000) {
					result.append("0");
				}
				while (mmd % 10 == 0) {
					mmd /= 10;
				}
			}
			result.append(mmd);
			return (result.toString());
		}
		if (outputType == DD_MM_SS || outputType == DD_MM_SS_F) {
			// rss counts milliseconds of arc. 47.51 gives 171036000, so dd 47, mm 30, ssi 36, ssd
			// 0, printed as "47:30:36".
			final int rss = (int) Math.floor(coordinate * (1000 * 3600) + 0.5);
			final int dd = rss / (1000 * 3600);
			final int mm = (rss / (1000 * 60)) - (dd * 60);
			final int ssi = (rss / 1000) - (dd * 3600 + mm * 60);
			int ssd = rss - ((dd * 3600 + mm * 60 + ssi) * 1000);
			result.append(sign ? "-" : "");
			result.append(dd);
			result.append(":");
			result.append(mm < 10 ? "0" : "");
			result.append(mm);
			result.append(":");
			result.append(ssi < 10 ? "0" : "");
			result.append(ssi);
			// The fraction appears only for DD_MM_SS_F with nonzero milliseconds: ssd 50 becomes
			// "0" + "5", giving "47:30:36.05".
			result.append(ssd == 0 || outputType != DD_MM_SS_F ? "" : ".");
			if (ssd != 0 && outputType == DD_MM_SS_F) {
				if (ssd < 10) {
					result.append("00");
				} else if (ssd < 100) {
					result.append("0");
				}
				while (ssd % 10 == 0) {
					ssd /= 10;
				}
				result.append(ssd);
			}
			return (result.toString());
		}
		if (outputType == DD) {
			// uses the signed input value
			final int val = (int) (signedCoordinate * (10000));
			// Truncated toward zero at four decimals: 47.51237 gives 475123 and "47.5123"; -8.25
			// gives "-8.25".
			return ("" + val / 10000.0);
		}
		// Projection types such as UTM and CH1903 are not formatted here, so they reach this throw
		// along with unknown values.
		throw new IllegalArgumentException("OutputType " + outputType);
	}

}
