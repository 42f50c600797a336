package fendelor.util;

/** A rectangle on the screen given by its corners, both inside, that answers whether a point hits it. */
public class Region {

	public int mTopLeftX;
	public int mTopLeftY;
	public int mBottomRightX;
	public int mBottomRightY;

	public Region(int topLeftX, int topLeftY, int bottomRightX, int bottomRightY) {
		mTopLeftX = topLeftX;
		mTopLeftY = topLeftY;
		mBottomRightX = bottomRightX;
		mBottomRightY = bottomRightY;
	}

	public boolean contains(int x, int y) {
		return x >= mTopLeftX && x <= mBottomRightX && y >= mTopLeftY && y <= mBottomRightY;
	}

	public int getHeight() {
		return mBottomRightY - mTopLeftY;
	}
}
