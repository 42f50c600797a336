package fendelor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import fendelor.apps.navBrowser.NavBrowser;

/**
 * Runs NavBrowser as Android runs it (launcher activity, manifest properties) on a storage folder,
 * and acts as its user: lets the app's threads run, picks a screen's command from the options menu,
 * and writes the screen to a PNG.
 */
public class AppDriver {
	public final ActivityController<NavBrowser> controller;
	public final NavBrowser app;

	public AppDriver(File storage) {
		newProcess();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
		controller = Robolectric.buildActivity(NavBrowser.class).setup();
		app = controller.get();
	}

	/**
	 * Robolectric keeps one process for the tests of a class but gives each test new files: the
	 * caches a process keeps (the settings, the map list, the Bluetooth device and the track menu's items) are dropped as
	 * a new process has none.
	 */
	static void newProcess() {
		ReflectionHelpers.setStaticField(fendelor.util.PropertyManagerMe.class, "mInstance", null);
		ReflectionHelpers.setStaticField(fendelor.map.MapAtlas.class, "sMaps", null);
		ReflectionHelpers.setStaticField(javax.bluetooth.LocalDevice.class, "mInstance", null);
		for (String item : new String[] { "mItemReStartTrack", "mItemStartStopTrack", "mItemOpenCloseTrack", "mItemEditDrawTrack", "mItemPoiTrack" })
			ReflectionHelpers.setStaticField(fendelor.map.GuiLayer.class, item, null);
	}

	/** Hands the app a GPS fix at lat, lon (5 m accurate) and lets it run 1.5 s. */
	public void fix(double lat, double lon) {
		// the provider takes one fix a second of the (paused) Android clock
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		run(1500);
	}

	/** Lets the UI queue and the app's threads run for about ms milliseconds. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the current screen is of the given class, at most ms milliseconds. */
	public Displayable runUntil(Class<?> screen, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!screen.isInstance(current()) && System.currentTimeMillis() < end)
			run(50);
		return current();
	}

	public Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/** Picks the command labelled label from the options menu of the screen shown; false if none. */
	public boolean press(String label) {
		RoboMenu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (label.equals(String.valueOf(item.getTitle()))) {
				app.onOptionsItemSelected(item);
				run(200);
				return true;
			}
		}
		return false;
	}

	/** Draws the activity's window into png. */
	public File screenshot(File png) throws Exception {
		View v = app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}
}
