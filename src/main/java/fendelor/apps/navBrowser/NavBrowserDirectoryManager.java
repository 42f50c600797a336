package fendelor.apps.navBrowser;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.Application;
import fendelor.util.DirectoryManager;
import fendelor.util.PropertyManagerMe;
import fendelor.util.WmException;

/**
 * The app folder "navbr/" on the chosen storage root (roots[0]), or in the phone memory when
 * there is no card; its place is kept in the property "app".
 */
public class NavBrowserDirectoryManager extends DirectoryManager {

	public static final String PROPERTY_APP_DIR = "app";

	private static final String[] DIRS = { Application.DIR_MAPS, Application.DIR_TOUR, Application.DIR_TRACKS, Application.DIR_POIS, Application.DIR_ATLAS, Application.DIR_APP, Application.DIR_NMS, "db" };

	private String mAppDir = null;

	public NavBrowserDirectoryManager() {
		super();
	}

	/** The file a "file://" URL names. */
	public static File toFile(String url) {
		return url2File(url);
	}

	private static String getStoredAppDirectory() {
		try {
			String dir = PropertyManagerMe.getInstance().getProperty(PROPERTY_APP_DIR);
			return (dir == null || dir.length() == 0) ? null : dir;
		} catch (Exception e) {
			return null;
		}
	}

	private static String getPhoneMemRoot() {
		return "file://" + MIDlet.getContext().getFilesDir().getAbsolutePath() + "/";
	}

	/** The app folder as a URL ending in "/". */
	public String getAppDirectory() {
		if (mAppDir != null) {
			return mAppDir;
		}
		String dir = getStoredAppDirectory();
		if (dir != null) {
			return dir;
		}
		DirectoryItem[] roots = getFileSystemRoots();
		return ((roots.length > 0) ? roots[0].mPath : getPhoneMemRoot()) + APP_DIR_NAME;
	}

	public void setAppDirectory(String dir) throws Exception {
		mAppDir = dir;
		PropertyManagerMe.getInstance().setProperty(PROPERTY_APP_DIR, dir);
	}

	/**
	 * Creates the app folder and its sub folders on the chosen root; false when there is no card
	 * and the phone memory is not to be used.
	 */
	public boolean initRoots(boolean usePhoneMem) throws Exception {
		String dir = getStoredAppDirectory();
		if (dir == null || !doesFileExist(dir)) {
			DirectoryItem[] roots = getFileSystemRoots();
			if (roots.length > 0) {
				dir = roots[0].mPath + APP_DIR_NAME;
			} else if (usePhoneMem) {
				dir = getPhoneMemRoot() + APP_DIR_NAME;
			} else {
				return false;
			}
		}
		for (int i = 0; i < DIRS.length; i++) {
			url2File(dir + DIRS[i]).mkdirs();
		}
		setAppDirectory(dir);
		return true;
	}

	public String getDirectory(String name) throws Exception {
		for (int i = 0; i < DIRS.length; i++) {
			if (DIRS[i].equals(name)) {
				String dir = getAppDirectory() + name + "/";
				url2File(dir).mkdirs();
				return dir;
			}
		}
		throw new WmException("0012 NavBrowserApplication.getDirectory(\"@\") Unkown directory!", name);
	}
}
