/*
 * Holds one message and converts it between three forms: the object, the data SMS payload (toBytes
 * and fromBytes), and a store file. A store file is an int of all flags, the address as UTF, an
 * int length, and then the toBytes payload. load reads it back through fromBytes and then restores
 * the full flags, because the payload carries only the emergency and responseable bits. The first
 * save assigns an id one above the highest stored id. save and delete set the static mChanged,
 * which hasChanged reads and clears. Contacts are read from the Android contacts provider into a
 * static list, and only after setUsePIM(true).
 */
package fendelor.nms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import fendelor.apps.common.Application;
import fendelor.location.Coordinate;
import fendelor.apps.navBrowser.NavBrowserDirectoryManager;
import fendelor.util.Log;
import fendelor.util.WmException;

/**
 * A Nav. Message: subject, text, position and flags, sent as a port-addressed data SMS (see
 * toBytes) and kept in the nms folder, one file "<id>.nms" each.
 */
public class NMS implements Cloneable {

	/**
	 * Bit flags in mFlags; only FLAG_EMERGENCY and FLAG_RESPONSEABLE are sent in an SMS, and
	 * FLAG_LOCATION only marks in the payload that coordinates follow.
	 */
	public static final int FLAG_TEMPLATE = 1;
	public static final int FLAG_EMERGENCY = 2;
	public static final int FLAG_RESPONSEABLE = 4;
	public static final int FLAG_VIEWED = 8;
	private static final int FLAG_LOCATION = 16;

	/** First bytes of every NMS data SMS. */
	public static final byte[] MAGIC = { 'N', 'M', 'S', 1 };

	/** User data of one data SMS with a 16-bit port header. */
	public static final int MAX_BYTES = 133;

	/** Set while the contacts are still to be loaded on the next received message. */
	public static boolean mNewPimNms = true;

	/**
	 * mUsePIM gates loadPIMAdrList; a null mPimList means the contacts are not loaded yet.
	 */
	private static boolean mUsePIM = false;
	private static Vector mPimList = null;
	private static boolean mChanged = false;

	/**
	 * -1 means not stored yet; save assigns an id and delete resets it to -1.
	 */
	private int mId = -1;
	private int mFlags;
	private String mName = "";
	private String mMessage = "";
	private String mAddress = "";
	private Coordinate mLocation;

	public NMS() {
	}

	public static void initStatic() {
		mNewPimNms = true;
		mUsePIM = false;
		mPimList = null;
		mChanged = false;
	}

	public Object clone() {
		try {
			NMS n = (NMS) super.clone();
			n.mLocation = (mLocation == null) ? null : mLocation.clone();
			return n;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		// Null becomes "" because writeUTF in toBytes throws on null; the same holds for the
		// message and the address.
		mName = (name == null) ? "" : name;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String msg) {
		mMessage = (msg == null) ? "" : msg;
	}

	/** The receiver of a message to send, the sender of a received one. */
	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = (address == null) ? "" : address;
	}

	public Coordinate getLocation() {
		return mLocation;
	}

	public void setLocation(Coordinate c) {
		mLocation = c;
	}

	private void setFlag(int flag, boolean on) {
		mFlags = on ? (mFlags | flag) : (mFlags & ~flag);
	}

	public boolean isTemplate() {
		return (mFlags & FLAG_TEMPLATE) != 0;
	}

	public void setTemplate(boolean b) {
		setFlag(FLAG_TEMPLATE, b);
	}

	public boolean isEmergency() {
		return (mFlags & FLAG_EMERGENCY) != 0;
	}

	public void setEmergency(boolean b) {
		setFlag(FLAG_EMERGENCY, b);
	}

	public boolean isResponseable() {
		return (mFlags & FLAG_RESPONSEABLE) != 0;
	}

	public void setResponseable(boolean b) {
		setFlag(FLAG_RESPONSEABLE, b);
	}

	public boolean isViewed() {
		return (mFlags & FLAG_VIEWED) != 0;
	}

	public void setViewed(boolean b) {
		setFlag(FLAG_VIEWED, b);
	}

