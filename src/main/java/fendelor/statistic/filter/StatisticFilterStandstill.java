package fendelor.statistic.filter;

import fendelor.statistic.IStatisticFilter;

/**
 * Reports a standstill once count values in a row are below the threshold.
 */
public class StatisticFilterStandstill implements IStatisticFilter {
	private float mThreshold;
	private int mCount;
	private int mBelow;

	public StatisticFilterStandstill(float threshold, int count) {
		mThreshold = threshold;
		mCount = count;
	}

	public boolean checkFloatValue(float value) {
		if (value < mThreshold) {
			mBelow++;
		} else {
			mBelow = 0;
		}
		return mBelow >= mCount;
	}
}
