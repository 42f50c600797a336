package fendelor.location;

/**
 * Heading and map rotation. The heading comes from the course of the fixes while moving, and
 * from the magnetic azimuth while standing when the device has a magnetometer. Orientations are
 * the MIDP Sprite transforms: 0 none, 5 rotated 90, 3 rotated 180, 6 rotated 270 degrees.
 */
public final class Compass {

	/**
	 * Count of fixes in a row above walking speed; 0 means standing.
	 */
	public static int mMovingCount = 0;
	public static boolean mGeomagnetic = false;
	public static int mOrientation = 0;
	/**
	 * 0 off, 1 two directions (north or south up), 2 four directions: the map turns with the course.
	 */
	public static int mOrientationMode = 0;

	private static final float MIN_SPEED = 1.0f;
	private static final double MIN_DIST = 10.0;
	private static boolean mEnabled = true;
	private static float mDirectCourse = -1;
	private static float mCourse = -1;
	private static float mCompass = -1;
	private static float mGeomagneticCourse = -1;
	private static Coordinate mLastPos = null;

	private Compass() {
	}

	/**
	 * Takes the course of a fix; without one, the course comes from the last position once the
	 * fix lies MIN_DIST metres away.
	 */
	public static void evalCompass(ILocation l) {
		if (l == null || !l.hasLocation() || l.getLocation() == null) {
			return;
		}
		Coordinate pos = l.getLocation();
		float course = l.getCourse();
		float speed = l.getSpeed();
		boolean hasCourse = !Float.isNaN(course) && course >= 0 && course <= 360;
		if (!hasCourse) {
			if (mLastPos == null || mLastPos.distance(pos) < MIN_DIST) {
				if (mLastPos == null) {
					mLastPos = pos.clone();
				}
				if (Float.isNaN(speed) || speed < MIN_SPEED) {
					mMovingCount = 0;
				}
				return;
			}
			course = mLastPos.azimuthTo(pos);
			if (Float.isNaN(speed)) {
				speed = MIN_SPEED;
			}
		}
		mLastPos = pos.clone();
		if (Float.isNaN(speed) || speed < MIN_SPEED) {
			mMovingCount = 0;
			return;
		}
		if (mMovingCount < 1000) {
			mMovingCount++;
		}
		mDirectCourse = course % 360;
		mCourse = mCourse < 0 ? mDirectCourse : smooth(mCourse, mDirectCourse, 0.5f);
		mCompass = mCompass < 0 ? mDirectCourse : smooth(mCompass, mDirectCourse, 0.2f);
		if (mOrientationMode != 0 && mMovingCount > 2) {
			int o;
			if (mOrientationMode == 1) {
				o = (mCourse > 90 && mCourse < 270) ? 3 : 0;
			} else {
				o = new int[] { 0, 6, 3, 5 }[((int) ((mCourse + 45) / 90)) % 4];
			}
			mOrientation = o;
		}
	}

	/**
	 * Turns from a towards b by the factor f along the shorter way.
	 */
	private static float smooth(float a, float b, float f) {
		float d = (((b - a) % 360) + 540) % 360 - 180;
		return ((a + d * f) % 360 + 360) % 360;
	}

	public static boolean hasGeomagnetic() {
		return mGeomagnetic;
	}

	public static void setGeomagnetic(boolean enable) {
		mGeomagnetic = enable;
	}

	/**
	 * A new magnetic azimuth in degrees.
	 */
	public static void setGeomagnetic(float azimuth) {
		if (!Float.isNaN(azimuth)) {
			mGeomagneticCourse = mGeomagneticCourse < 0 ? azimuth : smooth(mGeomagneticCourse, azimuth, 0.3f);
		}
	}

	private static boolean standing() {
		return mGeomagnetic && mMovingCount == 0 && mGeomagneticCourse >= 0;
	}

	/**
	 * The headings below are drawn over the map, so they are turned with the map's rotation.
	 */
	private static float onScreen(float heading) {
		return heading < 0 ? heading : (heading + getOrientationOffset(mOrientation)) % 360;
	}

	public static float getDirectCourse() {
		return onScreen(standing() ? mGeomagneticCourse : mDirectCourse);
	}

	public static float getCourse() {
		return onScreen(standing() ? mGeomagneticCourse : mCourse);
	}

	public static float getCompass() {
		return onScreen(standing() ? mGeomagneticCourse : mCompass);
	}

	public static float getGeomagneticCourse() {
		return onScreen(mGeomagnetic && mGeomagneticCourse >= 0 ? mGeomagneticCourse : mCourse);
	}

	/**
	 * True while enabled and a heading is known.
	 */
	public static boolean hasCompass() {
		return mEnabled && (mCourse >= 0 || (mGeomagnetic && mGeomagneticCourse >= 0));
	}

	public static void enableCompass(boolean en) {
		mEnabled = en;
	}

	public static int getOrientation() {
		return mOrientation;
	}

	public static void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public static void setOrientationMode(int mode) {
		mOrientationMode = mode;
	}

	/**
	 * The clockwise rotation in degrees of an orientation.
	 */
	public static int getOrientationOffset(int orientation) {
		switch (orientation) {
		case 5:
			return 90;
		case 3:
			return 180;
		case 6:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The signed shortest turn from a to b, -180..179 degrees.
	 */
	public static int minRotAngle(int a, int b) {
		return (((b - a) % 360) + 540) % 360 - 180;
	}

	/**
	 * The difference of two angles, 0..180 degrees.
	 */
	public static int minAngle(int a, int b) {
		return Math.abs(minRotAngle(a, b));
	}

	/**
	 * Turns an angle on the map into the angle on the rotated screen.
	 */
	public static int getOrientationAngle(int mapAngle) {
		return (mapAngle + getOrientationOffset(mOrientation)) % 360;
	}

	/**
	 * The cardinal letter at screen position 0 top, 1 right, 2 bottom, 3 left.
	 */
	public static String getOrientationPoint(int pos) {
		int i = (pos + 4 - getOrientationOffset(mOrientation) / 90) % 4;
		return new String[] { "N", "O", "S", "W" }[i];
	}
}
