/*
 * Reads map manifests of "Key=Value" lines and keeps a cached map list in a record store named
 * "maps" plus the store number. The three public load overloads parse a file URL, an open
 * FileConnection or a byte array, and each one ends in the protected load(full, props, dbgName).
 * MapAtlas overrides that method and calls super. saveRS stores each descriptor as its
 * toString(false) text, and loadRS rebuilds it through fromRecord, so that text must stay readable
 * by parse. The position and size queries pass through to getMapDescriptor().
 */
package fendelor.map;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fendelor.location.Coordinate;
import fendelor.util.Log;
import fendelor.util.MyHashtable;

/**
 * Common part of a single map (MapDescriptor) and a map atlas (MapAtlas): the base keys of a
 * manifest (version, nickname, icon, type) and the cached map list in a record store.
 */
public abstract class MapDescriptorBase {
	/** 0x01 map, 0x02 atlas, 0x04 needs network, 0x08 online tiled map, 0x10 3D map */
	public int mType;
	public int mVersion;
	/**
	 * Stays -1 until the descriptor is stored by saveRS or read by loadRS, which set the record
	 * id.
	 */
	public int mRsId = -1;
	public String mMapNickName = "";
	/** directory URL of the map, ending with '/' */
	public String mMapPath;
	public String mMapIconName = "";

	protected static final String VERSION = "version";
	protected static final String NICKNAME = "nickname";
	protected static final String ICON = "icon";
	protected static final String TYPE = "type";
	protected static final String PATH = "path";

	protected MapDescriptorBase(int type) {
		mType = type;
	}

	public abstract MapDescriptor getMapDescriptor();

	/**
	 * @return 0 = can be opened, 1 = refused (reason appended to info), 2 = licence needed,
	 *         3 = licence expired
	 */
	public int canOpen(StringBuffer info) {
		// An atlas answers with the descriptor that its getMapDescriptor() returns, which is its
		// current level.
		return getMapDescriptor().canOpen(info);
	}

	public int[] containsPosition(Coordinate pos) {
		return getMapDescriptor().containsPosition(pos);
	}

	public boolean containsLocation(Coordinate location) {
		return getMapDescriptor().containsLocation(location);
	}

	public String getName() {
		return mMapNickName;
	}

	/** Id stored as "last map"; it holds no '_', which separates the atlas index there. */
	public String getMapId() {
		// For example, the nickname "Alps_2" gives the id "Alps 2".
		return mMapNickName.replace('_', ' ');
	}

	public String getSizeKm() {
		return getMapDescriptor().getKmStr();
	}

	protected void load(boolean full, MyHashtable props, String dbgName) throws Exception {
		mVersion = props.getInt(VERSION);
		mMapNickName = props.getThrow(NICKNAME);
		String s = props.getString(ICON);
		mMapIconName = s != null ? s : "";
		// The bits are ORed in, so the constructor's bits survive. An atlas created with 2 whose
		// manifest has type=16 ends up with 18.
		mType |= props.getInt(TYPE);
		s = props.getString(PATH);
		// The path is only replaced when the manifest has one, so an existing mMapPath is kept
		// otherwise.
		if (s != null) {
			mMapPath = s;
		}
	}

	public void load(boolean full, FileConnection fc) throws Exception {
		InputStream in = fc.openDataInputStream();
		try {
			load(full, parse(readAll(in)), fc.getName());
		} finally {
			in.close();
		}
	}

	public void load(boolean full, String fileUrl) throws Exception {
		FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
		try {
			// The existence check gives an error that names the missing URL.
			if (!fc.exists()) {
				throw new Exception("0066 " + fileUrl + " not found!");
			}
			load(full, fc);
		} finally {
			fc.close();
		}
	}

	public void load(boolean full, byte[] data, String dbgName) throws Exception {
		load(full, parse(data), dbgName);
	}

