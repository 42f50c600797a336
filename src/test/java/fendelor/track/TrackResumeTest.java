package fendelor.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.util.PropertyManagerMe;

/** "last rtrack": a recording that was going on when the app was left resumes at the next start, and is saved at Exit. */
@RunWith(MidpRunner.class)
public class TrackResumeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRecordingResumesInANewSegmentAtTheNextStart() throws Exception {
		User u = User.start(tmp.getRoot());
		PropertyManagerMe.getInstance().setProperty(TrackManagementDialog.PROPERTY_REC_SECONDS, "0");
		PropertyManagerMe.getInstance().setProperty(TrackManagementDialog.PROPERTY_AUTOSAVE_POINTS, "1");
		u.menu(u.trackMenu(), "Start Track");
		u.type("Tour2");
		u.d.press("Ok");
		u.d.run(1500);
		TrackRecordingTest.walk(u, 47.45, 3, 11.05);
		u.d.controller.pause(); // pauseApp stores the state
		User next = new User(new AppDriver(tmp.getRoot()));
		for (int i = 0; i < 100 && next.d.app.getGui() == null; i++)
			next.d.run(100);
		next.d.run(1000);
		Track rec = next.d.app.getRecordingTrackApp();
		assertEquals("Tour2", rec.getName());
		PropertyManagerMe.getInstance().setProperty(TrackManagementDialog.PROPERTY_AUTOSAVE_POINTS, "10");
		TrackRecordingTest.walk(next, 47.46, 1, 11.05);
		assertTrue(rec.getTrackPoint(3).isNewSegmentSeparator());
		// left with Exit after a pause and resume, the recording is finished into its file
		next.d.controller.pause().resume();
		next.d.app.exitApplication(true);
		for (int i = 0; i < 100 && !next.d.app.isFinishing(); i++)
			next.d.run(50);
		String file = User.read(new java.io.File(tmp.getRoot(), "navbr/tracks/Tour2.trk"));
		assertTrue(file, file.contains("\n47.46,11.05,"));
	}
}
