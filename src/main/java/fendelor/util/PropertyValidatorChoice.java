package fendelor.util;

/**
 * Allows one of a list of values. A property stores either the value itself or, for integer
 * properties, its index as text; both forms are accepted.
 */
public class PropertyValidatorChoice extends PropertyValidator {

	private String[] mValues;

	public PropertyValidatorChoice() {
		this(new String[] { "true", "false" });
	}

	public PropertyValidatorChoice(String[] values) {
		mValues = values;
	}

	public String[] getAllowedValues() {
		return mValues;
	}

	/** The index of the value, or of the index text; -1 if it is neither. */
	private int find(String v) {
		if (v == null) {
			return -1;
		}
		for (int i = 0; i < mValues.length; i++) {
			if (mValues[i].equals(v)) {
				return i;
			}
		}
		try {
			int idx = Integer.parseInt(v.trim());
			if (idx >= 0 && idx < mValues.length) {
				return idx;
			}
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/** Falls back to the first entry. */
	public int value2idx(String v) {
		int idx = find(v);
		return (idx < 0) ? 0 : idx;
	}

	public boolean validateValue(String value) {
		return find(value) >= 0;
	}
}
