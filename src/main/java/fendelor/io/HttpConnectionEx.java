package fendelor.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches files over HTTP for NetContentLoader, reporting progress to one listener. Setting
 * mBreak aborts the transfers running then with an InterruptedException; later ones are not
 * stopped by it.
 */
public class HttpConnectionEx {

	/** The response header carrying the server copy's file version. */
	public static final String FILE_VERSION_HEADER = "File-Version";

	public static HttpConnectionEx mInstance;

	public static volatile boolean mBreak;

	/** Breaks seen so far: a transfer stops at a break seen after its start. */
	private static int sBreaks;

	private ProgressListener mListener;

	public static HttpConnectionEx getInstance() {
		if (mInstance == null)
			mInstance = new HttpConnectionEx();
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
		mBreak = false;
	}

	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	/** Takes a set mBreak as a new break; returns the number of breaks. */
	private static synchronized int breaks() {
		if (mBreak) {
			mBreak = false;
			sBreaks++;
		}
		return sBreaks;
	}

	private void progress(int percent) {
		ProgressListener l = mListener;
		if (l != null)
			l.onStatusChanged(percent);
	}

	/**
	 * GETs url. A status other than 200 throws HttpException; when fileVersion is not 0 and the
	 * server names another version, InvalidFileVersionException.
	 */
	public byte[] get(String url, int fileVersion) throws Exception {
		HttpConnection con = null;
		InputStream in = null;
		int breaks = breaks();
		try {
			con = (HttpConnection) Connector.open(url, Connector.READ);
			con.setRequestMethod(HttpConnection.GET);
			int code = con.getResponseCode();
			if (code != HttpConnection.HTTP_OK)
				throw new HttpException(code, url);
			String v = con.getHeaderField(FILE_VERSION_HEADER);
			if (fileVersion != 0 && v != null && !v.trim().equals("" + fileVersion))
				throw new InvalidFileVersionException("File version " + v.trim() + " instead of " + fileVersion + ": " + url);
			long len = con.getLength();
			in = con.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? (int) len : 8192);
			byte[] buf = new byte[8192];
			int n;
			progress(1);
			while ((n = in.read(buf)) > 0) {
				if (breaks() != breaks)
					throw new InterruptedException("Download aborted: " + url);
				out.write(buf, 0, n);
				if (len > 0)
					progress((int) Math.max(1, Math.min(99, out.size() * 100L / len)));
			}
			return out.toByteArray();
		} finally {
			progress(100);
			if (in != null)
				try { in.close(); } catch (Exception e) {}
			if (con != null)
				try { con.close(); } catch (Exception e) {}
		}
	}
}
