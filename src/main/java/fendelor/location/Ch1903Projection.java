package fendelor.location;

/**
 * Swiss grid CH1903 (LV03) by swisstopo's approximate formulas (about 1 m accuracy).
 */
public class Ch1903Projection {

	/**
	 * Returns {y, x}: y is the easting (600000 at Bern), x the northing (200000 at Bern).
	 */
	public static double[] ll2ch1903(double lat, double lon) {
		double p = (lat * 3600 - 169028.66) / 10000;
		double l = (lon * 3600 - 26782.5) / 10000;
		double y = 600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l;
		double x = 200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p - 194.56 * l * l * p + 119.79 * p * p * p;
		return new double[] { y, x };
	}

	/**
	 * For example "Y 600000<sep>X 200000".
	 */
	public static String ll2ch1903String(double lat, double lon, char sep) {
		double[] yx = ll2ch1903(lat, lon);
		return "Y " + (long) Math.floor(yx[0] + 0.5) + sep + "X " + (long) Math.floor(yx[1] + 0.5);
	}
}
