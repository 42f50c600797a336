/*
 * Implements MIDP drawing on an Android Canvas, with IGraphicsEx extras for rotation, scaling,
 * filtering and alpha. Coordinates go to the canvas as given; translate shifts the canvas and adds
 * to mTx/mTy so the clip getters can report in translated coordinates. Shapes use mPaint, text
 * uses the Font's Paint coloured from mPaint, and bitmaps use mImagePaint. setAlpha reaches both
 * paints and is folded into every later setColor.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import onyx.microedition.lcdui.IGraphicsEx;

/**
 * MIDP drawing on an Android Canvas. mPaint carries the colour (and any pen the helpers set);
 * images are drawn with their own paint, which carries the alpha and bitmap filtering.
 */
public class Graphics implements IGraphicsEx {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	public Paint mPaint = new Paint();
	public android.graphics.Canvas mCanvas;

	/**
	 * Kept apart from mPaint so the fill or stroke style and the colour don't affect bitmaps.
	 */
	private final Paint mImagePaint = new Paint();
	private Font mFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int mAlpha = 255;
	private int mTx, mTy;
	/**
	 * Stays in the untranslated coordinates it was given; getClipX/Y subtract the translation.
	 */
	private final Rect mClip;
	private final int mWidth, mHeight;
	private final RectF mRectF = new RectF();

	/** Draws on canvas, an area of width x height, clipped to clip (null: the whole area). */
	Graphics(android.graphics.Canvas canvas, int width, int height, Rect clip) {
		mCanvas = canvas;
		mWidth = width;
		mHeight = height;
		mClip = clip != null ? new Rect(clip) : new Rect(0, 0, width, height);
		// Clipped once here, so anything drawn outside the clip is dropped for this Graphics'
		// lifetime.
		mCanvas.clipRect(mClip);
		mPaint.setColor(0xFF000000);
	}

	Graphics(android.graphics.Canvas canvas, int width, int height) {
		this(canvas, width, height, null);
	}

	public void setColor(int rgb) {
		// The current alpha replaces any top byte of rgb: with mAlpha 128, setColor(0x12FF0000)
		// gives 0x80FF0000.
		mPaint.setColor((mAlpha << 24) | (rgb & 0xFFFFFF));
	}

	public int getColor() {
		return mPaint.getColor() & 0xFFFFFF;
	}

