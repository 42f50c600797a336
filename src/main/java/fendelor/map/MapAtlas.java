package fendelor.map;

import java.util.Vector;

import fendelor.apps.common.Application;
import fendelor.location.Coordinate;
import fendelor.util.Log;
import fendelor.util.MyHashtable;

/**
 * A stack of maps of one area at different zoom levels, read from an atlas.mf file. Level 0 is
 * the most detailed map. Also holds the list of all maps found on the storage.
 */
public class MapAtlas extends MapDescriptorBase {
	public static final String ATLAS_MANIFEST = "atlas.mf";
	private static final String MAP_KEY = "Map";

	/** MapReference entries, index 0 = most detailed level */
	public Vector mMaps = new Vector();
	private int mCurrentMapIdx;

	private static MapDescriptorBase[] sMaps;

	/** Reads an atlas.mf file. */
	public MapAtlas(String fileUrl) throws Exception {
		super(2);
		load(true, fileUrl);
		mMapPath = fileUrl.substring(0, fileUrl.lastIndexOf('/') + 1);
		loadLevels(mLevels);
	}

	/** Rebuilds an atlas from the record store; the levels are read from its atlas.mf again. */
	MapAtlas(byte[] data) throws Exception {
		super(2);
		load(true, data, "");
		load(true, mMapPath + ATLAS_MANIFEST);
		loadLevels(mLevels);
	}

	private MyHashtable mLevels;

	protected void load(boolean full, MyHashtable props, String dbgName) throws Exception {
		super.load(full, props, dbgName);
		mLevels = props;
	}

	private void loadLevels(MyHashtable props) throws Exception {
		if ((mMapPath.indexOf("/net/")) != -1) {
			mType |= 12;
		}
		mMaps.removeAllElements();
		for (int i = 0; props.getString(MAP_KEY + i) != null; i++) {
			MapReference ref = new MapReference();
			ref.mMapName = props.getString(MAP_KEY + i);
			ref.mMap = new MapDescriptor(mMapPath + ref.mMapName + "/" + MapDescriptor.MAP_MANIFEST, false);
			mMaps.addElement(ref);
		}
		if (mMaps.size() == 0) {
			throw new Exception("0058 MapAtlas " + mMapNickName + " has no maps!");
		}
	}

	public MapDescriptor getMapDescriptor() {
		return getMapDescriptor(mCurrentMapIdx);
	}

	public MapDescriptor getMapDescriptor(int idx) {
		return ((MapReference) mMaps.elementAt(idx)).mMap;
	}

	public int getCurrentMapIdx() {
		return mCurrentMapIdx;
	}

	/** Values beyond the last level (999999) select the last, most general level. */
	public void setCurrentMapIdx(int idx) {
		mCurrentMapIdx = idx < 0 ? 0 : (idx >= size() ? size() - 1 : idx);
	}

	/** @return false when there is no level in that direction */
	public boolean incCurrentMapIndex(int delta) {
		int idx = mCurrentMapIdx + delta;
		if (idx < 0 || idx >= size()) {
			return false;
		}
		mCurrentMapIdx = idx;
		return true;
	}

	public String getCurrentMapName() {
		return ((MapReference) mMaps.elementAt(mCurrentMapIdx)).mMapName;
	}

	public int size() {
		return mMaps.size();
	}

	/** Picks the most detailed level that contains the point, else the most general one. */
	public void setMapIndex(Coordinate c) {
		for (int i = 0; c != null && i < size(); i++) {
			if (getMapDescriptor(i).containsPosition(c) != null) {
				mCurrentMapIdx = i;
				return;
			}
		}
		mCurrentMapIdx = size() - 1;
	}

	public boolean containsLocation(Coordinate location) {
		return getMapDescriptor(size() - 1).containsLocation(location);
	}

	public int[] containsPosition(Coordinate pos) {
		return getMapDescriptor(size() - 1).containsPosition(pos);
	}

	/** Width of level 0 divided by the width of each level. */
	public int[] getMapDivider() {
		int[] div = new int[size()];
		for (int i = 0; i < div.length; i++) {
			div[i] = Math.max(1, getMapDescriptor(0).mMapWidth / Math.max(1, getMapDescriptor(i).mMapWidth));
		}
		return div;
	}

	public int hashCode() {
		return mMapNickName.hashCode();
	}

	public boolean equals(Object o) {
		return o instanceof MapAtlas && ((MapAtlas) o).mMapNickName.equals(mMapNickName)
				&& ((MapAtlas) o).size() == size();
	}

	// ---- list of all maps ----

	public static MapDescriptorBase[] getMaps(int mask) throws Exception {
		return getMaps(mask, null);
	}

