/*
 * Records the caller's wishes for a location provider: cost, speed and course, altitude, and a
 * power level such as POWER_USAGE_HIGH. Cost is allowed by default, and the others start false or
 * zero.
 */
package javax.microedition.location;

/**
 * Requirements for a location provider; Android's GPS provider meets all of them.
 */
public class Criteria {

	public static final int POWER_USAGE_HIGH = 3;

	boolean mCostAllowed = true;
	boolean mSpeedAndCourseRequired;
	boolean mAltitudeRequired;
	int mPowerConsumption;

	public void setCostAllowed(boolean costAllowed) {
		mCostAllowed = costAllowed;
	}

	public void setSpeedAndCourseRequired(boolean required) {
		mSpeedAndCourseRequired = required;
	}

	public void setAltitudeRequired(boolean required) {
		mAltitudeRequired = required;
	}

	public void setPreferredPowerConsumption(int level) {
		mPowerConsumption = level;
	}
}
