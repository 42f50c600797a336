package fendelor.gps;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads a GPS through a connection URL (Bluetooth "btspp://", or "comm:" for a serial GPS, which
 * Android's Connector does not offer).
 */
public class GpsReaderComm implements IGpsReader {

	private String mUrl;
	/**
	 * The device's start and stop commands are not known, so none are sent.
	 */
	private boolean mSendStartStop;
	private transient StreamConnection mConnection;
	private transient InputStream mInputStream;

	public GpsReaderComm(String url, boolean send_start_stop) {
		mUrl = url;
		mSendStartStop = send_start_stop;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (mInputStream == null) {
			mConnection = (StreamConnection) Connector.open(mUrl);
			mInputStream = mConnection.openInputStream();
		}
		return mInputStream;
	}

	public synchronized void close() throws IOException {
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} finally {
			mInputStream = null;
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
		}
	}

	public String toString() {
		return mUrl;
	}
}
