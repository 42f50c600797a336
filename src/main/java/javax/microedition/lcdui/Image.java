package javax.microedition.lcdui;

import android.graphics.Bitmap;

/**
 * An image held in an Android Bitmap. Mutable images (createImage(w,h)) can be drawn on through
 * getGraphics().
 */
public class Image {
	public Bitmap mBitmap;
	private boolean mMutable;

	Image(Bitmap bitmap, boolean mutable) {
		mBitmap = bitmap;
		mMutable = mutable;
	}

	/** A mutable image, white like a fresh MIDP image. */
	public static Image createImage(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		return new Image(b, true);
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] px = rgb;
		if (!processAlpha) {
			px = new int[width * height];
			for (int i = 0; i < px.length; i++)
				px[i] = rgb[i] | 0xFF000000;
		}
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, width, 0, 0, width, height);
		return new Image(b, false);
	}

	public Graphics getGraphics() {
		if (!mMutable)
			throw new IllegalStateException("immutable image");
		return new Graphics(new android.graphics.Canvas(mBitmap), getWidth(), getHeight());
	}

	public boolean isMutable() {
		return mMutable;
	}

	public int getWidth() {
		return mBitmap.getWidth();
	}

	public int getHeight() {
		return mBitmap.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		mBitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	/** Frees the bitmap; the image is not drawn after this. */
	public void recycle() {
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
	}
}
