package fendelor.map;

import javax.microedition.lcdui.Image;

/**
 * The part of one tile image that is visible in the map view: the source region mX, mY, mWidth,
 * mHeight of mImage is drawn at mXPosition, mYPosition.
 */
public class TiledView {
	public int mCol, mRow;
	public int mX, mY, mWidth, mHeight;
	public int mXPosition, mYPosition;
	/** 0 main view, 1 right, 2 bottom, 3 corner */
	public int mAnchor;
	public Image mImage;

	public TiledView() {
	}

	public TiledView(Image image, int col, int row) {
		mImage = image;
		mCol = col;
		mRow = row;
	}

	public boolean hasCR(int col, int row) {
		return mCol == col && mRow == row;
	}

	/**
	 * Places the up to four views of a view of one tile size (main, right, bottom, corner) on a
	 * w x h screen drawn with the Sprite transform orientation (3 = 180, 5 = 90, 6 = 270 degrees).
	 * Square tiles use a square view of the longer side, centred on the screen.
	 */
	public static void transform(TiledView[] v, int w, int h, int offset, int orientation, boolean quatTiled) {
		if (v == null || v.length == 0 || v[0] == null) {
			return;
		}
		int sw = quatTiled ? Math.max(w, h) : w;
		int sh = quatTiled ? Math.max(w, h) : h;
		boolean turned = orientation == 5 || orientation == 6;
		int dx = (w - (turned ? sh : sw)) / 2;
		int dy = (h - (turned ? sw : sh)) / 2;
		for (int i = 0; i < v.length; i++) {
			TiledView t = v[i];
			if (t == null) {
				continue;
			}
			int px = (t.mAnchor & 1) != 0 ? v[0].mWidth : 0;
			int py = (t.mAnchor & 2) != 0 ? v[0].mHeight : 0;
			int x = px, y = py;
			switch (orientation) {
				case 3: x = sw - px - t.mWidth; y = sh - py - t.mHeight; break;
				case 5: x = sh - py - t.mHeight; y = px; break;
				case 6: x = py; y = sw - px - t.mWidth; break;
			}
			t.mXPosition = x + dx;
			t.mYPosition = y + dy;
		}
	}
}
