/*
 * Keeps at most one accelerometer subscription at a time: startListening first drops any earlier
 * one through stopListening, then registers a new one. The static sensor manager, context and
 * sensor listener are shared by both calls, which synchronize on the class. getRotation reads the
 * context that startListening stored.
 */
package fendelor.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

/**
 * Hands the accelerometer's values to one listener, and a shake (acceleration above 2.5 g) to its
 * onShake. getRotation gives the display's rotation in quarter turns (0..3).
 */
public class AccelerometerManager {

	private static final float SHAKE_G = 2.5f;

	private static SensorManager mSensorManager = null;
	private static Context mContext = null;
	private static SensorEventListener mSensorListener = null;

	public static boolean isSupported(Context ctx) {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public static synchronized void startListening(final AccelerometerListener listener, Context ctx) {
		stopListening();
		mContext = ctx;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mSensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				listener.onAccelerationChanged(x, y, z);
				// Force in g is the length of the acceleration vector in m/s² divided by standard
				// gravity, so a device at rest gives about 1. A shake needs at least about 2.5 ×
				// 9.81 ≈ 24.5 m/s².
				float force = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
				if (force > SHAKE_G) {
					listener.onShake(force);
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public static synchronized void stopListening() {
		if (mSensorManager != null && mSensorListener != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
		// The listener reference is cleared even when nothing was registered, so calling stop
		// twice is harmless.
		mSensorListener = null;
	}

	public static int getRotation() {
		// Before any startListening call, the MIDlet's context is used; with neither context,
		// rotation 0 is returned.
		Context ctx = (mContext != null) ? mContext : javax.microedition.midlet.MIDlet.getContext();
		if (ctx == null) {
			return 0;
		}
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}
}
