package fendelor.util;

/** Allows an integer, optionally within [min, max]; allowEmpty also lets the empty text pass. */
public class PropertyValidatorInteger extends PropertyValidator {

	private int mMin = Integer.MIN_VALUE;
	private int mMax = Integer.MAX_VALUE;
	private boolean mAllowEmpty = false;

	public PropertyValidatorInteger() {
	}

	public PropertyValidatorInteger(int min, int max, boolean allowEmpty) {
		mMin = min;
		mMax = max;
		mAllowEmpty = allowEmpty;
	}

	public boolean validateValue(String value) {
		if (value == null) {
			return false;
		}
		if (value.trim().length() == 0) {
			return mAllowEmpty;
		}
		try {
			int i = Integer.parseInt(value.trim());
			return i >= mMin && i <= mMax;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
