package fendelor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gps.GpsManagementDialog;
import fendelor.gui.LayerCanvas;
import fendelor.gui.PropertyViewerMe;
import fendelor.location.LocationSearchDialog;
import fendelor.map.MapManagementDialog;
import fendelor.map.MenuBarPane_Main;
import fendelor.util.PropertyManagerMe;

/** Jobs 9 and 3: the main menu, its sub-menus and the hot icons; exit, pause and resume keep the state. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the main menu by touch, moves down n entries by key and picks the entry. */
	private static void mainMenu(ShellUser u, int n) {
		u.openMainMenu();
		for (int i = 0; i < n; i++)
			u.key(KeyEvent.KEYCODE_DPAD_DOWN);
		u.key(KeyEvent.KEYCODE_DPAD_CENTER);
		u.run(1000);
	}

	private static void back(ShellUser u) {
		u.app.onBackPressed();
		u.runUntil(LayerCanvas.class, 3000);
		u.run(300);
	}

	@Test
	public void mainMenuSubMenusAndHotIconsOpenWhatTheyName() throws Exception {
		ShellUser u = new ShellUser(tmp.getRoot()).accept();
		// a first start with Net may show the map list over the map screen
		if (u.runUntil(MapManagementDialog.class, 3000) instanceof MapManagementDialog)
			back(u);

		mainMenu(u, 1);
		assertTrue(String.valueOf(u.current()), u.current() instanceof MapManagementDialog);
		back(u);
		mainMenu(u, 2);
		assertTrue(u.current() instanceof GpsManagementDialog);
		back(u);
		mainMenu(u, 3);
		assertTrue(u.current() instanceof PropertyViewerMe);
		back(u);

		// the search entry of the menu bar opens its sub-menu; its entry opens the place search
		u.openMainMenu();
		u.tap(u.gui().getMainMenu().getItem(MenuBarPane_Main.ID_SEARCH).mClickRegion);
		u.key(KeyEvent.KEYCODE_DPAD_CENTER);
		u.run(1000);
		assertTrue(String.valueOf(u.current()), u.current() instanceof LocationSearchDialog);
		back(u);

		// the hot icon opens the hot icon bar; its statistics icon the statistics overlay
		u.tap(u.canvasView().getWidth() - 20, 16);
		assertTrue(u.gui().mHotStat.mClickRegion != null);
		u.tap(u.gui().mHotStat.mClickRegion);
		assertTrue(u.gui().mHotStat.isAlive());

		mainMenu(u, 4);
		for (int i = 0; i < 100 && !u.app.isFinishing(); i++)
			u.run(50);
		assertTrue(u.app.isFinishing());
	}

	@Test
	public void exitAndPauseStoreTheStateAndTheNextStartRestoresIt() throws Exception {
		File storage = tmp.getRoot();
		map(new File(storage, "navbr/maps/alpha"), "Alpha", 47.5, 11.0, 0.1);
		new ShellUser(storage).accept().exit();

		// the start after the first counts as an update and opens nothing: open a map, GPS on
		ShellUser u = new ShellUser(storage);
		if (!(u.runUntil(MapManagementDialog.class, 8000) instanceof MapManagementDialog))
			mainMenu(u, 1);
		u.row("Alpha");
		u.runUntil(LayerCanvas.class, 5000);
		u.run(1000);
		assertEquals("Alpha", u.app.getMap().getOpenedMap().mMapNickName);
		u.app.openGPS();
		u.run(1500);
		boolean gps = u.app.hasGPS();
		assertTrue(gps);
		fendelor.location.Coordinate c = u.app.getMap().getLocation();
		String at = c.toString(1);

		// pause stores, resume shows the map screen again
		u.controller.pause();
		assertEquals("Alpha", PropertyManagerMe.getInstance().getProperty("last map"));
		assertEquals(at, PropertyManagerMe.getInstance().getProperty("last location"));
		assertEquals(String.valueOf(gps), PropertyManagerMe.getInstance().getProperty("gps connected"));
		u.controller.resume();
		u.run(500);
		assertTrue(u.current() instanceof LayerCanvas && u.canvasView().isShown());
		u.exit();

		u = new ShellUser(storage);
		u.runUntil(LayerCanvas.class, 8000);
		u.run(1500);
		assertEquals("Alpha", u.app.getMap().getOpenedMap().mMapNickName);
		fendelor.location.Coordinate r = u.app.getMap().getLocation(); // within a pixel (0.0002 degrees)
		assertEquals(c.getLatitude(), r.getLatitude(), 0.0002);
		assertEquals(c.getLongitude(), r.getLongitude(), 0.0002);
		assertEquals(gps, u.app.hasGPS());
	}

	@Test
	public void theInfoPaneKeepsEveryLineOfAWrappedText() throws Exception {
		ShellUser u = new ShellUser(tmp.getRoot()).accept();
		// long words wrap into three lines where the estimate by character count allows two
		String t = "Bergwachtbereitschaft Lawinenwarndienststelle Wetterstationsgebäude";
		u.app.getInfoPane().setText(t, 1);
		StringBuilder shown = new StringBuilder();
		for (String l : ((String[][]) org.robolectric.util.ReflectionHelpers.getField(u.app.getInfoPane(), "mSlotLines"))[1])
			shown.append(l == null ? "" : l);
		assertEquals(t, shown.toString());
	}

	/** A map of 2 x 2 tiles of 256 pixels over lat0..lat0-d, lon0..lon0+d (the README's map format). */
	private static void map(File dir, String nick, double lat0, double lon0, double d) throws Exception {
		dir.mkdirs();
		String mf = "version=5\nnickname=" + nick + "\nMapWidth=512\nMapHeight=512\nRefSection0=0,0," + lat0 + "," + lon0 + ";512,0,"
				+ lat0 + "," + (lon0 + d) + ";512,512," + (lat0 - d) + "," + (lon0 + d) + "\nProjection=\nMapName=" + nick
				+ "\nMapPrefix=t\nMapPath=\nTiledColumns=2\nTiledRows=2\nTiledWidth=256\nTiledHeight=256\nEncryptionMode=5\n";
		FileOutputStream out = new FileOutputStream(new File(dir, "map.mf"));
		out.write(mf.getBytes("UTF-8"));
		out.close();
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff208040);
		for (int c = 0; c < 2; c++)
			for (int r = 0; r < 2; r++) {
				out = new FileOutputStream(new File(dir, "t_" + c + "_" + r + ".png"));
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
	}
}
