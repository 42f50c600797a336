package javax.microedition.location;

/**
 * One fix of Android's LocationManager, with the NMEA sentences of its epoch as extra info.
 */
public class Location {

	public static final String NMEA_MIME = "application/X-jsr179-location-nmea";

	android.location.Location mLocation;
	String mNmea;

	Location(android.location.Location l, String nmea) {
		mLocation = l;
		mNmea = nmea;
	}

	public boolean isValid() {
		return mLocation != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		if (mLocation == null) {
			return null;
		}
		return new QualifiedCoordinates(mLocation.getLatitude(), mLocation.getLongitude(),
				mLocation.hasAltitude() ? (float) mLocation.getAltitude() : Float.NaN,
				mLocation.hasAccuracy() ? mLocation.getAccuracy() : Float.NaN,
				mLocation.hasVerticalAccuracy() ? mLocation.getVerticalAccuracyMeters() : Float.NaN);
	}

	/**
	 * In metres per second, NaN when unknown.
	 */
	public float getSpeed() {
		return mLocation != null && mLocation.hasSpeed() ? mLocation.getSpeed() : Float.NaN;
	}

	/**
	 * In degrees from north, NaN when unknown.
	 */
	public float getCourse() {
		return mLocation != null && mLocation.hasBearing() ? mLocation.getBearing() : Float.NaN;
	}

	/**
	 * "application/X-jsr179-location-nmea" gives the NMEA sentences; any other key is read from
	 * the Android extras (e.g. "satellites").
	 */
	public String getExtraInfo(String mimetype) {
		if (NMEA_MIME.equals(mimetype)) {
			return mNmea;
		}
		if (mLocation == null || mLocation.getExtras() == null) {
			return null;
		}
		Object o = mLocation.getExtras().get(mimetype);
		return o == null ? null : o.toString();
	}
}
