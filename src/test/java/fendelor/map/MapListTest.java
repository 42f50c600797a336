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
		MapUser.map(new File(maps, "alpha"), "Alpha", 47.5, 11.0, 0.1, 256, 2);
		MapUser.write(new File(maps, "alps/atlas.mf"), "version=1\nnickname=Alps\nMap0=detail\nMap1=overview\n");
		MapUser.map(new File(maps, "alps/detail"), "AlpsD", 47.3, 11.0, 0.1, 256, 2);
		MapUser.map(new File(maps, "alps/overview"), "AlpsO", 47.4, 10.9, 0.4, 128, 2);
		MapUser u = new MapUser(tmp.getRoot());

		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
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
		assertFalse(new File(maps, "alps").exists());
		MapUser.map(new File(maps, "beta"), "Beta", 46.0, 10.0, 0.1, 256, 2);
		u.mainMenu("Karten");
		u.runUntil(MapManagementDialog.class, 5000);
		assertTrue(u.press("Karten laden"));
		u.run(2000);
		assertEquals("Alpha|Beta", u.rows());
	}
}
