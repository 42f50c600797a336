/*
 * Base class for one statistic value. Subclasses store an integer scaled by mScale in
 * mUpdateValueInt, and readers get it back raw, as a float, or as text with two decimals.
 */
package fendelor.statistic;

import fendelor.location.ILocation;

/**
 * One statistic value, updated by the StatisticProvider from each location fix. -3000000 marks
 * "not set".
 */
public abstract class AStatisticValue {
	/**
	 * -3000000 is the not-set marker. getFormattedValue tests for it and reset restores it.
	 */
	protected int mUpdateValueInt = -3000000;
	protected boolean mIsValid = true;
	protected int mKey;
	protected String mName;
	protected String mDescription;
	protected int mScale;
	protected String mIcon;

	protected AStatisticValue(int key, String name, String description, int scale, String icon) {
		mKey = key;
		mName = name;
		mDescription = description;
		mScale = scale;
		mIcon = icon;
	}

	protected AStatisticValue(int key, String name, String description, String icon) {
		this(key, name, description, 1, icon);
	}

	public abstract void receiveLocationUpdate(ILocation location);

	public boolean isValid() {
		return mIsValid;
	}

	public int getIntValue() {
		return mUpdateValueInt;
	}

	/**
	 * The stored int is divided by the scale, so 12346 with scale 1000 gives 12.346.
	 */
	public float getFloatValue() {
		return (float) mUpdateValueInt / mScale;
	}

	/** "--" while not set or invalid, else the value with two decimals. */
	public String getFormattedValue() {
		if (mUpdateValueInt == -3000000 || !isValid()) {
			return "--";
		}
		// Rounding to hundredths works on the absolute value with the sign kept apart: -0.05 gives
		// v = 5, f = 5 and "-0.05", while v / 100 alone would be 0 and lose the sign. 12.346 gives
		// 1235 and "12.35".
		int v = Math.round(getFloatValue() * 100);
		String sign = v < 0 ? "-" : "";
		v = Math.abs(v);
		int f = v % 100;
		return sign + (v / 100) + (f < 10 ? ".0" : ".") + f;
	}

	public void reset() {
		mUpdateValueInt = -3000000;
	}

	public int getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}

	public String getIcon() {
		return mIcon;
	}
}
