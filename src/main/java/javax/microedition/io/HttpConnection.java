/*
 * Wraps one HttpURLConnection per URL. Callers set the method first, optionally write a body
 * through openOutputStream, and then read the response code, headers and body; close disconnects.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP connection on java.net.HttpURLConnection ("http://...").
 */
public class HttpConnection implements StreamConnection {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final int HTTP_OK = 200;

	HttpURLConnection mCon;

	HttpConnection(String url) throws IOException {
		// openConnection only builds the request object, so no network traffic happens until the
		// response code, a stream or a header is asked for.
		mCon = (HttpURLConnection) new URL(url).openConnection();
	}

	public void setRequestMethod(String method) throws IOException {
		mCon.setRequestMethod(method);
	}

	public int getResponseCode() throws IOException {
		return mCon.getResponseCode();
	}

	public String getHeaderField(String name) throws IOException {
		return mCon.getHeaderField(name);
	}

	public long getLength() {
		// Gives -1 when the server sent no usable Content-Length.
		return mCon.getContentLengthLong();
	}

	public InputStream openInputStream() throws IOException {
		return mCon.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		// HttpURLConnection refuses getOutputStream unless doOutput is set first, and the request
		// method must already be chosen by then.
		mCon.setDoOutput(true);
		return mCon.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		mCon.disconnect();
	}
}
