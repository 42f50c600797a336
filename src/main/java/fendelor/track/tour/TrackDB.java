package fendelor.track.tour;

/**
 * The tour types (as StatisticGeneralSettings.TYPE_*): their names and icons.
 */
public class TrackDB {
	private static final String[] TYPES = { "Wandern", "Biken" };

	public static String getTypeIcon(int type) {
		return "track.png";
	}

	public static String getTypeString(int type) {
		return type >= 0 && type < TYPES.length ? TYPES[type] : TYPES[0];
	}
}
