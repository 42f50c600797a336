package fendelor.io;

import javax.microedition.io.file.FileConnection;

/**
 * Size of the storage holding a path (a plain path or a "file://" URL).
 */
public class MemoryStatus {

	public static long getTotalMemorySize(String path) {
		return FileConnection.toFile(path).getTotalSpace();
	}

	public static long getAvailableMemorySize(String path) {
		return FileConnection.toFile(path).getUsableSpace();
	}
}
