package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.util.Log;

/**
 * A frame animation in the region mX, mY, mWidth, mHeight of the LayerCanvas. run() asks the
 * canvas for the next frame; LayerCanvas.paint draws it with render() while hasFrame() holds,
 * then once more with release(Graphics). The saved background (initBg) lets draw() restore the
 * region under each frame.
 * Duration modes: 1 = frames, 2 = milliseconds, 3 = endless until stopped.
 */
public class Animation implements Runnable {
	public int mX;
	public int mY;
	public int mWidth;
	public int mHeight;
	public boolean mHasFg = true;
	public boolean mStopRendering;
	public boolean mForceFullRepaint;
	public boolean mSuppressKeyAndMouseEventsWhenRunning;
	public boolean mAlive = true;
	/** set once the last frame was reached */
	public boolean mOnce;
	public int mRepaintCounter;
	public int mDurationMode;
	protected int mDuration;
	protected int mDelay;
	protected LayerCanvas mCanvas;
	private long mStartTime;
	private boolean mLastFrame;
	private Image mBg;

	private final Runnable mNextFrame = new Runnable() {
		public void run() {
			GuiMaster.callSeriallyDelayed(Animation.this, mDelay);
		}
	};

	public Animation(int x, int y, int width, int height, int delay) {
		this(x, y, width, height, delay, 1, 1, false);
	}

	public Animation(int x, int y, int width, int height, int delay, int duration, int durationMode,
			boolean suppressEvents) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
		mSuppressKeyAndMouseEventsWhenRunning = suppressEvents;
		setDuration(duration, durationMode);
	}

	public static long time() {
		return System.currentTimeMillis();
	}

	public void setCanvas(LayerCanvas canvas) {
		mCanvas = canvas;
	}

	/** Requests the next frame from the canvas. */
	public void run() {
		if (mCanvas != null) mCanvas.repaintAnim();
	}

	public void setDuration(int duration, int mode) {
		mDuration = duration;
		mDurationMode = mode;
		mRepaintCounter = 0;
		mStartTime = 0;
	}

	/** Frames (mode 1) or milliseconds (mode 2) left. */
	public int getRemainingDuration() {
		if (mDurationMode == 1) return mDuration - mRepaintCounter;
		if (mDurationMode == 2) return mStartTime == 0 ? mDuration : (int)(mDuration - (time() - mStartTime));
		return Integer.MAX_VALUE;
	}

	/** Progress 0..1, eased with a cosine. */
	public double getProgressCos() {
		double p;
		if (mLastFrame || mDuration <= 0) {
			p = 1;
		} else if (mDurationMode == 1) {
			p = (double) mRepaintCounter / mDuration;
		} else if (mDurationMode == 2) {
			p = mStartTime == 0 ? 0 : (double)(time() - mStartTime) / mDuration;
		} else {
			p = 0;
		}
		if (p > 1) p = 1;
		return (1 - Math.cos(Math.PI * p)) / 2;
	}

	public boolean hasFrame() {
		boolean frame = !mStopRendering && mAlive
				&& (mDurationMode == 3 || getRemainingDuration() > 0);
		if (!frame) mOnce = true;
		return frame;
	}

	public boolean isAlive() {
		return mAlive;
	}

	public void stopRendering() {
		mStopRendering = true;
		run();
	}

	public int getClipY() {
		return mY;
	}

	public int getClipW() {
		return mWidth;
	}

	public int getClipH() {
		return mHeight;
	}

	protected boolean needBg() {
		return mWidth > 0 && mHeight > 0;
	}

	/** Background for the frames; LayerCanvas paints the screen into the returned Graphics. */
	public Graphics initBg() {
		return needBg() ? initBgImage() : null;
	}

	public Graphics initBgImage() {
		return initBgImage(mWidth, mHeight);
	}

	public Graphics initBgImage(int width, int height) {
		mBg = Image.createImage(width, height);
		Graphics g = mBg.getGraphics();
		g.translate(-mX, -mY);
		return g;
	}

	/** Paints into the background after the layers were. */
	public void paint(Graphics g) {
	}

	/** One frame: the saved background. */
	public void draw(Graphics g) throws Exception {
		if (mBg != null) g.drawImage(mBg, mX, mY, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a frame and returns the task that requests the next one. */
	public Runnable render(Graphics g) {
		if (mStartTime == 0) mStartTime = time();
		mRepaintCounter++;
		drawSafe(g);
		return mNextFrame;
	}

	/** Draws the last frame and ends the animation. */
	public Runnable release(Graphics g) {
		mLastFrame = true;
		drawSafe(g);
		mAlive = false;
		return release();
	}

	/** Frees the background; the returned task repaints the canvas without the animation. */
	public Runnable release() {
		mBg = null;
		final LayerCanvas canvas = mCanvas;
		return canvas == null ? null : new Runnable() {
			public void run() {
				canvas.repaint();
			}
		};
	}

	private void drawSafe(Graphics g) {
		try {
			draw(g);
		} catch (Exception e) {
			Log.logErrorNoUi("animation", e);
			mStopRendering = true;
		}
	}

	public boolean needDragged() {
		return false;
	}

	public boolean keyCodePressed(int gameAction) {
		return false;
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x1, int y1, int x2, int y2) {
	}

	public void pointerReleased(int x1, int y1, int x2, int y2) {
	}
}
