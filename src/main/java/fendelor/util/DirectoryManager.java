package fendelor.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

import fendelor.io.MemoryStatus;

/**
 * Base of the application's directory manager: the storage roots and file checks. A subclass
 * registers itself as the instance when constructed. getFileSystemRoots returns the same cached
 * array every time, so an order changed by a caller (the chosen root at index 0) is kept.
 */
public abstract class DirectoryManager {

	/** The application's directory on a storage root. */
	protected static final String APP_DIR_NAME = "navbr/";

	private static DirectoryManager mInstance = null;
	private static DirectoryItem[] mRoots = null;

	/** A storage root: its URL (ending in "/"), its size in bytes and the app directory on it, or null. */
	public static class DirectoryItem {
		public String mPath;
		public long mSize;
		public String mAppPath;
	}

	protected DirectoryManager() {
		mInstance = this;
	}

	public static DirectoryManager getInstance() {
		return mInstance;
	}

	public static boolean doesFileExist(String url) {
		return url != null && url2File(url).exists();
	}

	public static synchronized DirectoryItem[] getFileSystemRoots() {
		if (mRoots == null) {
			Vector v = new Vector();
			for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
				String root = StringHelper.ensureSlashAtTheEnd((String) e.nextElement());
				DirectoryItem it = new DirectoryItem();
				it.mPath = root.startsWith("file:") ? root : "file://" + root;
				try {
					it.mSize = MemoryStatus.getTotalMemorySize(url2File(it.mPath).getPath());
				} catch (Exception ex) {
					it.mSize = 0;
				}
				if (doesFileExist(it.mPath + APP_DIR_NAME)) {
					it.mAppPath = it.mPath + APP_DIR_NAME;
				}
				v.addElement(it);
			}
			mRoots = new DirectoryItem[v.size()];
			v.copyInto(mRoots);
		}
		return mRoots;
	}

	public static synchronized void initStatic() {
		mInstance = null;
		mRoots = null;
	}

	/** The file a "file://" URL (or a plain path) names. */
	protected static File url2File(String url) {
		if (url.startsWith("file://")) {
			url = url.substring(7);
		}
		return new File(url);
	}
}
