package javax.microedition.location;

/**
 * Thrown when no location provider can be had.
 */
public class LocationException extends Exception {

	public LocationException(String s) {
		super(s);
	}
}
