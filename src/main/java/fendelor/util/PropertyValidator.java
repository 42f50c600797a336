package fendelor.util;

/** Decides whether a text is a valid value of a property. */
public abstract class PropertyValidator {
	public abstract boolean validateValue(String value);
}
