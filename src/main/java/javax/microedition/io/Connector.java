/*
 * Connector.open picks a connection by the URL's prefix, testing file, http(s), socket and btspp
 * in that order, and parses socket and Bluetooth URLs itself. A socket URL with a host opens its
 * TCP connection inside open, so a failed connect surfaces there as an IOException. Without a host
 * it returns a listening server. Any other prefix ends in an IOException.
 */
package javax.microedition.io;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * Opens connections by URL: file:// (FileConnection on java.io.File), http:// and https://
 * (HttpConnection), socket://host:port (SocketConnection), socket://:port (ServerSocketConnection)
 * and btspp://address[:channel or UUID][;params] (BtConnection, with the serial port UUID unless
 * the URL names another). The mode is not checked.
 */
public class Connector {

	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE);
	}

	public static Connection open(String name, int mode) throws IOException {
		if (name.startsWith("file://"))
			return new FileConnection(name);
		if (name.startsWith("http://") || name.startsWith("https://"))
			return new HttpConnection(name);
		if (name.startsWith("socket://")) {
			String hp = name.substring(9);
			int c = hp.lastIndexOf(':');
			String host = c < 0 ? hp : hp.substring(0, c);
			int port = c < 0 || c == hp.length() - 1 ? 0 : Integer.parseInt(hp.substring(c + 1));
			if (host.length() == 0)
				return new ServerSocketConnection(port);
			return new SocketConnection(new java.net.Socket(host, port));
		}
		if (name.startsWith("btspp://")) {
			String s = name.substring(8);
			int semi = s.indexOf(';');
			if (semi >= 0)
				s = s.substring(0, semi);
			s = s.replace(":", "");
			if (s.length() < 12)
				throw new IOException("Invalid Bluetooth address: " + name);
			StringBuffer adr = new StringBuffer();
			for (int i = 0; i < 12; i += 2)
				adr.append(i > 0 ? ":" : "").append(s.substring(i, i + 2).toUpperCase());
			String uuid = s.substring(12);
			// A 32-digit UUID gets dashes inserted in the 8-4-4-4-12 layout, and a 36-character
			// one is taken as already dashed.
			if (uuid.length() == 32)
				uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
						+ uuid.substring(16, 20) + "-" + uuid.substring(20);
			else if (uuid.length() != 36)
				uuid = SPP_UUID;
			return new BtConnection(adr.toString(), uuid);
		}
		throw new IOException("Unsupported connection: " + name);
	}
}
