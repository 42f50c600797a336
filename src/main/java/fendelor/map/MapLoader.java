package fendelor.map;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.apps.common.Application;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.NetContentLoader;
import fendelor.location.Coordinate;
import fendelor.track.Track;
import fendelor.util.Log;
import fendelor.util.VectorNS;

/**
 * Net maps: their local folder (<app>/net/), the net map list and tile downloads ahead of use.
 * The list "maps.txt" names the manifests of the net maps relative to the net folder, one per
 * line (e.g. "osm/atlas.mf", "osm/z0/map.mf").
 */
public class MapLoader {
	public static final String NET_MAP_LIST = "maps.txt";
	private static Vector sNetMapDirs = new Vector();

	/** @return the folder of the net maps, "<app>/net/", or null */
	public static String getLocalMapPath() {
		try {
			String maps = Application.getInstance().getDirectory(Application.DIR_MAPS);
			if (maps.endsWith("/")) {
				maps = maps.substring(0, maps.length() - 1);
			}
			return maps.substring(0, maps.lastIndexOf('/') + 1) + "net/";
		} catch (Exception e) {
			return null;
		}
	}

	/** Loads the net map list and the manifests it names into the net folder. */
	static void loadNetMaps(StringBuffer err) {
		String root = getLocalMapPath();
		if (root == null) {
			return;
		}
		try {
			FileIo.createDirectory(root);
			byte[] list = NetContentLoader.getInstance().downloadFile(root + NET_MAP_LIST, 0, 0);
			if (list == null) {
				return;
			}
			Vector dirs = new Vector();
			String[] lines = new String(list, "UTF-8").split("\n");
			for (int i = 0; i < lines.length; i++) {
				String fn = lines[i].trim();
				if (fn.length() == 0 || fn.startsWith("#")) {
					continue;
				}
				int k = fn.indexOf('/');
				if (k > 0 && !dirs.contains(fn.substring(0, k + 1))) {
					dirs.addElement(fn.substring(0, k + 1));
				}
				// the folders of the manifest are created one by one
				for (int j = fn.indexOf('/'); j > 0; j = fn.indexOf('/', j + 1)) {
					if (!FileIo.exists(root + fn.substring(0, j + 1))) {
						FileIo.createDirectory(root + fn.substring(0, j + 1));
					}
				}
				if (NetContentLoader.getInstance().downloadFile(root + fn, 0, 0) == null && err != null) {
					err.append("\n" + fn);
				}
			}
			sNetMapDirs = dirs;
		} catch (Exception e) {
			Log.logErrorNoUi("0066 Net map list", e);
			if (err != null) {
				err.append("\n" + e.getMessage());
			}
		}
	}

	/** @return a folder in the net folder that the last net map list no longer names, or null */
	public static String getUnusedMapsPath() {
		Vector v = getUnusedMaps();
		return v.size() > 0 ? (String) v.elementAt(0) : null;
	}

	public static void deleteUnusedMaps() {
		Vector v = getUnusedMaps();
		for (int i = 0; i < v.size(); i++) {
			try {
				FileIo.delete((String) v.elementAt(i), true);
			} catch (Exception e) {
				Log.logErrorNoUi("0034 Delete file failed!", e);
			}
		}
	}

	private static Vector getUnusedMaps() {
		Vector ret = new Vector();
		String root = getLocalMapPath();
		if (root == null || sNetMapDirs.size() == 0) {
			return ret;
		}
		try {
			FileConnection fc = (FileConnection) Connector.open(root, Connector.READ);
			try {
				if (fc.exists() && fc.isDirectory()) {
					Enumeration en = fc.list("*", true);
					while (en.hasMoreElements()) {
						String n = en.nextElement().toString();
						if (n.endsWith("/") && !sNetMapDirs.contains(n)) {
							ret.addElement(root + n);
						}
					}
				}
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			Log.logErrorNoUi("getUnusedMaps", e);
		}
		return ret;
	}

	/** The folder of the tile files of a map, ending with '/'. */
	static String getTilePath(MapDescriptor d) {
		String p = d.mMapPath + d.getDetail().mMapPath;
		return p.endsWith("/") ? p : p + "/";
	}

	/**
	 * Downloads the missing tiles of a net map; cols and rows are tile indices. Stops at an abort
	 * (HttpConnectionEx.mBreak) and returns the number of tiles handled.
	 */
	static int loadTiles(MapDescriptor d, Vector tiles, ProgressCallback cb) {
		String path = getTilePath(d);
		int ver = d.getDetail().mMapVersion;
		int i = 0;
		for (; i < tiles.size(); i++) {
			int[] cr = (int[]) tiles.elementAt(i);
			String fn = d.getDetail().getImageName(path, cr[0], cr[1]);
			try {
				if (fn.indexOf("/navbr/net/") > 0 && !FileIo.exists(fn)) {
					NetContentLoader.getInstance().downloadFile(fn, 0, ver);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Log.logErrorNoUi("Tile " + fn, e);
			}
			if (cb != null && !cb.progress(i + 1, tiles.size())) {
				break;
			}
		}
		return i;
	}

	interface ProgressCallback {
		/** @return false to stop */
		boolean progress(int done, int all);
	}

	private static void addTile(Vector tiles, MapDescriptor d, int col, int row) {
		MapDescriptor.Details det = d.getDetail();
		if (col < 0 || row < 0 || col >= det.mTiledColumns || row >= det.mTiledRows) {
			return;
		}
		for (int i = 0; i < tiles.size(); i++) {
			int[] t = (int[]) tiles.elementAt(i);
			if (t[0] == col && t[1] == row) {
				return;
			}
		}
		tiles.addElement(new int[] { col, row });
	}

	/**
	 * Downloads in the background the tiles of an atlas level along a track: the tile of each
	 * track point and, with neighbours, the tiles around it; at most maxTiles tiles.
	 *
	 * @return true when a download was started
	 */
	public static boolean downloadTrackTiledsAsync(MapAtlas atlas, int level, Track track,
			boolean neighbours, final int maxTiles) {
		if (atlas == null || track == null || level < 0 || level >= atlas.size()) {
			return false;
		}
		final MapDescriptor d = atlas.getMapDescriptor(level);
		final Vector tiles = new Vector();
		VectorNS points = track.getTrackPoints();
		MapDescriptor.Details det = d.getDetail();
		for (int i = 0; i < points.size() && tiles.size() < maxTiles; i++) {
			Coordinate c = (Coordinate) points.elementAt(i);
			int[] xy = d.containsPosition(c);
			if (xy == null) {
				continue;
			}
			int col = det.toCol(xy[0]);
			int row = det.toRow(xy[1]);
			int n = neighbours ? 1 : 0;
			for (int dc = -n; dc <= n; dc++) {
				for (int dr = -n; dr <= n; dr++) {
					addTile(tiles, d, col + dc, row + dr);
				}
			}
		}
		if (tiles.size() == 0) {
			return false;
		}
		new Thread() {
			public void run() {
				loadTiles(d, tiles, null);
			}
		}.start();
		return true;
	}
}
