/*
 * Runs an FTP accept loop on a server socket opened through the Generic Connection Framework and
 * hands each accepted socket to an FtpConnection on its own thread. start blocks in that loop,
 * while startAsync runs the same loop on a background thread through run. stop clears the running
 * flag and closes the server socket. The loop checks the flag after each accept and leaves on any
 * accept failure.
 */
package onyx.ftp.server;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class FtpServer implements Runnable
{
	public static final int AUTO_CONST_0 = -1598396234;

	private boolean mRunning = false;

	private FtpConfig mConfig = null;

	private ServerSocketConnection mServerSocket = null;

	/**
	 * betriebt den ftp server
	 * @param config die konfiguration die verwendet werden soll
	 * @throws Exception
	 */
	public void start(final FtpConfig config) throws Exception
	{
		mConfig = config;
		mServerSocket = createServerSocket(config.getServerPort());
		// Subclass hook, called once the socket exists, so getLocalAddress and getLocalPort
		// already answer inside it.
		onServerSocketCreated();

		// A missing or empty self address is replaced with the server socket's own local address.
		if (config.getSelfAddress() == null || config.getSelfAddress().length() == 0)
		{
			mConfig.getLogger().info("SetSelfAddress: " + getLocalAddress());
			config.setSelfAddress(getLocalAddress());
		}

		mRunning = true;
		while (mRunning)
		{
			config.getLogger().info("Waiting on port " + config.getServerPort() + "...");
			SocketConnection sock;
			try
			{
				sock = (SocketConnection) mServerSocket.acceptAndOpen();
			}
			catch (Exception e)
			{
				mConfig.getLogger().warn("acceptAndOpen() - " + e.getMessage());
				// An accept failure ends the loop instead of retrying.
				break;
			}
			// A connection accepted after stop cleared the flag is closed at once instead of being
			// served.
			if (!mRunning)
			{
				sock.close();
				break;
			}
			config.getLogger().info("Incoming Connection");
			// Each client gets its own thread, so a long session does not hold up further accepts;
			// the server keeps no reference to these threads.
			FtpConnection conn = new FtpConnection(config, sock);
			Thread th = new Thread(conn);
			th.start();
		}

		config.getLogger().info("Server exited.");
	}

	/**
	 * startet den FTP-Server im Hintergrund
	 * @param config die konfiguration die verwendet werden soll
	 */
	public void startAsync(final FtpConfig config)
	{
		// run reads mConfig, so it must be set before the thread starts.
		mConfig = config;
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * beendet den FTP-Server
	 */
	public void stop()
	{
		try
		{
			// Cleared first, so the loop exits at its next flag check instead of serving another
			// connection.
			mRunning = false;

			if (mServerSocket != null)
			{
				mServerSocket.close();
			}
		} catch (Exception e)
		{
			mConfig.getLogger().warn("stop() " + e.getMessage());
		}
	}

	public void onServerSocketCreated()
	{
	// to override
	}

	/**
	 * Returns null, or 0 for the port, until start has created the server socket.
	 */
	public String getLocalAddress() throws Exception
	{
		return mServerSocket != null ? mServerSocket.getLocalAddress() : null;
	}

	public int getLocalPort() throws Exception
	{
		return mServerSocket != null ? mServerSocket.getLocalPort() : 0;
	}

	/**
	 * thread-starter
	 */
	public void run()
	{
		try
		{
			start(mConfig);
		} catch (Exception e)
		{
			mConfig.getLogger().warn("run() - " + e.getMessage());
		}
	}

	public static ServerSocketConnection createServerSocket(final int port) throws IOException
	{
		// A URL without a host opens a server connection that listens on the given port.
		return (ServerSocketConnection) Connector.open("socket://:" + port);
	}

	public static SocketConnection createClientSocket(final String adresse, final int port) throws IOException
	{
		return (SocketConnection) Connector.open("socket://" + adresse + ":" + port);
	}

	private Thread mThread = null;
}
