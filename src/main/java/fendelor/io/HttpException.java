package fendelor.io;

/**
 * An HTTP reply other than 200; mErrorCode holds its status.
 */
public class HttpException extends Exception {

	public int mErrorCode;

	public HttpException(int errorCode, String url) {
		super("HTTP " + errorCode + ": " + url);
		mErrorCode = errorCode;
	}
}
