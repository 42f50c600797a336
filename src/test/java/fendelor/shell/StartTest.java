package fendelor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.util.PropertyManagerMe;

/** Jobs 1 and 7: splash, the terms of a first start, the map screen, a later start, the rating request. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstStartShowsTermsThenMapScreenAndLaterStartGoesStraightToIt() throws Exception {
		File storage = tmp.getRoot();
		ShellUser u = new ShellUser(storage);
		Form terms = (Form) u.runUntil(Form.class, 8000);
		assertEquals("Nutzungsbedingungen", String.valueOf(u.app.getTitle()));
		assertTrue(u.app.findViewById(android.R.id.content) != null && terms.isShown());
		u.accept();
		assertTrue(new File(storage, "navbr/navbr.info").exists());

		// the map screen draws the info pane, the hot icon and the menu button
		View v = u.canvasView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		assertEquals(0xFF1F4E9C, b.getPixel(v.getWidth() - 8, v.getHeight() - 8));
		int pane = b.getPixel(v.getWidth() / 3, 8);
		assertTrue(Color.red(pane) == Color.blue(pane) && Color.red(pane) > 200 && Color.red(pane) < 255);

		PropertyManagerMe.getInstance().setProperty("VOTING", "148");
		u.exit();

		// a later start (the 149th): no terms, no rating request, straight to the map screen
		u = new ShellUser(storage);
		u.runUntil(LayerCanvas.class, 8000);
		u.run(1000);
		assertTrue(u.current() instanceof LayerCanvas);
		assertNull(u.alert());
		assertEquals("149", PropertyManagerMe.getInstance().getProperty("VOTING"));
		u.exit();

		// the 150th start asks for a rating; yes opens the market page and ends the counting
		u = new ShellUser(storage);
		u.runUntil(LayerCanvas.class, 8000);
		assertTrue(u.alert() != null);
		u.alertButton("Ja");
		Intent i = shadowOf(u.app).getNextStartedActivity();
		assertEquals("market://details?id=fendelor.apps.navBrowser", i.getDataString());
		assertEquals("-1", PropertyManagerMe.getInstance().getProperty("VOTING"));
	}

	@Test
	public void declinedTermsEndTheApp() throws Exception {
		ShellUser u = new ShellUser(tmp.getRoot());
		u.runUntil(Form.class, 8000);
		assertTrue(u.press("Ablehnen"));
		for (int i = 0; i < 100 && !u.app.isFinishing(); i++)
			u.run(50);
		assertTrue(u.app.isFinishing());
		assertFalse(new File(tmp.getRoot(), "navbr/navbr.info").exists());
	}
}
