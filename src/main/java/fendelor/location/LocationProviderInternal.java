/*
 * Location source built on the JSR-179 platform API. start obtains a platform provider and
 * registers an anonymous listener. Valid fixes are wrapped by getLocation and handed to a
 * LocationNotifier on the Executor, which merges NMEA data when present, applies compass and
 * altitude handling and notifies listeners. Repeated invalid fixes and platform state changes
 * instead schedule run(), which notifies listeners with no location. mState tracks availability
 * until the platform reports a state change; after that, getState asks the platform, and stop
 * detaches the listener and drops the provider.
 */
package fendelor.location;

import java.util.Date;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.Orientation;
import javax.microedition.location.QualifiedCoordinates;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.protocol.nmea0183.SentenceBase;
import fendelor.util.DateHelper;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringTokenizer;

/*******************************************************************************
 * LocationProviderInternal.
 ******************************************************************************/
public class LocationProviderInternal extends LocationProvider implements Runnable {

    /**
     * Accuracy limits in metres for quality levels 1 to 4; a fix's accuracy must be strictly below
     * a limit to reach that level.
     */
    public static final int GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_1 = 1500;
    public static final int GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_2 = 300;
    public static final int GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_3 = 150;
    public static final int GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_4 = 50;
    public static boolean needOrientation = false;
    /**
     * Counts consecutive invalid fixes. The first two only increment it; the third resets it and
     * switches to TEMPORARILY_UNAVAILABLE. A valid fix resets it as well.
     */
    public int mInvalidCounter = 0;
    /**
     * MIME type passed to getExtraInfo to get the raw NMEA sentences for a fix.
     */
    private static final String NMEA = "application/X-jsr179-location-nmea";
    /**
     * Consecutive fixes rejected by LocationNotifier; after more than 10, mLastLocation is
     * dropped.
     */
    private int mRejectedCounter = 0;
    /**
     * Own availability state, returned by getState until hasStateInfo is set; getQualityLevel
     * reads it at call time, not at capture.
     */
    private int mState = OUT_OF_SERVICE;
    private LocationListener mListener;
    /**
     * Last accepted fix; it is re-sent to listeners when a new fix is rejected.
     */
    private ILocation mLastLocation;
    private javax.microedition.location.LocationProvider provider;
    private boolean mHasOrientation;
    /**
     * Coordinates object from the previous getLocation call, used to decide whether the wrapper is
     * cloned.
     */
    private QualifiedCoordinates mLastQc;
    private ProtocolHandler nmeaHandler = new ProtocolHandler();
    /**
     * Set once the platform reports any state change; from then on getState uses the platform
     * state instead of mState.
     */
    private boolean hasStateInfo;
    // course information is not used on Sony Ericsson phones
    private boolean hasCourseInfo = System.getProperty("com.sonyericsson.imei") == null;

    /**
     * Returns OUT_OF_SERVICE whenever no platform provider is held, whatever mState says.
     */
    public int getState() {
        synchronized (mListeners) {
            if (provider == null) {
                return OUT_OF_SERVICE;
            }
            if (hasStateInfo) {
                return provider.getState();
            } else {
                return mState;
            }
        }
    }

    public void setState(int s) {
        synchronized (mListeners) {
            mState = s;
        }
    }

    /**
     * Returns null when there is no provider, no stored fix, an invalid fix, or coordinates
     * rejected by getLocation.
     */
    public ILocation getLastKnownLocation() throws Exception {
        ILocation location = null;
        if (provider != null) {
            Location l = provider.getLastKnownLocation();
            if (l != null) {
                if (l.isValid()) {
                    location = getLocation(l);
                }
            }
        }
        return location;
    }

    public boolean hasOrientation() {
        return mHasOrientation;
    }

    /**
     * True from start until stop, or until the platform listener detaches itself.
     */
    public boolean isActive() {
        return mListener != null;
    }

