/*
 * Singleton that owns the statistic values in a Vector indexed by key and, while started, feeds
 * each location fix to them in key order. start registers it as a listener of the LocationProvider
 * and stop removes it. After each fix, reset or initTrack, every listener is told through
 * notifyStatisticValueChange. initStatic drops the instance, so the next getInstance builds a
 * fresh set of values.
 */
package fendelor.statistic;

import java.util.Vector;

import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.statistic.values.StatisticValueDistanceStart;
import fendelor.statistic.values.StatisticValueDistanceTotal;
import fendelor.statistic.values.StatisticValuePace;
import fendelor.statistic.values.StatisticValuePaceAverage;
import fendelor.statistic.values.StatisticValueSpeed;
import fendelor.statistic.values.StatisticValueSpeedAverage;
import fendelor.statistic.values.StatisticValueSpeedMax;
import fendelor.statistic.values.StatisticValueTime;
import fendelor.util.Log;

/**
 * Holds the statistic values (key = position in the vector; a value depending on another has a
 * higher key) and updates them from the location fixes while started.
 */
public class StatisticProvider implements IStatisticProvider, ILocationListener {
	private static StatisticProvider This = null;

	/**
	 * The index equals the key: getInstance adds the values with keys 0 to 7 in that order, and
	 * getStatisticValue relies on it.
	 */
	private Vector mValues = new Vector();
	private Vector mListeners = new Vector();
	private boolean mStarted;

	private StatisticProvider() {
	}

	/**
	 * Synchronized so two threads cannot each build and publish a separate set of values.
	 */
	public static synchronized StatisticProvider getInstance() {
		if (This == null) {
			// The singleton is set before the values are made, their constructors look it up.
			This = new StatisticProvider();
			This.add(new StatisticValueSpeed(0));
			This.add(new StatisticValueSpeedMax(1));
			This.add(new StatisticValueSpeedAverage(2));
			This.add(new StatisticValuePace(3));
			This.add(new StatisticValuePaceAverage(4));
			This.add(new StatisticValueDistanceStart(5));
			This.add(new StatisticValueTime(6));
			This.add(new StatisticValueDistanceTotal(7));
		}
		return This;
	}

	/**
	 * Stops the old instance so it no longer receives fixes, then forgets it.
	 */
	public static void initStatic() {
		if (This != null) {
			This.stop();
		}
		This = null;
	}

	private void add(AStatisticValue v) {
		mValues.addElement(v);
	}

	public int size() {
		return mValues.size();
	}

	/**
	 * An out-of-range key returns null instead of throwing, for example
	 * StatisticValueDistanceStart.KEY while it still holds -3000000.
	 */
	public AStatisticValue getStatisticValue(int key) {
		if (key < 0 || key >= mValues.size()) {
			return null;
		}
		return (AStatisticValue) mValues.elementAt(key);
	}

	public void addListener(IStatisticListener listener) {
		// Adding the same listener twice has no effect, so it is notified once per change.
		if (!mListeners.contains(listener)) {
			mListeners.addElement(listener);
		}
	}

	private void notifyListeners() {
		for (int i = 0; i < mListeners.size(); i++) {
			((IStatisticListener) mListeners.elementAt(i)).notifyStatisticValueChange();
		}
	}

	public boolean start() {
		try {
			// Uses the existing LocationProvider if there is one and only falls back to
			// getInstance otherwise. A null provider or any exception leaves mStarted false and
			// returns false.
			LocationProvider lp = LocationProvider.This != null ? LocationProvider.This : LocationProvider.getInstance();
			if (lp == null) {
				return false;
			}
			lp.addLocationListener(this);
			mStarted = true;
			return true;
		} catch (Exception ex) {
			Log.logErrorNoUi("StatisticProvider.start", ex);
			return false;
		}
	}

	public void stop() {
		// The flag is cleared first so that fixes still arriving are dropped by locationUpdated.
		mStarted = false;
		if (LocationProvider.This != null) {
			LocationProvider.This.removeLocationListener(this);
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Shows the opened track's duration and length while the statistic is not running. */
	public void initTrack() {
		// Only these two values are updated, and each gets null as its location. Listeners are
		// notified even when neither value exists.
		AStatisticValue v = getStatisticValue(StatisticValueTime.KEY);
		if (v != null) {
			v.receiveLocationUpdate(null);
		}
		v = getStatisticValue(StatisticValueDistanceTotal.KEY);
		if (v != null) {
			v.receiveLocationUpdate(null);
		}
		notifyListeners();
	}

	public void reset() {
		for (int i = 0; i < mValues.size(); i++) {
			((AStatisticValue) mValues.elementAt(i)).reset();
		}
		notifyListeners();
	}

	public void locationUpdated(LocationProvider provider, ILocation location) {
		// Fixes are ignored unless started, and null fixes always.
		if (!mStarted || location == null) {
			return;
		}
		for (int i = 0; i < mValues.size(); i++) {
			// Each value is updated in its own try, so one value that throws does not keep the
			// later keys from updating.
			try {
				((AStatisticValue) mValues.elementAt(i)).receiveLocationUpdate(location);
			} catch (Exception ex) {
				Log.logErrorNoUi("StatisticProvider.locationUpdated", ex);
			}
		}
		notifyListeners();
	}

	public int getPriority() {
		return 0;
	}
}