	public void setFont(Font font) {
		mFont = font != null ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public Font getFont() {
		return mFont;
	}

	public void translate(int x, int y) {
		mTx += x;
		mTy += y;
		// Translations add up: translate(10, 0) twice leaves mTx at 20 and the canvas shifted 20
		// pixels.
		mCanvas.translate(x, y);
	}

	public int getTranslateX() {
		return mTx;
	}

	public int getTranslateY() {
		return mTy;
	}

	public int getClipX() {
		// With clip left 0 and mTx 20 this returns -20, the clip's edge in translated coordinates.
		return mClip.left - mTx;
	}

	public int getClipY() {
		return mClip.top - mTy;
	}

	public int getClipWidth() {
		return mClip.width();
	}

	public int getClipHeight() {
		return mClip.height();
	}

	public void fillRect(int x, int y, int w, int h) {
		mPaint.setStyle(Paint.Style.FILL);
		// Android takes right and bottom edges, so width w ends at x + w.
		mCanvas.drawRect(x, y, x + w, y + h, mPaint);
	}

	public void drawRect(int x, int y, int w, int h) {
		mPaint.setStyle(Paint.Style.STROKE);
		mCanvas.drawRect(x, y, x + w, y + h, mPaint);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		mPaint.setStyle(Paint.Style.FILL);
		mRectF.set(x, y, x + w, y + h);
		// MIDP gives the corner's full diameter and Android a radius, so arcWidth 10 becomes
		// radius 5.
		mCanvas.drawRoundRect(mRectF, arcWidth / 2f, arcHeight / 2f, mPaint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		mPaint.setStyle(Paint.Style.STROKE);
		mRectF.set(x, y, x + w, y + h);
		mCanvas.drawRoundRect(mRectF, arcWidth / 2f, arcHeight / 2f, mPaint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		mPaint.setStyle(Paint.Style.STROKE);
		mCanvas.drawLine(x1, y1, x2, y2, mPaint);
	}

	/** MIDP angles run counter-clockwise from 3 o'clock, Android's clockwise. */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		mPaint.setStyle(Paint.Style.STROKE);
		mRectF.set(x, y, x + w, y + h);
		// Negating both angles flips the direction: MIDP start 90 (12 o'clock) with arc 90 becomes
		// start -90 and sweep -90, running counter-clockwise to 9 o'clock.
		mCanvas.drawArc(mRectF, -startAngle, -arcAngle, false, mPaint);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		mPaint.setStyle(Paint.Style.FILL);
		mRectF.set(x, y, x + w, y + h);
		// useCenter true fills a pie wedge instead of the chord area.
		mCanvas.drawArc(mRectF, -startAngle, -arcAngle, true, mPaint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.close();
		mPaint.setStyle(Paint.Style.FILL);
		mCanvas.drawPath(p, mPaint);
	}

	public void drawString(String str, int x, int y, int anchor) {
		Paint p = mFont.mPaint;
		// Font Paints are shared by every user of that font, so the colour is copied in before
		// each draw.
		p.setColor(mPaint.getColor());
		if ((anchor & HCENTER) != 0)
			x -= mFont.stringWidth(str) / 2;
		else if ((anchor & RIGHT) != 0)
			x -= mFont.stringWidth(str);
		// drawText takes the baseline; with ascent 15, descent 4 and height 19, TOP at y=0 and
		// BOTTOM at y=19 both draw at baseline 15, and VCENTER at y=10 draws at baseline 16.
		if ((anchor & BOTTOM) != 0)
			y -= mFont.getHeight() - mFont.getAscent();
		else if ((anchor & VCENTER) != 0)
			y += mFont.getAscent() - mFont.getHeight() / 2;
		else if ((anchor & BASELINE) == 0)
			y += mFont.getAscent();
		mCanvas.drawText(str, x, y, p);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap b = img.mBitmap;
		// BASELINE has no meaning for an image and acts as TOP.
		mCanvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor), anchorY(y, b.getHeight(), anchor), mImagePaint);
	}

	/**
	 * Draws a region of img turned by transform (the MIDP Sprite values 0 to 7), anchored at
	 * (x_dest, y_dest).
	 */
	public void drawRegion(Image img, int x_src, int y_src, int width, int height, int transform,
			int x_dest, int y_dest, int anchor) {
		// Transforms 4 to 7 turn the region a quarter, so the target box swaps sides: a 30x10
		// region drawn with 5 fills 10x30.
		boolean swap = transform >= 4;
		int w = swap ? height : width;
		int h = swap ? width : height;
		// maps (u,v) of the region to the target box: x' = a*u + b*v + c, y' = d*u + e*v + f
		float a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
		switch (transform) {
		case 1: e = -1; f = height; break; // MIRROR_ROT180
		case 2: a = -1; c = width; break; // MIRROR
		case 3: a = -1; c = width; e = -1; f = height; break; // ROT180
		case 4: a = 0; b = 1; d = 1; e = 0; break; // MIRROR_ROT270
		case 5: a = 0; b = -1; c = height; d = 1; e = 0; break; // ROT90
		case 6: a = 0; b = 1; d = -1; e = 0; f = width; break; // ROT270
		case 7: a = 0; b = -1; c = height; d = -1; e = 0; f = width; break; // MIRROR_ROT90
		}
		Matrix m = new Matrix();
		m.setValues(new float[] { a, b, c, d, e, f, 0, 0, 1 });
		// The order matters: move to the anchored box, map region coordinates into it, clip to the
		// region, then shift the bitmap so (x_src, y_src) lands at the origin; restore drops the
		// matrix and clip again.
		mCanvas.save();
		mCanvas.translate(anchorX(x_dest, w, anchor), anchorY(y_dest, h, anchor));
		mCanvas.concat(m);
		mCanvas.clipRect(0, 0, width, height);
		mCanvas.drawBitmap(img.mBitmap, -x_src, -y_src, mImagePaint);
		mCanvas.restore();
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		// Source row r starts at offset + r*scanlength, so a scanlength wider than width skips the
		// rest of each source row; without processAlpha every pixel is forced opaque.
		int[] px = new int[width * height];
		for (int r = 0; r < height; r++) {
			for (int i = 0; i < width; i++) {
				int c = rgbData[offset + r * scanlength + i];
				px[r * width + i] = processAlpha ? c : c | 0xFF000000;
			}
		}
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, width, 0, 0, width, height);
		mCanvas.drawBitmap(b, x, y, mImagePaint);
		b.recycle();
	}

	/**
	 * HCENTER wins when RIGHT is also set; a 21-wide image centred on x=10 starts at 0 because of
	 * integer division.
	 */
	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0)
			return x - w / 2;
		if ((anchor & RIGHT) != 0)
			return x - w;
		return x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & VCENTER) != 0)
			return y - h / 2;
		if ((anchor & BOTTOM) != 0)
			return y - h;
		return y;
	}

	// --- IGraphicsEx

	/** Turns what is drawn next by angle degrees about the centre of the area. */
	public void setRotationCentered(float angle) {
		// The pivot is the area's centre in translated coordinates: with width 240 and mTx 20 it
		// lies at x=100. The turn stays on the canvas until restored.
		mCanvas.rotate(angle, mWidth / 2f - mTx, mHeight / 2f - mTy);
	}

	public void setScaleCentered(float scale) {
		mCanvas.scale(scale, scale, mWidth / 2f - mTx, mHeight / 2f - mTy);
	}

	public void setFilterBitmap(boolean filter) {
		mImagePaint.setFilterBitmap(filter);
	}

	/** Draws img scaled to destx x desty pixels at (xOffset, yOffset). */
	public void drawImageScaled(Image img, int xOffset, int yOffset, int destx, int desty, boolean showCircle) {
		// The whole bitmap (null source rectangle) is stretched into the target.
		mCanvas.drawBitmap(img.mBitmap, null, new Rect(xOffset, yOffset, xOffset + destx, yOffset + desty), mImagePaint);
	}

	public void saveState() {
		mCanvas.save();
	}

	public void restoreState() {
		mCanvas.restore();
	}

	public boolean hasAlphaSupport() {
		return true;
	}

	public void setAlpha(int alpha) {
		// Masking keeps 0 to 255, so 256 becomes 0; setAlpha on mPaint changes the current
		// colour's alpha straight away.
		mAlpha = alpha & 0xFF;
		mImagePaint.setAlpha(mAlpha);
		mPaint.setAlpha(mAlpha);
	}
}
