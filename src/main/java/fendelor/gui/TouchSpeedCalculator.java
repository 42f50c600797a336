package fendelor.gui;

/**
 * Pointer speed in pixels per millisecond (signed), measured over the last drag samples; read at
 * release for a fling.
 */
public class TouchSpeedCalculator {
	/** samples older than this (ms) do not count */
	private static final long WINDOW = 100;
	private int mX, mY;
	private long mTime;
	private float mXSpeed, mYSpeed;

	public TouchSpeedCalculator(LayerCanvas canvas) {
	}

	public void pointerPressed(int x, int y) {
		mX = x;
		mY = y;
		mTime = System.currentTimeMillis();
		mXSpeed = 0;
		mYSpeed = 0;
	}

	public void pointerDragged(int x, int y) {
		sample(x, y);
	}

	public void pointerReleased(int x, int y) {
		sample(x, y);
	}

	private void sample(int x, int y) {
		long t = System.currentTimeMillis();
		long dt = t - mTime;
		if (dt <= 0) return;
		float xs = (float)(x - mX) / dt;
		float ys = (float)(y - mY) / dt;
		if (dt > WINDOW) {
			mXSpeed = xs;
			mYSpeed = ys;
		} else {
			// weighted with the previous speed so that one short sample does not dominate
			float w = (float) dt / WINDOW;
			mXSpeed = mXSpeed * (1 - w) + xs * w;
			mYSpeed = mYSpeed * (1 - w) + ys * w;
		}
		mX = x;
		mY = y;
		mTime = t;
	}

	public float pointerXSpeed() {
		return mXSpeed;
	}

	public float pointerYSpeed() {
		return mYSpeed;
	}
}
