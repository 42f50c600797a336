/*
 * Gives the compass azimuth from the accelerometer and magnetometer. The first Orientation() call
 * registers one static listener with both sensors. Each sensor event stores its readings and, once
 * both kinds are present, recomputes the shared azimuth in degrees from 0 to 360. Every instance
 * made by the no-argument constructor or by getOrientation copies the azimuth at that moment and
 * does not follow later changes.
 */
package javax.microedition.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import javax.microedition.midlet.MIDlet;

/**
 * The compass azimuth, from Android's accelerometer and magnetometer.
 */
public class Orientation {

	private static SensorManager mSensorManager;
	private static float[] mGravity;
	private static float[] mGeomagnetic;
	/**
	 * NaN until the first rotation matrix succeeds; both getOrientation and the no-argument
	 * constructor read it.
	 */
	private static float mAzimuth = Float.NaN;

	private static final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mGravity = event.values.clone();
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = event.values.clone();
			}
			if (mGravity != null && mGeomagnetic != null) {
				float[] r = new float[9];
				// getRotationMatrix returns false when it cannot compute a matrix, and the last
				// azimuth then stays.
				if (SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
					float[] o = new float[3];
					SensorManager.getOrientation(r, o);
					float az = (float) Math.toDegrees(o[0]);
					// o[0] is in radians from -π to π, so -π/2 gives -90 degrees, which is stored
					// as 270.
					mAzimuth = az < 0 ? az + 360 : az;
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private float mCompassAzimuth;
	private boolean mMagnetic;

	/**
	 * Magnetic when the device has a magnetometer; then starts listening to it.
	 */
	public Orientation() {
		mMagnetic = startSensors();
		mCompassAzimuth = mAzimuth;
	}

	public Orientation(float azimuth, boolean isMagnetic, float pitch, float roll) {
		mCompassAzimuth = azimuth;
		mMagnetic = isMagnetic;
	}

	private static synchronized boolean startSensors() {
		if (mSensorManager == null) {
			Context ctx = MIDlet.getContext();
			if (ctx == null) {
				return false;
			}
			SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
			// Without a magnetometer no listener is registered and the result is false. Without an
			// accelerometer mGravity stays null, so the azimuth stays NaN.
			if (sm == null || sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
				return false;
			}
			mSensorManager = sm;
			sm.registerListener(mSensorListener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
			if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				sm.registerListener(mSensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			}
		}
		return true;
	}

	/**
	 * The current orientation, or null before the sensors gave one.
	 */
	public static Orientation getOrientation() throws LocationException {
		if (mSensorManager == null || Float.isNaN(mAzimuth)) {
			return null;
		}
		return new Orientation(mAzimuth, true, 0, 0);
	}

	public float getCompassAzimuth() {
		return mCompassAzimuth;
	}

	public boolean isOrientationMagnetic() {
		return mMagnetic;
	}
}
