/*
 * A point as latitude, longitude and altitude. Both distance and azimuthTo call Android's
 * Location.distanceBetween, which fills r[0] with the distance in metres and r[1] with the initial
 * bearing in degrees.
 */
package javax.microedition.location;

/**
 * A WGS84 position; distances and azimuths on the ellipsoid.
 */
public class Coordinates {

	double mLatitude;
	double mLongitude;
	float mAltitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getAltitude() {
		return mAltitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setAltitude(float altitude) {
		mAltitude = altitude;
	}

	public float distance(Coordinates to) {
		float[] r = new float[2];
		android.location.Location.distanceBetween(mLatitude, mLongitude, to.mLatitude, to.mLongitude, r);
		return r[0];
	}

	public float azimuthTo(Coordinates to) {
		float[] r = new float[2];
		android.location.Location.distanceBetween(mLatitude, mLongitude, to.mLatitude, to.mLongitude, r);
		// The bearing comes in the range -180 to 180, and negative values are shifted into 0 to
		// 360, so -90 (west) becomes 270.
		return r[1] < 0 ? r[1] + 360 : r[1];
	}
}
