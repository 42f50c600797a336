package fendelor.track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fendelor.AppDriver;

/** Acts on NavBrowser's screens as a user: taps the canvas, types into a form, picks a list row. */
class User {
	final AppDriver d;
	private long fixClock;

	User(AppDriver d) {
		this.d = d;
	}

	/** Writes a 2x2-tile map "Test" (47.4-47.5 N, 11.0-11.1 E) into the maps folder of storage. */
	static void writeMap(File storage) throws Exception {
		File dir = new File(storage, "navbr/maps/test");
		dir.mkdirs();
		for (int c = 0; c < 2; c++)
			for (int r = 0; r < 2; r++) {
				android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
				b.eraseColor(0xffd0e0c0 + c * 0x100000 + r * 0x10);
				FileOutputStream out = new FileOutputStream(new File(dir, "t_" + c + "_" + r + ".png"));
				b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		write(new File(dir, "map.mf"), "version=5\nnickname=Test\nMapWidth=512\nMapHeight=512\n"
				+ "RefSection0=0,0,47.5,11.0;512,0,47.5,11.1;512,512,47.4,11.1\nProjection=\nMapName=Test\nMapPrefix=t\nMapPath=\n"
				+ "TiledColumns=2\nTiledRows=2\nTiledWidth=256\nTiledHeight=256\nEncryptionMode=5\n");
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
	}

	View root() {
		return d.app.getWindow().getDecorView();
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown())
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Types text into the form's text field. */
	void type(String text) {
		find(root(), EditText.class).setText(text);
		d.run(100);
	}

	/** Taps the row of the list shown whose text starts with text. */
	void pick(String text) {
		List l = (List) d.current();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i) != null && l.getString(i).startsWith(text)) {
				ListView lv = find(root(), ListView.class);
				lv.performItemClick(lv.getChildAt(i), i, i);
				d.run(300);
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	/** Long-taps the row whose text starts with text and picks cmd from the commands shown. */
	void rowCommand(String text, String cmd) {
		List l = (List) d.current();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i) != null && l.getString(i).startsWith(text)) {
				ListView lv = find(root(), ListView.class);
				lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
				d.run(200);
				answer(cmd);
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	/** Clicks the button or entry labelled label of the dialog shown over the screen. */
	void answer(String label) {
		android.app.AlertDialog a = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		for (int b : new int[] { android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE })
			if (a.getButton(b) != null && a.getButton(b).getVisibility() == View.VISIBLE && label.equals(a.getButton(b).getText().toString())) {
				a.getButton(b).performClick();
				d.run(500);
				return;
			}
		CharSequence[] items = org.robolectric.Shadows.shadowOf(a).getItems();
		for (int i = 0; items != null && i < items.length; i++)
			if (label.equals(items[i].toString())) {
				org.robolectric.Shadows.shadowOf(a).clickOnItem(i);
				d.run(500);
				return;
			}
		throw new AssertionError("no answer " + label);
	}

	String rows() {
		StringBuilder sb = new StringBuilder();
		if (d.current() instanceof List)
			for (int i = 0; i < ((List) d.current()).size(); i++)
				sb.append(((List) d.current()).getString(i)).append('|');
		return sb.toString();
	}

	/** Taps the canvas shown at x,y (canvas pixels). */
	void tap(int x, int y) {
		View v = canvasView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		d.run(50);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		d.run(300);
	}

	View canvasView() {
		View v = findCanvas(root());
		if (v == null)
			throw new AssertionError("no canvas shown: " + d.current());
		return v;
	}

	private static View findCanvas(View v) {
		if (v.getClass().getName().startsWith("javax.microedition.lcdui.Canvas$") && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = findCanvas(((ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}

	/** The GPS delivers a fix at lat,lon (altitude 500 m, speed in m/s). */
	void fix(double lat, double lon, float speed) {
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(500);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// the platform passes on at most one fix a second of fix time
		fixClock = Math.max(fixClock + 1100000000L, SystemClock.elapsedRealtimeNanos());
		l.setElapsedRealtimeNanos(fixClock);
		android.location.LocationManager lm = (android.location.LocationManager) d.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		org.robolectric.Shadows.shadowOf(lm).simulateLocation(l);
		d.run(300);
	}

	/** Picks the entry showing text in a menu of the main menu bar. */
	void menu(fendelor.gui.WmMenuList m, String text) {
		fendelor.gui.WmImageItem it = m.getChild(text);
		if (!m.contains(it))
			throw new AssertionError("no menu entry " + text);
		m.invokeMenuItem(it);
		d.run(300);
	}

	fendelor.map.GuiLayer gui() {
		return (fendelor.map.GuiLayer) d.app.getGui();
	}

	/** Taps the hot icon (a static MenuBarItem field of GuiLayer, e.g. "mHotTrack"): opens the hot bar, then taps the icon. */
	void hot(String field) throws Exception {
		java.lang.reflect.Field f = fendelor.map.GuiLayer.class.getDeclaredField(field);
		f.setAccessible(true);
		fendelor.map.MenuBarItem it = (fendelor.map.MenuBarItem) f.get(null);
		if (it.mClickRegion == null || !isHotBarOpen()) {
			tap(d.app.getGui() == null ? 0 : gui().getWidth() - 5, 20);
		}
		tap((it.mClickRegion.mTopLeftX + it.mClickRegion.mBottomRightX) / 2, (it.mClickRegion.mTopLeftY + it.mClickRegion.mBottomRightY) / 2);
	}

	boolean isHotBarOpen() throws Exception {
		java.lang.reflect.Field f = fendelor.map.GuiLayer.class.getDeclaredField("mHotMenu");
		f.setAccessible(true);
		return ((fendelor.gui.MenuBar) f.get(gui())).isEnabled();
	}

	/** Starts NavBrowser on storage (with the map "Test"), accepts the terms and opens the map from the map list. */
	static User start(File storage) throws Exception {
		writeMap(storage);
		User u = new User(new AppDriver(storage));
		u.d.runUntil(javax.microedition.lcdui.Form.class, 15000);
		u.d.press("Zustimmen");
		for (int i = 0; i < 100 && u.gui() == null; i++)
			u.d.run(100);
		u.d.run(1000);
		u.menu(u.gui().getMainMenu().getHideMenuItem().getMenu(), "Karten");
		u.d.runUntil(List.class, 5000);
		u.pick("Test");
		u.d.run(3000);
		return u;
	}

	fendelor.gui.WmMenuList trackMenu() {
		return (fendelor.gui.WmMenuList) d.app.getTrackMenu();
	}

	/** Presses a key on the canvas shown (an Android key code). */
	void key(int code) {
		View v = canvasView();
		v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
		v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
		d.run(500);
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
