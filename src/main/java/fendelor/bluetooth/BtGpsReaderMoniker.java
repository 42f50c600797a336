/*
 * Lists the paired Bluetooth devices as GPS monikers and builds a serial-port GpsReaderComm for
 * the one chosen. addAllBtGpsReaderMoniker fills a GpsReaderMonikerList from the adapter's bonded
 * devices. createReader only builds the reader; its connection opens on the first getInputStream.
 */
package fendelor.bluetooth;

import java.util.Iterator;

import javax.bluetooth.LocalDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fendelor.gps.GpsReaderComm;
import fendelor.gps.GpsReaderMonikerList;
import fendelor.gps.IGpsReader;
import fendelor.gps.IGpsReaderMoniker;

/**
 * A paired Bluetooth device, read as a GPS over the serial port profile.
 */
public class BtGpsReaderMoniker implements IGpsReaderMoniker {

	private String mName;
	private String mAddress;

	public BtGpsReaderMoniker(String name, String address) {
		mName = name;
		mAddress = address;
	}

	/**
	 * Adds every paired device.
	 */
	public static void addAllBtGpsReaderMoniker(GpsReaderMonikerList list) throws Exception {
		BluetoothAdapter adapter = LocalDevice.getLocalDevice().mBluetoothAdapter;
		// Without a Bluetooth adapter nothing is added and no exception is thrown.
		if (adapter == null) {
			return;
		}
		for (Iterator it = adapter.getBondedDevices().iterator(); it.hasNext();) {
			BluetoothDevice d = (BluetoothDevice) it.next();
			// A device without a name is listed under its address.
			list.addElement(new BtGpsReaderMoniker(d.getName() != null ? d.getName() : d.getAddress(), d.getAddress()));
		}
	}

	public String getDeviceName() {
		return mName;
	}

	/**
	 * A reader on "btspp://<address>:1".
	 */
	public IGpsReader createReader() throws Exception {
		return new GpsReaderComm("btspp://" + mAddress.replace(":", "") + ":1", false);
	}
}
