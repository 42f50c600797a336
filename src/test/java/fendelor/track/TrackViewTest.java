/*
 * Checks setting a destination point, opening a track file with its documents, drawing a track by
 * keys, the track management dialog and the error-distance setting. Most tests first write track
 * files under navbr/tracks of a temporary folder and then start the app with User.start. They
 * drive it through User's menu, pick, key, tap and type helpers. They then check the app's opened
 * or recording track and the text of the files it writes.
 */
package fendelor.track;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.WmMenuList;

/** Jobs 20, 22, 23, 24: destination point, opening a track file, drawing a track, the track management dialog. Each test starts NavBrowser. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void destinationIsSetAndRemoved() throws Exception {
		User u = User.start(tmp.getRoot());
		// The waypoint sub-menu of the main menu bar; after deletion the same list offers
		// "Zielpunkt setzen" again.
		WmMenuList wp = u.gui().getMainMenu().getWpMenuItem().getMenu();
		u.menu(wp, "Zielpunkt setzen");
		Track t = u.d.app.getOpenedTrackApp();
		assertEquals(1, t.getWayPointCount());
		assertEquals("Zielpunkt", t.getWayPoint(0).getMetaInfoText());
		u.menu(wp, "Zielpunkt löschen");
		assertNull(u.d.app.getOpenedTrackApp());
		assertTrue(wp.contains(wp.getChild("Zielpunkt setzen")));
	}

	@Test
	public void openedTrackShowsItsDocumentAndIsClosed() throws Exception {
		File dir = new File(tmp.getRoot(), "navbr/tracks");
		// Four points in one file: 0, 1 "Hütte" with huette.txt, 2, then SEGMENT and 3 "Gipfel".
		// So point 3 opens the second segment, and points 1 and 3 carry names.
		User.write(new File(dir, "Runde.trk"), "NAME=Runde\nDOC=runde.html\n47.45,11.05\n47.46,11.06|Hütte|huette.txt\n47.47,11.07\nSEGMENT\n47.48,11.05|Gipfel\n");
		User.write(new File(dir, "runde.html"), "<p>Eine Runde</p>");
		User.write(new File(dir, "huette.txt"), "Die Hütte");
		User u = User.start(tmp.getRoot());
		u.menu(u.trackMenu(), "Track öffnen");
		u.pick("Runde.trk");
		// Opening the track shows its DOC document (runde.html) as a Form, and Zurück returns to
		// the map.
		assertTrue(u.d.runUntil(Form.class, 3000) instanceof Form);
		u.d.press("Zurück");
		Track t = u.d.app.getOpenedTrackApp();
		assertEquals(4, t.getTrackPointCount());
		// a waypoint after SEGMENT starts the second segment, also when written back
		assertTrue(t.getTrackPoint(3).isNewSegmentSeparator());
		t.save(0);
		String file = User.read(new File(dir, "Runde.trk"));
		// A point read without an altitude is written back as "-1.0,0" after its coordinates,
		// keeping its name after "|".
		assertTrue(file, file.endsWith("\nSEGMENT\n47.48,11.05,-1.0,0|Gipfel\n"));
		// the arrows step through the waypoints, FIRE opens the current one's document
		u.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		// Only points 1 and 3 carry names, so the arrows go from 1 to 3 and back to 1, skipping 0
		// and 2.
		assertEquals(1, u.d.app.getOpenedTrackCurrentPositionApp());
		u.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, u.d.app.getOpenedTrackCurrentPositionApp());
		u.key(android.view.KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, u.d.app.getOpenedTrackCurrentPositionApp());
		// FIRE on point 1 opens its file huette.txt as a Form.
		u.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(u.d.runUntil(Form.class, 3000) instanceof Form);
		u.d.press("Zurück");
		assertTrue(u.trackMenu().contains(u.trackMenu().getChild("Schließe Track")));
		u.menu(u.trackMenu(), "Schließe Track");
		assertNull(u.d.app.getOpenedTrackApp());
	}

	@Test
	public void drawnTrackIsSaved() throws Exception {
		User u = User.start(tmp.getRoot());
		u.menu(u.trackMenu(), "Track zeichnen");
		u.type("Neu");
		u.d.press("Ok");
		u.d.run(1500);
		u.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the first point, at the map centre
		Track t = u.d.app.getOpenedTrackApp();
		assertEquals(1, t.getTrackPointCount());
		// the map moved to the east with the keys: each FIRE appends a point there
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 5; k++)
				u.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
			u.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		}
		// The first point at the centre plus one point per FIRE in the loop gives 1 + 2 = 3.
		assertEquals(3, t.getTrackPointCount());
		assertTrue(t.getTrackPoint(1).getLongitude() > 11.05 && t.getTrackPoint(2).getLongitude() > t.getTrackPoint(1).getLongitude());
		u.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER); // FIRE on the last point deletes it
		assertEquals(2, t.getTrackPointCount());
		// mMainSubMenu is private in GuiLayer, so it is read by reflection to reach its
		// "Speichern" entry.
		java.lang.reflect.Field f = fendelor.map.GuiLayer.class.getDeclaredField("mMainSubMenu");
		f.setAccessible(true);
		u.menu((WmMenuList) f.get(u.gui()), "Speichern");
		u.d.run(1500);
		String file = User.read(new File(tmp.getRoot(), "navbr/tracks/Neu.trk"));
		// After the deletion two points remain, and the second one's longitude runs past 11.05,
		// east of the first.
		assertTrue(file, file.matches("NAME=Neu\nTYPE=0\n47.45,11.05,[^\n]*\n47.45,11.05[0-9]+,[^\n]*\n"));
	}

	@Test
	public void managementDialogShowsGraphStartsTrackAndAddsWaypoint() throws Exception {
		File dir = new File(tmp.getRoot(), "navbr/tracks");
		// A file without NAME, whose third values 500, 700 and 600 give the altitude profile drawn
		// by "Höhenverlauf".
		User.write(new File(dir, "Berg.trk"), "47.45,11.05,500\n47.46,11.06,700\n47.47,11.07,600\n");
		User u = User.start(tmp.getRoot());
		u.menu(u.trackMenu(), "Track öffnen");
		u.pick("Berg.trk");
		u.d.run(1000);
		u.menu(u.trackMenu(), "Track Verwaltung");
		u.d.runUntil(List.class, 3000);
		u.pick("Höhenverlauf");
		fendelor.gui.LayerCanvas lc = (fendelor.gui.LayerCanvas) u.d.current();
		assertTrue(lc.getTopLayer() instanceof GraphCanvas);
		// A tap on the graph canvas leaves it for the management dialog.
		u.tap(100, 100); // back to the dialog
		assertTrue(u.d.current() instanceof TrackManagementDialog);
		u.pick("Track löschen");
		u.d.run(1000);
		// The row's "Löschen" command asks first, and only "Ja" removes the file.
		u.rowCommand("Berg.trk", "Löschen");
		u.answer("Ja");
		assertFalse(new File(dir, "Berg.trk").exists());
		u.d.press("Zurück");
		u.d.press("Zurück");
		u.menu(u.trackMenu(), "Track Verwaltung");
		u.d.runUntil(List.class, 3000);
		u.pick("Start Track");
		u.type("Weg");
		u.d.press("Ok");
		u.d.run(1000);
		// A fix while "Weg" records, before the dialog's "Punkt hinzufügen" names a waypoint.
		u.fix(47.465, 11.065, 0);
		u.menu(u.trackMenu(), "Track Verwaltung");
		u.d.runUntil(List.class, 3000);
		u.pick("Punkt hinzufügen");
		u.type("Quelle");
		u.d.press("Ok");
		assertEquals("Quelle", u.d.app.getRecordingTrackApp().getWayPoint(0).getMetaInfoText());
		// The waypoint's text follows a "|" in the recording's file.
		assertTrue(User.read(new File(dir, "Weg.trk")).contains("|Quelle"));
	}

	@Test
	public void errorDistanceOffMarksNoPositionOffTheTrack() throws Exception {
		// the map centre (47.45, 11.05) lies 111 m south of the track
		User.write(new File(tmp.getRoot(), "navbr/tracks/Nah.trk"), "47.451,11.03\n47.451,11.05\n47.451,11.07\n");
		User u = User.start(tmp.getRoot());
		// The distance is set to 0 before the track is opened.
		fendelor.util.PropertyManagerMe.getInstance().setProperty(fendelor.map.TrackPane.PROPERTY_TRACK_ERR_DISTANCE, "0");
		u.menu(u.trackMenu(), "Track öffnen");
		u.pick("Nah.trk");
		u.d.run(1000);
		// mTrack of the map layer is read as the track pane; its mMaxDistReached stays false
		// although the centre lies 111 m from the track.
		java.lang.reflect.Field f = fendelor.map.MapLayer2D.class.getDeclaredField("mTrack");
		f.setAccessible(true);
		Object pane = f.get(u.d.app.getMap());
		f = fendelor.map.TrackDrawingPane.class.getDeclaredField("mMaxDistReached");
		f.setAccessible(true);
		assertFalse((Boolean) f.get(pane));
	}
}
