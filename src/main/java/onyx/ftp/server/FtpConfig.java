package onyx.ftp.server;

import fendelor.util.Log;

/**
 * What FtpServer serves: the port, the folder (a path or "file://" URL), the login (a null user
 * accepts any) and the address given in PASV replies.
 */
public class FtpConfig {

	private int mPort;
	private String mRootDir;
	private String mUser;
	private String mPassword;
	private String mSelfAddress;
	private Logger mLogger = new Logger();

	public FtpConfig(int port, String rootDir, String user, String password) {
		mPort = port;
		mRootDir = rootDir;
		mUser = user;
		mPassword = password;
	}

	public int getServerPort() {
		return mPort;
	}

	public String getRootDir() {
		return mRootDir;
	}

	public boolean checkLogin(String user, String password) {
		return mUser == null || (mUser.equals(user) && (mPassword == null || mPassword.equals(password)));
	}

	public String getSelfAddress() {
		return mSelfAddress;
	}

	public void setSelfAddress(String address) {
		mSelfAddress = address;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public static class Logger {
		public void info(String s) {
			Log.println("FTP: " + s);
		}

		public void warn(String s) {
			Log.println("FTP warning: " + s);
		}
	}
}
