package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.location.Coordinate;

/** Job 12: the map view: panning, zooming, the scale overlay, the reticle, the next map, the altitude. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An elevation map (type 16) of one .npg tile of w x w over the area, every height h. */
	static void elevation(File dir, double lat0, double lon0, double d, int w, int h) throws Exception {
		MapUser.write(new File(dir, "map.mf"), "version=5\nnickname=Hoehe\ntype=16\nMapWidth=" + w + "\nMapHeight=" + w
				+ "\nRefSection0=0,0," + lat0 + "," + lon0 + ";" + w + ",0," + lat0 + "," + (lon0 + d) + ";" + w + "," + w + "," + (lat0 - d) + "," + (lon0 + d)
				+ "\nProjection=\nMapName=Hoehe\nMapPrefix=e\nMapPath=\nTiledColumns=1\nTiledRows=1\nTiledWidth=" + w + "\nTiledHeight=" + w
				+ "\nTileInfo=npg\nEncryptionMode=5\n");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "e_0_0.npg")));
		for (int i = 0; i < (w + 1) * (w + 1); i++)
			out.writeShort(h);
		out.close();
	}

	@Test
	public void panZoomAltitudeReticleAndNextMap() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		MapUser.write(new File(maps, "tal/atlas.mf"), "version=1\nnickname=Tal\nMap0=detail\nMap1=overview\n");
		MapUser.map(new File(maps, "tal/detail"), "Tal 1", 47.5, 11.0, 0.4, 256, 4);
		MapUser.map(new File(maps, "tal/overview"), "Tal 0", 47.5, 11.0, 0.4, 256, 2);
		MapUser.map(new File(maps, "nachbar"), "Nachbar", 47.5, 11.2, 0.4, 256, 2);
		MapUser.map(new File(maps, "ost"), "Ost", 47.5, 11.45, 0.4, 256, 2);
		elevation(new File(maps, "hoehe"), 47.5, 11.0, 0.4, 16, 1234);
		MapUser u = new MapUser(tmp.getRoot());
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Tal", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1500);
		MapLayer2D map = (MapLayer2D) u.app.getMap();
		MapAtlas tal = (MapAtlas) map.getOpenedMap();
		assertEquals(1, tal.getCurrentMapIdx());
		assertEquals(11.2, map.getLocation().getLongitude(), 1e-6);

		// a drag to the left moves the view east by the dragged pixels (512 px = 0.4 degrees)
		u.drag(200, 250, 100, 250, 10, 30);
		u.run(1000);
		double lon = map.getLocation().getLongitude();
		assertTrue("" + lon, lon > 11.25 && lon < 11.3);
		// a quick drag flings: the map runs on after the finger lifts
		u.drag(200, 250, 100, 250, 4, 0);
		lon = map.getLocation().getLongitude();
		u.run(1000);
		assertTrue(map.getLocation().getLongitude() > lon);
		lon = map.getLocation().getLongitude();
		// so does the right key
		u.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		u.run(1000);
		assertTrue(map.getLocation().getLongitude() > lon);
		assertEquals(47.3, map.getLocation().getLatitude(), 1e-6);

		// the scale overlay's "+" zooms to the detailed level, then to the digital scale 2x
		u.tapWindow(28, 442);
		u.run(1500);
		assertEquals(0, tal.getCurrentMapIdx());
		u.tapWindow(28, 442);
		u.run(1500);
		assertEquals(2, map.getScale());
		// the zoom menu goes back to the overview
		u.menu(u.gui().getMainMenu().getItem(MenuBarPane_Main.ID_ZOOM).getMenu(), "overview");
		u.run(1500);
		assertEquals(1, tal.getCurrentMapIdx());
		assertEquals(1, map.getScale());
		// spreading two fingers to twice their distance opens the detailed level, at the same place
		lon = map.getLocation().getLongitude();
		u.pinch(160, 250, 40, 80);
		u.run(1500);
		assertEquals(0, tal.getCurrentMapIdx());
		assertEquals(1, map.getScale());
		assertEquals(lon, map.getLocation().getLongitude(), 0.002);
		assertEquals(47.3, map.getLocation().getLatitude(), 0.002);
		u.menu(u.gui().getMainMenu().getItem(MenuBarPane_Main.ID_ZOOM).getMenu(), "overview");
		u.run(1500);

		// a tap on the info pane shows the position with the altitude of the elevation map
		u.tapWindow(14, 71);
		String info = u.alert(3000);
		assertTrue(info, info.startsWith("Positionsinfos:") && info.endsWith("Höhe 1234"));

		// GPS: the reticle follows the position; leaving the map opens the next one, twice
		android.location.LocationManager lm = (android.location.LocationManager) u.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		u.mainMenu("Position");
		u.run(1500);
		u.fix(47.2, 11.3);
		assertTrue(map.isReticleEnabled());
		assertEquals(11.3, map.getLocation().getLongitude(), 1e-6);
		assertEquals(47.2, map.getLocation().getLatitude(), 1e-6);
		u.fix(47.2, 11.5);
		u.run(2000);
		assertEquals("Nachbar", map.getOpenedMap().mMapNickName);
		assertEquals(11.5, map.getLocation().getLongitude(), 1e-6);
		u.fix(47.2, 11.7);
		u.run(2000);
		assertEquals("Ost", map.getOpenedMap().mMapNickName);
		// with the map rotation set to four directions, driving east turns the map east up
		fendelor.util.PropertyManagerMe.getInstance().setProperty(Map.PROPERTY_MAP_ROTATION, "2");
		u.fix(47.2, 11.8);
		assertEquals(6, fendelor.location.Compass.getOrientation());
	}

	@Test
	public void anOsmMapShowsAFarSouthernPositionAtItsPlace() throws Exception {
		// zoom 3: the world in 2048 pixels, which are the map's own
		MapUser.map(new File(tmp.getRoot(), "navbr/maps/welt"), "Welt", 85.0, -180.0, 170.0, 512, 4, "Projection=OSM,3");
		MapUser u = new MapUser(tmp.getRoot());
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Welt", null);
		u.runUntil(LayerCanvas.class, 5000);
		MapLayer2D map = (MapLayer2D) u.app.getMap();
		map.setLocation(new Coordinate(-80.0, -60.0, 0.0f));
		u.run(500);
		assertEquals(-80.0, map.getLocation().getLatitude(), 0.05);
	}

	/** Holds the key down (a repeat, as a held key sends); up releases it. */
	private static void hold(MapUser u, int keyCode, boolean up) {
		android.view.View v = u.app.getWindow().getDecorView().findFocus();
		v.dispatchKeyEvent(new KeyEvent(0, 0, up ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, keyCode, 1));
		u.run(500);
	}

	@Test
	public void mapsOpenAfterAFailedOpenAndKeysScrollAfterAClose() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		MapUser.map(new File(maps, "tal"), "Tal", 47.5, 11.0, 0.4, 256, 2);
		MapUser.map(new File(maps, "leer"), "Leer", 47.5, 11.0, 0.4, 256, 2, "TiledWidth=0", "TiledHeight=0");
		MapUser u = new MapUser(tmp.getRoot());
		for (String m : new String[] { "Leer", "Tal" }) {
			if (!(u.runUntil(MapManagementDialog.class, 3000) instanceof MapManagementDialog))
				u.mainMenu("Karten");
			u.runUntil(MapManagementDialog.class, 5000);
			u.row(m, null);
			u.runUntil(LayerCanvas.class, 5000);
			u.run(1000);
		}
		MapLayer2D map = (MapLayer2D) u.app.getMap();
		assertEquals("Tal", map.getOpenedMap().mMapNickName);
		// the map is closed while a key is held; the reopened map scrolls with a held key
		hold(u, KeyEvent.KEYCODE_DPAD_RIGHT, false);
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		assertTrue(u.press("Karte schließen"));
		u.runUntil(LayerCanvas.class, 5000);
		hold(u, KeyEvent.KEYCODE_DPAD_RIGHT, true);
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Tal", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1000);
		double lon = map.getLocation().getLongitude();
		hold(u, KeyEvent.KEYCODE_DPAD_RIGHT, false);
		hold(u, KeyEvent.KEYCODE_DPAD_RIGHT, true);
		assertTrue(map.getLocation().getLongitude() > lon);
	}

	@Test
	public void tilesTallerThanWideAreRefusedForTheScreen() throws Exception {
		// the later TiledWidth makes the tiles 128 wide and 256 tall
		MapUser.map(new File(tmp.getRoot(), "navbr/maps/hoch"), "Hoch", 47.5, 11.0, 0.1, 256, 2, "TiledWidth=128");
		MapUser u = new MapUser(tmp.getRoot());
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Hoch", null);
		String a = u.alert(5000);
		assertTrue(a, a != null && a.contains("unterstützt nicht die Displayabmessungen"));
	}
}
