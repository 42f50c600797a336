package fendelor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import stubs.btgps.BtGpsDevice;

/**
 * Job 15: the Bluetooth GPS (the provider of the "gps source" Bluetooth): search devices, pick
 * the paired receiver, NMEA from it becomes positions, and a lost link is connected again.
 */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothGpsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchPickConnectReadAndReconnect() throws Exception {
		final GpsUser u = new GpsUser(tmp.getRoot());
		u.mapScreen();
		shadowOf(u.d.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BtGpsDevice device = new BtGpsDevice("GPS Mouse", "00:0B:0D:11:22:33", 46.5, 7.5, 600, 10, 0, 200);
		device.pair();
		device.start();
		final LocationProvider gps = LocationProvider.getInstance(LocationProvider.BLUETOOTH);
		final AtomicReference<ILocation> delivered = new AtomicReference<ILocation>();
		gps.addLocationListener(new ILocationListener() {
			public void locationUpdated(LocationProvider p, ILocation l) {
				if (l != null && l.hasLocation())
					delivered.compareAndSet(null, l);
			}

			public int getPriority() {
				return 0;
			}
		});
		Thread search = new Thread() {
			public void run() {
				try {
					gps.start(3); // Suche Geräte
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		search.start();
		String shown = u.text();
		for (int i = 0; i < 100 && !shown.contains("GPS Mouse"); i++) {
			if (!(u.d.current() instanceof javax.microedition.lcdui.Canvas))
				u.d.app.onBackPressed(); // a map list of the start
			u.d.run(200);
			shown = u.text();
		}
		assertTrue(shown, shown.contains("GPS Mouse")); // the device list shows the paired receiver
		u.pick(0);
		search.join(10000);
		ILocation first = waitFix(u, gps, null);
		assertEquals(46.5, first.getLocation().getLatitude(), 0.01);
		assertEquals(7.5, first.getLocation().getLongitude(), 1e-6);
		assertEquals(10, first.getSpeed(), 0.05); // sent in knots with one decimal
		for (int i = 0; i < 50 && delivered.get() == null; i++)
			u.d.run(200);
		// the first position the listeners get has the altitude (600 m, corrected by -47) and satellites of its epoch
		assertEquals(553, delivered.get().getLocation().getAltitude(), 0.5);
		assertEquals(8, delivered.get().getSatelliteCount());

		device.dropLink();
		u.d.run(500);
		ILocation again = waitFix(u, gps, first);
		assertTrue(again.getLocation().getLatitude() > first.getLocation().getLatitude());
		gps.stop();
		device.stop();
		assertEquals(LocationProvider.OUT_OF_SERVICE, gps.getState());
	}

	/** The next fix after previous, at most 20 s. */
	private static ILocation waitFix(GpsUser u, LocationProvider gps, ILocation previous) throws Exception {
		for (int i = 0; i < 100; i++) {
			ILocation l = gps.getLastKnownLocation();
			if (l != null && l != previous && l.hasLocation() && gps.getState() == LocationProvider.AVAILABLE
					&& (previous == null || l.getLocation().getLatitude() != previous.getLocation().getLatitude()))
				return l;
			u.d.run(200);
		}
		throw new AssertionError("no fix, state " + gps.getState());
	}

	@Test
	public void aSerialReceiverTakesNoStoredDeviceAndAReceiverGivingUpEndsItsNotifier() throws Exception {
		GpsUser u = new GpsUser(tmp.getRoot());
		u.mapScreen();
		shadowOf(u.d.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BtGpsDevice device = new BtGpsDevice("GPS Mouse", "00:0B:0D:11:22:33", 46.5, 7.5, 600, 10, 0, 200);
		device.pair();
		device.start();
		// the receiver picked in an earlier session, stored as a pick stores it
		fendelor.util.PropertyManagerMe.getInstance().setProperty(GpsReceiver.mPropertyGpsReader,
				fendelor.util.MyObjectSerializer.doObject2String(new GpsReaderComm("btspp://000B0D112233:1", false)));
		// the serial receiver opens its own URL (which this host lacks), not the stored device
		GpsReceiverBase gps = (GpsReceiverBase) LocationProvider.getInstance(LocationProvider.HGE);
		try {
			gps.start(2);
			fail("connected " + gps.mReader);
		} catch (java.io.IOException e) {
			assertEquals("Unsupported connection: comm:AT5;baudrate=9600", e.getMessage());
		}
		// the Bluetooth receiver takes the stored device; the user resets that setting and switches
		// the device off: four reconnect trials find none, and the receiver ends, notifier and all
		gps = (GpsReceiverBase) LocationProvider.getInstance(LocationProvider.BLUETOOTH);
		gps.start(2);
		waitFix(u, gps, null);
		fendelor.util.PropertyManagerMe.getInstance().setProperty(GpsReceiver.mPropertyGpsReader, "");
		device.stop();
		for (int i = 0; i < 100 && gps.isRunning(); i++)
			u.d.run(200);
		assertFalse(gps.isRunning());
		assertFalse(gps.mAsyncInformationNotifier.isAlive());
	}
}
