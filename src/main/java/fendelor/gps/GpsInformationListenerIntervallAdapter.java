/*
 * Throttles location updates before they reach a wrapped listener. It keeps the time of the last
 * fix it passed on and hands the priority question to that listener.
 */
package fendelor.gps;

import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;

/**
 * Passes fixes on to a listener at most once per interval; state changes (null locations) always.
 */
public class GpsInformationListenerIntervallAdapter implements ILocationListener {

	private ILocationListener mListener;
	private int mIntervallMs;
	private long mLast = 0;

	public GpsInformationListenerIntervallAdapter(ILocationListener listener, int intervall_ms) {
		mListener = listener;
		mIntervallMs = intervall_ms;
	}

	public void locationUpdated(LocationProvider provider, ILocation location) {
		long t = System.currentTimeMillis();
		// A null location skips the interval check and leaves mLast alone. With a 1000 ms
		// interval, fixes at 0, 400 and 1100 ms pass only the first and the third.
		if (location == null || t - mLast >= mIntervallMs) {
			if (location != null) {
				mLast = t;
			}
			mListener.locationUpdated(provider, location);
		}
	}

	public int getPriority() {
		return mListener.getPriority();
	}
}
