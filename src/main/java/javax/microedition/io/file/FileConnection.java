/*
 * FileConnection maps a file URL to a java.io.File and turns the File's boolean results into
 * IOExceptions. Each openInputStream hands out a RandomAccessInputStream with its own file handle.
 * That stream reads through an 8 KB window and treats skip, mark and reset as seeks, which is how
 * openDataInputStream gets marks of any distance.
 */
package javax.microedition.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * A file or directory by its "file://" URL, on java.io.File. Doubled slashes, as in
 * "file:////storage/x", are folded. Directory names and URLs end with "/".
 */
public class FileConnection implements StreamConnection {

	/**
	 * Replaced by rename, so every later call works on the new name.
	 */
	private File mFile;

	public FileConnection(String url) {
		mFile = toFile(url);
	}

	/** Accepts a "file://" URL or a plain path. */
	public static File toFile(String url) {
		return new File(url.startsWith("file://") ? url.substring(7) : url);
	}

	public boolean exists() {
		return mFile.exists();
	}

	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	public long fileSize() throws IOException {
		return mFile.length();
	}

	public String getName() {
		return mFile.getName() + (mFile.isDirectory() ? "/" : "");
	}

	/** The directory holding this entry, with leading and trailing "/". */
	public String getPath() {
		String p = mFile.getAbsoluteFile().getParent();
		// The filesystem root has no parent, so it maps to "/". "/storage/x/a.txt" gives
		// "/storage/x/".
		return p == null || p.equals("/") ? "/" : p + "/";
	}

	public String getURL() {
		String p = mFile.getAbsolutePath();
		// The root's absolute path already ends with "/", so no second slash is added.
		return "file://" + p + (mFile.isDirectory() && !p.endsWith("/") ? "/" : "");
	}

	/** Names of the entries matching filter ("*" or "*.ext" or a name), directories ending in "/". */
	public Enumeration list(String filter, boolean includeHidden) throws IOException {
		// null both for a non-directory and for a read failure, and both become an IOException.
		String[] names = mFile.list();
		if (names == null)
			throw new IOException("Not a directory: " + mFile);
		// File.list returns names in no fixed order, so they are sorted to make the listing
		// stable.
		Arrays.sort(names);
		Vector v = new Vector();
		for (int i = 0; i < names.length; i++) {
			File f = new File(mFile, names[i]);
			if (!includeHidden && (f.isHidden() || names[i].startsWith(".")))
				continue;
			if (filter != null && !filter.equals("*")) {
				// Only a leading "*" is a wildcard. "*.gpx" keeps names ending in ".gpx", while
				// "a*" must equal the name exactly. The test runs on the bare name, before the
				// directory slash is added.
				if (filter.startsWith("*") ? !names[i].endsWith(filter.substring(1)) : !names[i].equals(filter))
					continue;
			}
			v.addElement(names[i] + (f.isDirectory() ? "/" : ""));
		}
		return v.elements();
	}

	public void mkdir() throws IOException {
		if (!mFile.mkdir())
			throw new IOException("mkdir failed: " + mFile);
	}

	public void create() throws IOException {
		if (!mFile.createNewFile())
			throw new IOException("create failed: " + mFile);
	}

	public void delete() throws IOException {
		if (!mFile.delete())
			throw new IOException("delete failed: " + mFile);
	}

	/** Renames within the same directory. */
	public void rename(String newName) throws IOException {
		File to = new File(mFile.getParentFile(), newName);
		if (!mFile.renameTo(to))
			throw new IOException("rename failed: " + mFile + " -> " + newName);
		mFile = to;
	}

	public InputStream openInputStream() throws IOException {
		return new RandomAccessInputStream(mFile);
	}

	/** Supports mark and reset at any distance (the file is read through a RandomAccessFile). */
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(mFile);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Holds no resource; each stream returned must be closed on its own.
	 */
	public void close() throws IOException {
	}

	/** A buffered file stream whose skip seeks and whose mark never expires. */
	static class RandomAccessInputStream extends InputStream {
		private RandomAccessFile mRaf;
		private byte[] mBuf = new byte[8192];
		/**
		 * mBufStart is the file offset of mBuf[0] and mLen the count of valid bytes. mPos is the
		 * next index to read, so the stream position is mBufStart + mPos.
		 */
		private int mPos, mLen;
		private long mBufStart, mMark;

		RandomAccessInputStream(File f) throws IOException {
			mRaf = new RandomAccessFile(f, "r");
		}

		private long position() {
			return mBufStart + mPos;
		}

		private void seek(long p) {
			// A target inside the buffer, including its end, only moves mPos. Any other target
			// empties the buffer and sets mBufStart so that the next fill reads from there.
			if (p >= mBufStart && p <= mBufStart + mLen) {
				mPos = (int) (p - mBufStart);
			} else {
				mBufStart = p;
				mPos = mLen = 0;
			}
		}

		private boolean fill() throws IOException {
			if (mPos < mLen)
				return true;
			// Advancing by mLen makes the next read start where the buffer ended. After a far seek
			// mLen is 0, so reading starts at the sought offset.
			mBufStart += mLen;
			mRaf.seek(mBufStart);
			mPos = 0;
			// RandomAccessFile.read gives -1 at end of file; clamping it to 0 makes fill report
			// false.
			mLen = Math.max(0, mRaf.read(mBuf, 0, mBuf.length));
			return mLen > 0;
		}

		public int read() throws IOException {
			return fill() ? mBuf[mPos++] & 0xff : -1;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (!fill())
				return -1;
			// Never reads past the buffered bytes, so a read may return fewer than len bytes and
			// the caller must loop.
			int n = Math.min(len, mLen - mPos);
			System.arraycopy(mBuf, mPos, b, off, n);
			mPos += n;
			return n;
		}

		public long skip(long n) throws IOException {
			long p = position();
			// A negative n counts as 0, and the target stops at the file length. At position 90 of
			// 100 bytes, skip(50) moves to 100 and returns 10.
			long to = Math.min(mRaf.length(), p + Math.max(0, n));
			seek(to);
			return to - p;
		}

		public int available() throws IOException {
			return (int) Math.min(Integer.MAX_VALUE, mRaf.length() - position());
		}

		public boolean markSupported() {
			return true;
		}

		public synchronized void mark(int limit) {
			// The limit is ignored because reset seeks to the stored absolute offset and re-reads
			// the file when that offset lies outside the buffer.
			mMark = position();
		}

		public synchronized void reset() {
			seek(mMark);
		}

		public void close() throws IOException {
			mRaf.close();
		}
	}
}
