package fendelor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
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

	@Before
	public void newProcess() throws Exception {
		ShellUser.newProcess();
	}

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
		// a first start with Net shows the map list over the map screen
		u.runUntil(MapManagementDialog.class, 3000);
		back(u);

		mainMenu(u, 1);
		assertTrue(u.current() instanceof MapManagementDialog);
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
}
