package fendelor.track;

import fendelor.location.Coordinate;
import fendelor.map.MapDescriptor;
import fendelor.util.StringHelper;

/**
 * A point of a track: position, time, pixel position on the current map and meta info (title and
 * document of a waypoint, or the segment separator marker).
 */
public class TrackPoint extends Coordinate {
	/** mMetaInfo of the first point of a new segment that has no title. */
	static final Object SEGMENT = new Object();

	public int mPixelPosX;
	public int mPixelPosY;
	/** null, SEGMENT, or String[] {title, document url}. */
	public Object mMetaInfo;
	/** The point starts a new segment (mMetaInfo is never null then). */
	boolean mNewSegment;
	long mTime;
	boolean mNotStoreable;
	/** The pixel position was set before the point had a map; its coordinate follows it then. */
	boolean mPixelSet;
	MapDescriptor mDesc;

	public TrackPoint(Coordinate c, String metaText, String docUrl) {
		this(c, metaText, docUrl, 0L);
	}

	public TrackPoint(Coordinate c, String metaText, String docUrl, long timeMs) {
		super(c.getLatitude(), c.getLongitude(), c.getAltitude());
		mTime = timeMs;
		if (metaText != null || docUrl != null) {
			mMetaInfo = new String[] { metaText, docUrl };
		}
	}

	/**
	 * Parses the file form "lat,lon[,alt[,time]]".
	 */
	static TrackPoint parse(String str, String metaText, String docUrl) throws Exception {
		if (str == null) {
			throw new Exception("0101 TrackPoint - str==null");
		}
		String[] p = StringHelper.split(str.trim(), ',', 5);
		if (p == null || p.length == 0 || p[0].length() == 0) {
			throw new Exception(StringHelper.replaceVariables("0102 TrackPoint(\"@\") no part found!", new String[] { str }));
		}
		if (p.length < 2 || p.length > 4) {
			throw new Exception(StringHelper.replaceVariables("0103 Trackpoint - \"@\" not a vector with 2-4 dimensions!", new String[] { str }));
		}
		try {
			float alt = p.length > 2 && p[2].length() > 0 ? Float.parseFloat(p[2]) : NOT_SET_F;
			long time = p.length > 3 && p[3].length() > 0 ? Long.parseLong(p[3].trim()) : 0L;
			return new TrackPoint(new Coordinate(Double.parseDouble(p[0]), Double.parseDouble(p[1]), alt), metaText, docUrl, time);
		} catch (RuntimeException ex) {
			throw new Exception("0127 Ungültiger TrackPunkt! (string) " + str);
		}
	}

	/** The file form "lat,lon,alt,time". */
	String toFileString() {
		return getLatitude() + "," + getLongitude() + "," + getAltitude() + "," + mTime;
	}

	/** Squared pixel distance, capped so that it stays an int. */
	public int calcDis(TrackPoint tp) {
		long dx = mPixelPosX - tp.mPixelPosX;
		long dy = mPixelPosY - tp.mPixelPosY;
		long d = dx * dx + dy * dy;
		return d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
	}

	/** Moves the point to the pixel position, and its coordinate with it. */
	public void setPixelXYPos(int x, int y) {
		mPixelPosX = x;
		mPixelPosY = y;
		mPixelSet = mDesc == null;
		if (mDesc != null) {
			Coordinate c = mDesc.toCoordinate(x, y);
			if (c != null) {
				setLatitude(c.getLatitude());
				setLongitude(c.getLongitude());
			}
		}
	}

	public boolean hasMetaInfo() {
		return mMetaInfo instanceof String[];
	}

	public String getMetaInfoText() {
		return hasMetaInfo() ? ((String[]) mMetaInfo)[0] : null;
	}

	/** The document url, relative to the track's directory; null if none. */
	public String getMetaInfoDocumentUrl() {
		return hasMetaInfo() ? ((String[]) mMetaInfo)[1] : null;
	}

	public void setMetaInfo(String text) {
		mMetaInfo = text != null ? new String[] { text, getMetaInfoDocumentUrl() } : mNewSegment ? SEGMENT : null;
	}

	public boolean isNewSegmentSeparator() {
		return mNewSegment;
	}

	/** A point that is not stored (a POI only). */
	public void setNotStoreable(boolean notStoreable) {
		mNotStoreable = notStoreable;
	}

	public boolean isNotStoreable() {
		return mNotStoreable;
	}

	/** Item 0 is the text, item 1 the document url; null if the point has no meta info. */
	public String getMetaInfoItem(int idx) {
		return hasMetaInfo() ? ((String[]) mMetaInfo)[idx] : null;
	}
}
