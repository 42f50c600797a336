package fendelor.location;

/**
 * UTM on the WGS84 ellipsoid (transverse Mercator series, USGS PP 1395) and MGRS (UTMREF)
 * references built on it.
 */
public class TransversalMercatorProjection {

	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";
	private static final String[] COLUMNS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

	/**
	 * The UTM zone, with the exceptions for Norway and Svalbard.
	 */
	static int zone(double lat, double lon) {
		if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
			return 32;
		}
		if (lat >= 72 && lat <= 84 && lon >= 0 && lon < 42) {
			return lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
		}
		return (int) Math.floor((lon + 180) / 6) % 60 + 1;
	}

	static char band(double lat) {
		int i = (int) Math.floor((lat + 80) / 8);
		return BANDS.charAt(i < 0 ? 0 : i > 20 ? 20 : i);
	}

	/**
	 * Returns {easting, northing} in metres in the point's zone; southern northings carry the
	 * false northing of 10000 km.
	 */
	public static double[] ll2utm(double lat, double lon) {
		double lon0 = (zone(lat, lon) - 1) * 6 - 180 + 3;
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = cos * Math.toRadians(lon - lon0);
		double e4 = E2 * E2, e6 = e4 * E2;
		double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
		double easting = K0 * n * (a + (1 - t + c) * a * a * a / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000.0;
		double northing = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (lat < 0) {
			northing += 10000000.0;
		}
		return new double[] { easting, northing };
	}

	/**
	 * For example "32U<sep>E 461344<sep>N 5481745".
	 */
	public static String ll2utmString(double lat, double lon, char sep) {
		double[] en = ll2utm(lat, lon);
		return "" + zone(lat, lon) + band(lat) + sep + "E " + (long) Math.floor(en[0] + 0.5) + sep + "N " + (long) Math.floor(en[1] + 0.5);
	}

	/**
	 * The MGRS reference, for example "32U<sep>MU 61344 81745": zone and band, the letters of the
	 * 100 km square, then easting and northing within it, in 5 digits (1 m) or, without
	 * full_precision, 4 digits (10 m).
	 */
	public static String ll2utmrefString(double lat, double lon, boolean full_precision, char sep) {
		int zone = zone(lat, lon);
		double[] en = ll2utm(lat, lon);
		long e = (long) Math.floor(en[0]);
		long n = (long) Math.floor(en[1]);
		char col = COLUMNS[(zone - 1) % 3].charAt((int) (e / 100000) - 1);
		char row = ROWS.charAt((int) ((n / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
		int digits = full_precision ? 5 : 4;
		long div = full_precision ? 1 : 10;
		return "" + zone + band(lat) + sep + col + row + " " + pad((e % 100000) / div, digits) + " " + pad((n % 100000) / div, digits);
	}

	private static String pad(long v, int digits) {
		String s = Long.toString(v);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}
}
