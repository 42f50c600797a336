package fendelor.track;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.apps.common.AppCommandProxy;
import fendelor.util.PropertyManagerMe;

/** Job 21: recording a track from GPS fixes, pause and resume, stop, continue, the spur, resuming at the next start. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRecordingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Fixes 0.001 degrees (about 111 m) apart, northwards from 47.45 N. */
	static void walk(User u, double from, int fixes, double lon) {
		for (int i = 0; i < fixes; i++)
			u.fix(from + i * 0.001, lon, 2);
		u.d.run(500);
	}

	@Test
	public void recordPauseResumeStopWritesTrackFileWithSegments() throws Exception {
		User u = User.start(tmp.getRoot());
		// the fixes come faster than the default of a point every 5 seconds
		PropertyManagerMe.getInstance().setProperty(TrackManagementDialog.PROPERTY_REC_SECONDS, "0");
		u.menu(u.trackMenu(), "Start Track");
		assertTrue(u.d.current() instanceof Form);
		u.type("Tour1");
		u.d.press("Ok");
		u.d.run(1500);
		Track rec = u.d.app.getRecordingTrackApp();
		assertEquals("Tour1", rec.getName());
		assertTrue(u.trackMenu().contains(u.trackMenu().getChild("Stop Track")));
		walk(u, 47.45, 3, 11.05);
		u.fix(47.452, 11.05, 2); // the same place again: no new point
		assertEquals(3, rec.getTrackPointCount());
		u.hot("mHotTrack"); // pause
		walk(u, 47.46, 2, 11.05);
		assertEquals(3, rec.getTrackPointCount());
		u.hot("mHotTrack"); // resume
		walk(u, 47.47, 2, 11.06);
		assertEquals(5, rec.getTrackPointCount());
		u.menu(u.trackMenu(), "Stop Track");
		u.d.run(1000);
		assertNull(u.d.app.getRecordingTrackApp());
		String file = User.read(new File(tmp.getRoot(), "navbr/tracks/Tour1.trk"));
		assertTrue(file, file.matches("(?s)NAME=Tour1\nTYPE=0\n47.45,11.05,[^\n]*\n47.451,[^\n]*\n47.452[^\n]*\nSEGMENT\n47.47,11.06,[^\n]*\n47.471,11.06,[^\n]*\n"));
		Track t = new Track(false, new File(tmp.getRoot(), "navbr/tracks/Tour1.trk").getPath(), true);
		assertTrue(t.getTrackPoint(3).isNewSegmentSeparator());
		// after the stop the spur records; the spur reset (app command 7) empties it
		walk(u, 47.48, 3, 11.07);
		assertTrue(u.d.app.getTrackMenu() != null);
		java.lang.reflect.Field f = u.d.app.getClass().getDeclaredField("mCurrentSpurTrack");
		f.setAccessible(true);
		assertEquals(3, ((Track) f.get(u.d.app)).getTrackPointCount());
		AppCommandProxy.findAppCommand(7).execute(null);
		assertEquals(0, ((Track) f.get(u.d.app)).getTrackPointCount());
	}
}
