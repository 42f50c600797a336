package fendelor.gps;

import java.io.File;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import fendelor.AppDriver;
import fendelor.gui.LayerCanvas;

/** Acts as the user of the started app: keys on the map screen, rows of a list screen. */
class GpsUser {
	final AppDriver d;

	/** Starts NavBrowser on storage and accepts the terms of the first start. */
	GpsUser(File storage) {
		// A start in a fresh process, as on Android: the settings and the Bluetooth adapter of an
		// app started by an earlier test of this JVM belong to that test's storage and shadows.
		d = new AppDriver(storage);
		long end = System.currentTimeMillis() + 30000;
		while (!d.press("Zustimmen") && System.currentTimeMillis() < end)
			d.run(200);
		d.runUntil(LayerCanvas.class, 30000);
		d.run(2000);
	}

	View screen() {
		return ((ViewGroup) d.app.findViewById(android.R.id.content)).getChildAt(0);
	}

	void key(int code) {
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		d.run(300);
	}

	/** Back to the map screen, leaving a map list that the start may show over it (when a map server answers). */
	void mapScreen() {
		d.run(1000);
		for (int i = 0; i < 60 && !(d.current() instanceof LayerCanvas); i++) {
			if (!(d.current() instanceof javax.microedition.lcdui.Canvas))
				d.app.onBackPressed();
			d.run(500);
		}
	}

	/**
	 * Opens the main menu with the menu key and picks its entry at index (Position, Karten, Gps,
	 * ...) from the map screen; waits for the screen it opens.
	 */
	void mainMenu(int index, Class<?> opens) {
		for (int trial = 0; trial < 3 && !opens.isInstance(d.current()); trial++) {
			mapScreen();
			key(KeyEvent.KEYCODE_MENU);
			for (int i = 0; i < index; i++)
				key(KeyEvent.KEYCODE_DPAD_DOWN);
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			d.runUntil(opens, 5000);
		}
	}

	/** Taps the screen at x, y. */
	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		screen().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		d.run(500);
	}

	/** All text the screen shows, one view a line; first the message of an alert shown over it. */
	String text() {
		StringBuilder sb = new StringBuilder();
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		if (a != null && a.isShowing())
			sb.append(Shadows.shadowOf(a).getMessage()).append('\n');
		collect(d.app.findViewById(android.R.id.content), sb);
		return sb.toString();
	}

	/** The screen's text once it contains part, at most 10 s. */
	String waitText(String part) {
		String t = text();
		for (int i = 0; i < 50 && !t.contains(part); i++) {
			d.run(200);
			t = text();
		}
		return t;
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps the row of the list screen shown, once the list shows it. */
	void pick(int row) {
		ListView list = null;
		for (int i = 0; i < 100 && (list == null || list.getCount() <= row); i++) {
			d.run(100);
			list = list(screen());
		}
		list.performItemClick(null, row, row);
		d.run(300);
	}

	private static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (list(((ViewGroup) v).getChildAt(i)) != null)
					return list(((ViewGroup) v).getChildAt(i));
		return null;
	}
}
