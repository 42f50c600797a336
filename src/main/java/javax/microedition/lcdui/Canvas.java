/*
 * Canvas turns MIDP repaint requests into paints on the Android UI thread. repaint merges areas
 * into one dirty rectangle and queues a single paint task on Display.sHandler. paintNow draws that
 * area into the bitmap buffer and invalidates CanvasView, whose onDraw copies the buffer to the
 * screen. createView must run first, since its CanvasView creates the buffer on its first size
 * change; until then width and height read 0 and paints are dropped. CanvasView also turns Android
 * keys and touches into the MIDP callbacks.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import onyx.microedition.lcdui.CanvasEx;
import onyx.microedition.lcdui.ILayerPos;

/**
 * A MIDP canvas on an Android View. paint() draws, on the UI thread, into a buffer the size of the
 * view, which keeps what lies outside a repaint's clip, as on a MIDP screen; the view shows the
 * buffer. Native layers (views such as GLMap) lie below it, ordered by their z position.
 */
public abstract class Canvas extends Displayable implements CanvasEx {
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	/** The screen; getHeight() is the full physical height. */
	protected android.view.Display mDisplay;

	/**
	 * Set by createView; null before it, which is why the size getters return 0.
	 */
	private CanvasView mCanvasView;
	private Bitmap mBuffer;
	/**
	 * Also serves as the lock for mRepaintPending.
	 */
	private final Rect mDirty = new Rect();
	/**
	 * Keeps at most one mPaintTask queued, so a burst of repaint calls produces a single paint of
	 * their combined area.
	 */
	private boolean mRepaintPending;
	private boolean mFullScreen;
	private final Vector<View> mNativeLayers = new Vector<View>();
	private VelocityTracker mVelocity;
	/**
	 * Pixels per millisecond, from the last move or lift; reset to 0 on each touch down.
	 */
	private float mXSpeed, mYSpeed;

	private final Runnable mPaintTask = new Runnable() {
		public void run() {
			paintNow();
		}
	};

