/*
 * Drives a GPS position east across a test map and screenshots the window to check that the
 * four-direction rotation setting turns the map and the direction pointer. Fixes are fed through
 * Robolectric's location shadow, and each screenshot is taken after the UI has run. Pixels are
 * checked against the known tile colours and an orange test for the pointer.
 */
package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.location.Compass;
import fendelor.util.PropertyManagerMe;

/** Job 18: the course of the fixes turns the map as the "map rotation" setting says, and the direction pointer with it. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRotationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * MapUser.tiles colours tile (col,row) as this base plus col * 0x30 plus row * 0x3000, so this
	 * is tile 0,0.
	 */
	private static final int TILE_NW = 0xff208040;

	/**
	 * The pointer counts as orange when its red channel is above 0xd0 and its blue channel is
	 * below 0x80.
	 */
	private static boolean orange(int c) {
		return (c >> 16 & 0xff) > 0xd0 && (c & 0xff) < 0x80;
	}

	private static void fix(MapUser u, LocationManager lm, double lat, double lon, float bearing) {
		// Advancing the main looper's clock 2 seconds first gives each fix a later time than the
		// one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		// A speed of 20 with a bearing gives the fix a course.
		l.setSpeed(20);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		u.run(1000);
	}

	private static Bitmap shot(MapUser u) throws Exception {
		u.run(1500);
		android.view.View v = u.app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		return b;
	}

	@Test
	public void drivingEastTurnsMapAndPointerWithFourDirections() throws Exception {
		// The 512-pixel map spans 47.5..47.1 and 11.0..11.4, so the fix at 47.3, 11.2 lies where
		// its four tiles meet.
		MapUser.map(new File(tmp.getRoot(), "navbr/maps/tal"), "Tal", 47.5, 11.0, 0.4, 256, 2);
		MapUser u = new MapUser(tmp.getRoot());
		// On a first start the map list may open by itself; otherwise it is opened from the main
		// menu.
		if (!(u.runUntil(MapManagementDialog.class, 3000) instanceof MapManagementDialog))
			u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Tal", null);
		u.runUntil(LayerCanvas.class, 5000);
		LocationManager lm = (LocationManager) u.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		u.mainMenu("Position");
		u.run(1500);
		// With rotation left at its default, a fix heading east (bearing 90) leaves the map north
		// up.
		fix(u, lm, 47.3, 11.2, 90);
		Bitmap north = shot(u);
		assertEquals(0, Compass.getOrientation());
		// the position (the tiles' corner) in the centre at 160,263: north-west tile up left, the pointer right
		assertEquals(Integer.toHexString(TILE_NW), TILE_NW, north.getPixel(100, 200));
		assertTrue(orange(north.getPixel(300, 263)));
		assertFalse(orange(north.getPixel(160, 125)));

		PropertyManagerMe.getInstance().setProperty("map rotation", "2");
		// Four fixes, each 0.0005 degrees further east, keep the course at 90 after the setting
		// changes.
		for (int i = 1; i <= 4; i++)
			fix(u, lm, 47.3, 11.2 + i * 0.0005, 90);
		assertEquals(6, Compass.getOrientation());
		// east is up: the north-east tile up left, the pointer up
		Bitmap east = shot(u);
		// Tile col 1, row 0 (the north-east one) is TILE_NW + 0x30 and now stands up left of the
		// centre.
		assertEquals(Integer.toHexString(east.getPixel(100, 200)), TILE_NW + 0x30, east.getPixel(100, 200));
		assertTrue(orange(east.getPixel(160, 125)));
		assertFalse(orange(east.getPixel(300, 263)));
	}
}
