/*
 * Keeps a track's points in a VectorNS and moves them to and from a text file. load reads NAME,
 * TYPE and DOC header lines, SEGMENT markers and point lines of up to three '|' fields. mSaved,
 * mFileStarted and mRewrite decide whether saveFinish appends only the new points or save rewrites
 * the whole file. The listener from getLocationListener turns GPS fixes into points through
 * recordLocation, which throttles by distance and time and autosaves. Once a map descriptor is
 * set, points added or inserted get their pixel position from it.
 */
package fendelor.track;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import fendelor.io.FileDB;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.map.MapDescriptor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

/**
 * A track: its points (waypoints are the points with a title), read from and written to a .trk
 * file (see "Track files" in README.md), and the recorder that adds points from GPS fixes.
 * A track without a name (the spur, a destination) is never saved.
 */
public class Track {
	/**
	 * Appended to a bare name in getPath and stripped from the NAME header in save.
	 */
	public static final String EXTENSION = ".trk";

	public TrackPoint mCurrentViewTrackPoint;
	/**
	 * Read from the TYPE header; load accepts only 0 or 1.
	 */
	public int mTypeIdx;
	public boolean mHandMade;
	public boolean mEditable;

	private String mName;
	private String mPath;
	private String mDocUrl;
	private VectorNS mPoints = new VectorNS();
	/** Points already in the file; only the ones after them are appended. */
	private int mSaved;
	/** The file holds this track's header, so points can be appended. */
	private boolean mFileStarted;
	/**
	 * Set by inserting or deleting a point, since the lines before mSaved then no longer match the
	 * list. It forces saveFinish to rewrite the whole file.
	 */
	private boolean mRewrite;
	/**
	 * Pending flag: the next point added is marked as starting a new segment.
	 */
	private boolean mNewSegment;
	private boolean mAutoSave;
	private long mLastSave;
	/**
	 * 0 means no limit; above 0, addTrackPoint drops the oldest point once the count exceeds it.
	 */
	private int mMaxPoints;
	private MapDescriptor mDesc;
	/**
	 * Updated on every fix, even when no point is stored.
	 */
	private TrackPoint mCurrentRec;
	/**
	 * Created once, so getLocationListener hands out the same object on each call.
	 */
	private ILocationListener mListener;

	/**
	 * Builds an empty track without touching any file. A null name makes save throw and saveFinish
	 * do nothing.
	 */
	public Track(boolean record, String name) {
		mName = name;
	}

	/**
	 * Loads the track; a name with '/' is a file url, else the file "name.trk" in the tracks
	 * folder. A recording track whose file does not exist yet starts empty.
	 */
	public Track(boolean record, String name, boolean fullPath) throws Exception {
		this(record, name);
		String path = getPath();
		// Checked in this order: a package track is read through FileDB, and an existing file is
		// read and marked as started so later saves can append. Otherwise a recording track starts
		// empty and its first saveFinish writes the whole file, while a non-recording track
		// throws.
		if (isLicTrack()) {
			load(FileDB.getFile(path, null, FileDB.PACKAGE_MODE));
		} else if (new File(toFile(path)).exists()) {
			load(new java.io.FileInputStream(toFile(path)));
			mFileStarted = true;
		} else if (!record) {
			throw new Exception("0096 Open track failed! " + path);
		}
	}

	static String toFile(String url) {
		return url.startsWith("file://") ? url.substring(7) : url;
	}

	private String getPath() throws Exception {
		if (mPath == null) {
			// Computed once and cached. A name "Walk" becomes the tracks folder plus "Walk.trk".
			mPath = mName.indexOf('/') >= 0 ? mName : TrackManagementDialog.getTracksDir() + mName + EXTENSION;
		}
		return mPath;
	}