    /**
     * The first call creates the platform provider and listener. Later calls only re-register the
     * existing listener, and move OUT_OF_SERVICE to TEMPORARILY_UNAVAILABLE.
     */
    public void start(int mode) throws Exception {
        if (provider == null) {
            // Which Orientation object is built depends on the direction pointer and compass
            // properties; its isOrientationMagnetic result later sets mHasOrientation.
            Orientation orientation = (4 == PropertyManagerMe.getInstance().getPropertyInt("direction pointer") || 4 == PropertyManagerMe.getInstance().getPropertyInt("compass") || 2 == PropertyManagerMe.getInstance().getPropertyInt("compass")) ?
                    new Orientation(0, false, 0, 0) : new Orientation();
            Criteria criteria = new Criteria();
            mListener = new LocationListener() {

                // Runs on the platform's thread. Heavy work goes to the Executor under EXE_ID, so
                // this callback returns quickly.
                public void locationUpdated(javax.microedition.location.LocationProvider p, Location l) {
                    if (This != null) {
                        colorSwitch();
                        try {
                            if (Compass.hasGeomagnetic()) {
                                Compass.setGeomagnetic(Orientation.getOrientation().getCompassAzimuth());
                            }
                        } catch (Exception ex) {
                        }
                        // A fix counts as valid only with coordinates and isValid; it sets
                        // AVAILABLE before LocationNotifier is built, so its quality check sees
                        // that state.
                        if (l != null) {
                            if (l.getQualifiedCoordinates() != null && l.isValid()) {
                                mInvalidCounter = 0;
                                mState = AVAILABLE;
                                Executor.exec(new LocationNotifier(l), EXE_ID);
                            } else {
                                // The first two invalid fixes are only counted, with a 10 ms
                                // pause, so brief dropouts don't change the state.
                                if (mInvalidCounter < 2) {
                                    mInvalidCounter++;
                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception ex) {
                                    }
                                } else if (This != null) {
                                    mInvalidCounter = 0;
                                    mState = TEMPORARILY_UNAVAILABLE;
                                    Executor.exec((LocationProviderInternal) This, EXE_ID);
                                }
                            }
                        } else {
                            // A callback without a location passes the provider itself, or null
                            // when the platform passed none.
                            if (p == null) {
                                This.notifyLocationListeners((LocationProvider) null);
                            } else if (This != null) {
                                This.notifyLocationListeners(This);
                            }
                        }
                    } else {
                        // When no shared provider exists any more, this listener unregisters
                        // itself and releases the platform provider.
                        if (provider != null) {
                            provider.setLocationListener(null, 0, 0, 0);
                            mState = OUT_OF_SERVICE;
                            mListener = null;
                            provider = null;
                        }
                    }
                }

                // The new state value is not stored; getState reads it from the platform, and
                // run() only notifies listeners with no location.
                public void providerStateChanged(javax.microedition.location.LocationProvider p, int s) {
                    hasStateInfo = true;
                    Executor.exec((LocationProviderInternal) This, EXE_ID);
                }
            };
            // With course info enabled, asks for speed, course and altitude, allows cost as the
            // agps property says, and requests high power use on phones flagged for it.
            if (hasCourseInfo) {
                criteria.setCostAllowed(PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_AGPS_ALLOWED));
                criteria.setSpeedAndCourseRequired(true);
                criteria.setAltitudeRequired(true);
                if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_POWER_USAGE_HIGH)) {
                    criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
                }
                provider = javax.microedition.location.LocationProvider.getInstance(criteria);
            }
            // If the strict criteria give no provider, or course info is disabled, the default
            // provider is used and course is no longer read from fixes.
            if (provider == null) {
                provider = javax.microedition.location.LocationProvider.getInstance(null);
                hasCourseInfo = false;
            }
            if (provider == null) {
                throw new Exception("No LocationProvider found!");
            }
            // Interval 1 second; timeout and max age -1 select the platform defaults.
            provider.setLocationListener(mListener, 1, -1, -1);
            mState = TEMPORARILY_UNAVAILABLE;
            mHasOrientation = orientation == null ? false : orientation.isOrientationMagnetic();
            Compass.setGeomagnetic(mHasOrientation);
        } else {
            provider.setLocationListener(mListener, 1, -1, -1);
            if (mState == OUT_OF_SERVICE) {
                mState = TEMPORARILY_UNAVAILABLE;
            }
        }
    }

    /**
     * Built on the platform thread, so the ILocation conversion and NMEA extraction happen there;
     * run then does parsing and notification on the Executor.
     */
    private class LocationNotifier implements Runnable {

        private ILocation loc = null;
        private String extraInfo = null;

        public LocationNotifier(Location l) {
            if (l != null) {
                loc = getLocation(l);
                // A quality level of -1, returned when mState is not AVAILABLE, rejects the fix
                // the same way as a null conversion.
                if (loc == null || loc.getQualityLevel() == -1) {
                    loc = null;
                } else {
                    extraInfo = l.getExtraInfo(NMEA);
                }
            }
        }

        public void run() {
            if (loc != null) {
                try {
                    // The sentence data is split at each '$' into separate tokens before being
                    // passed to the NMEA handler.
                    if (extraInfo != null && extraInfo.length() > 10) {
                        Log.logNmeaInfo(extraInfo);
                        StringTokenizer t = new StringTokenizer(extraInfo, "$");
                        String[] sentenceTokens = new String[t.countTokens()];
                        int i = 0;
                        while (t.hasMoreTokens()) {
                            sentenceTokens[i++] = t.nextToken();
                        }
                        SentenceBase sentence = nmeaHandler.readSentence(sentenceTokens);
                        if (loc != null && sentence != null) {
                            // A parsed sentence takes over the platform fix's position, and its
                            // course, speed and precision when those are usable, so the sentence
                            // object becomes the fix.
                            loc = transferLocation(loc, sentence);
                        }
                    }
                } catch (Exception e) {
                    Log.logErrorNoUi("ERROR:", e);
                    loc = null;
                }
                if (Log.isNmeaLog()) {
                    Log.logNmeaInfo(DateHelper.date2string(new Date()) + " LOC: " + loc);
                }
                // A plain platform fix following a sentence-based one is overlaid onto that
                // earlier sentence, so its data is kept.
                if (loc != null && !(loc instanceof SentenceBase) && mLastLocation instanceof SentenceBase) {
                    loc = transferLocation(loc, (SentenceBase) mLastLocation);
                }
            }
            if (loc != null) {
                mRejectedCounter = 0;
                mLastLocation = loc;
                Compass.evalCompass(loc);
                This.adjustAltitude(loc);
                This.notifyLocationListeners(loc);
            } else {
                // Each rejection resends mLastLocation. For example, the 11th straight rejection
                // clears the counter and the stored fix, so listeners then get null.
                mRejectedCounter++;
                if (mRejectedCounter > 10) {
                    mRejectedCounter = 0;
                    mLastLocation = null;
                }
                This.notifyLocationListeners(mLastLocation);
            }
        }
    }

    /**
     * Course is copied only in (0, 360], and speed and precision only when positive; NaN is always
     * skipped, so the sentence keeps its own values otherwise.
     */
    private ILocation transferLocation(ILocation l, SentenceBase s) {
        s.setLocation(l.getLocation());
        float c = l.getCourse();
        float v = l.getSpeed();
        float p = l.getPrecision();
        if (!Float.isNaN(c) && c > 0.0f && c <= 360.0f) {
            s.setCourse(c);
        }
        if (!Float.isNaN(v) && v > 0.0f) {
            s.setSpeed(v);
        }
        if (!Float.isNaN(p) && p > 0.0f) {
            s.setPrecision(p);
        }
        return s;
    }

    private ILocation getLocation(Location l) {
        ILocation result = null;
        QualifiedCoordinates qc = l.getQualifiedCoordinates();
        double lat = qc.getLatitude();
        double lon = qc.getLongitude();
        // A latitude or longitude within 0.1 degree of zero is treated as no fix; for example,
        // latitude 0.05 returns null.
        if ((lat < 0.1 && lat > -0.1) || (lon < 0.1 && lon > -0.1)) {
            return result;
        }
        String info = l.getExtraInfo("satellites");
        int sat = -1;
        if (info != null) {
            try {
                sat = Integer.parseInt(info);
            } catch (Exception ex) {
            }
        }
        // On the first fix, or when the platform hands back the same coordinates object as last
        // time, the wrapper is cloned.
        Coordinate coord = new Coordinate(mLastQc != qc && mLastQc != null ? new CoordinateInternal(qc) : new CoordinateInternal(qc).clone());
        final float course = hasCourseInfo ? l.getCourse() : -1;
        final float speed = l.getSpeed();
        float ha = qc.getHorizontalAccuracy();
        float va = qc.getVerticalAccuracy();
        if (Float.isNaN(ha)) {
            ha = 0;
        }
        if (Float.isNaN(va)) {
            va = 0;
        }
        // Precision is the larger of horizontal and vertical accuracy, with NaN counted as 0; for
        // example, 40 and NaN give 40.
        final float accuracy = ha > va ? ha : va;
        final int satellites = sat;
        mLastQc = qc;
        result = new ILocation() {

            public float getPrecision() {
                return accuracy;
            }

            public Coordinate getLocation() {
                return coord;
            }

            public boolean isComplete() {
                return true;
            }

            public boolean hasLocation() {
                return true;
            }

            public float getCourse() {
                return course;
            }

            public float getSpeed() {
                return speed;
            }

            // Higher levels need lower accuracy values and, when the satellite count is known,
            // more satellites. Example in AVAILABLE: accuracy 200 with 3 satellites fails levels 4
            // and 3 and gets 2, since 200 < 300 and 3 > 2.
            public int getQualityLevel() {
                final boolean p = accuracy > 0.0f;
                if (satellites != -1) {
                    if (mState == AVAILABLE) {
                        if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_4 && satellites > 4) {
                            return 4;
                        }
                        if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_3 && satellites > 3) {
                            return 3;
                        }
                        if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_2 && satellites > 2) {
                            return 2;
                        }
                        // With a known satellite count, more than 2 satellites give level 1 even
                        // without any accuracy value.
                        if ((p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_1) || satellites > 2) {
                            return 1;
                        }
                        return 0;
                    }
                    //if state != ok
                } else if (mState == AVAILABLE) {
                    if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_4) {
                        return 4;
                    }
                    if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_3) {
                        return 3;
                    }
                    if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_2) {
                        return 2;
                    }
                    if (p && accuracy < GPS_ACCURACY_THRESHOLD_QUALITY_LEVEL_1) {
                        return 1;
                    }
                    return 0;
                }
                // Any state other than AVAILABLE gives -1, whether or not the satellite count is
                // known.
                return -1;
            }

            public int getSatelliteCount() {
                return satellites;
            }

            public String toString() {
                return "" + coord + " accuracy: " + accuracy + " course: " + course + " speed: " + speed + " satellites: " + satellites + " state: " + mState;
            }
        };

        return result;
    }

    /**
     * Scheduled on the Executor for state changes and repeated invalid fixes; tells listeners
     * there is no current location.
     */
    public void run() {
        This.notifyLocationListeners((ILocation) null);
    }

    /**
     * Skipped entirely on phones flagged FLAG_PROVIDER_RESET.
     */
    public void reset() {
        if (mListeners != null) {
            if (provider != null) {
                synchronized (mListeners) {
                    if (!PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_PROVIDER_RESET)) {
                        provider.reset();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no provider is held. Otherwise it resets, detaches and drops the platform
     * provider, sets OUT_OF_SERVICE and notifies listeners with no location.
     */
    public void stop() {
        synchronized (mListeners) {
            if (provider != null) {
                reset();
                provider.setLocationListener(null, 0, 0, 0);
                mState = OUT_OF_SERVICE;
                mListener = null;
                provider = null;
                This.notifyLocationListeners((ILocation) null);
                Application.gc();
            }
        }
    }
}
