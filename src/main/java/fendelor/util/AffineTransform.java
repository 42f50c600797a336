package fendelor.util;

/** A 2D transform (x' = a*x + b*y + tx, y' = c*x + d*y + ty) for points held as x,y pairs. */
public class AffineTransform {

	private float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;

	/** Rotation by rad about (cx, cy); positive turns clockwise on the screen (y down). */
	public void setToRotation(float rad, int cx, int cy) {
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		a = cos;
		b = -sin;
		c = sin;
		d = cos;
		tx = cx - cos * cx + sin * cy;
		ty = cy - sin * cx - cos * cy;
	}

	public void setToScale(float sx, float sy) {
		a = sx;
		b = 0;
		c = 0;
		d = sy;
		tx = 0;
		ty = 0;
	}

	public void setToTranslation(int x, int y) {
		a = 1;
		b = 0;
		c = 0;
		d = 1;
		tx = x;
		ty = y;
	}

	/** Transforms nPts points; src and dst may be the same array. */
	public void transform(float[] src, int srcOff, float[] dst, int dstOff, int nPts) {
		for (int i = 0; i < nPts; i++) {
			float x = src[srcOff + 2 * i];
			float y = src[srcOff + 2 * i + 1];
			dst[dstOff + 2 * i] = a * x + b * y + tx;
			dst[dstOff + 2 * i + 1] = c * x + d * y + ty;
		}
	}
}
