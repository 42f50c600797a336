package javax.microedition.lcdui;

import android.view.View;
import android.widget.TextView;

import javax.microedition.midlet.MIDlet;

/**
 * A message that Display shows as a dialog over the next screen; its commands are the dialog's
 * buttons. Without commands it closes after its timeout (unless FOREVER) or on OK.
 */
public class Alert extends Displayable {
	public static final int FOREVER = -2;

	String mText;
	Image mImage;
	AlertType mType;
	int mTimeout = 3000;

	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		mTitle = title;
		mText = alertText;
		mImage = alertImage;
		mType = alertType;
	}

	public void setTimeout(int time) {
		mTimeout = time;
	}

	View createView(MIDlet midlet) {
		TextView t = new TextView(midlet);
		t.setText(mText);
		return t;
	}
}
