package fendelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import fendelor.gui.AlertBox;
import fendelor.lang.StringTable;

/**
 * The application log: lines go to the console and, once setLogFile was called, to the log file
 * (appended). Lines written before that are kept by printlnCached until the file is set. NMEA
 * sentences go to a file of their own while the NMEA log is on.
 */
public class Log {

	private static Writer mLog = null;
	private static String mLogUrl = null;
	private static Writer mNmeaLog = null;
	private static StringBuffer mCache = new StringBuffer();

	public static synchronized void setLogFile(String url) {
		close(mLog);
		mLog = null;
		mLogUrl = url;
		try {
			mLog = new FileWriter(DirectoryManager.url2File(url), true);
			write(mLog, "--- " + DateHelper.date2string(new Date()) + " ---");
			if (mCache.length() > 0) {
				mLog.write(mCache.toString());
				mCache.setLength(0);
			}
			mLog.flush();
		} catch (Exception e) {
			System.out.println("Log file " + url + " failed: " + e);
		}
	}

	/** null switches the NMEA log off. */
	public static synchronized void setNmeaLogFile(String url) {
		close(mNmeaLog);
		mNmeaLog = null;
		if (url != null) {
			try {
				mNmeaLog = new FileWriter(DirectoryManager.url2File(url), true);
			} catch (Exception e) {
				logErrorNoUi("NMEA log file " + url + " failed!", e);
			}
		}
	}

	public static boolean isNmeaLog() {
		return mNmeaLog != null;
	}

	public static synchronized void logNmeaInfo(String s) {
		if (mNmeaLog != null) {
			try {
				write(mNmeaLog, s);
				mNmeaLog.flush();
			} catch (Exception e) {
				System.out.println("NMEA log failed: " + e);
			}
		}
	}

	public static synchronized void println(String s) {
		System.out.println(s);
		if (mLog != null) {
			try {
				write(mLog, s);
				mLog.flush();
			} catch (Exception e) {
				System.out.println("Log failed: " + e);
			}
		}
	}

	/** Like println, but kept until the log file is set when there is none yet. */
	public static synchronized void printlnCached(String s) {
		if (mLog == null) {
			System.out.println(s);
			mCache.append(s).append('\n');
		} else {
			println(s);
		}
	}

	public static void logInfo(String s, int level) {
		println("INFO(" + level + "): " + s);
	}

	public static void logErrorNoUi(String s) {
		println("ERROR: " + s);
	}

	public static void logErrorNoUi(String s, Throwable e) {
		println("ERROR: " + s + " " + e + "\n" + getCallStack(e));
	}

	/** Logs the error and shows it to the user. */
	public static void logError(String s) {
		logErrorNoUi(s);
		show(s);
	}

	public static void logError(String s, Throwable e) {
		logErrorNoUi(s, e);
		show(s + "\n" + e);
	}

	public static void logError(String fmt, String[] vars, Throwable e) {
		logError(StringHelper.replaceVariables(fmt, vars), e);
	}

	public static String getCallStack(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Hands the log file's text to the mail program (a mailto: intent). */
	public static void sendLogContentViaMail() {
		try {
			byte[] data;
			synchronized (Log.class) {
				File f = DirectoryManager.url2File(mLogUrl);
				FileInputStream in = new FileInputStream(f);
				int len = (int) Math.min(f.length(), 16000);
				in.skip(f.length() - len);
				data = new byte[len];
				len = in.read(data);
				in.close();
			}
			AlertBox.showIntent("mailto:?subject=navlog.txt&body=" + android.net.Uri.encode(new String(data)));
		} catch (Exception e) {
			logError("Log file could not be sent!", e);
		}
	}

	public static synchronized void close() {
		close(mLog);
		mLog = null;
		close(mNmeaLog);
		mNmeaLog = null;
	}

	private static void show(String s) {
		try {
			AlertBox.showInfo(StringTable.mError, s);
		} catch (Throwable t) {
			System.out.println("Error box failed: " + t);
		}
	}

	private static void write(Writer w, String s) throws Exception {
		w.write(s);
		w.write('\n');
	}

	private static void close(Writer w) {
		try {
			if (w != null) {
				w.close();
			}
		} catch (Exception e) {
		}
	}
}
