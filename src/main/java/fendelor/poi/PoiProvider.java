/*
 * Keeps waypoints and returns those near a position. storePoi appends a storeable point to the
 * file, or keeps a non-storeable one in mTemporary, on an Executor task; getPois returns all
 * temporary points plus the stored ones inside the radius of the search mode property, loading the
 * file lazily into mStored. Both work under the provider's lock, and an append or
 * enforceReloadPois clears mStored so the next getPois rereads the file.
 */
package fendelor.poi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import fendelor.apps.common.Application;
import fendelor.apps.common.IPoi;
import fendelor.lang.StringTable;
import fendelor.location.Coordinate;
import fendelor.track.TrackPoint;
import fendelor.apps.navBrowser.NavBrowserDirectoryManager;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

/**
 * The global waypoint store: pois/pois.txt, one point a line "lat;lon;alt;text". Points that are
 * not storeable (shown from an NMS) stay in memory until the next start.
 */
public class PoiProvider implements IPoi {

	public static final String PROPERTY_SEARCH_MODE = "wp search";

	public static final String POI_FILE = "pois.txt";

	/** Radius in km for the "Suchumkreis" choices Aus, Nur vom Track, 10km, 20km, 50km. */
	private static final int[] SEARCH_KM = { 0, 0, 10, 20, 50 };

	private static PoiProvider mInstance;

	private Vector mTemporary = new Vector();

	/**
	 * Null means not loaded yet; getPois fills it.
	 */
	private Vector mStored = null;

	public static synchronized PoiProvider getInstance() {
		if (mInstance == null) {
			// The first call also registers the search mode property with default "2", which is 10
			// km; a failure there is logged and the provider is still returned.
			mInstance = new PoiProvider();
			try {
				PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_SEARCH_MODE, "2", new PropertyTypeInfo(PropertyTypeInfo.GRP_WAYPOINT, PropertyTypeInfo.TYPE_INTEGER, 0, StringTable.mWaypoints_SearchMode_Description, new PropertyValidatorChoice(StringTable.mWaypoints_SearchMode_Values), StringTable.mWaypoints_SearchMode));
			} catch (Exception e) {
				Log.logErrorNoUi("PoiProvider", e);
			}
		}
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
	}

	private File getFile() throws Exception {
		return NavBrowserDirectoryManager.toFile(Application.getInstance().getDirectory(Application.DIR_POIS) + POI_FILE);
	}

	public synchronized void enforceReloadPois() {
		mStored = null;
	}

	public void storePoi(final TrackPoint tp, final Runnable callback) {
		Executor.exec(new Runnable() {
			public void run() {
				try {
					synchronized (PoiProvider.this) {
						if (tp.isNotStoreable()) {
							mTemporary.addElement(tp);
						} else {
							// Opened in append mode, so earlier points stay in the file.
							FileWriter w = new FileWriter(getFile(), true);
							String txt = tp.getMetaInfoText();
							// Newlines in the text become spaces so each point stays on one line.
							w.write(tp.getLatitude() + ";" + tp.getLongitude() + ";" + tp.getAltitude() + ";" + (txt == null ? "" : txt.replace('\n', ' ')) + "\n");
							w.close();
							mStored = null;
						}
					}
					// Runs after the lock is released, and only when storing did not throw.
					if (callback != null) {
						callback.run();
					}
				} catch (Exception e) {
					Log.logErrorNoUi("0033 Add point failed!", e);
				}
			}
		});
	}

	private Vector load() throws Exception {
		Vector v = new Vector();
		File f = getFile();
		if (f.exists()) {
			BufferedReader r = new BufferedReader(new FileReader(f));
			String line;
			while ((line = r.readLine()) != null) {
				// The limit of 4 keeps later semicolons in the text: "48.1;11.5;520.0;Hut; north"
				// gives the text "Hut; north".
				String[] p = line.split(";", 4);
				// Lines with fewer fields are skipped.
				if (p.length == 4) {
					// A bad number throws out of load; getPois logs it and returns only the
					// temporary points, and mStored stays null so the next call tries again.
					Coordinate c = new Coordinate(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Float.parseFloat(p[2]));
					v.addElement(new TrackPoint(c, p[3], null));
				}
			}
			r.close();
		}
		return v;
	}

	public synchronized TrackPoint[] getPois(Coordinate center) {
		Vector ret = new Vector();
		for (int i = 0; i < mTemporary.size(); i++) {
			ret.addElement(mTemporary.elementAt(i));
		}
		try {
			// The mode is taken modulo the table length, e.g. mode 2 or 7 gives 10 km.
			int km = SEARCH_KM[PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_SEARCH_MODE) % SEARCH_KM.length];
			// Modes 0 and 1 give 0 km, and a null center skips the file too; then only temporary
			// points are returned.
			if (km > 0 && center != null) {
				if (mStored == null) {
					mStored = load();
				}
				for (int i = 0; i < mStored.size(); i++) {
					TrackPoint tp = (TrackPoint) mStored.elementAt(i);
					// A 10 km radius takes points whose distance to center is at most 10000.
					if (center.distance(tp) <= km * 1000) {
						ret.addElement(tp);
					}
				}
			}
		} catch (Exception e) {
			Log.logErrorNoUi("Load POIs failed!", e);
		}
		TrackPoint[] arr = new TrackPoint[ret.size()];
		ret.copyInto(arr);
		return arr;
	}
}
