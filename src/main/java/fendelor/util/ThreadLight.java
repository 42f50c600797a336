package fendelor.util;

/**
 * A thread whose work is runProtected(); anything it throws is logged with the given error text,
 * and shown to the user unless noUi is set or there is no text.
 */
public abstract class ThreadLight extends Thread {

	private String mErrMsg;
	private boolean mNoUi;

	public ThreadLight() {
		this(null, true);
	}

	public ThreadLight(String errMsg) {
		this(errMsg, false);
	}

	public ThreadLight(String errMsg, boolean noUi) {
		mErrMsg = errMsg;
		mNoUi = noUi;
	}

	public abstract void runProtected() throws Exception;

	public void run() {
		try {
			runProtected();
		} catch (Throwable e) {
			String msg = (mErrMsg != null) ? mErrMsg : "ThreadLight failed!";
			if (mNoUi || mErrMsg == null) {
				Log.logErrorNoUi(msg, e);
			} else {
				Log.logError(msg, e);
			}
		}
	}
}
