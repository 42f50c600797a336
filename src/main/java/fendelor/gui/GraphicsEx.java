package fendelor.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.media.AudioManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing helpers on the Android paint and canvas that Graphics holds.
 */
public class GraphicsEx {
	/** how far each top corner moves inwards in the perspective view, as a part of the width */
	private static final float PERSPECTIVE_INSET = 0.25f;
	private static Matrix sPerspective;

	/** Key click sound for a tap on a control. */
	public static void click() {
		try {
			Context ctx = MIDlet.getContext();
			if (ctx != null) {
				((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
			}
		} catch (Exception e) {
		}
	}

	/** Colour with its alpha (0xAARRGGBB). */
	public static void setAlphaColor(Graphics g, int argb) {
		g.setColor(argb & 0xffffff);
		g.mPaint.setAlpha(argb >>> 24);
	}

	/** Sets the line width and returns the previous one. */
	public static int setPenSize(Graphics g, int size) {
		int old = (int) g.mPaint.getStrokeWidth();
		g.mPaint.setStrokeWidth(size);
		return old < 1 ? 1 : old;
	}

	public static void setAntiAlias(Graphics g, boolean on) {
		g.mPaint.setAntiAlias(on);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int penSize) {
		int old = setPenSize(g, penSize);
		g.drawLine(x1, y1, x2, y2);
		setPenSize(g, old);
	}

	/** Tracks are drawn as fendelor.gui.Path on Android. */
	public static boolean hasPathMode() {
		return true;
	}

	/** Perspective for a screen of width x height below topOffset: the top edge is narrowed. */
	public static void initPerspective(int width, int height, int topOffset) {
		float inset = width * PERSPECTIVE_INSET;
		Matrix m = new Matrix();
		m.setPolyToPoly(new float[] { 0, topOffset, width, topOffset, width, height, 0, height }, 0,
				new float[] { inset, topOffset, width - inset, topOffset, width, height, 0, height }, 0, 4);
		sPerspective = m;
	}

	public static void drawPerspectiveOn(Graphics g) {
		g.mCanvas.save();
		if (sPerspective != null) g.mCanvas.concat(sPerspective);
	}

	public static void drawPerspectiveOff(Graphics g) {
		g.mCanvas.restore();
	}
}
