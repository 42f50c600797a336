package fendelor.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.location.LocationSearchDialog;
import fendelor.map.MapComponentAdapter;
import fendelor.map.MapLayer2D;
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

	@Test
	public void theKeysOfZoomTraceReticleAndRotationActOnTheMap() throws Exception {
		// zoom steps through an atlas: one holding the test map alone, whose last level zooms digitally
		new File(tmp.getRoot(), "navbr/maps").mkdirs();
		Files.write(new File(tmp.getRoot(), "navbr/maps/atlas.mf").toPath(), "version=1\nnickname=Atlas\nMap0=test\n".getBytes());
		AppDriver d = NmsApp.start(tmp.getRoot());
		NmsApp.openMap(d, new Coordinate(48.15, 11.5, 0f));
		MapLayer2D map = (MapLayer2D) d.app.getMap();
		int[] ids = { 1, 2, 6, 9, 10 };
		for (int i = 0; i < ids.length; i++)
			PropertyManagerMe.getInstance().setProperty("key " + ids[i], "" + (int) "12690".charAt(i));
		NmsApp.key(d, KeyEvent.KEYCODE_1, () -> map.getScale() == 2); // Zoom(+)
		assertEquals(2, map.getScale());
		NmsApp.key(d, KeyEvent.KEYCODE_2, () -> map.getScale() == 1); // Zoom(-)
		assertEquals(1, map.getScale());

		java.lang.reflect.Field f = MapLayer2D.class.getDeclaredField("mTrackDisplay");
		f.setAccessible(true);
		MapComponentAdapter trace = (MapComponentAdapter) f.get(map);
		assertTrue(trace.isEnabled());
		NmsApp.key(d, KeyEvent.KEYCODE_6, () -> !trace.isEnabled()); // Spur ein/aus
		assertFalse(trace.isEnabled());
		NmsApp.key(d, KeyEvent.KEYCODE_6, trace::isEnabled);
		assertTrue(trace.isEnabled());

		// a GPS fix on the map turns the reticle on; Fadenkreuz ein/aus turns it off and on
		LocationManager lm = (LocationManager) d.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		d.app.openGPS();
		d.run(1000);
		d.fix(48.15, 11.5);
		assertTrue(map.isReticleEnabled());
		NmsApp.key(d, KeyEvent.KEYCODE_9, () -> !map.isReticleEnabled());
		assertFalse(map.isReticleEnabled());
		NmsApp.key(d, KeyEvent.KEYCODE_9, map::isReticleEnabled);
		assertTrue(map.isReticleEnabled());

		// after a move to the right, Karte drehen turns the map a quarter (MIDP transform 5)
		NmsApp.key(d, KeyEvent.KEYCODE_DPAD_RIGHT);
		NmsApp.key(d, KeyEvent.KEYCODE_0, () -> Compass.getOrientation() == 5);
		assertEquals(5, Compass.getOrientation());
	}
}
