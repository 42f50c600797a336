/*
 * Keeps numbered byte records per store name, in memory and on disk. openRecordStore hands out one
 * shared instance per name, loading its file or creating it, and counts the opens.
 * closeRecordStore removes the store from the table when that count reaches zero. Ids come from a
 * persisted counter, so a deleted id is not handed out again.
 */
package javax.microedition.rms;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.microedition.midlet.MIDlet;

/**
 * A record store kept in the app's private storage, one file per store:
 * files/rms/NAME.rs holds the next record id, then each record as id, length and bytes
 * (DataOutputStream ints). The file is rewritten on every change.
 */
public class RecordStore {
	/**
	 * Open stores by name; a second open of the same name gets the same object.
	 */
	private static final Hashtable<String, RecordStore> sOpen = new Hashtable<String, RecordStore>();

	private final String mName;
	private final File mFile;
	private final TreeMap<Integer, byte[]> mRecords = new TreeMap<Integer, byte[]>();
	/**
	 * Next id to hand out: after adding ids 1 and 2 and deleting 2, the next add gets 3.
	 */
	private int mNextId = 1;
	private int mOpenCount;

	private RecordStore(String name, File file) {
		mName = name;
		mFile = file;
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws IOException {
		synchronized (sOpen) {
			RecordStore rs = sOpen.get(name);
			if (rs == null) {
				Context ctx = MIDlet.getContext();
				if (ctx == null)
					throw new IOException("no MIDlet running");
				File dir = new File(ctx.getFilesDir(), "rms");
				rs = new RecordStore(name, new File(dir, name + ".rs"));
				if (rs.mFile.exists()) {
					rs.load();
				} else {
					if (!createIfNecessary)
						throw new IOException("record store not found: " + name);
					dir.mkdirs();
					rs.save();
				}
				sOpen.put(name, rs);
			}
			// Each open needs its own close before the store leaves sOpen.
			rs.mOpenCount++;
			return rs;
		}
	}

	public void closeRecordStore() {
		synchronized (sOpen) {
			if (--mOpenCount <= 0)
				sOpen.remove(mName);
		}
	}

	public synchronized int addRecord(byte[] data, int offset, int numBytes) throws IOException {
		int id = mNextId++;
		// The bytes are copied, so later changes to the caller's array do not reach the store.
		mRecords.put(id, copy(data, offset, numBytes));
		save();
		return id;
	}

	public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws IOException {
		if (!mRecords.containsKey(recordId))
			throw new IOException("invalid record id " + recordId);
		mRecords.put(recordId, copy(newData, offset, numBytes));
		save();
	}

	public synchronized byte[] getRecord(int recordId) throws IOException {
		byte[] r = mRecords.get(recordId);
		if (r == null)
			throw new IOException("invalid record id " + recordId);
		// A clone, so the caller cannot change the stored record.
		return r.clone();
	}

	public synchronized void deleteRecord(int recordId) throws IOException {
		if (mRecords.remove(recordId) == null)
			throw new IOException("invalid record id " + recordId);
		save();
	}

	/** Filter and comparator are not supported: pass null. */
	public synchronized RecordEnumeration enumerateRecords(Object filter, Object comparator, boolean keepUpdated) {
		int[] ids = new int[mRecords.size()];
		int i = 0;
		for (Iterator<Integer> it = mRecords.keySet().iterator(); it.hasNext();)
			ids[i++] = it.next();
		return new RecordEnumeration(ids);
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] r = new byte[numBytes];
		System.arraycopy(data, offset, r, 0, numBytes);
		return r;
	}

	private void load() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(mFile));
		try {
			mNextId = in.readInt();
			// Records follow until the stream has no bytes left; the file always starts with the
			// id counter.
			while (in.available() > 0) {
				int id = in.readInt();
				byte[] r = new byte[in.readInt()];
				in.readFully(r);
				mRecords.put(id, r);
			}
		} finally {
			in.close();
		}
	}

	private void save() throws IOException {
		// Writing to a side file and renaming it over the old one keeps the previous file intact
		// if writing fails.
		File tmp = new File(mFile.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
		try {
			out.writeInt(mNextId);
			for (Iterator<Integer> it = mRecords.keySet().iterator(); it.hasNext();) {
				int id = it.next();
				byte[] r = mRecords.get(id);
				out.writeInt(id);
				out.writeInt(r.length);
				out.write(r);
			}
		} finally {
			out.close();
		}
		if (!tmp.renameTo(mFile))
			throw new IOException("cannot write " + mFile);
	}
}
