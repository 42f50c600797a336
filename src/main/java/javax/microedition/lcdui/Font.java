/*
 * Maps MIDP font requests to cached Android Paints. getFont keys a 32-slot table by the bold and
 * underline bits plus the size, so each combination is built once and shared. Graphics.drawString
 * draws with that shared Paint after copying its own colour into it. Sizes are 14, 16 or 20 scaled
 * pixels.
 */
package javax.microedition.lcdui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text style: face, style and size held in an Android Paint that Graphics and items draw with.
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;

	private static Font[] sFonts = new Font[32];

	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint.FontMetricsInt mMetrics;

	private Font(int style, int size) {
		// Any size other than SMALL or LARGE gets 16.
		float sp = size == SIZE_SMALL ? 14 : size == SIZE_LARGE ? 20 : 16;
		mPaint.setTextSize(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
		mPaint.setTypeface((style & STYLE_BOLD) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mPaint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
		mMetrics = mPaint.getFontMetricsInt();
	}

	public static synchronized Font getFont(int face, int style, int size) {
		// Face and the other style bits are ignored; for example, bold (1) with SIZE_LARGE (16)
		// gives key 17, and the largest key, 1|4|16 = 21, fits the table.
		int key = (style & (STYLE_BOLD | STYLE_UNDERLINED)) | size;
		if (sFonts[key] == null)
			sFonts[key] = new Font(style, size);
		return sFonts[key];
	}

	public int getHeight() {
		// Android's ascent is negative, so this spans from the top of the text to the bottom of
		// its descent.
		return mMetrics.descent - mMetrics.ascent;
	}

	int getAscent() {
		return -mMetrics.ascent;
	}

	public int stringWidth(String str) {
		return (int) Math.ceil(mPaint.measureText(str));
	}

	public int charWidth(char ch) {
		return (int) Math.ceil(mPaint.measureText(String.valueOf(ch)));
	}
}
