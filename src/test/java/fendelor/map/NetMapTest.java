package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;

/** Job 11: net maps from the map server stand-in: the list, tiles on demand, preloading an area. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void netMapListOpenAndPreload() throws Exception {
		File srv = MapUser.server();
		MapUser.write(new File(srv, "osm/atlas.mf"), "version=1\nnickname=OpenTest\nMap0=z1\nMap1=z0\n");
		MapUser.map(new File(srv, "osm/z1"), "OpenTest z1", 47.5, 11.0, 0.4, 256, 4);
		MapUser.map(new File(srv, "osm/z0"), "OpenTest z0", 47.5, 11.0, 0.4, 256, 2);
		MapUser.write(new File(srv, "net.properties"), "map_groups=Netz,OpenTest;\n");
		File net = new File(tmp.getRoot(), "navbr/net");

		// the first start loads the net map list and shows the map list
		MapUser u = new MapUser(tmp.getRoot());
		u.runUntil(MapManagementDialog.class, 10000);
		assertEquals("Netz|OpenTest", u.rows());
		assertTrue(new File(net, "osm/z1/map.mf").isFile());
		assertFalse(new File(net, "osm/z0/t_0_0.png").exists());

		// a net map added on the server arrives with "Netz-Karten laden"
		MapUser.map(new File(srv, "topo"), "Topo", 46.0, 10.0, 0.1, 256, 2);
		assertTrue(u.press("Netz-Karten laden"));
		u.run(3000);
		assertEquals("Netz|OpenTest|Topo", u.rows());

		// a net map dropped from the server: the reload after the one that learns it asks, "Ja" deletes it
		MapUser.deleteAll(new File(srv, "topo"));
		assertTrue(u.press("Netz-Karten laden"));
		u.run(3000);
		assertTrue(u.press("Netz-Karten laden"));
		new fendelor.gui.GuiUser(u).answer("Ja");
		u.run(3000);
		assertEquals("Netz|OpenTest", u.rows());
		assertFalse(new File(net, "topo").exists());

		// opening the net atlas downloads the tiles the view needs
		u.row("OpenTest", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(3000);
		assertEquals("OpenTest", u.app.getMap().getOpenedMap().mMapNickName);
		assertTrue(new File(net, "osm/z0/t_0_0.png").isFile());
		assertFalse(new File(net, "osm/z1/t_0_0.png").exists());

		// preload: "Karte vorladen", two taps set the area, the menu starts the preloader
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("OpenTest", "Karte vorladen");
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1000);
		tap(u, 60, 120);
		tap(u, 150, 200);
		u.mainMenu("Speichern");
		assertTrue(u.current() instanceof MapPreloader);
		for (int i = 0; i < 50 && !u.texts().contains("Fertig"); i++)
			u.run(200);
		// the area holds one tile of each level; the overview tile was there already
		assertTrue(u.texts(), u.texts().contains("Fertig: 2 Kartenteile"));
		assertEquals(2, new File(net, "osm/z1").list().length);
		assertTrue(new File(net, "osm/z1/t_1_1.png").isFile());
	}

	private static void tap(MapUser u, int x, int y) {
		u.touch(MotionEvent.ACTION_DOWN, x, y);
		u.touch(MotionEvent.ACTION_UP, x, y);
		u.run(300);
	}
}