	/**
	 * The full flag is ignored here. The path line is written only when a path is set, and parse
	 * reads this text back.
	 */
	public String toString(boolean full) {
		return VERSION + "=" + mVersion + "\n" + NICKNAME + "=" + mMapNickName + "\n" + ICON + "="
				+ mMapIconName + "\n" + TYPE + "=" + mType + (mMapPath != null ? "\n" + PATH + "=" + mMapPath : "");
	}

	/** Reads "Key=Value" lines; blank lines and lines starting with '#' are skipped. */
	public static MyHashtable parse(byte[] data) throws Exception {
		MyHashtable props = new MyHashtable();
		String txt = new String(data, "UTF-8");
		int start = 0;
		while (start < txt.length()) {
			int end = txt.indexOf('\n', start);
			if (end < 0) {
				end = txt.length();
			}
			// trim also removes the '\r' of CRLF line ends.
			String line = txt.substring(start, end).trim();
			int i = line.indexOf('=');
			// Requiring i > 0 skips lines with an empty key, such as "=x". Comment lines are
			// skipped even when they contain '='.
			if (i > 0 && !line.startsWith("#")) {
				props.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
			start = end + 1;
		}
		return props;
	}

	protected static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reading stops when read returns 0 or -1.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String storeName(int store) {
		return "maps" + store;
	}

	/** Builds a descriptor from a stored record: atlases carry type bit 2. */
	private static MapDescriptorBase fromRecord(byte[] data, int id) throws Exception {
		// When bit 2 is set, MapAtlas(byte[]) rereads atlas.mf from the stored path. If that
		// fails, it throws, and loadRS skips the record.
		if ((parse(data).getInt(TYPE) & 2) != 0) {
			MapAtlas a = new MapAtlas(data);
			a.mRsId = id;
			return a;
		}
		return new MapDescriptor(data, id);
	}

	public static MapDescriptorBase[] loadRS(int store) throws Exception {
		Vector v = new Vector();
		// The store is created if it is missing, so an absent store yields an empty array.
		RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
		try {
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				try {
					// A bad record is logged and skipped, and the remaining records still load.
					v.addElement(fromRecord(rs.getRecord(id), id));
				} catch (Exception e) {
					Log.logErrorNoUi("0065 Load RS failed! ", e);
				}
			}
		} finally {
			rs.closeRecordStore();
		}
		return convert(v);
	}

	public static MapDescriptorBase[] loadRS(int store, int recordId) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
		try {
			// An invalid or missing id gives an empty array instead of an exception.
			return new MapDescriptorBase[] { fromRecord(rs.getRecord(recordId), recordId) };
		} catch (Exception e) {
			Log.logErrorNoUi("0064 No valid id " + recordId, e);
			return new MapDescriptorBase[0];
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Replaces the whole content of the store with the given descriptors. */
	public static void saveRS(int store, MapDescriptorBase[] maps) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
		try {
			// All ids are collected before any deletion, so the enumeration is not walked while
			// records are removed.
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			Vector ids = new Vector();
			while (en.hasNextElement()) {
				ids.addElement(Integer.valueOf(en.nextRecordId()));
			}
			for (int i = 0; i < ids.size(); i++) {
				rs.deleteRecord(((Integer) ids.elementAt(i)).intValue());
			}
			for (int i = 0; i < maps.length; i++) {
				byte[] b = maps[i].toString(false).getBytes("UTF-8");
				maps[i].mRsId = rs.addRecord(b, 0, b.length);
			}
		} catch (Exception e) {
			Log.logErrorNoUi("0063 Write RS failed!", e);
			throw e;
		} finally {
			rs.closeRecordStore();
		}
	}

	public static MapDescriptorBase[] convert(Vector v) {
		MapDescriptorBase[] ret = new MapDescriptorBase[v.size()];
		// Keeps the Vector's order; every element must be a MapDescriptorBase.
		v.copyInto(ret);
		return ret;
	}
}
