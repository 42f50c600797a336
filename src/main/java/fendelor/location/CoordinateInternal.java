package fendelor.location;

import javax.microedition.location.Coordinates;

/**
 * The delegate that every Coordinate uses while the location API is the position source: plain
 * fields, with distance and azimuth on the WGS84 ellipsoid.
 */
public class CoordinateInternal extends Coordinate {

	public CoordinateInternal() {
		This = this;
	}

	public CoordinateInternal(Coordinates c) {
		This = this;
		mLatitude = c.getLatitude();
		mLongitude = c.getLongitude();
		mAltitude = c.getAltitude();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * An unknown (NaN) altitude reads as 0, as in Coordinate's own mode.
	 */
	public float getAltitude() {
		return Float.isNaN(mAltitude) ? 0 : mAltitude;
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

	public double distance(Coordinate to) {
		return new Coordinates(mLatitude, mLongitude, 0).distance(new Coordinates(to.getLatitude(), to.getLongitude(), 0));
	}

	public float azimuthTo(Coordinate to) {
		return new Coordinates(mLatitude, mLongitude, 0).azimuthTo(new Coordinates(to.getLatitude(), to.getLongitude(), 0));
	}
}
