/*
 * Checks licence handling against a LicenseServer on port 8090 and the trial timer kept in
 * PropertyManagerMe. One test goes from settings to the licence list, tries activation and a
 * licence request, expects an error dialog for each, and then finds that LicenseManager holds no
 * licence. The other sets the stored trial time by hand and reloads Permissions with initStatic
 * followed by initPermissionTimer, as a new start would, to see gated functions open while time is
 * left, close when it runs out and open again after a long pause.
 */
package fendelor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.apps.common.Application;
import fendelor.apps.common.Permissions;
import fendelor.gui.GuiUser;
import fendelor.gui.PropertyViewerMe;
import fendelor.lang.StringTable;
import fendelor.util.PropertyManagerMe;
import stubs.licenseserver.LicenseServer;

/** The licence dialog against the licence server's stand-in, and the 20-minute trial. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceTest {
	/**
	 * Each test starts the app on its own empty root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The dialog expected each time a gated function is refused after the trial has run out.
	 */
	private static final String FULL_VERSION_NEEDED = "Version Info|Diese Funktion ben\u00f6tigt die MapViewer Offline- bzw. Vollversion (mehr dazu unter www.mapviewer.example).";

	@Test
	public void activationAndRequestAreRefused() throws Exception {
		// The server is up before the app starts and is stopped in finally, so a failed assertion
		// does not leave port 8090 taken.
		LicenseServer server = new LicenseServer(8090);
		try {
			GuiUser u = GuiUser.start(tmp.getRoot());
			u.mainMenu(3);
			assertTrue(u.d.runUntil(PropertyViewerMe.class, 5000) instanceof PropertyViewerMe);
			u.row("Lizenzen");
			// "Lizenzen" opens an lcdui List rather than a property group; the current screen is
			// the failure message.
			assertTrue("" + u.d.current(), u.d.current() instanceof List);
			u.row(StringTable.mLicenseV);
			u.d.run(1500);
			// Activation is refused with error 0164; the 1500 ms run gives the server exchange
			// time to finish.
			assertEquals(StringTable.mLicenceMgr_Title + "|" + StringTable.mError_0164, u.dialogText());
			u.answer("OK");
			u.row("Lizenz anfordern");
			u.d.run(1500);
			assertEquals(StringTable.mLicenceMgr_Title + "|" + StringTable.mError_0135, u.dialogText());
			u.answer("OK");
			LicenseManager lm = LicenseManager.me();
			// After both refusals no licence kind is set, an unknown id finds nothing, and the
			// commercial flag stays false.
			assertFalse(lm.isApemapLicense() || lm.isMap3DLicense() || lm.isTourenserviceLicense());
			assertNull(lm.findLicense(new byte[] { 1, 2, 3 }));
			assertFalse(Application.mHasCommercialLicenses);
		} finally {
			server.stop();
		}
	}

	@Test
	public void trialUnlocksUntilItEndsThenFunctionsAreRefused() throws Exception {
		GuiUser u = GuiUser.start(tmp.getRoot());
		// a first start begins the trial: the gated functions work
		assertTrue(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(2, true));
		assertTrue(Permissions.getPERMISSION_POI_SEARCH(true));
		assertTrue(Permissions.getPERMISSION_MAP_3D());
		// The trial opens zoom, POI search and 3D, but not map licence 0.
		assertFalse(Permissions.getPERMISSION_MAP_LIC(0));

		// a later start with 300 ms of trial left: it runs out
		PropertyManagerMe pm = PropertyManagerMe.getInstance();
		// A "p" value of TRY_TIME - 300 leaves 300 ms of trial, and the initStatic,
		// initPermissionTimer pair reloads it as a new start would.
		pm.setProperty(Permissions.PROPERTY_PERMISSION_TIME, "p" + (Permissions.TRY_TIME - 300));
		Permissions.initStatic();
		Permissions.initPermissionTimer();
		assertTrue(Permissions.getPERMISSION_MAP_3D());
		// Running 1000 ms outlasts the 300 ms left; the timer then rewrites the property with a
		// "c" prefix and 3D is refused.
		u.d.run(1000);
		assertTrue(pm.getProperty(Permissions.PROPERTY_PERMISSION_TIME).startsWith("c"));
		assertFalse(Permissions.getPERMISSION_MAP_3D());
		// Zoom level 1 stays allowed after the trial, level 2 does not.
		assertTrue(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(1, true));
		assertFalse(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(2, true));
		// A refused call with true is followed by the full-version dialog once the loop runs; POI
		// search then shows it again.
		u.d.run(300);
		assertEquals(FULL_VERSION_NEEDED, u.dialogText());
		u.answer("OK");
		assertFalse(Permissions.getPERMISSION_POI_SEARCH(true));
		u.d.run(300);
		assertEquals(FULL_VERSION_NEEDED, u.dialogText());

		// the next start soon after gives no new trial; one more than ten hours later does
		Permissions.initStatic();
		Permissions.initPermissionTimer();
		assertFalse(Permissions.getPERMISSION_MAP_3D());
		// A "c" time 11 hours in the past is more than ten hours back, so the reload grants a new
		// trial.
		pm.setProperty(Permissions.PROPERTY_PERMISSION_TIME, "c" + (System.currentTimeMillis() - 11 * 3600 * 1000L));
		Permissions.initStatic();
		Permissions.initPermissionTimer();
		assertTrue(Permissions.getPERMISSION_MAP_3D());
		// Resets Permissions' static state so the trial granted here does not carry into later
		// tests.
		Permissions.initStatic();
	}
}
