/*
 * The spinner draws its dots and caption over whatever the superclass draws, and the bright dot is
 * the inherited repaint counter modulo DOTS, so it moves one position each time that counter
 * advances. Keys and taps both go to cancel, which sets the flag only when the spinner is
 * cancelable; the task showing it has to poll isCanceled.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

/**
 * Spinner shown while a long task runs: a ring of dots with one bright dot turning, and a
 * caption below. When cancelable, a key or a tap cancels it (isCanceled).
 */
public class ProgressAnimation extends Animation {
	private static final int DOTS = 8;
	private final int mCx;
	private final int mCy;
	private final int mSize;
	private final boolean mCancelable;
	private boolean mCanceled;
	private String mText;

	public ProgressAnimation(int cx, int cy, int size, boolean cancelable) {
		super(cx - size / 2, cy - size / 2, size, size, 100, 0, 3, false);
		mCx = cx;
		mCy = cy;
		mSize = size;
		mCancelable = cancelable;
		mForceFullRepaint = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public void setText(String text) {
		mText = text;
	}

	public void draw(Graphics g) throws Exception {
		super.draw(g);
		// The radius leaves room for the dots. For size 64, r is 32 - 8 = 24 and d is 9, so each
		// dot reaches 28 from the centre, inside the 32 half-width.
		int r = mSize / 2 - mSize / 8;
		int d = mSize / 8 + 1;
		int step = mRepaintCounter % DOTS;
		for (int i = 0; i < DOTS; i++) {
			double a = 2 * Math.PI * i / DOTS;
			int x = mCx + (int)(r * Math.cos(a));
			// Dot i sits at i times 45 degrees. y is subtracted because screen y grows downward,
			// so dot 0 is right of the centre and dot 2 is straight above it.
			int y = mCy - (int)(r * Math.sin(a));
			g.setColor(i == step ? GuiMaster.MENU_COLOR_BRIGHT : 0xc0c0c0);
			g.fillArc(x - d / 2, y - d / 2, d, d, 0, 360);
		}
		if (mText != null) {
			g.setColor(0);
			g.setFont(GuiMaster.FONT_SMALL);
			// The caption is anchored by its bottom to the box's lower edge.
			g.drawString(mText, mCx, mCy + mSize / 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	private boolean cancel() {
		if (mCancelable) mCanceled = true;
		return mCancelable;
	}

	/**
	 * The key counts as consumed only when the spinner is cancelable.
	 */
	public boolean keyCodePressed(int gameAction) {
		return cancel();
	}

	public void pointerPressed(int x, int y) {
		cancel();
	}
}