	private void load(InputStream in) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// SEGMENT only sets the flag, so it marks the next point line as a segment start.
				if (line.equals("SEGMENT")) {
					startSegment();
				} else if (line.indexOf('=') > 0) {
					String key = line.substring(0, line.indexOf('='));
					String val = line.substring(line.indexOf('=') + 1);
					// Header lines are allowed only before the first point; any KEY=value line
					// after one throws. NAME is accepted but ignored, since the name comes from
					// the constructor.
					if (mPoints.size() > 0) {
						throw new Exception(StringHelper.replaceVariables("0089 Illegal token in start section \"@\"", new String[] { line }));
					} else if (key.equals("TYPE")) {
						mTypeIdx = Integer.parseInt(val.trim());
						if (mTypeIdx < 0 || mTypeIdx > 1) {
							throw new Exception(StringHelper.replaceVariables("0085 Track::checkType(@) Invalid Type!", new String[] { val }));
						}
					} else if (key.equals("DOC")) {
						mDocUrl = val;
					} else if (!key.equals("NAME")) {
						throw new Exception(StringHelper.replaceVariables("0089 Illegal token in start section \"@\"", new String[] { line }));
					}
				} else {
					// Split into at most three parts: coordinates, title and document url. Missing
					// parts are passed as null.
					String[] p = StringHelper.split(line, '|', 3);
					addTrackPoint(TrackPoint.parse(p[0], p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null));
				}
			}
		} finally {
			r.close();
		}
		// Everything loaded is already in the file, so appends start after it. A trailing SEGMENT
		// with no point after it is dropped.
		mSaved = mPoints.size();
		mNewSegment = false;
	}

	public static Track getAutoSpurTrack() {
		Track t = new Track(true, null);
		try {
			// Any error leaves mMaxPoints at 0, which means no limit.
			t.mMaxPoints = PropertyManagerMe.getInstance().getPropertyInt(TrackManagementDialog.PROPERTY_SPUR_LENGTH);
		} catch (Exception ex) {
		}
		return t;
	}

	/** Moves all points of from to the end of to. */
	public static void transferPoints(Track from, Track to) {
		// The points go through addTrackPoint, so the target's segment flag, pixel positions and
		// point limit apply to them. The source ends up empty.
		Object[] ps = from.mPoints.getAllElements();
		int n = from.mPoints.size();
		for (int i = 0; i < n; i++) {
			to.addTrackPoint((TrackPoint) ps[i]);
		}
		from.mPoints.removeAllElements();
	}

	public static void fillPixelPos(TrackPoint tp, MapDescriptor desc) {
		tp.mDesc = desc;
		// A point whose pixel position is already set goes through setPixelXYPos. Otherwise the
		// descriptor converts its coordinates. A null descriptor only clears tp.mDesc.
		if (desc != null && tp.mPixelSet) {
			tp.setPixelXYPos(tp.mPixelPosX, tp.mPixelPosY);
		} else if (desc != null) {
			int[] xy = desc.toXyPoint(tp);
			tp.mPixelPosX = xy[0];
			tp.mPixelPosY = xy[1];
		}
	}

	public String getName() {
		return mName;
	}

	/** The folder of the track file (a url ending in "/"). */
	public String getTrackDirectory() {
		String n = mPath != null ? mPath : mName;
		return n == null ? null : n.substring(0, n.lastIndexOf('/') + 1);
	}

	public String getFullPathDocumentUrl() {
		// The DOC header is relative to the track's folder.
		return mDocUrl == null ? null : getTrackDirectory() + mDocUrl;
	}

	public boolean isLicTrack() {
		return mName != null && mName.indexOf(FileDB.PACKAGE_STR) > 0;
	}

	public boolean isSinglePoint() {
		return mPoints.size() <= 1;
	}

	public int getTrackPointCount() {
		return mPoints.size();
	}

	public int getPointCount() {
		return mPoints.size();
	}

	public TrackPoint getTrackPoint(int nr) {
		if (nr < 0 || nr >= mPoints.size()) {
			throw new IndexOutOfBoundsException(StringHelper.replaceVariables("0086 getTrackPoint(nr=@) argument out of range, max:  @", new String[] { nr + "", mPoints.size() + "" }));
		}
		return (TrackPoint) mPoints.elementAt(nr);
	}

	public VectorNS getTrackPoints() {
		// Returns the internal vector itself. Changes made through it do not set mRewrite.
		return mPoints;
	}

	public VectorNS getSmartTrackPoints() {
		return mPoints;
	}

	/** The points with a title. */
	public VectorNS getWayPoints() {
		// Rebuilt on every call, so getWayPointCount and getWayPoint each scan all points.
		VectorNS v = new VectorNS();
		Object[] ps = mPoints.getAllElements();
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			if (((TrackPoint) ps[i]).hasMetaInfo()) {
				v.addElement(ps[i]);
			}
		}
		return v;
	}

	public int getWayPointCount() {
		return getWayPoints().size();
	}

	public TrackPoint getWayPoint(int nr) {
		VectorNS v = getWayPoints();
		return nr >= 0 && nr < v.size() ? (TrackPoint) v.elementAt(nr) : null;
	}

	/** The live GPS position of the recording, not yet a stored point. */
	public TrackPoint getCurrentRecTrackPoint() {
		return mCurrentRec;
	}

	public Coordinate getTopLeft() {
		return corner(true);
	}

	public Coordinate getBottomRight() {
		return corner(false);
	}

	private Coordinate corner(boolean topLeft) {
		int n = mPoints.size();
		if (n == 0) {
			return null;
		}
		// The top left has the largest latitude and the smallest longitude. Points (48, 11) and
		// (47, 12) give a top left of (48, 11) and a bottom right of (47, 12). The start values
		// -90/180 and 90/-180 are beaten by any real point.
		double lat = topLeft ? -90 : 90, lon = topLeft ? 180 : -180;
		for (int i = 0; i < n; i++) {
			TrackPoint tp = (TrackPoint) mPoints.elementAt(i);
			lat = topLeft ? Math.max(lat, tp.getLatitude()) : Math.min(lat, tp.getLatitude());
			lon = topLeft ? Math.min(lon, tp.getLongitude()) : Math.max(lon, tp.getLongitude());
		}
		return new Coordinate(lat, lon, Coordinate.NOT_SET_F);
	}

	/** Length in metres; no distance is counted across a segment break. */
	public double getTrackLength() {
		double d = 0;
		int n = mPoints.size();
		for (int i = 1; i < n; i++) {
			TrackPoint tp = (TrackPoint) mPoints.elementAt(i);
			if (!tp.isNewSegmentSeparator()) {
				d += ((TrackPoint) mPoints.elementAt(i - 1)).distanceWithoutAltitude(tp);
			}
		}
		return d;
	}

	public long getTrackDurationSeconds() {
		// Uses the first and last points with a time above 0, in list order. Times 0, 5000, 65000
		// ms give 60 s. With no timed point the result is 0.
		long first = 0, last = 0;
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			long t = ((TrackPoint) mPoints.elementAt(i)).mTime;
			if (t > 0) {
				if (first == 0) {
					first = t;
				}
				last = t;
			}
		}
		return (last - first) / 1000;
	}

	public void addTrackPoint(Coordinate c) {
		// A TrackPoint is stored as it is; any other Coordinate is wrapped without a title.
		TrackPoint tp = c instanceof TrackPoint ? (TrackPoint) c : new TrackPoint(c, null, null);
		// The first point of an empty track never starts a segment, and the flag is cleared either
		// way. A separator without a title gets TrackPoint.SEGMENT as its meta info.
		if (mNewSegment && mPoints.size() > 0) {
			tp.mNewSegment = true;
			if (tp.mMetaInfo == null) {
				tp.mMetaInfo = TrackPoint.SEGMENT;
			}
		}
		mNewSegment = false;
		if (mDesc != null) {
			fillPixelPos(tp, mDesc);
		}
		mPoints.addElement(tp);
		// Removes the oldest point: with a limit of 3, adding a fourth point drops the first.
		if (mMaxPoints > 0 && mPoints.size() > mMaxPoints) {
			mPoints.removeElement(mPoints.elementAt(0));
		}
	}

	public void addTrackPoint(Coordinate c, String meta) {
		addTrackPoint(new TrackPoint(c, meta, null));
	}

	public void addTrackPoint(Coordinate c, String meta, boolean storeable) {
		TrackPoint tp = new TrackPoint(c, meta, null);
		// A point that is not storeable is skipped by writePoints but kept in memory.
		tp.setNotStoreable(!storeable);
		addTrackPoint(tp);
	}

	public void insertTrackPoint(TrackPoint tp, int idx) {
		if (mDesc != null) {
			fillPixelPos(tp, mDesc);
		}
		Object[] ps = mPoints.getAllElements();
		int n = mPoints.size();
		VectorNS v = new VectorNS();
		// An idx from 0 to n - 1 puts tp before the point at that position; an idx of n or more
		// appends it after the loop.
		for (int i = 0; i < n; i++) {
			if (i == idx) {
				v.addElement(tp);
			}
			v.addElement(ps[i]);
		}
		mPoints.removeAllElements();
		for (int i = 0; i < v.size(); i++) {
			mPoints.addElement(v.elementAt(i));
		}
		if (idx >= n) {
			mPoints.addElement(tp);
		}
		// Positions already in the file shift, so only a full rewrite stays correct.
		mRewrite = true;
	}

	public void delTrackPoint(TrackPoint tp) {
		mPoints.removeElement(tp);
		mRewrite = true;
	}

	/** The next point added starts a new segment. */
	public void startSegment() {
		mNewSegment = true;
	}

	public void setMapDescriptor(MapDescriptor desc) {
		mDesc = desc;
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			fillPixelPos((TrackPoint) mPoints.elementAt(i), desc);
		}
		// The live recording point is converted too, so it is drawn at the right place.
		if (mCurrentRec != null) {
			fillPixelPos(mCurrentRec, desc);
		}
	}

	public void setCurrentDisplIdx(boolean inverse, int idx) {
		// Nothing in the code reads the display index back.
	}

	/** Gives the first and the last point the titles "Start" and "Ende" when they have none. */
	public void initStartEndSegment() {
		int n = mPoints.size();
		if (n > 1) {
			TrackPoint tp = (TrackPoint) mPoints.elementAt(0);
			if (!tp.hasMetaInfo()) {
				tp.setMetaInfo("Start");
			}
			tp = (TrackPoint) mPoints.elementAt(n - 1);
			if (!tp.hasMetaInfo()) {
				tp.setMetaInfo("Ende");
			}
		}
	}

	public void enabledAutoSave(boolean on) {
		mAutoSave = on;
		// Resets the timer, so time-based autosave counts from this moment.
		mLastSave = System.currentTimeMillis();
	}

	/** Writes the whole file. */
	public synchronized void save(int flags) throws Exception {
		if (mName == null) {
			throw new Exception("0087 Track.save() - track name == null!");
		}
		if (isLicTrack()) {
			throw new Exception("0088 Saving a track, which was loaded with preview is not allowed!");
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(toFile(getPath()), false), "UTF-8");
		try {
			String n = mName.substring(mName.lastIndexOf('/') + 1);
			w.write("NAME=" + (n.endsWith(EXTENSION) ? n.substring(0, n.length() - EXTENSION.length()) : n) + "\n");
			w.write("TYPE=" + mTypeIdx + "\n");
			if (mDocUrl != null) {
				w.write("DOC=" + mDocUrl + "\n");
			}
			writePoints(w, 0);
		} finally {
			w.close();
		}
		// After a full write every point is saved and the file holds a header, so later saves can
		// append.
		mFileStarted = true;
		mRewrite = false;
		mSaved = mPoints.size();
		mLastSave = System.currentTimeMillis();
	}

	private void writePoints(Writer w, int from) throws Exception {
		int n = mPoints.size();
		for (int i = from; i < n; i++) {
			TrackPoint tp = (TrackPoint) mPoints.elementAt(i);
			// Points that are not storeable leave no line, so a SEGMENT marker on such a point is
			// lost too.
			if (tp.mNotStoreable) {
				continue;
			}
			if (tp.isNewSegmentSeparator()) {
				w.write("SEGMENT\n");
			}
			w.write(tp.toFileString());
			if (tp.hasMetaInfo()) {
				String doc = tp.getMetaInfoDocumentUrl();
				// A point line is the coordinate text, then "|title", then "|doc" when there is a
				// document url.
				w.write("|" + tp.getMetaInfoText() + (doc != null ? "|" + doc : ""));
			}
			w.write("\n");
		}
	}

	/** Appends the points not yet written; errors are only logged. */
	public void saveAppend() {
		try {
			saveFinish();
		} catch (Exception ex) {
			Log.logErrorNoUi("0091 Autosave failed!", ex);
		}
	}

	public synchronized void saveFinish() throws Exception {
		if (mName == null) {
			return;
		}
		// Rewrites the whole file when it has no header yet, when points were inserted or deleted,
		// or when fewer points exist than were saved. Otherwise it appends from mSaved, and does
		// nothing when there is nothing new.
		if (!mFileStarted || mRewrite || mSaved > mPoints.size()) {
			save(0);
		} else if (mSaved < mPoints.size()) {
			Writer w = new OutputStreamWriter(new FileOutputStream(toFile(getPath()), true), "UTF-8");
			try {
				writePoints(w, mSaved);
			} finally {
				w.close();
			}
			mSaved = mPoints.size();
			mLastSave = System.currentTimeMillis();
		}
	}

	/**
	 * The recorder: adds a point per fix once it is at least "Trackpunkt alle XX Meter" from the
	 * last point and "Trackpunkt alle XX Sekunden" later, and autosaves a named track.
	 */
	public ILocationListener getLocationListener() {
		if (mListener == null) {
			mListener = new ILocationListener() {
				public void locationUpdated(LocationProvider provider, ILocation location) {
					if (location == null || !location.hasLocation()) {
						return;
					}
					try {
						recordLocation(location.getLocation());
					} catch (Exception ex) {
						Log.logErrorNoUi("Track record", ex);
					}
				}

				public int getPriority() {
					// The recorder listens with priority 2, while StatisticProvider uses 0.
					return 2;
				}
			};
		}
		return mListener;
	}

	private synchronized void recordLocation(Coordinate c) throws Exception {
		long now = System.currentTimeMillis();
		TrackPoint tp = new TrackPoint(c, null, null, now);
		if (mDesc != null) {
			fillPixelPos(tp, mDesc);
		}
		mCurrentRec = tp;
		PropertyManagerMe pm = PropertyManagerMe.getInstance();
		int n = mPoints.size();
		TrackPoint last = n > 0 ? (TrackPoint) mPoints.elementAt(n - 1) : null;
		// Stores the fix when it is the first point or a segment is pending. Otherwise it must
		// pass both thresholds: with 10 m and 5 s set, a fix 12 m away but 3 s later is not
		// stored.
		if (last == null || mNewSegment
				|| (last.distanceWithoutAltitude(tp) >= pm.getPropertyInt(TrackManagementDialog.PROPERTY_REC_METERS)
				&& now - last.mTime >= pm.getPropertyInt(TrackManagementDialog.PROPERTY_REC_SECONDS) * 1000L)) {
			addTrackPoint(tp);
		}
		// Autosave runs for a named track once enough unsaved points have gathered or enough
		// seconds have passed since the last save. Its errors are only logged.
		if (mAutoSave && mName != null && (mPoints.size() - mSaved >= pm.getPropertyInt(TrackManagementDialog.PROPERTY_AUTOSAVE_POINTS)
				|| now - mLastSave >= pm.getPropertyInt(TrackManagementDialog.PROPERTY_AUTOSAVE_SECONDS) * 1000L)) {
			saveAppend();
		}
	}
}
