package fendelor.protocol.nmea0183;

import fendelor.gps.IGpsInformation;
import fendelor.location.Coordinate;
import fendelor.location.LocationProviderInternal;

/**
 * What the NMEA sentences of a receiver told so far: position and time from RMC and GGA, course
 * and speed from RMC, fix quality, satellites, HDOP and altitude from GGA.
 */
public class SentenceBase implements IGpsInformation {

	/**
	 * Metres of precision per unit of HDOP.
	 */
	static final float HDOP_METRES = 5.0f;

	Coordinate mLocation = new Coordinate(0.0, 0.0, Coordinate.NOT_SET_F);
	boolean mHasFix = false;
	float mCourse = -1;
	float mSpeed = 0;
	float mPrecision = 0;
	int mSatellites = -1;
	String mRmcTime = null;
	String mGgaTime = null;
	boolean mNewRmc = false;
	boolean mNewGga = false;

	public SentenceBase() {
	}

	/**
	 * A copy with its own Coordinate; the flags of new sentences are cleared.
	 */
	SentenceBase copy() {
		SentenceBase s = new SentenceBase();
		s.mLocation = new Coordinate(mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAltitude());
		s.mHasFix = mHasFix;
		s.mCourse = mCourse;
		s.mSpeed = mSpeed;
		s.mPrecision = mPrecision;
		s.mSatellites = mSatellites;
		s.mRmcTime = mRmcTime;
		s.mGgaTime = mGgaTime;
		return s;
	}

	public void setLocation(Coordinate location) {
		mLocation = location;
		mHasFix = location != null;
	}

	public void setCourse(float course) {
		mCourse = course;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	public void setPrecision(float precision) {
		mPrecision = precision;
	}

	public boolean isNewGpRmc() {
		return mNewRmc;
	}

	public boolean isNewGpGga() {
		return mNewGga;
	}

	public float getPrecision() {
		return mPrecision;
	}

	/**
	 * Never null; 0,0 (invalid) before the first fix.
	 */
	public Coordinate getLocation() {
		return mLocation;
	}

	/**
	 * True once RMC and GGA of the same time are in.
	 */
	public boolean isComplete() {
		return mRmcTime != null && mRmcTime.equals(mGgaTime);
	}

	public float getCourse() {
		return mCourse;
	}

	/**
	 * In metres per second.
	 */
	public float getSpeed() {
		return mSpeed;
	}

	/**
	 * 0 without a fix, else 1 to 4 by the thresholds of LocationProviderInternal.
	 */
	public int getQualityLevel() {
		if (!mHasFix) {
			return 0;
		}
		boolean p = mPrecision > 0;
		boolean s = mSatellites == -1;
		if (p && mPrecision < LocationProviderInternal.GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_4 && (s || mSatellites > 4)) {
			return 4;
		}
		if (p && mPrecision < LocationProviderInternal.GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_3 && (s || mSatellites > 3)) {
			return 3;
		}
		if (p && mPrecision < LocationProviderInternal.GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_2 && (s || mSatellites > 2)) {
			return 2;
		}
		if ((p && mPrecision < LocationProviderInternal.GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_1) || mSatellites > 2) {
			return 1;
		}
		return 0;
	}

	public int getSatelliteCount() {
		return mSatellites;
	}

	public boolean hasLocation() {
		return mHasFix;
	}

	public String toString() {
		return "" + mLocation + " precision: " + mPrecision + " course: " + mCourse + " speed: " + mSpeed + " satellites: " + mSatellites;
	}
}
