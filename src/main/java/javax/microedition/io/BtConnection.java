package javax.microedition.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.bluetooth.LocalDevice;

/**
 * 
 * Implementation for Bluetooth transport protocol.
 * 
 */
public class BtConnection implements StreamConnection {

	BluetoothSocket mSocket;

	/**
	 * If there is no local adapter or no device, mSocket stays null: the open methods then throw
	 * NullPointerException, while close() does nothing. connect() blocks until the link is up or
	 * throws IOException, after which the socket is closed.
	 */
	public BtConnection(String adr, String uuid) throws IOException {
		BluetoothAdapter adapter = LocalDevice.getLocalDevice().mBluetoothAdapter;
		if (adapter != null) {
			BluetoothDevice dv = adapter.getRemoteDevice(adr);
			if (dv != null) {
				mSocket = dv.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
				try {
					mSocket.connect();
				} catch (IOException e) {
					mSocket.close();
					throw e;
				}
			}
		}
	}

	public OutputStream openOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(mSocket.getOutputStream());
	}

	public InputStream openInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(mSocket.getInputStream());
	}

	public void close() throws IOException {
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
