/*
 * Serves one FTP control connection, reading command lines until QUIT or end of stream and
 * answering each with a numbered reply. Client paths are resolved against a current server
 * directory, kept absolute with "/" as the served folder, and then mapped below that folder.
 * Listings and file data travel over a passive data socket opened by PASV. Each transfer uses that
 * socket once and closes it, so the client sends PASV before every LIST, NLST, RETR or STOR. Only
 * USER, PASS and QUIT work before login.
 */
package onyx.ftp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

/**
 * One client of FtpServer: USER, PASS, SYST, PWD, CWD, CDUP, TYPE, PASV, LIST, NLST, RETR, STOR,
 * NOOP and QUIT on the configured folder, passive data connections only.
 */
public class FtpConnection implements Runnable {

	private FtpConfig mConfig;
	private SocketConnection mSocket;
	private Writer mOut;
	private File mRoot;
	/**
	 * Client-visible path, always absolute and free of "." and ".." parts.
	 */
	private String mCwd = "/";
	private String mUser;
	private boolean mLoggedIn;
	/**
	 * Listening data socket from the last PASV, or null.
	 */
	private ServerSocketConnection mPassive;

	public FtpConnection(FtpConfig config, SocketConnection socket) {
		mConfig = config;
		mSocket = socket;
		mRoot = FileConnection.toFile(config.getRootDir());
	}

