package fendelor.track.tour;

import java.io.InputStream;

import fendelor.io.FileDB;

/**
 * A tour package (.pk in the touren folder). Its entry "tour.mf" holds "key=value" lines; the
 * line "free=true" makes the tour free, any other tour needs the map licence.
 */
public class TrackItem {
	private boolean mFree;

	/**
	 * @param trackDir the directory of a track: ".../x.pk/" inside a package; a track outside a
	 *            package is the user's own and free.
	 */
	public TrackItem(String trackDir) throws Exception {
		int p = trackDir.indexOf(FileDB.PACKAGE_STR);
		if (p < 0) {
			mFree = true;
		} else {
			load(trackDir.substring(0, p + FileDB.PACKAGE_STR.length()));
		}
	}

	public TrackItem(String pkPath, String name) throws Exception {
		load(pkPath);
	}

	private void load(String pkPath) throws Exception {
		InputStream in = null;
		try {
			in = FileDB.getFile(pkPath + "/tour.mf", null, FileDB.PACKAGE_MODE);
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			mFree = sb.toString().indexOf("free=true") >= 0;
		} catch (Exception ex) {
			mFree = false;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public boolean isFreeTour() {
		return mFree;
	}
}
