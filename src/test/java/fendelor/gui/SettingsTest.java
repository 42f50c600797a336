/*
 * Drives the settings viewer through a GuiUser on an app started in a temporary folder, with every
 * test first opening it from the map screen's main menu and waiting for PropertyViewerMe to become
 * current. One test edits, validates, resets and then restarts the app to see stored values
 * return, another adds a group to the open viewer, and the last opens the About dialog. Stored
 * values are read back through PropertyManagerMe, and dialogs are compared as "title|message"
 * strings.
 */
package fendelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.apps.common.IMenu;
import fendelor.lang.StringTable;
import fendelor.track.TrackManagementDialog;
import fendelor.util.PropertyManagerMe;

/** Settings and About, reached from the main menu of the map screen. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Each test gets its own root, and the first test's restart reuses that same root so its
	 * stored values can be found again.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads from the PropertyManagerMe singleton, so an assertion sees the saved value rather than
	 * what the form shows.
	 */
	private static String prop(String name) throws Exception {
		return PropertyManagerMe.getInstance().getProperty(name);
	}

	/**
	 * Entry 3 of the main menu opens the settings; runUntil waits up to 5000 ms and the test fails
	 * if no PropertyViewerMe appears; the same GuiUser is returned so calls chain, as in
	 * openSettings(u).row(...).
	 */
	private static GuiUser openSettings(GuiUser u) {
		u.mainMenu(3);
		assertTrue(u.d.runUntil(PropertyViewerMe.class, 5000) instanceof PropertyViewerMe);
		return u;
	}

	@Test
	public void editResetInformationRestartPromptAndValuesPersist() throws Exception {
		GuiUser u = openSettings(GuiUser.start(tmp.getRoot()));
		// a choice whose change needs a restart: the prompt asks, "Nein" goes back to the map
		u.row("Anzeige");
		u.choose("Displayausrichtung", 1);
		// Choice index 1 is stored as the string "1" under disp.format as soon as it is chosen,
		// before the restart prompt is answered.
		assertEquals("1", prop("disp.format"));
		assertEquals("disp.format|Diese Änderung erfordert einen Neustart!", u.dialogText());
		u.answer("Nein");
		assertEquals(GuiMaster.getLayerCanvasDisplay(), u.d.current());

		// a text value is stored as typed; a value its validator refuses is not
		openSettings(u).row("Track");
		u.type(StringTable.mPropRecordIntervallMeters, "25");
		u.type(StringTable.mPropRecordIntervallSeconds, "x");
		// Gives the event loop 500 ms so both typed values pass their validators and get stored
		// before prop reads them; "x" is refused, so the seconds setting keeps its earlier "5".
		u.d.run(500);
		assertEquals("25", prop(TrackManagementDialog.PROPERTY_REC_METERS));
		assertEquals("5", prop(TrackManagementDialog.PROPERTY_REC_SECONDS));
		u.itemCommand(StringTable.mPropAutoTrackLength, "Information");
		// The Information command shows a dialog whose title quotes the property key and whose
		// message is the property's description.
		assertEquals("Information \"" + TrackManagementDialog.PROPERTY_SPUR_LENGTH + "\"|" + StringTable.mTrackProp_AutoTrackLength_Desc, u.dialogText());
		u.answer("OK");

		// reset asks first, then stores the empty value
		u.d.press("Zurück");
		u.row("Plugins");
		String key = "Befehle/Tasten: Zoom(+)";
		u.type(key, "7");
		u.itemCommand(key, "Reset");
		u.answer("Ja");
		u.d.run(500);
		assertEquals("", ((EditText) u.item(key)).getText().toString());
		// The first back leaves the Plugins group for the group list, the second leaves the viewer
		// for the map screen.
		u.d.press("Zurück");
		u.d.press("Zurück");
		assertEquals(GuiMaster.getLayerCanvasDisplay(), u.d.current());

		// a new start: the values come back from the record store
		u.d.controller.pause().stop().destroy();
		u = openSettings(GuiUser.start(tmp.getRoot()));
		// The stored "1" is applied at start as requested orientation 0, Android's landscape
		// constant.
		assertEquals(0, u.d.app.getRequestedOrientation());
		u.row("Track");
		assertEquals("25", ((EditText) u.item(StringTable.mPropRecordIntervallMeters)).getText().toString());
	}

	@Test
	public void groupAddedToTheOpenSettingsIsListed() throws Exception {
		GuiUser u = openSettings(GuiUser.start(tmp.getRoot()));
		((IMenu) u.d.current()).addMenuItem("Extra", null, null, null);
		// rows() joins the group titles with commas and doubles as the failure message; the new
		// group must come right after Plugins.
		assertTrue(u.rows(), u.rows().endsWith(",Plugins,Extra"));
	}

	@Test
	public void aboutShowsVersionAndLicence() throws Exception {
		GuiUser u = openSettings(GuiUser.start(tmp.getRoot()));
		u.d.press(StringTable.mCmdAbout);
		u.d.run(1000);
		String about = u.dialogText();
		// Only the start is compared because the Build line ends in a value that is not fixed.
		assertTrue(about, about.startsWith(StringTable.mPermissionsVersionInfo + "|NavBrowser 1.2.4\n" + StringTable.mLicenseS + "\nBuild: "));
		u.answer("OK");
		// OK returns to the settings viewer, not to the map screen.
		assertTrue(u.d.current() instanceof PropertyViewerMe);
	}
}
