package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.location.Coordinate;
import fendelor.location.LocationSearchDialog;

/** Job 19: place search from the search menu, in a place file of <app>/db and through the map server. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Ortsuche from the map screen: picks the place directory at index db, types name, searches. */
	private static void search(MapUser u, int db, String name) {
		for (int i = 0; i < 40 && !(u.current() instanceof LayerCanvas); i++) {
			if (!(u.current() instanceof javax.microedition.lcdui.Canvas))
				u.app.onBackPressed();
			u.run(500);
		}
		u.menu(u.gui().getMainMenu().getSearchMenuItem().getMenu(), "Ortsuche");
		u.runUntil(LocationSearchDialog.class, 5000);
		u.run(300);
		u.find(Spinner.class).setSelection(db);
		u.find(EditText.class).setText(name);
		u.run(300);
		assertTrue(u.press("Suche"));
		u.runUntil(javax.microedition.lcdui.List.class, 5000);
	}

	@Test
	public void typedNameFindsPlacesAndTheChosenOneOpensOnAMapCoveringIt() throws Exception {
		File srv = MapUser.server();
		MapUser.write(new File(srv, "net.properties"), "map_groups=\n");
		MapUser.write(new File(srv, "db/places.txt"), "Netzdorf;46.3;9.1\nAnderswo;10.0;10.0\n");
		MapUser.map(new File(srv, "see"), "See", 48.0, 12.0, 0.1, 256, 1);
		File app = new File(tmp.getRoot(), "navbr");
		MapUser.map(new File(app, "maps/tal"), "Tal", 47.5, 11.0, 0.4, 256, 2);
		MapUser.map(new File(app, "maps/berg"), "Berg", 46.5, 9.0, 0.4, 256, 2);
		MapUser.write(new File(app, "db/orte.txt"), "Talheim;47.3;11.1\nBergheim;46.3;9.2\nTalmuehle;47.45;11.35\nkaputt\n");
		MapUser u = new MapUser(tmp.getRoot());

		search(u, 0, "tal");
		assertEquals("Talheim|Talmuehle", u.rows());
		u.row("Talheim", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1500);
		assertEquals("Tal", u.app.getMap().getOpenedMap().mMapNickName);
		Coordinate c = u.app.getMap().getLocation();
		assertEquals(47.3, c.getLatitude(), 1e-3);
		assertEquals(11.1, c.getLongitude(), 1e-3);

		// the net entry (listed after the place files) searches the server's place file, here with a net map open
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		u.row("See", null);
		u.runUntil(LayerCanvas.class, 5000);
		assertEquals("See", u.app.getMap().getOpenedMap().mMapNickName);
		search(u, 1, "netz");
		assertEquals("Netzdorf", u.rows());
		u.row("Netzdorf", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1500);
		assertEquals("Berg", u.app.getMap().getOpenedMap().mMapNickName);
		assertEquals(46.3, u.app.getMap().getLocation().getLatitude(), 1e-3);

		// closing a map breaks its downloads, not the net search after it
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		assertTrue(u.press("Karte schließen"));
		search(u, 1, "netz");
		assertEquals("Netzdorf", u.rows());
	}
}
