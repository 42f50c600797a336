/*
 * Shows a label and read-only text in an Android TextView. setText and setFont store the value and
 * post update() to the UI thread, which copies it into the view once createWidget has made one.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class StringItem extends Item {
	private String mText;
	private Font mFont;
	private TextView mTextView;

	public StringItem(String label, String text) {
		super(label);
		mText = text;
	}

	View createWidget(Context ctx) {
		mTextView = new TextView(ctx);
		update();
		return mTextView;
	}

	/**
	 * Does nothing until createWidget has run, so values set earlier are applied when the widget
	 * is built. The text size is taken from the font's Paint in pixels.
	 */
	private void update() {
		if (mTextView != null) {
			mTextView.setText(mText);
			if (mFont != null) {
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont.mPaint.getTextSize());
				mTextView.setTypeface(mFont.mPaint.getTypeface());
			}
		}
	}

	public void setText(String text) {
		mText = text;
		Display.runOnUi(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	public void setFont(Font font) {
		mFont = font;
		Display.runOnUi(new Runnable() {
			public void run() {
				update();
			}
		});
	}
}
