package javax.bluetooth;

import java.io.IOException;

import android.bluetooth.BluetoothAdapter;

/**
 * The local Bluetooth device (JSR-82) on Android's default BluetoothAdapter.
 */
public class LocalDevice {

	private static LocalDevice mInstance = null;

	/**
	 * Null when the device has no Bluetooth.
	 */
	public BluetoothAdapter mBluetoothAdapter;

	private LocalDevice() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static synchronized LocalDevice getLocalDevice() throws IOException {
		if (mInstance == null) {
			mInstance = new LocalDevice();
		}
		return mInstance;
	}

	/**
	 * The address without colons, as JSR-82 gives it.
	 */
	public String getBluetoothAddress() throws IOException {
		if (mBluetoothAdapter == null) {
			throw new IOException("No Bluetooth adapter");
		}
		String adr = mBluetoothAdapter.getAddress();
		if (adr == null) {
			throw new IOException("No Bluetooth address");
		}
		return adr.replace(":", "");
	}
}