	/** The bytes of a data SMS: MAGIC, flags, [lat, lon as 1e-6 degrees, alt], subject, text. */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(MAGIC);
		// Template and viewed bits stay local and are not sent.
		int flags = mFlags & (FLAG_EMERGENCY | FLAG_RESPONSEABLE);
		if (mLocation != null) {
			flags |= FLAG_LOCATION;
		}
		out.writeByte(flags);
		if (mLocation != null) {
			// Microdegrees as int: 48.137154 becomes 48137154, so precision below 1e-6 degrees is
			// lost.
			out.writeInt((int) Math.round(mLocation.getLatitude() * 1000000.0));
			out.writeInt((int) Math.round(mLocation.getLongitude() * 1000000.0));
			out.writeFloat(mLocation.getAltitude());
		}
		// Each writeUTF adds a 2-byte length. With a location the fixed part is 4 + 1 + 12 + 2 + 2
		// = 21 bytes, leaving 112 of MAX_BYTES for subject and text; without one it leaves 124.
		out.writeUTF(mName);
		out.writeUTF(mMessage);
		out.close();
		return bos.toByteArray();
	}

	public static NMS fromBytes(byte[] data, String from) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The payload is expected to start with MAGIC; those bytes are skipped unread.
		in.skipBytes(MAGIC.length);
		NMS n = new NMS();
		int flags = in.readByte();
		if ((flags & FLAG_LOCATION) != 0) {
			double lat = in.readInt() / 1000000.0;
			double lon = in.readInt() / 1000000.0;
			n.mLocation = new Coordinate(lat, lon, in.readFloat());
		}
		// The location bit is not kept, since mLocation now carries that information.
		n.mFlags = flags & (FLAG_EMERGENCY | FLAG_RESPONSEABLE);
		n.mName = in.readUTF();
		n.mMessage = in.readUTF();
		n.mAddress = from;
		return n;
	}

	/** Sends this message to its address. */
	public void send() throws Exception {
		byte[] data = toBytes();
		// Size is checked here, before NmsManager is reached, so an over-long message fails with
		// the byte count.
		if (data.length > MAX_BYTES) {
			throw new WmException("Nachricht zu lange! (@)", String.valueOf(data.length));
		}
		NmsManager.send(mAddress, data);
	}

	private static File getDir() throws Exception {
		return NavBrowserDirectoryManager.toFile(Application.getInstance().getDirectory(Application.DIR_NMS));
	}

	public synchronized void save() throws Exception {
		try {
			File dir = getDir();
			if (mId < 0) {
				// load returns the messages sorted by ascending id, so with stored ids 1, 2 and 5
				// the new id is 6.
				NMS[] all = load(Integer.MAX_VALUE);
				mId = (all.length == 0) ? 1 : all[all.length - 1].mId + 1;
			}
			// An existing id reuses its file name, so a resave overwrites the earlier file.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, mId + ".nms")));
			// The full flags go in front of the payload because the payload keeps only two of
			// them.
			out.writeInt(mFlags);
			out.writeUTF(mAddress);
			byte[] data = toBytes();
			out.writeInt(data.length);
			out.write(data);
			out.close();
			mChanged = true;
		} catch (Exception e) {
			// Any failure in saving is rethrown as a WmException with code 0076.
			throw new WmException("0076 Speicher NMS @", e.toString());
		}
	}

	public void delete() throws Exception {
		if (mId >= 0) {
			// The id is reset so that a later save writes under a new id.
			new File(getDir(), mId + ".nms").delete();
			mId = -1;
			mChanged = true;
		}
	}

	/** The stored messages, oldest first, at most max of them. */
	public static NMS[] load(int max) throws Exception {
		// listFiles returns null when the path is not a readable folder; the result is then empty.
		File[] files = getDir().listFiles();
		Vector v = new Vector();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (!name.endsWith(".nms")) {
					continue;
				}
				try {
					// Reads the record in the order that save writes it.
					DataInputStream in = new DataInputStream(new FileInputStream(files[i]));
					int flags = in.readInt();
					String address = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					in.close();
					NMS n = fromBytes(data, address);
					// Replaces the two bits taken from the payload with the full stored flags.
					n.mFlags = flags;
					// The id comes from the file name minus ".nms": "12.nms" gives 12; a
					// non-numeric name throws, and that file is logged and skipped.
					n.mId = Integer.parseInt(name.substring(0, name.length() - 4));
					int j = 0;
					// Insertion by id keeps v sorted ascending whatever order listFiles returns.
					while (j < v.size() && ((NMS) v.elementAt(j)).mId < n.mId) {
						j++;
					}
					v.insertElementAt(n, j);
				} catch (Exception e) {
					Log.logErrorNoUi("0075 Lade NMS store " + name, e);
				}
			}
		}
		// Drops from the front, keeping the max highest ids: 10 stored messages with max 3 leave
		// the last three.
		while (v.size() > max) {
			v.removeElementAt(0);
		}
		NMS[] ret = new NMS[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** True once after messages were saved or deleted. */
	public static boolean hasChanged() {
		// Reads and clears the flag, so only the first caller after a change sees true.
		boolean ret = mChanged;
		mChanged = false;
		return ret;
	}

	public static void setUsePIM(boolean use) {
		mUsePIM = use;
	}

	public static boolean hasPIMList() {
		return mPimList != null;
	}

	/** The contacts as String[] { name, number }; empty until loaded. */
	public static Vector getPIMAdrList() {
		return (mPimList == null) ? new Vector() : mPimList;
	}

	public static void loadPIMAdrList() {
		loadPIMAdrList(false);
	}

	/** Reads the phone contacts with a number; sync reads them again even if loaded. */
	public static synchronized void loadPIMAdrList(boolean sync) {
		// Returns when contacts are switched off, or when they are loaded and no reload is forced.
		if (!mUsePIM || (mPimList != null && !sync)) {
			return;
		}
		Vector list = new Vector();
		Cursor c = null;
		try {
			Context ctx = Application.getInstance().getMidlet();
			// Phone data rows give one entry per number, so a contact with two numbers appears
			// twice, sorted by display name.
			c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			while (c != null && c.moveToNext()) {
				list.addElement(new String[] { c.getString(0), c.getString(1) });
			}
		} catch (Exception e) {
			Log.logErrorNoUi("Lade Kontakte", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Assigned even after a failed query, so a partial or empty list still counts as loaded
		// for hasPIMList.
		mPimList = list;
	}
}