	/**
	 * mask: 1 maps, 2 atlases, 4 rescan the storage, 0x20 load the net map list first, 0x80 only
	 * 3D maps.
	 */
	public static synchronized MapDescriptorBase[] getMaps(int mask, StringBuffer err) throws Exception {
		if ((mask & 0x20) != 0) {
			MapLoader.loadNetMaps(err);
		}
		if (sMaps == null && (mask & 4) == 0) {
			sMaps = MapDescriptorBase.loadRS(1);
			if (sMaps.length == 0) {
				mask |= 4;
			}
		}
		if ((mask & 4) != 0) {
			sMaps = reload(err, (mask & 0x20) != 0);
		}
		Vector v = new Vector();
		for (int i = 0; i < sMaps.length; i++) {
			MapDescriptorBase m = sMaps[i];
			int kind = (m instanceof MapAtlas) ? 2 : 1;
			if ((mask & kind) != 0 && ((mask & 0x80) == 0 || (m.mType & 0x10) != 0)) {
				v.addElement(m);
			}
		}
		return convert(v);
	}

	private static MapDescriptorBase[] reload(StringBuffer err, boolean online) throws Exception {
		Vector atlasFiles = new Vector();
		MapDescriptorBase[] maps = MapDescriptor.reload(
				Application.getInstance().getDirectory(Application.DIR_MAPS), err, atlasFiles, online);
		Vector all = new Vector();
		Vector atlasDirs = new Vector();
		for (int i = 0; i < atlasFiles.size(); i++) {
			String fn = (String) atlasFiles.elementAt(i);
			try {
				MapAtlas a = new MapAtlas(fn);
				all.addElement(a);
				atlasDirs.addElement(a.mMapPath);
			} catch (Exception e) {
				Log.logErrorNoUi("0058 MapAtlas.reload() " + fn, e);
				if (err != null) {
					err.append("\n\n" + e.getMessage());
				}
			}
		}
		// the levels of an atlas are listed only within the atlas
		for (int i = 0; i < maps.length; i++) {
			boolean inAtlas = false;
			for (int j = 0; j < atlasDirs.size() && !inAtlas; j++) {
				inAtlas = maps[i].mMapPath != null && maps[i].mMapPath.startsWith((String) atlasDirs.elementAt(j));
			}
			if (!inAtlas) {
				all.addElement(maps[i]);
			}
		}
		MapDescriptorBase[] ret = convert(all);
		MapDescriptorBase.saveRS(1, ret);
		return ret;
	}

	/** Hash of the map set on the storage: the names of the map folders and manifests found. */
	public static int getMapsHash() {
		int h = 0;
		try {
			String root = Application.getInstance().getDirectory(Application.DIR_MAPS);
			h = hashDir(root, 3);
			String net = MapLoader.getLocalMapPath();
			if (net != null) {
				h = h * 31 + hashDir(net, 3);
			}
		} catch (Exception e) {
			Log.logErrorNoUi("getMapsHash", e);
		}
		return h;
	}

	private static int hashDir(String url, int depth) throws Exception {
		int h = 0;
		javax.microedition.io.file.FileConnection fc = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector
				.open(url, javax.microedition.io.Connector.READ);
		try {
			if (fc.exists() && fc.isDirectory()) {
				java.util.Enumeration en = fc.list("*", true);
				while (en.hasMoreElements()) {
					String n = en.nextElement().toString();
					if (n.endsWith(".mf")) {
						h = h * 31 + (url + n).hashCode();
					} else if (n.endsWith("/") && depth > 0) {
						h = h * 31 + hashDir(url + n, depth - 1);
					}
				}
			}
		} finally {
			fc.close();
		}
		return h;
	}

	public static MapDescriptorBase getMap(String id) throws Exception {
		MapDescriptorBase[] maps = getMaps(3);
		for (int i = 0; i < maps.length; i++) {
			if (maps[i].getMapId().equals(id)) {
				return maps[i];
			}
		}
		return null;
	}

	public static MapDescriptorBase[] filterMaps(MapDescriptorBase[] maps, Coordinate c) {
		Vector v = new Vector();
		for (int i = 0; maps != null && c != null && i < maps.length; i++) {
			if (maps[i].containsPosition(c) != null) {
				v.addElement(maps[i]);
			}
		}
		return convert(v);
	}

	/**
	 * Another 2D map that contains the point, an atlas set to its level nearest to the scale of
	 * the current map; null if there is none.
	 */
	public static MapDescriptorBase findNextMap(MapDescriptor current, Coordinate c, MapDescriptorBase[] maps) {
		MapDescriptorBase[] found = filterMaps(maps, c);
		for (int i = 0; i < found.length; i++) {
			MapDescriptorBase m = found[i];
			if ((m.mType & 0x10) != 0 || (current != null && m.getMapDescriptor().equals(current))) {
				continue;
			}
			if (m instanceof MapAtlas && current != null) {
				MapAtlas a = (MapAtlas) m;
				int best = 0;
				double bestDiff = Double.MAX_VALUE;
				for (int l = 0; l < a.size(); l++) {
					double d = Math.abs(Math.log(current.getDiff(a.getMapDescriptor(l))));
					if (d < bestDiff && a.getMapDescriptor(l).containsPosition(c) != null) {
						bestDiff = d;
						best = l;
					}
				}
				a.setCurrentMapIdx(best);
			}
			return m;
		}
		return null;
	}

	public static MapDescriptorBase findMapByNickname(MapDescriptorBase[] maps, String nickname) {
		for (int i = 0; maps != null && i < maps.length; i++) {
			if (maps[i].mMapNickName.equals(nickname)) {
				return maps[i];
			}
		}
		return null;
	}
}
