package javax.microedition.io;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Enumeration;

/**
 * A listening TCP socket on java.net.ServerSocket ("socket://:port"; an empty port picks a free one).
 */
public class ServerSocketConnection implements Connection {

	ServerSocket mServer;

	ServerSocketConnection(int port) throws IOException {
		mServer = new ServerSocket(port);
	}

	public StreamConnection acceptAndOpen() throws IOException {
		return new SocketConnection(mServer.accept());
	}

	/**
	 * The server listens on every interface, so this gives the first non-loopback IPv4 address of
	 * the device (what a client on the LAN reaches), or 127.0.0.1 when there is none.
	 */
	public String getLocalAddress() throws IOException {
		InetAddress bound = mServer.getInetAddress();
		if (!bound.isAnyLocalAddress())
			return bound.getHostAddress();
		Enumeration nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements()) {
			Enumeration adrs = ((NetworkInterface) nis.nextElement()).getInetAddresses();
			while (adrs.hasMoreElements()) {
				InetAddress a = (InetAddress) adrs.nextElement();
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					return a.getHostAddress();
			}
		}
		return "127.0.0.1";
	}

	public int getLocalPort() {
		return mServer.getLocalPort();
	}

	public void close() throws IOException {
		mServer.close();
	}
}
