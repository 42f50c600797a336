package fendelor.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.robolectric.shadows.ShadowAlertDialog;

import fendelor.AppDriver;
import fendelor.gui.LayerCanvas;
import fendelor.map.GuiLayer;
import fendelor.util.Region;

/** The user of the shell: touches and keys on the canvas, rows of a list, buttons of an alert. */
class ShellUser extends AppDriver {

	ShellUser(File storage) {
		super(storage);
	}

	/** A first start: the terms, accepted, then the map screen. */
	ShellUser accept() {
		runUntil(javax.microedition.lcdui.Form.class, 8000);
		press("Zustimmen");
		runUntil(LayerCanvas.class, 8000);
		run(1000);
		return this;
	}

	GuiLayer gui() {
		return (GuiLayer) ((LayerCanvas) current()).getTopLayer();
	}

	/** The drawing view of the canvas shown. */
	View canvasView() {
		ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		return root.getChildAt(root.getChildCount() - 1);
	}

	void tap(int x, int y) {
		View v = canvasView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		run(150);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		run(300);
	}

	void tap(Region r) {
		tap((r.mTopLeftX + r.mBottomRightX) / 2, (r.mTopLeftY + r.mBottomRightY) / 2);
	}

	void key(int keyCode) {
		View v = canvasView();
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	/** Opens the main menu by touch: the menu button, then the menu entry of the bar. */
	void openMainMenu() {
		View v = canvasView();
		tap(v.getWidth() - 20, v.getHeight() - 20);
		settle();
		for (int i = 0; i < 30 && gui().getMainMenu().getHideMenuItem().mClickRegion == null; i++)
			run(100);
		tap(gui().getMainMenu().getHideMenuItem().mClickRegion);
		settle();
	}

	/** Waits until the menu bar's animation has ended. */
	void settle() {
		for (int i = 0; i < 40 && gui().getMainMenu().mInAnimation; i++)
			run(100);
		run(200);
	}

	/** The texts of the rows of the list shown, joined by '|'. */
	String rows() {
		ListView v = find(app.getWindow().getDecorView(), ListView.class);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(v.getAdapter().getItem(i));
		return sb.toString();
	}

	/** Taps the first row whose text ends with end. */
	void row(String end) {
		ListView v = find(app.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (String.valueOf(v.getAdapter().getItem(i)).endsWith(end)) {
				v.performItemClick(null, i, i);
				run(500);
				return;
			}
		throw new AssertionError("no row " + end + " in " + rows());
	}

	AlertDialog alert() {
		run(300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Clicks the button of the alert shown that reads label. */
	void alertButton(String label) {
		AlertDialog d = alert();
		for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			if (d.getButton(b) != null && label.equals(String.valueOf(d.getButton(b).getText()))) {
				d.getButton(b).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				run(500);
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Exit as the menu's Exit does, then lets Android end the activity. */
	void exit() {
		app.exitApplication(true);
		for (int i = 0; i < 100 && !app.isFinishing(); i++)
			run(50);
		controller.pause().stop().destroy();
	}

	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}
}
