/*
 * Builds the list of storage roots offered to file connections by probing the external storage
 * directory and the entries under it and under /mnt/. Each candidate directory is keyed by "ID"
 * plus the total memory size reported for its path, so two mounts that report the same size count
 * as one root, and the first one stored wins. Every step appends to a debug text that is logged
 * once at the end. Each probe catches its own exceptions, so one failing mount does not stop the
 * others.
 */
package javax.microedition.io.file;

import android.os.Environment;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import fendelor.io.MemoryStatus;
import fendelor.util.Log;

public class FileSystemRegistry {

	/**
	 * Substrings matched case-insensitively against directory names; only entries whose name
	 * contains one of them are kept as roots.
	 */
	private static String[] KNOWN_SD_CARD_MOUNTS = { "sdcard", "_sd", "sd_", "emmc", "extsdcard" };

	private static boolean isKnownSdCardMount(String file) {
		if (file != null) {
			for (int i = 0; i < KNOWN_SD_CARD_MOUNTS.length; i++) {
				if (file.toLowerCase().indexOf(KNOWN_SD_CARD_MOUNTS[i]) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * A null builder turns every debug line into a no-op.
	 */
	private static void dbgInfoAddLine(StringBuilder dbgInfo, String line) {
		if (dbgInfo != null)
			dbgInfo.append(line).append("\n");
	}

	static class RootCandidate {
		private File file;
		private String rootId;

		/**
		 * May throw if the memory size query fails; callers catch this and skip the candidate.
		 */
		public RootCandidate(File file, StringBuilder dbgInfo) throws Exception {
			this.file = file;
			rootId = "ID" + MemoryStatus.getTotalMemorySize(file.getPath());
			dbgInfoAddLine(dbgInfo, "     ID: " + rootId);
		}

		public String getId() {
			return rootId;
		}

		public String getUrl() {
			return file.getAbsolutePath() + "/";
		}
	}

	/**
	 * Returns null when the path is missing, is not a directory, or its size query throws, so
	 * callers need only a null check.
	 */
	private static RootCandidate requestGetRootCandidate(String url, StringBuilder dbgInfo) {
		try {
			dbgInfoAddLine(dbgInfo, "     url: " + url);
			File root = new File(url);
			dbgInfoAddLine(dbgInfo, "     exists: " + root.exists() + " isDirectory: " + root.isDirectory());
			if (root.exists() && root.isDirectory()) {
				return new RootCandidate(root, dbgInfo);
			}
		} catch (Exception e) {
			dbgInfoAddLine(dbgInfo, "     ERR0: " + e.getMessage() + " " + e);
		}
		return null;
	}

	private static void loadRootCandidates(File directory, Hashtable<String, RootCandidate> rootCandidates, StringBuilder dbgInfo) {
		try {
			dbgInfoAddLine(dbgInfo, "[" + directory.getName() + "]");
			File[] filesAndFolders = directory.listFiles();
			if (filesAndFolders != null) {
				for (int i = 0; i < filesAndFolders.length; i++) {
					File file = filesAndFolders[i];
					if (file != null) {
						String name = file.getName();
						boolean isknown = isKnownSdCardMount(name);
						dbgInfoAddLine(dbgInfo, "  name: " + name + " Known: " + isknown);
						RootCandidate rootCand = requestGetRootCandidate(directory.getAbsolutePath() + "/" + name, dbgInfo);
						// The candidate is built before the name test, so its exists and ID
						// details reach the debug text even for names that are not kept.
						if (rootCand != null && isknown) {
							requestStoreRootCandidate(rootCand, rootCandidates, dbgInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			dbgInfoAddLine(dbgInfo, "ERR1: " + e.getMessage() + " " + e);
		}
	}

	private static void requestStoreRootCandidate(RootCandidate rootCand, Hashtable<String, RootCandidate> rootCandidates, StringBuilder dbgInfo) {
		// Keeps the first candidate for each ID: if /mnt/sdcard and the external storage directory
		// report the same size, only whichever was stored first is listed.
		if (rootCandidates.get(rootCand.getId()) != null) {
			dbgInfoAddLine(dbgInfo, "   ERR2: Already existing, Root ID: " + rootCand.getId());
		} else {
			rootCandidates.put(rootCand.getId(), rootCand);
		}
	}

	public static Enumeration listRoots() {

		StringBuilder dbgInfo = new StringBuilder();

		Hashtable<String, RootCandidate> rootCandidates = new Hashtable<String, RootCandidate>();
		File externalStorageDir = Environment.getExternalStorageDirectory();
		String r = externalStorageDir.getAbsolutePath() + "/";
		dbgInfoAddLine(dbgInfo, "Root: " + r);
		if (externalStorageDir.exists()) {
			// listFiles() returns null when the directory cannot be read; the directory itself is
			// then not offered, though its children are still probed.
			if (externalStorageDir.listFiles() != null) {
				try {
					requestStoreRootCandidate(new RootCandidate(externalStorageDir, dbgInfo), rootCandidates, dbgInfo);
				} catch (Exception e) {
					dbgInfoAddLine(dbgInfo, "ERR4: " + e);
				}
			}
			loadRootCandidates(externalStorageDir, rootCandidates, dbgInfo);
		}
		try {
			loadRootCandidates(new File("/mnt/"), rootCandidates, dbgInfo);
		} catch (Exception e) {
			dbgInfoAddLine(dbgInfo, "ERR3: " + e.getMessage() + " " + e);
		}
		Vector<String> sl = new Vector<String>();
		for (RootCandidate entry : rootCandidates.values()) {
			sl.add(entry.getUrl());
		}
		Log.printlnCached(dbgInfo.toString());
		// Used only when no root was found and the app property "Model" contains "5690".
		if (sl.size() == 0) {
			MIDlet m = (MIDlet) MIDlet.getContext();
			if (m != null) {
				String model = m.getAppProperty("Model");
				if (model != null) {
					if (model.indexOf("5690") != -1) {
						// fall back to the app's private files directory
						File root = MIDlet.getContext().getFilesDir();
						if (root.exists() && root.list() != null)
							sl.add(root.getAbsolutePath() + "/");
					}
				}
			}
		}
		// Each URL ends with "/", and the order follows the Hashtable, so it is not fixed.
		return sl.elements();
	}
}
