package fendelor.util;

/** Receives the values measured by AccelerometerManager. */
public interface AccelerometerListener {
	void onAccelerationChanged(float x, float y, float z);

	void onShake(float force);
}
