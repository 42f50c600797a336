package fendelor.statistic.filter;

import fendelor.statistic.IStatisticFilter;

/**
 * Rejects implausible speeds (km/h): above MAX_SPEED, or a jump of more than MAX_JUMP from the
 * last accepted value.
 */
public class StatisticFilterSpeed implements IStatisticFilter {
	private static final float MAX_SPEED = 250f;
	private static final float MAX_JUMP = 50f;
	private float mLast = -1;

	public StatisticFilterSpeed() {
	}

	public boolean checkFloatValue(float value) {
		if (value < 0 || value > MAX_SPEED || (mLast >= 0 && Math.abs(value - mLast) > MAX_JUMP)) {
			return true;
		}
		mLast = value;
		return false;
	}
}
