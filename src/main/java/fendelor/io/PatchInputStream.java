package fendelor.io;

import java.io.IOException;

/**
 * Undoes the patch on tiles of encryption modes 0 and 5. Patch mode 0 passes the bytes through.
 * No transform for patch mode 1 (maps of version 7 and above) is defined, so reading such a
 * stream fails with an IOException.
 */
public class PatchInputStream extends FileInputStream {

	private int mPatchMode;

	public PatchInputStream(int patchMode) {
		mPatchMode = patchMode;
	}

	private void check() throws IOException {
		if (mPatchMode != 0)
			throw new IOException("Patch mode " + mPatchMode + " has no defined transform");
	}

	public int read() throws IOException {
		check();
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		check();
		return super.read(b, off, len);
	}
}
