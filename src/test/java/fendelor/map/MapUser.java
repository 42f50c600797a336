package fendelor.map;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;


import org.robolectric.shadows.ShadowDialog;

import fendelor.AppDriver;
import fendelor.gui.LayerCanvas;
import fendelor.gui.WmMenuList;

/** Test maps on a storage folder, and the user of the map screen and the map list. */
class MapUser extends AppDriver {

	MapUser(File storage) {
		super(storage);
		run(1500);
		press("Zustimmen");
		runUntil(LayerCanvas.class, 8000);
		run(1000);
	}

	GuiLayer gui() {
		return (GuiLayer) ((LayerCanvas) current()).getTopLayer();
	}

	/** Picks the entry text of a menu of the map screen's menu bar. */
	void menu(WmMenuList m, String text) {
		m.invokeMenuItem(m.getChild(text));
		run(300);
	}

	void mainMenu(String text) {
		menu(gui().getMainMenu().getHideMenuItem().getMenu(), text);
	}

	/** Taps the row showing text in the list shown; with a command, picks it from the row's long-press menu. */
	void row(String text, String command) {
		ListView v = find(ListView.class);
		int pos = rows().indexOf(text) < 0 ? -1 : java.util.Arrays.asList(rows().split("\\|")).indexOf(text);
		if (pos < 0)
			throw new AssertionError("no row " + text + " in " + rows());
		if (command == null) {
			v.performItemClick(null, pos, pos);
		} else {
			v.getOnItemLongClickListener().onItemLongClick(v, null, pos, pos);
			android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			CharSequence[] items = shadowOf(dlg).getItems();
			for (int i = 0; i < items.length; i++)
				if (items[i].toString().equals(command))
					shadowOf(dlg).clickOnItem(i);
		}
		run(300);
	}

	/** The texts of the rows of the list shown, joined by '|'. */
	String rows() {
		run(100);
		ListView v = find(ListView.class);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(v.getAdapter().getItem(i));
		return sb.toString();
	}

	/** The message of the alert shown within ms, or null. */
	String alert(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing())
				return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
			run(50);
		}
		return null;
	}

	/** All the texts the window shows. */
	String texts() {
		StringBuilder sb = new StringBuilder();
		texts(app.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	<T> T find(Class<T> c) {
		return find(app.getWindow().getDecorView(), c);
	}

	private static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	// ---- touch and keys on the map screen (coordinates of the canvas) ----

	private long mDown;

	void touch(int action, int... xy) {
		View content = app.findViewById(android.R.id.content);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			mDown = now;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(mDown, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		content.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps at x,y of the window (as the screenshot shows it). */
	void tapWindow(int x, int y) {
		int[] o = new int[2];
		app.findViewById(android.R.id.content).getLocationInWindow(o);
		System.out.println("OFF " + o[0] + "," + o[1]);
		touch(MotionEvent.ACTION_DOWN, x - o[0], y - o[1]);
		touch(MotionEvent.ACTION_UP, x - o[0], y - o[1]);
		run(400);
	}

	/** Drags one finger from x0,y0 to x1,y1 in steps, letting the UI run ms after each. */
	void drag(int x0, int y0, int x1, int y1, int steps, int ms) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
			run(ms);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Two fingers, on a horizontal line through y, spread from distance d0 to d1 about x. */
	void pinch(int x, int y, int d0, int d1) {
		int p1 = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, x - d0 / 2, y);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << p1), x - d0 / 2, y, x + d0 / 2, y);
		for (int i = 1; i <= 5; i++) {
			int d = d0 + (d1 - d0) * i / 5;
			touch(MotionEvent.ACTION_MOVE, x - d / 2, y, x + d / 2, y);
			run(50);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << p1), x - d1 / 2, y, x + d1 / 2, y);
		touch(MotionEvent.ACTION_UP, x - d1 / 2, y);
	}

	void key(int keyCode) {
		View v = find(android.view.View.class);
		View focus = app.getWindow().getDecorView().findFocus();
		(focus != null ? focus : v).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		(focus != null ? focus : v).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	// ---- test maps ----

	/** Writes cols x rows PNG tiles of size px in the colour c, named prefix_col_row.png. */
	static void tiles(File dir, String prefix, int cols, int rows, int px, int c) throws Exception {
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		for (int col = 0; col < cols; col++)
			for (int row = 0; row < rows; row++) {
				b.eraseColor(c + col * 0x30 + row * 0x3000);
				FileOutputStream out = new FileOutputStream(new File(dir, prefix + "_" + col + "_" + row + ".png"));
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
	}

	/**
	 * A map of n x n tiles of px pixels over lat0..lat0-d, lon0..lon0+d in dir, with its tiles;
	 * extra lines are added to map.mf.
	 */
	static File map(File dir, String nick, double lat0, double lon0, double d, int px, int n, String... extra) throws Exception {
		int w = n * px;
		StringBuilder sb = new StringBuilder("version=5\nnickname=" + nick + "\nMapWidth=" + w + "\nMapHeight=" + w + "\n");
		sb.append("RefSection0=0,0," + lat0 + "," + lon0 + ";" + w + ",0," + lat0 + "," + (lon0 + d) + ";" + w + "," + w + "," + (lat0 - d) + "," + (lon0 + d) + "\n");
		sb.append("Projection=\nMapName=" + nick + "\nMapPrefix=t\nMapPath=\nTiledColumns=" + n + "\nTiledRows=" + n + "\nTiledWidth=" + px + "\nTiledHeight=" + px + "\nEncryptionMode=5\n");
		for (String s : extra)
			sb.append(s).append('\n');
		write(new File(dir, "map.mf"), sb.toString());
		tiles(dir, "t", n, n, px, 0xff208040);
		return dir;
	}

	/** Starts the map server stand-in on 127.0.0.1:8080 once in this JVM; returns the folder it serves. */
	static File server() throws Exception {
		File root = new File("target/mapserver").getAbsoluteFile();
		if (!sServer) {
			deleteAll(root);
			root.mkdirs();
			stubs.mapserver.MapServer.main(new String[] { root.getPath(), "8080" });
			sServer = true;
		}
		return root;
	}

	private static boolean sServer;

	static void deleteAll(File f) {
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			deleteAll(l[i]);
		f.delete();
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("UTF-8"));
		out.close();
	}
}
