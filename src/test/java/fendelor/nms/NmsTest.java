/*
 * Starts NavBrowser on a temporary folder holding one small local map (through NmsApp), opens that
 * map at a given coordinate, and drives NMS messages from the map screen's NMS menu and the
 * management dialog. Outgoing messages are checked by decoding the last data SMS captured by
 * Robolectric's SmsManager shadow with NMS.fromBytes. Incoming ones are injected with
 * SmsNetwork.deliver on port 7500. NMS menu entries are picked by index, so the tests depend on
 * that menu's order, including a saved template taking index 0.
 */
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

/** Job 26: NMS sent from the map screen's NMS menu, received, answered and managed. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NmsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * NmsApp.start must come first: it writes the map, accepts the consent dialog and returns to
	 * the map screen, and only then can openMap open the map at c.
	 */
	private AppDriver startOnMap(Coordinate c) throws Exception {
		AppDriver d = NmsApp.start(tmp.getRoot());
		NmsApp.openMap(d, c);
		return d;
	}

	/** The data SMS last sent, read back as an NMS; fails when none was sent to number on port 7500. */
	private static NMS lastSent(String number) throws Exception {
		// The assertion below turns a missing message into a named failure instead of a
		// NullPointerException on p.
		ShadowSmsManager.DataMessageParams p = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertTrue("no data SMS sent", p != null);
		assertEquals(number, p.getDestinationAddress());
		// Masking reads the port as an unsigned 16-bit value, so ports above 32767 would still
		// compare as positive; 7500 is unaffected.
		assertEquals(7500, p.getDestinationPort() & 0xffff);
		return NMS.fromBytes(p.getData(), number);
	}

	@Test
	public void sendsThePositionFromTheNmsMenu() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.15, 11.5, 0f));
		NmsApp.nmsMenu(d, 1); // Hilferuf erstellen, Position versenden, NMS Verwaltung
		assertTrue(d.current() instanceof NmsSendDialog);
		// Field 0 takes the number and field 1 the name; NmsApp.type fails if the field is
		// disabled.
		NmsApp.type(d, 0, "+491701234567");
		NmsApp.type(d, 1, "Treffpunkt");
		d.press("Senden");
		d.run(1000);
		NMS n = lastSent("+491701234567");
		assertEquals("Treffpunkt", n.getName());
		assertEquals(48.15, n.getLocation().getLatitude(), 1e-3);
		assertEquals(11.5, n.getLocation().getLongitude(), 1e-3);
		// Sending from a dialog opened on the map returns to the map Canvas.
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
	}

	@Test
	public void anEmergencyTemplateJoinsTheMenuAndSendsWithThePosition() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.12, 11.45, 0f));
		NmsApp.nmsMenu(d, 0); // Hilferuf erstellen
		NmsApp.type(d, 0, "112");
		NmsApp.type(d, 1, "Hilfe");
		NmsApp.type(d, 2, "Bein gebrochen");
		// Ticking the "Hilferuf" check box is what makes isEmergency true on the sent message.
		NmsApp.click(d, "Hilferuf");
		d.press("Als Vorlage speichern");
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
		NmsApp.nmsMenu(d, 0); // now the template "Hilfe"
		assertTrue(d.current() instanceof NmsSendDialog);
		d.press("Senden");
		d.run(1000);
		NMS n = lastSent("112");
		assertEquals("Hilfe", n.getName());
		assertEquals("Bein gebrochen", n.getMessage());
		assertTrue(n.isEmergency());
		assertEquals(48.12, n.getLocation().getLatitude(), 1e-3);
	}

	@Test
	public void aReceivedMessageRaisesTheAlarmAndIsManagedInTheDialog() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.18, 11.42, 0f));
		NMS in = new NMS();
		in.setName("Gipfel");
		in.setLocation(new Coordinate(48.13, 11.55, 0f));
		// The bytes come from NMS.toBytes and go to port 7500, the same port lastSent expects for
		// outgoing messages.
		stubs.sms.SmsNetwork.deliver(d.app, "+491709999", 7500, in.toBytes());
		d.runUntil(NmsManagementDialog.class, 5000);
		assertTrue(d.current() instanceof NmsManagementDialog);
		assertTrue(shadowOf((android.os.Vibrator) d.app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
		NmsManagementDialog dlg = (NmsManagementDialog) d.current();
		assertEquals(1, dlg.size());
		// The "* " prefix is gone once the message has been shown on the map, as the later check
		// after "Karte zeigen" shows.
		assertEquals("* +491709999: Gipfel", dlg.getString(0));

		NmsApp.tapRow(d, 0);
		d.press("Karte zeigen"); // the map centres on the message, which shows as a waypoint
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
		Coordinate c = d.app.getMap().getLocation();
		assertEquals(48.13, c.getLatitude(), 1e-3);
		assertEquals(11.55, c.getLongitude(), 1e-3);

		NmsApp.nmsMenu(d, 2); // NMS Verwaltung
		assertEquals("+491709999: Gipfel", dlg.getString(0));
		NmsApp.tapRow(d, 0);
		d.press("L\u00f6schen");
		assertEquals(0, dlg.size());
		// NMS.load(10) reads the stored messages, so zero shows that deleting also removes the
		// message from storage, not just from the list.
		assertEquals(0, NMS.load(10).length);
	}

	@Test
	public void aPositionRequestIsAnsweredWithTheLastPosition() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.18, 11.42, 0f));
		NMS in = new NMS();
		in.setName("Wo bist du?");
		in.setResponseable(true);
		stubs.sms.SmsNetwork.deliver(d.app, "+491708888", 7500, in.toBytes());
		d.run(2000);
		NMS n = lastSent("+491708888");
		assertEquals("Wo bist du?", n.getName());
		assertTrue(!n.isResponseable());
		// No GPS fix is given in this test, so the answer carries latitude 0.0 and altitude -1
		// rather than the map centre 48.18.
		assertEquals(0.0, n.getLocation().getLatitude(), 0);
		assertEquals(-1f, n.getLocation().getAltitude(), 0);
		assertTrue(d.current() instanceof javax.microedition.lcdui.Canvas);
	}

	/** The phone's contacts: two people with a number. */
	public static class Contacts extends android.content.ContentProvider {
		/**
		 * Ignores uri, selection and order and returns the same two rows. MatrixCursor rejects a
		 * row whose length differs from the column count, so callers must ask for exactly two
		 * columns.
		 */
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String sel, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			c.addRow(new Object[] { "Anna Berg", "+4915111" });
			c.addRow(new Object[] { "Max Tal", "+4915222" });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
			return null;
		}

		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void theAddressSearchFindsTheContactToWriteTo() throws Exception {
		// Registering under ContactsContract.AUTHORITY routes the app's contact queries to the
		// Contacts provider above.
		org.robolectric.Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		AppDriver d = startOnMap(new Coordinate(48.15, 11.5, 0f));
		NmsApp.nmsMenu(d, 2); // NMS Verwaltung
		assertTrue(d.current() instanceof NmsManagementDialog);
		d.press("Suche Adresse");
		NmsAdrSearchDialog s = (NmsAdrSearchDialog) d.current();
		assertEquals(2, s.size());
		d.press("Suche Adresse");
		NmsApp.type(d, 0, "tal");
		d.press("Ok");
		// "tal" keeps only "Max Tal" and drops "Anna Berg", so the filter matches regardless of
		// case.
		assertEquals(1, s.size());
		NmsApp.tapRow(d, 0);
		assertTrue(d.current() instanceof NmsSendDialog);
		NmsApp.type(d, 1, "Hallo");
		d.press("Senden");
		d.run(1000);
		assertEquals("Hallo", lastSent("+4915222").getName());
		// Sending from a dialog opened out of the management dialog returns there, not to the map.
		assertTrue(d.current() instanceof NmsManagementDialog);
	}

	@Test
	public void zurueckAndBackReturnFromTheSendDialog() throws Exception {
		AppDriver d = startOnMap(new Coordinate(48.15, 11.5, 0f));
		NmsApp.nmsMenu(d, 2); // NMS Verwaltung
		d.press("Neue Vorlage");
		NmsSendDialog s = (NmsSendDialog) d.current();
		d.press("Adressen");
		assertTrue(d.current() instanceof NmsAdrSearchDialog);
		d.press("Zur\u00fcck");
		// "Zurück" in the address search returns to the same send dialog instance, while the
		// Android back key then leaves it for the management dialog.
		assertTrue(d.current() == s);
		d.app.onBackPressed();
		d.run(200);
		assertTrue(d.current() instanceof NmsManagementDialog);
		d.press("Neue Vorlage");
		NmsApp.type(d, 1, "Treffpunkt");
		d.press("Als Vorlage speichern");
		assertTrue(d.current() instanceof NmsManagementDialog);
		assertEquals("Treffpunkt", ((NmsManagementDialog) d.current()).getString(0));
	}
}
