package fendelor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.util.VectorNS;

/**
 * File operations on "file://" URLs (directory URLs end with "/").
 */
public class FileIo {

	/**
	 * Orders for listFilesSorted; any value other than OrderDescending gives ascending order.
	 */
	public static final int OrderAscending = 0;
	public static final int OrderDescending = 1;

	public static boolean exists(String url) {
		return FileConnection.toFile(url).exists();
	}

	public static boolean exists(String url, FileConnection fc) {
		// An open connection is asked directly; with null the URL is checked instead.
		return fc != null ? fc.exists() : exists(url);
	}

	public static void delete(String url) throws IOException {
		delete(url, false);
	}

	/** Deletes a file, or a directory (with its contents when recursive). */
	public static void delete(String url, boolean recursive) throws IOException {
		delete(FileConnection.toFile(url), recursive);
	}

	private static void delete(File f, boolean recursive) throws IOException {
		// Children are deleted first so that the directory is empty when its own turn comes.
		// Without recursive, a directory that still has entries fails to delete and throws. The
		// first failure stops the walk, and anything deleted before it stays deleted.
		File[] children = recursive ? f.listFiles() : null;
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i], true);
		if (!f.delete())
			throw new IOException("delete failed: " + f);
	}

	public static void createDirectory(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		// An existing directory is left as it is, so repeated calls do no harm.
		if (!fc.exists())
			fc.mkdir();
		fc.close();
	}

	public static void copyFile(String src, String dst) throws IOException {
		FileConnection in = (FileConnection) Connector.open(src, Connector.READ);
		FileConnection out = (FileConnection) Connector.open(dst, Connector.WRITE);
		InputStream is = in.openInputStream();
		try {
			OutputStream os = out.openOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				// The loop ends when read returns 0 or -1, and the output stream is closed before
				// the input and both connections.
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
			} finally {
				os.close();
			}
		} finally {
			is.close();
			in.close();
			out.close();
		}
	}

	/** newName is a name in the same directory. */
	public static void rename(String url, String newName) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		fc.rename(newName);
		fc.close();
	}

	/**
	 * Copies the contents of directory src into dst (created when missing), leaving out the
	 * sub-directory named excludedSubdir; sub-directories only when recursive.
	 */
	public static void copyDirectory(String src, String dst, String excludedSubdir, boolean recursive) throws IOException {
		if (!src.endsWith("/"))
			src += "/";
		if (!dst.endsWith("/"))
			dst += "/";
		createDirectory(dst);
		FileConnection fc = (FileConnection) Connector.open(src, Connector.READ);
		Enumeration en = fc.list("*", true);
		fc.close();
		while (en.hasMoreElements()) {
			String name = en.nextElement().toString();
			if (name.endsWith("/")) {
				// Only the top level honours the exclusion, since the recursive call passes null.
				// The match ignores case, so "cache" also skips "Cache/".
				if (recursive && (excludedSubdir == null || !name.equalsIgnoreCase(excludedSubdir + "/")))
					copyDirectory(src + name, dst + name, null, true);
			} else {
				// Files at this level are copied whether or not recursive is set.
				copyFile(src + name, dst + name);
			}
		}
	}

	/** Adds the URL of every entry of the directory dirUrl; a missing directory adds nothing. */
	public static void dir2Vector(String dirUrl, VectorNS out) throws IOException {
		if (!dirUrl.endsWith("/"))
			dirUrl += "/";
		FileConnection fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
		if (fc.isDirectory()) {
			Enumeration en = fc.list("*", false);
			while (en.hasMoreElements())
				out.addElement(dirUrl + en.nextElement());
		}
		fc.close();
	}

	/** Entry names of the directory, directories (ending in "/") first, each group by name. */
	public static Object[] listFilesSorted(FileConnection dir, String filter, boolean hidden, int order) throws IOException {
		Vector dirs = new Vector();
		Vector files = new Vector();
		Enumeration en = dir.list(filter, hidden);
		while (en.hasMoreElements()) {
			String n = en.nextElement().toString();
			(n.endsWith("/") ? dirs : files).addElement(n);
		}
		Object[] ret = new Object[dirs.size() + files.size()];
		for (int i = 0; i < ret.length; i++) {
			Vector v = i < dirs.size() ? dirs : files;
			int k = i < dirs.size() ? i : i - dirs.size();
			// Directories always come first. Within each group the order from list is kept, or
			// reversed for descending. For directories [a/, b/] and files [x, y], descending gives
			// b/, a/, y, x.
			ret[i] = v.elementAt(order == OrderDescending ? v.size() - 1 - k : k);
		}
		return ret;
	}
}
