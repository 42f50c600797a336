package fendelor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches NavBrowser on the storage folder -Dstorage (default
 * target/storage), lets its startup run, answers the terms of a first start with -Dterms (Zustimmen
 * or Ablehnen, default Zustimmen) and writes the screen to target/start.png.
 */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver d = new AppDriver(new File(System.getProperty("storage", "target/storage")));
		d.run(3000);
		System.out.println("screen: " + d.current() + " -> " + d.screenshot(new File("target/start-1.png")).getAbsolutePath());
		if (d.press(System.getProperty("terms", "Zustimmen")))
			d.run(5000);
		System.out.println("screen: " + d.current() + " finishing: " + d.app.isFinishing());
		android.app.AlertDialog a = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (a != null && a.isShowing())
			System.out.println("alert: " + org.robolectric.Shadows.shadowOf(a).getTitle() + " / " + org.robolectric.Shadows.shadowOf(a).getMessage());
		System.out.println("PNG: " + d.screenshot(new File("target/start.png")).getAbsolutePath());
	}
}
