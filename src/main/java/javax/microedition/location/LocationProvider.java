package javax.microedition.location;

import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.midlet.MIDlet;

/**
 * The JSR-179 location provider on Android's GPS provider. Each fix carries the NMEA sentences
 * of its epoch, as Android's NMEA listener delivers them.
 */
public class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private static LocationProvider mInstance = null;

	private LocationManager mManager;
	private LocationListener mListener;
	private android.location.LocationListener mAndroidListener;
	private OnNmeaMessageListener mNmeaListener;
	private StringBuffer mNmea = new StringBuffer();
	private long mNmeaTime = 0;
	private long mFixTime = 0;

	private LocationProvider(LocationManager lm) {
		mManager = lm;
	}

	/**
	 * Returns null when the device has no GPS provider; every criterion is met by it.
	 */
	public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
		if (mInstance == null) {
			Context ctx = MIDlet.getContext();
			LocationManager lm = ctx == null ? null : (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				return null;
			}
			mInstance = new LocationProvider(lm);
		}
		return mInstance;
	}

	/**
	 * AVAILABLE while fixes arrive (the last one at most 10 s ago), TEMPORARILY_UNAVAILABLE while
	 * the GPS is on without a fix, OUT_OF_SERVICE while it is off.
	 */
	public int getState() {
		if (!mManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return OUT_OF_SERVICE;
		}
		return System.currentTimeMillis() - mFixTime < 10000 ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
	}

	public static Location getLastKnownLocation() {
		LocationProvider p = mInstance;
		if (p == null) {
			return null;
		}
		android.location.Location l = p.mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return l == null ? null : new Location(l, null);
	}

	/**
	 * Replaces the listener; null removes it. The interval is in seconds (-1 for the default of
	 * one second); timeout and maximum age are not used by Android.
	 */
	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		if (mAndroidListener != null) {
			mManager.removeUpdates(mAndroidListener);
			mManager.removeNmeaListener(mNmeaListener);
			mAndroidListener = null;
			mNmeaListener = null;
		}
		mListener = listener;
		if (listener == null) {
			return;
		}
		mAndroidListener = new android.location.LocationListener() {

			public void onLocationChanged(android.location.Location l) {
				mFixTime = System.currentTimeMillis();
				LocationListener lis = mListener;
				if (lis != null) {
					String nmea;
					synchronized (mNmea) {
						nmea = mNmea.length() > 0 ? mNmea.toString() : null;
					}
					lis.locationUpdated(LocationProvider.this, new Location(l, nmea));
				}
			}

			public void onProviderEnabled(String provider) {
				stateChanged();
			}

			public void onProviderDisabled(String provider) {
				stateChanged();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		mNmeaListener = new OnNmeaMessageListener() {

			// Sentences with the same timestamp belong to one epoch.
			public void onNmeaMessage(String message, long timestamp) {
				synchronized (mNmea) {
					if (timestamp != mNmeaTime) {
						mNmeaTime = timestamp;
						mNmea.setLength(0);
					}
					mNmea.append(message.trim());
				}
			}
		};
		Looper looper = Looper.getMainLooper();
		mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (interval > 0 ? interval : 1) * 1000L, 0, mAndroidListener, looper);
		mManager.addNmeaListener(mNmeaListener, new Handler(looper));
	}

	private void stateChanged() {
		LocationListener lis = mListener;
		if (lis != null) {
			lis.providerStateChanged(this, getState());
		}
	}

	/**
	 * Aborts pending synchronous requests; this provider makes none.
	 */
	public void reset() {
	}
}
