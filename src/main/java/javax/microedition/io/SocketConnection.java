/*
 * Stream connection over a socket that is already connected, made either by Connector.open or by a
 * server's accept.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection on java.net.Socket ("socket://host:port").
 */
public class SocketConnection implements StreamConnection {

	Socket mSocket;

	SocketConnection(Socket socket) {
		mSocket = socket;
	}

	public String getAddress() {
		// The remote peer's IP address, where getLocalAddress gives this side's.
		return mSocket.getInetAddress().getHostAddress();
	}

	public String getLocalAddress() {
		return mSocket.getLocalAddress().getHostAddress();
	}

	public InputStream openInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(mSocket.getInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(mSocket.getOutputStream());
	}

	/**
	 * Closing the socket also closes any streams opened from it, including wrapped data streams.
	 */
	public void close() throws IOException {
		mSocket.close();
	}
}
