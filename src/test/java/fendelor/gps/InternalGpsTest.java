package fendelor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.location.ILocation;
import fendelor.map.GuiLayer;
import fendelor.location.LocationProvider;
import fendelor.util.PropertyManagerMe;

/** Jobs 14, 16 and 17: the internal GPS from the GPS menu. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InternalGpsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GpsUser connect() {
		GpsUser u = new GpsUser(tmp.getRoot());
		shadowOf(u.d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		u.mainMenu(2, GpsManagementDialog.class);
		u.pick(0); // Verbinden
		u.d.run(1000);
		return u;
	}

	private static void fix(GpsUser u, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(547);
		l.setAccuracy(8);
		l.setSpeed(3);
		l.setBearing(90);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		Bundle b = new Bundle();
		b.putString("satellites", "7");
		l.setExtras(b);
		// the looper's clock stands still between fixes; Android passes one fix a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf((LocationManager) u.d.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		u.d.run(1500);
	}

	/**
	 * One session (a second start of the app in the same test JVM keeps the first one's dialogs):
	 * connect, the GPS data screen shows a fix, the info pane has it in the chosen coordinate
	 * format, disconnect.
	 */
	@Test
	public void fixesReachGpsDataScreenAndInfoPaneUntilDisconnect() throws Exception {
		GpsUser u = new GpsUser(tmp.getRoot());
		shadowOf(u.d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		u.mainMenu(2, GpsManagementDialog.class);
		u.pick(0); // Verbinden
		u.d.run(1000);
		assertEquals(LocationProvider.TEMPORARILY_UNAVAILABLE, LocationProvider.This.getState());

		u.mainMenu(2, GpsManagementDialog.class);
		u.pick(4); // Zeige GPS Daten
		assertTrue(u.d.current() instanceof GpsWatchDialog);
		fix(u, 47.6, 8.25);
		assertEquals(LocationProvider.AVAILABLE, LocationProvider.This.getState());
		// altitude 547 with the correction -47
		String data = u.waitText("47:36:00");
		assertTrue(data, data.contains("Breite\n47:36:00\nL\u00e4nge\n8:15:00\nH\u00f6he\n500.0\nSat.\n7\nPr\u00e4zision\n8.0m"));
		// the next fix reaches the open screen
		fix(u, 47.5, 8.25);
		data = u.waitText("47:30:00");
		assertTrue(data, data.contains("Breite\n47:30:00"));
		u.d.press("Back");
		assertTrue(u.d.current() instanceof GpsManagementDialog);
		u.d.press("Zur\u00fcck");
		u.d.runUntil(LayerCanvas.class, 5000);

		GuiLayer gui = (GuiLayer) ((LayerCanvas) u.d.current()).getTopLayer();
		ILocation shown = gui.mInfoPane.getSatelliteLocation();
		assertEquals(7, shown.getSatelliteCount());
		// what the position info of the info pane shows
		String info = shown.getLocation().toTab();
		assertTrue(info, info.startsWith("L\u00e4nge 8:15:00\nBreite 47:30:00\nH\u00f6he 500"));
		PropertyManagerMe.getInstance().setProperty("coordinate format", "UTM");
		info = shown.getLocation().toTab();
		assertTrue(info, info.startsWith("32T\nE 443515\nN 5261002"));

		u.mainMenu(2, GpsManagementDialog.class);
		u.pick(2); // Trennen
		u.d.run(1000);
		assertEquals(LocationProvider.OUT_OF_SERVICE, LocationProvider.This.getState());
		assertNull(gui.mInfoPane.getSatelliteLocation());
	}
}
