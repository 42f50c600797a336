package fendelor.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.location.LocationSearchDialog;
import fendelor.util.PropertyManagerMe;

/** Job 28: the app commands and the key assignment plugin that the map screen hands its keys to. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anAssignedKeyRunsItsAppCommandOnTheMapScreen() throws Exception {
		AppDriver d = NmsApp.start(tmp.getRoot());
		int[] ids = { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11 };
		for (int i = 0; i < ids.length; i++)
			assertNotNull("app command " + ids[i], d.app.findAppCommand(ids[i]));
		assertEquals(ids.length, d.app.getAppCommandCount());

		NmsApp.key(d, KeyEvent.KEYCODE_5); // no command on it yet
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
		PropertyManagerMe.getInstance().setProperty("key 5", "" + (int) '5'); // Ortsuche
		NmsApp.key(d, KeyEvent.KEYCODE_5);
		assertTrue(d.runUntil(LocationSearchDialog.class, 5000) instanceof LocationSearchDialog);
	}
}