	public void run() {
		try {
			java.io.BufferedReader in = new java.io.BufferedReader(new InputStreamReader(mSocket.openInputStream(), StandardCharsets.UTF_8));
			mOut = new OutputStreamWriter(mSocket.openOutputStream(), StandardCharsets.UTF_8);
			reply("220 FTP server ready");
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				// The verb is the text before the first space, upper-cased. The rest, spaces
				// included, is the argument, so "stor my file" gives STOR and "my file".
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
				String arg = sp < 0 ? "" : line.substring(sp + 1);
				try {
					if (!command(cmd, arg))
						break;
				} catch (IOException e) {
					// A failed command is answered with 550 and the session goes on; an exception
					// outside a command ends it.
					reply("550 " + e.getMessage());
				}
			}
		} catch (Exception e) {
			mConfig.getLogger().warn("connection - " + e.getMessage());
		} finally {
			closePassive();
			try { mSocket.close(); } catch (IOException e) {}
		}
	}

	private void reply(String s) throws IOException {
		mOut.write(s + "\r\n");
		mOut.flush();
	}

	/** Returns false on QUIT. */
	private boolean command(String cmd, String arg) throws IOException {
		if (cmd.equals("QUIT")) {
			reply("221 Bye");
			return false;
		} else if (cmd.equals("USER")) {
			mUser = arg;
			// A new USER always clears the login, so PASS must follow again.
			mLoggedIn = false;
			reply("331 Password required");
		} else if (cmd.equals("PASS")) {
			// PASS before any USER fails.
			mLoggedIn = mUser != null && mConfig.checkLogin(mUser, arg);
			reply(mLoggedIn ? "230 Logged in" : "530 Login incorrect");
		} else if (!mLoggedIn) {
			reply("530 Not logged in");
		} else if (cmd.equals("SYST")) {
			reply("215 UNIX Type: L8");
		} else if (cmd.equals("NOOP")) {
			reply("200 OK");
		} else if (cmd.equals("TYPE")) {
			reply("200 Type set to " + arg);
		} else if (cmd.equals("PWD")) {
			reply("257 \"" + mCwd + "\" is the current directory");
		} else if (cmd.equals("CWD") || cmd.equals("CDUP")) {
			String p = resolve(cmd.equals("CDUP") ? ".." : arg);
			if (toFile(p).isDirectory()) {
				mCwd = p;
				reply("250 Directory changed to " + p);
			} else
				reply("550 No such directory");
		} else if (cmd.equals("PASV")) {
			closePassive();
			mPassive = (ServerSocketConnection) Connector.open("socket://:");
			int port = mPassive.getLocalPort();
			// The port is sent as two bytes: 50000 gives 195,80, because 195*256+80 = 50000.
			reply("227 Entering Passive Mode (" + mConfig.getSelfAddress().replace('.', ',') + "," + (port >> 8) + "," + (port & 0xff) + ")");
		} else if (cmd.equals("LIST") || cmd.equals("NLST")) {
			// An argument starting with "-" is taken as listing options, and the current directory
			// is listed.
			File dir = toFile(resolve(arg.startsWith("-") || arg.length() == 0 ? "." : arg));
			// A plain file lists itself; a missing path gives null and a 550 reply.
			File[] files = dir.isDirectory() ? dir.listFiles() : (dir.exists() ? new File[] { dir } : null);
			if (files == null) {
				reply("550 No such directory");
				return true;
			}
			Arrays.sort(files);
			StringBuffer sb = new StringBuffer();
			SimpleDateFormat df = new SimpleDateFormat("MMM dd  yyyy", Locale.US);
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (cmd.equals("LIST"))
					sb.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 ftp ftp ").append(f.length()).append(' ')
							.append(df.format(new Date(f.lastModified()))).append(' ');
				sb.append(f.getName()).append("\r\n");
			}
			transfer(new java.io.ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), false);
		} else if (cmd.equals("RETR")) {
			File f = toFile(resolve(arg));
			if (f.isFile())
				transfer(new FileInputStream(f), false);
			else
				reply("550 No such file");
		} else if (cmd.equals("STOR")) {
			transfer(null, true, new FileOutputStream(toFile(resolve(arg))));
		} else {
			reply("502 Command not implemented");
		}
		return true;
	}

	private void transfer(InputStream src, boolean upload) throws IOException {
		transfer(src, upload, null);
	}

	/** Sends src to the client, or receives into dst, over the passive data connection. */
	private void transfer(InputStream src, boolean upload, OutputStream dst) throws IOException {
		// Without PASV the streams are closed unused and the client is told to send PASV.
		if (mPassive == null) {
			if (src != null) src.close();
			if (dst != null) dst.close();
			reply("425 Use PASV first");
			return;
		}
		reply("150 Opening data connection");
		StreamConnection data = null;
		try {
			// Blocks until the client connects to the passive port.
			data = mPassive.acceptAndOpen();
			InputStream in = upload ? data.openInputStream() : src;
			OutputStream out = upload ? dst : data.openOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.flush();
			reply("226 Transfer complete");
		} catch (IOException e) {
			reply("426 Transfer failed");
		} finally {
			if (src != null) src.close();
			if (dst != null) dst.close();
			if (data != null) data.close();
			// The passive socket serves this one transfer only.
			closePassive();
		}
	}

	private void closePassive() {
		if (mPassive != null) {
			try { mPassive.close(); } catch (IOException e) {}
			mPassive = null;
		}
	}

	/** The absolute server path of arg seen from the current directory; ".." stops at "/". */
	private String resolve(String arg) {
		// Example: current "/a/b" and argument "../c" give "/a/b/../c", which the loop reduces to
		// "/a/c".
		String p = arg.startsWith("/") ? arg : mCwd + "/" + arg;
		StringBuffer sb = new StringBuffer();
		String[] parts = p.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || parts[i].equals("."))
				continue;
			if (parts[i].equals("..")) {
				// Drops the last part, so "/a/b" becomes "/a" and "/a" becomes empty; an empty
				// buffer has no "/" and stays empty.
				int s = sb.lastIndexOf("/");
				if (s >= 0)
					sb.setLength(s);
			} else
				sb.append('/').append(parts[i]);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private File toFile(String path) {
		// The absolute path is joined under mRoot, so "/a/c" names the file a/c inside the served
		// folder.
		return new File(mRoot, path);
	}
}
