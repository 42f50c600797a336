package fendelor.nms;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import javax.microedition.lcdui.Canvas;


import fendelor.AppDriver;
import fendelor.map.MapAtlas;

/** Test helper: NavBrowser started on a folder holding one small local map, and the keys of its map screen. */
class NmsApp {

	/** The test map's corners: 48.2N 11.4E (top left) to 48.1N 11.6E. */
	static final double NORTH = 48.2, WEST = 11.4, SOUTH = 48.1, EAST = 11.6;

	static AppDriver start(File root) throws Exception {
		File dir = new File(root, "navbr/maps/test");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map.mf"));
		w.write("version=3\nnickname=Test\nMapWidth=512\nMapHeight=512\nRefSection0=0,0," + NORTH + "," + WEST + ";512,0," + NORTH + "," + EAST + ";512,512," + SOUTH + "," + EAST
				+ "\nMapName=T\nMapPrefix=t\nMapPath=\nTiledColumns=2\nTiledRows=2\nTiledWidth=256\nTiledHeight=256\n");
		w.close();
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFE0E0E0);
		for (int c = 0; c < 2; c++)
			for (int r = 0; r < 2; r++) {
				FileOutputStream out = new FileOutputStream(new File(dir, "t_" + c + "_" + r + ".png"));
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		AppDriver d = new AppDriver(root);
		d.run(3000);
		d.press("Zustimmen");
		d.run(5000);
		back(d);
		return d;
	}

	/** Leaves an alert or dialog shown over the map screen. */
	static void back(AppDriver d) {
		for (int i = 0; i < 3 && !(d.current() instanceof Canvas); i++) {
			d.press("Zurück");
			d.press("OK");
			d.run(500);
		}
	}

	/** Presses and releases the Android key keyCode on the screen shown. */
	static void key(AppDriver d, int keyCode) {
		d.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		d.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		d.run(200);
	}

	/**
	 * Presses keyCode, runs until done holds (at most 5 s: an assigned key's app command runs on a
	 * thread of its own), then lets the map take what the command queued.
	 */
	static void key(AppDriver d, int keyCode, java.util.function.BooleanSupplier done) {
		key(d, keyCode);
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			d.run(50);
		d.run(200);
	}

	/** Picks entry idx of the map screen's NMS menu (menu key, right to NMS, up opens it). */
	static void nmsMenu(AppDriver d, int idx) {
		key(d, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 3; i++)
			key(d, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(d, KeyEvent.KEYCODE_DPAD_UP);
		for (int i = 0; i < idx; i++)
			key(d, KeyEvent.KEYCODE_DPAD_DOWN);
		key(d, KeyEvent.KEYCODE_DPAD_CENTER);
		d.run(300);
	}

	/** Types text into the n-th text field of the screen shown. */
	static void type(AppDriver d, int n, String text) {
		EditText e = (EditText) views(d.app.getWindow().getDecorView(), EditText.class, new java.util.Vector<View>()).elementAt(n);
		assertTrue("text field " + n + " takes no input", e.isEnabled());
		e.setText(text);
	}

	/** Clicks the view (check box, button) showing text. */
	static void click(AppDriver d, String text) {
		for (View v : views(d.app.getWindow().getDecorView(), TextView.class, new java.util.Vector<View>()))
			if (text.equals(String.valueOf(((TextView) v).getText()))) {
				v.performClick();
				d.run(200);
				return;
			}
		throw new AssertionError("no view shows " + text);
	}

	/** Taps row n of the list shown. */
	static void tapRow(AppDriver d, int n) {
		ListView l = (ListView) views(d.app.getWindow().getDecorView(), ListView.class, new java.util.Vector<View>()).firstElement();
		l.performItemClick(null, n, n);
		d.run(300);
	}

	private static java.util.Vector<View> views(View v, Class<?> c, java.util.Vector<View> found) {
		if (c.isInstance(v))
			found.addElement(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), c, found);
		return found;
	}

	/** Opens the test map (or an atlas holding it) at c and waits until it is open. */
	static void openMap(AppDriver d, fendelor.location.Coordinate c) throws Exception {
		d.app.openMap(MapAtlas.getMaps(3)[0], c, false);
		for (int i = 0; i < 100 && d.app.getMap().getOpenedMap() == null; i++)
			d.run(100);
		d.run(500);
	}
}
