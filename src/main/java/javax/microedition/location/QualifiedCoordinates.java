/*
 * Adds horizontal and vertical accuracy in metres to a Coordinates point; Location fills them with
 * NaN when Android reports none.
 */
package javax.microedition.location;

/**
 * Coordinates with their accuracy in metres (NaN when unknown).
 */
public class QualifiedCoordinates extends Coordinates {

	float mHorizontalAccuracy;
	float mVerticalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
		super(latitude, longitude, altitude);
		mHorizontalAccuracy = horizontalAccuracy;
		mVerticalAccuracy = verticalAccuracy;
	}

	public float getHorizontalAccuracy() {
		return mHorizontalAccuracy;
	}

	public float getVerticalAccuracy() {
		return mVerticalAccuracy;
	}
}
