package fendelor.io;

import java.io.IOException;

/**
 * Reads sealed tiles: mode 3 with the key of the licence record, modes 1 and 4 with the device's
 * content key from ApplicationKey. No cipher for these modes is defined, so reading always fails
 * with an IOException; the licence and device checks of MapDescriptor.canOpen come before it.
 */
public class SealDecryptStream extends FileInputStream {

	private int mMode;

	public SealDecryptStream(int mode, byte[] contentId, int contentKeyId) {
		mMode = mode;
	}

	public int read() throws IOException {
		throw new IOException("Seal mode " + mMode + " has no defined cipher");
	}

	public int read(byte[] b, int off, int len) throws IOException {
		throw new IOException("Seal mode " + mMode + " has no defined cipher");
	}
}