	protected Canvas() {
		Context ctx = MIDlet.getContext();
		if (ctx != null)
			mDisplay = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	protected abstract void paint(Graphics g);

	public void repaint() {
		// Half of Integer.MAX_VALUE keeps x + width and y + height from overflowing; paintNow then
		// clips the area to the buffer.
		repaint(0, 0, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
	}

	public void repaint(int x, int y, int width, int height) {
		synchronized (mDirty) {
			// Merges the areas: repaint(10, 10, 5, 5) followed by repaint(50, 50, 10, 10) leaves
			// (10, 10)-(60, 60) dirty.
			mDirty.union(x, y, x + width, y + height);
			if (mRepaintPending)
				return;
			mRepaintPending = true;
		}
		// Posted outside the lock, and only by the call that set the pending flag.
		Display.sHandler.post(mPaintTask);
	}

	/** Runs a pending paint now; from another thread it waits until the UI thread has run it. */
	public void serviceRepaints() {
		if (Thread.currentThread() == Display.sHandler.getLooper().getThread()) {
			paintNow();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Display.sHandler.post(new Runnable() {
			public void run() {
				paintNow();
				done.countDown();
			}
		});
		try {
			// Returns after at most 2 s whether or not the paint has run, and an interrupt also
			// ends the wait.
			done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	private void paintNow() {
		Rect r;
		synchronized (mDirty) {
			// The queued task finds nothing to do when serviceRepaints has already painted.
			if (!mRepaintPending)
				return;
			mRepaintPending = false;
			// The area is copied and cleared under the lock, so a repaint made during paint()
			// starts a new cycle instead of being lost.
			r = new Rect(mDirty);
			mDirty.setEmpty();
		}
		Bitmap buffer = mBuffer;
		// If the buffer is missing or the canvas is hidden, the cleared area is dropped. A later
		// size change or showNotify repaints everything.
		if (buffer == null || !isShown() || !r.intersect(0, 0, buffer.getWidth(), buffer.getHeight()))
			return;
		android.graphics.Canvas c = new android.graphics.Canvas(buffer);
		c.save();
		try {
			paint(new Graphics(c, buffer.getWidth(), buffer.getHeight(), r));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		c.restore();
		mCanvasView.invalidate();
	}

	public void setFullScreenMode(boolean mode) {
		mFullScreen = mode;
		// Only applied now if the canvas is visible; otherwise shown() applies the stored flag.
		if (isShown())
			Display.runOnUi(new Runnable() {
				public void run() {
					applyFullScreen();
				}
			});
	}

	private void applyFullScreen() {
		Display d = Display.sDisplay;
		if (d == null)
			return;
		if (mFullScreen)
			d.mMidlet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			d.mMidlet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public int getWidth() {
		return mCanvasView != null ? mCanvasView.getWidth() : 0;
	}

	public int getHeight() {
		return mCanvasView != null ? mCanvasView.getHeight() : 0;
	}

	/**
	 * Layers are added first so that CanvasView, the last child, draws above them. Layer positions
	 * in the FrameLayout therefore match their indexes in mNativeLayers.
	 */
	View createView(MIDlet midlet) {
		FrameLayout root = new FrameLayout(midlet);
		for (int i = 0; i < mNativeLayers.size(); i++) {
			View layer = mNativeLayers.elementAt(i);
			// A View can have only one parent, so a layer is detached from the view of an earlier
			// createView.
			if (layer.getParent() != null)
				((ViewGroup) layer.getParent()).removeView(layer);
			root.addView(layer);
		}
		// A new view is created on every call, but mBuffer survives, so its first size change
		// copies the old picture into the new buffer.
		mCanvasView = new CanvasView(midlet);
		root.addView(mCanvasView);
		return root;
	}

	void shown() {
		applyFullScreen();
		// Focus lets the view receive key events; showNotify then requests a full repaint.
		mCanvasView.requestFocus();
		showNotify();
	}

	void hidden() {
		hideNotify();
	}

	/** Runs r on the UI thread, like View.post. */
	public boolean post(Runnable r) {
		return Display.sHandler.post(r);
	}

	protected void showNotify() {
		repaint();
	}

	protected void hideNotify() {
	}

	protected void sizeChanged(int w, int h) {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	/** Two fingers: the second touches down. */
	protected void pointerPressed(int x1, int y1, int x2, int y2) {
	}

	/** Two fingers: one of them lifts. */
	protected void pointerReleased(int x1, int y1, int x2, int y2) {
	}

	/** Two fingers move. */
	protected void pointerDragged(int x1, int y1, int x2, int y2) {
	}

	public boolean hasPointerEvents() {
		return true;
	}

	public boolean hasPointerMotionEvents() {
		return true;
	}

	public boolean hasRepeatEvents() {
		return true;
	}

	/** Game action of a key: the D-pad (-1 to -5) and the digits 2, 4, 5, 6 and 8. */
	public int getGameAction(int keyCode) {
		// Takes the D-pad codes from toJ2meKey or digit characters: '2' (50) gives UP.
		switch (keyCode) {
		case -1: case '2': return UP;
		case -2: case '8': return DOWN;
		case -3: case '4': return LEFT;
		case -4: case '6': return RIGHT;
		case -5: case '5': return FIRE;
		}
		return 0;
	}

	public int getKeyCode(int gameAction) {
		switch (gameAction) {
		case UP: return -1;
		case DOWN: return -2;
		case LEFT: return -3;
		case RIGHT: return -4;
		case FIRE: return -5;
		}
		return 0;
	}

	public String getKeyName(int keyCode) {
		switch (keyCode) {
		case -1: return "Up";
		case -2: return "Down";
		case -3: return "Left";
		case -4: return "Right";
		case -5: return "Select";
		case -6: return "Menu";
		case -7: return "Back";
		}
		// Other positive codes are shown as their character (97 gives "a"), and other negatives as
		// "Key -9".
		return keyCode > 0 ? String.valueOf((char) keyCode) : "Key " + keyCode;
	}

	/** J2ME key code of an Android key: D-pad -1 to -5, Menu -6, Back -7, else its character. */
	static int toJ2meKey(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: return -5;
		case KeyEvent.KEYCODE_MENU: return -6;
		case KeyEvent.KEYCODE_BACK: return -7;
		}
		// getUnicodeChar is 0 for keys with no character, and the key handlers pass such keys on
		// to View.
		return event.getUnicodeChar();
	}

	// --- CanvasEx

	/** Puts a native layer (a View) below the drawing, ordered by ILayerPos z. */
	public boolean addLayer(final Object layer) {
		// Rejects anything that is not a View, as well as a layer that was already added.
		if (!(layer instanceof View) || mNativeLayers.contains(layer))
			return false;
		int z = z(layer), i = 0;
		// Inserts after every layer with equal or lower z, so equal z keeps the order of adding.
		// With z values [0, 0, 5], a new z of 0 goes to index 2.
		while (i < mNativeLayers.size() && z(mNativeLayers.elementAt(i)) <= z)
			i++;
		mNativeLayers.insertElementAt((View) layer, i);
		final int pos = i;
		Display.runOnUi(new Runnable() {
			public void run() {
				// Before createView there is no view yet and createView adds the layer later. The
				// parent check skips a layer that createView has already placed.
				if (mView != null && ((View) layer).getParent() == null)
					((ViewGroup) mView).addView((View) layer, pos);
			}
		});
		return true;
	}

	public boolean removeLayer(final Object layer) {
		if (!mNativeLayers.removeElement(layer))
			return false;
		Display.runOnUi(new Runnable() {
			public void run() {
				if (mView != null)
					((ViewGroup) mView).removeView((View) layer);
			}
		});
		return true;
	}

	private static int z(Object layer) {
		// Layers without ILayerPos sort at z 0.
		return layer instanceof ILayerPos ? ((ILayerPos) layer).getLayerZPosition() : 0;
	}

	public boolean hasBgLayer() {
		return !mNativeLayers.isEmpty();
	}

	/** Speed of the last touch movement in pixels per ms. */
	public float pointerXSpeed() {
		return mXSpeed;
	}

	public float pointerYSpeed() {
		return mYSpeed;
	}

	public boolean supportsSpeed() {
		return true;
	}

	private class CanvasView extends View {
		CanvasView(Context context) {
			super(context);
			setFocusable(true);
			// Focusable in touch mode so that requestFocus in shown() succeeds on touch devices.
			setFocusableInTouchMode(true);
		}

		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (w <= 0 || h <= 0)
				return;
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (mBuffer != null)
				new android.graphics.Canvas(b).drawBitmap(mBuffer, 0, 0, null);
			mBuffer = b;
			sizeChanged(w, h);
			repaint();
		}

		protected void onDraw(android.graphics.Canvas canvas) {
			if (mBuffer != null)
				canvas.drawBitmap(mBuffer, 0, 0, null);
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int k = toJ2meKey(keyCode, event);
			// Keys with no MIDP code, such as volume keys, are left to View.
			if (k == 0)
				return super.onKeyDown(keyCode, event);
			if (event.getRepeatCount() > 0)
				keyRepeated(k);
			else
				keyPressed(k);
			return true;
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int k = toJ2meKey(keyCode, event);
			if (k == 0)
				return super.onKeyUp(keyCode, event);
			keyReleased(k);
			return true;
		}

		public boolean onTouchEvent(MotionEvent e) {
			if (mVelocity == null)
				mVelocity = VelocityTracker.obtain();
			mVelocity.addMovement(e);
			int x = (int) e.getX(), y = (int) e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Clearing drops movement from earlier gestures, and the down event is added again
				// as the first sample.
				mVelocity.clear();
				mVelocity.addMovement(e);
				mXSpeed = mYSpeed = 0;
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// A unit of 1 ms makes getXVelocity return pixels per millisecond.
				mVelocity.computeCurrentVelocity(1);
				mXSpeed = mVelocity.getXVelocity();
				mYSpeed = mVelocity.getYVelocity();
				// x and y are the first pointer; index 1 gives the second finger.
				if (e.getPointerCount() >= 2)
					pointerDragged(x, y, (int) e.getX(1), (int) e.getY(1));
				else
					pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				mVelocity.computeCurrentVelocity(1);
				mXSpeed = mVelocity.getXVelocity();
				mYSpeed = mVelocity.getYVelocity();
				pointerReleased(x, y);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerPressed(x, y, (int) e.getX(1), (int) e.getY(1));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointerReleased(x, y, (int) e.getX(1), (int) e.getY(1));
				break;
			}
			// Consumes every touch event so that moves and lifts keep arriving.
			return true;
		}
	}
}
