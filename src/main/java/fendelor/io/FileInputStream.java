package fendelor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * The stream FileDB hands out: a file of its own, downloaded bytes, or a window of a given size
 * on FileDB's shared archive stream. open(boolean) waits for and takes the archive (Sem.Open);
 * close() gives it back and leaves Sem.mCurAdr at the position the reading reached.
 */
public class FileInputStream extends InputStream {

	public FileDB Sem;
	public FileConnection mFc;

	private InputStream mIn;
	private boolean mOwnFc;
	private boolean mShared;
	private boolean mLocked;
	private int mLeft;
	private int mConsumed;

	public FileInputStream() {
	}

	public void open(FileConnection fc) throws IOException {
		mFc = fc;
		mOwnFc = true;
		mIn = fc.openInputStream();
	}

	public void open(byte[] data) {
		mIn = new ByteArrayInputStream(data);
	}

	/** Takes the archive of Sem, block (.bk) or package (.pk) mode alike. */
	public void open(boolean blockMode) throws InterruptedException {
		synchronized (Sem) {
			while (Sem.Open)
				Sem.wait();
			Sem.Open = true;
		}
		mLocked = true;
		mIn = null;
	}

	/** A window of size bytes on the shared stream, which stays open on close. */
	public void init(InputStream shared, int size) {
		mIn = shared;
		mShared = true;
		mLeft = size;
		mConsumed = 0;
	}

	/** True when nothing was found: no file, no archive index or no entry. */
	public boolean isEmpty() {
		return mIn == null;
	}

	public int read() throws IOException {
		if (mIn == null || (mShared && mLeft <= 0))
			return -1;
		int c = mIn.read();
		if (mShared && c >= 0) {
			mLeft--;
			mConsumed++;
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (mIn == null || (mShared && mLeft <= 0))
			return -1;
		if (mShared && len > mLeft)
			len = mLeft;
		int n = mIn.read(b, off, len);
		if (mShared && n > 0) {
			mLeft -= n;
			mConsumed += n;
		}
		return n;
	}

	public int available() throws IOException {
		if (mIn == null)
			return 0;
		return mShared ? Math.min(mLeft, mIn.available()) : mIn.available();
	}

	/** Reads the rest of the stream and closes it. */
	public byte[] readFully() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(mShared ? mLeft : 8192);
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = read(buf, 0, buf.length)) > 0)
				out.write(buf, 0, n);
		} finally {
			close();
		}
		return out.toByteArray();
	}

	public void close() throws IOException {
		try {
			if (mIn != null && !mShared)
				mIn.close();
			if (mOwnFc && mFc != null)
				mFc.close();
		} finally {
			mIn = null;
			mOwnFc = false;
			if (mLocked) {
				mLocked = false;
				synchronized (Sem) {
					if (mShared)
						Sem.mCurAdr += mConsumed;
					Sem.Open = false;
					Sem.notifyAll();
				}
			}
			mShared = false;
		}
	}
}
