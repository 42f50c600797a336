package fendelor.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import fendelor.util.MyHashtable;

/**
 * Loads net maps' files from the map server named by the app property "Map-Server" (a base URL
 * such as "http://127.0.0.1:8080/"). A local file ".../navbr/net/<path>" is fetched from
 * "<Map-Server><path>" and stored under its local name. The server's properties are its
 * "net.properties" file (Key=Value lines).
 */
public class NetContentLoader {

	public static final String SERVER_PROPERTY = "Map-Server";
	private static final String NET_DIR = "/navbr/net/";

	private static NetContentLoader mInstance;

	private volatile boolean mDontConnect;

	public static NetContentLoader getInstance() {
		if (mInstance == null)
			mInstance = new NetContentLoader();
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
	}

	/** While set, nothing is fetched: downloads give null. */
	public void dontConnect(boolean dontConnect) {
		mDontConnect = dontConnect;
	}

	public boolean isDontConnect() {
		return mDontConnect;
	}

	private static String getServer() throws IOException {
		MIDlet m = (MIDlet) MIDlet.getContext();
		String s = m != null ? m.getAppProperty(SERVER_PROPERTY) : null;
		if (s == null || s.length() == 0)
			throw new IOException("No map server set (app property " + SERVER_PROPERTY + ")");
		return s.endsWith("/") ? s : s + "/";
	}

	/** Fetches the file of a local net-map path (".../navbr/net/<path>") and stores it there. */
	public byte[] downloadFile(String localUrl, int minLength, int fileVersion) throws Exception {
		int i = localUrl.indexOf(NET_DIR);
		if (i < 0)
			throw new IOException("Not a net map file: " + localUrl);
		return downloadFile(true, localUrl, localUrl.substring(i + NET_DIR.length()), minLength, fileVersion);
	}

	/**
	 * Fetches remoteUrl (relative to the map server unless it starts with "http"), stores it under
	 * localUrl when store is set and returns the bytes; null when connecting is off or the reply is
	 * shorter than minLength.
	 */
	public byte[] downloadFile(boolean store, String localUrl, String remoteUrl, int minLength, int fileVersion) throws Exception {
		if (mDontConnect)
			return null;
		String url = remoteUrl.startsWith("http") ? remoteUrl : getServer() + remoteUrl;
		byte[] data = HttpConnectionEx.getInstance().get(url, fileVersion);
		if (data.length < minLength)
			return null;
		if (store)
			store(localUrl, data);
		return data;
	}

	private static void store(String localUrl, byte[] data) throws IOException {
		File f = FileConnection.toFile(localUrl);
		File part = new File(f.getPath() + ".part");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!part.renameTo(f))
			throw new IOException("Storing failed: " + localUrl);
	}

	/** The server's properties (e.g. "map_groups"); empty when connecting is off or it has none. */
	public MyHashtable getProperties() throws Exception {
		MyHashtable props = new MyHashtable();
		if (mDontConnect)
			return props;
		byte[] data;
		try {
			data = HttpConnectionEx.getInstance().get(getServer() + "net.properties", 0);
		} catch (HttpException e) {
			if (e.mErrorCode == 404)
				return props;
			throw e;
		}
		BufferedReader r = new BufferedReader(new ByteArrayInputStream(data));
		String line;
		while ((line = r.readLine()) != null) {
			int eq = line.indexOf('=');
			if (eq > 0)
				props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return props;
	}
}
