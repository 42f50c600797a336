/*
 * Checks the map list against maps written as folders of map.mf and PNG tiles under navbr/maps.
 * Each test builds its maps on disk before the MapUser starts the app, then works the list through
 * the main menu, row taps and long-press commands. It checks the rows shown, the stored group
 * property and the files left on disk. The last test reads an old-style descriptor directly and
 * checks how it turns a coordinate into pixels.
 */
package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.location.Coordinate;
import fendelor.util.PropertyManagerMe;

/** Job 10: the map list (CMD_MAPS) on maps made in the documented folder format. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listOpenGroupCloseDeleteAndReload() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		// Two tiles of 256 pixels each way make a 512-pixel map over 47.5..47.4 north and
		// 11.0..11.1 east.
		MapUser.map(new File(maps, "alpha"), "Alpha", 47.5, 11.0, 0.1, 256, 2);
		MapUser.write(new File(maps, "alps/atlas.mf"), "version=1\nnickname=Alps\nMap0=detail\nMap1=overview\n");
		MapUser.map(new File(maps, "alps/detail"), "AlpsD", 47.3, 11.0, 0.1, 256, 2);
		MapUser.map(new File(maps, "alps/overview"), "AlpsO", 47.4, 10.9, 0.4, 128, 2);
		MapUser u = new MapUser(tmp.getRoot());

		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		// The atlas Alps is listed before the single map Alpha, although Alpha comes first
		// alphabetically.
		assertEquals("Alps|Alpha", u.rows());

		// open
		u.row("Alpha", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1000);
		assertEquals("Alpha", u.app.getMap().getOpenedMap().mMapNickName);

		// groups: put Alpha into "Tirol", then take the group away
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Alpha", "Zu Gruppe hinzufügen");
		assertTrue(u.current() instanceof MapGroupDialog);
		u.find(EditText.class).setText("Tirol");
		u.press("Ok");
		assertEquals("Alps|Tirol|Alpha", u.rows());
		// The group is stored as its name, a comma, its member and a closing semicolon.
		assertEquals("Tirol,Alpha;", PropertyManagerMe.getInstance().getProperty("maps_group"));
		u.row("Tirol", "Gruppe entfernen");
		assertEquals("Alps|Alpha", u.rows());
		assertEquals("", PropertyManagerMe.getInstance().getProperty("maps_group"));

		// close
		assertTrue(u.press("Karte schließen"));
		u.runUntil(LayerCanvas.class, 5000);
		assertTrue(((MapLayer2D) u.app.getMap()).isClosed());

		// delete the atlas, then find a new map with "Karten laden"
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("Alps", "Karte löschen");
		u.run(2000);
		// Deleting an atlas removes its whole folder, including both maps inside it.
		assertFalse(new File(maps, "alps").exists());
		// This map is written after the list was last read, so it appears only once "Karten laden"
		// scans the folder again.
		MapUser.map(new File(maps, "beta"), "Beta", 46.0, 10.0, 0.1, 256, 2);
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		assertTrue(u.press("Karten laden"));
		u.run(2000);
		assertEquals("Alpha|Beta", u.rows());
	}

	@Test
	public void theMapsOfAGroupStandUnderItsOneHeader() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		for (String m : new String[] { "Fluss", "Garten", "Gipfel" })
			MapUser.map(new File(maps, m.toLowerCase()), m, 47.5, 11.0, 0.1, 256, 1);
		MapUser u = new MapUser(tmp.getRoot());
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		for (String m : new String[] { "Fluss", "Gipfel" }) {
			u.row(m, "Zu Gruppe hinzufügen");
			u.find(EditText.class).setText("Urlaub");
			u.press("Ok");
		}
		// The group header comes first and its members follow in the order they were added; the
		// ungrouped Garten comes after them.
		assertEquals("Urlaub|Fluss|Gipfel|Garten", u.rows());
	}

	@Test
	public void reloadReportsAFaultyMapDescriptor() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		MapUser.map(new File(maps, "alpha"), "Alpha", 47.5, 11.0, 0.1, 256, 1);
		MapUser u = new MapUser(tmp.getRoot());
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		// A descriptor with only a version and a nickname, written after the list is open, is
		// picked up by the reload and reported.
		MapUser.write(new File(maps, "kaputt/map.mf"), "version=5\nnickname=Kaputt\n");
		assertTrue(u.press("Karten laden"));
		String a = u.alert(3000);
		assertTrue(a, a != null && a.contains("Fehlerhafte(r) Mapdescriptor(en) gefunden!"));
	}

	@Test
	public void oldCornerKeysCalibrateTheMap() throws Exception {
		File dir = new File(tmp.getRoot(), "alt");
		// Version-2 corner keys give degrees and minutes, so the map covers 47.5..47.4 north and
		// 11.0..11.2 east over 512 by 256 pixels.
		MapUser.write(new File(dir, "map.mf"), "version=2\nnickname=Alt\nMapWidth=512\nMapHeight=256\n"
				+ "RefPointTopLeftLat=47:30.00000\nRefPointTopLeftLon=11:00.00000\nRefPointTopRightLat=47:30.00000\nRefPointTopRightLon=11:12.00000\n"
				+ "RefPointBottomRightLat=47:24.00000\nRefPointBottomRightLon=11:12.00000\nMapName=Alt\nMapPrefix=t\nMapPath=\n"
				+ "TiledColumns=2\nTiledRows=1\nTiledWidth=256\nTiledHeight=256\n");
		MapDescriptor d = new MapDescriptor("file://" + dir.getAbsolutePath() + "/map.mf", true);
		// Worked example: x = 0.15/0.2 * 512 = 384 and y = 0.05/0.1 * 256 = 128.
		int[] xy = d.toXyPoint(new Coordinate(47.45, 11.15, 0));
		assertEquals(384, xy[0]);
		assertEquals(128, xy[1]);
		// 0.2 degrees of longitude at about 47.45 north is about 15 km, and 0.1 degrees of
		// latitude is about 11 km.
		assertEquals("15x11km", d.getKmStr());
	}
}
