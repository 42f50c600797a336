/*
 * Wraps an Android path so it can be drawn as a stroke through a Graphics object's paint and
 * canvas, optionally shifted so that its start point lands at a given position.
 */
package fendelor.gui;

import android.graphics.Paint;

import javax.microedition.lcdui.Graphics;

public class Path {
	public android.graphics.Path mPath = new android.graphics.Path();

	private int mOffsetX;
	private int mOffsetY;
	private int mStartX;
	private int mStartY;

	/**
	 * Rewinds the path and zeroes the start and offset, so the next positioned draw starts from
	 * the untranslated path.
	 */
	public void clean() {
		mPath.rewind();
		mOffsetX = 0;
		mOffsetY = 0;
		mStartX = 0;
		mStartY = 0;
	}

	public boolean isClean() {
		// Only a start at 0,0, as clean() leaves it, counts as clean; a start on one axis does not.
		return mStartX == 0 && mStartY == 0;
	}

	public void initTo(final int x, final int y) {
		mStartX = x;
		mStartY = y;
		mPath.moveTo(x, y);
	}

	public void moveTo(final int x, final int y) {
		mPath.moveTo(x, y);
	}

	public void lineTo(final int x, final int y) {
		mPath.lineTo(x, y);
	}

	public void draw(final Graphics g) {
		g.mPaint.setStyle(Paint.Style.STROKE);
		g.mCanvas.drawPath(mPath, g.mPaint);
	}

	public void draw(final Graphics g, final int x, final int y) {
		// Android offset moves the path itself, so only the change since the last draw is applied.
		// With start (10,10), drawing at (50,20) offsets by (40,10), and a later draw at (55,20)
		// offsets by a further (5,0).
		final int dx = (x - mStartX);
		final int dy = (y - mStartY);
		mPath.offset(dx - mOffsetX, dy - mOffsetY);
		// Sets the shared paint to stroke style and does not restore it.
		g.mPaint.setStyle(android.graphics.Paint.Style.STROKE);
		g.mCanvas.drawPath(mPath, g.mPaint);
		mOffsetX = dx;
		mOffsetY = dy;
	}
}
