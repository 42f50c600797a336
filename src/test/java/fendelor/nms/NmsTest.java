package fendelor.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.location.Coordinate;
import fendelor.map.MapAtlas;

/** Job 26: NMS sent from the map screen's NMS menu, received, answered and managed. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NmsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppDriver startOnMap(Coordinate c) throws Exception {
		AppDriver d = NmsApp.start(tmp.getRoot());
		d.app.openMap(MapAtlas.getMaps(1)[0], c, false);
		d.run(1000);
		return d;
	}

	/** The data SMS last sent, read back as an NMS; fails when none was sent to number on port 7500. */
	private static NMS lastSent(String number) throws Exception {
		ShadowSmsManager.DataMessageParams p = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertTrue("no data SMS sent", p != null);
		assertEquals(number, p.getDestinationAddress());
		assertEquals(7500, p.getDestinationPort() & 0xffff);
		return NMS.fromBytes(p.getData(), number);
	}

	@Test
	public void sendsThePositionFromTheNmsMenu() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.15, 11.5, 0f));
		NmsApp.nmsMenu(d, 1); // Hilferuf erstellen, Position versenden, NMS Verwaltung
		assertTrue(d.current() instanceof NmsSendDialog);
		NmsApp.type(d, 0, "+491701234567");
		NmsApp.type(d, 1, "Treffpunkt");
		d.press("Senden");
		d.run(1000);
		NMS n = lastSent("+491701234567");
		assertEquals("Treffpunkt", n.getName());
		assertEquals(48.15, n.getLocation().getLatitude(), 1e-5);
		assertEquals(11.5, n.getLocation().getLongitude(), 1e-5);
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
	}
}
