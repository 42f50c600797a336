package fendelor.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.location.Coordinate;
import fendelor.track.TrackPoint;

/** Job 27: a stored waypoint is reloaded and drawn on the map near its position. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Pixels of the screen in the waypoints' colour. */
	private static int waypointPixels(AppDriver d) throws Exception {
		android.view.View v = d.app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == 0xFF0000FF)
					n++;
		return n;
	}

	@Test
	public void aStoredWaypointIsDrawnNearItsPositionAfterTheReload() throws Exception {
		AppDriver d = NmsApp.start(tmp.getRoot());
		Coordinate center = new Coordinate(48.15, 11.5, 0f);
		NmsApp.openMap(d, center);
		assertEquals(0, waypointPixels(d));

		final boolean[] stored = new boolean[1];
		Runnable done = new Runnable() {
			public void run() {
				stored[0] = true;
			}
		};
		d.app.getPois().storePoi(new TrackPoint(new Coordinate(48.153, 11.506, 0f), "Hütte", null), done);
		d.app.getPois().storePoi(new TrackPoint(new Coordinate(49.5, 11.5, 0f), "weit weg", null), null);
		for (int i = 0; i < 50 && !stored[0]; i++)
			d.run(100);
		d.app.getPois().enforceReloadPois();
		NmsApp.key(d, KeyEvent.KEYCODE_DPAD_LEFT); // moving the map reloads the waypoints around it
		NmsApp.key(d, KeyEvent.KEYCODE_DPAD_RIGHT);
		d.run(500);
		assertTrue(waypointPixels(d) > 20);
		// only the near one is within the search radius (10 km by default); the file keeps both
		assertEquals(1, d.app.getPois().getPois(center).length);
		assertEquals("Hütte", d.app.getPois().getPois(center)[0].getMetaInfoText());
	}
}
