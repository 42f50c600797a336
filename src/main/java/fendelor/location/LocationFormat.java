package fendelor.location;

import fendelor.util.Format;

/**
 * Shows a position (an ILocation or a Coordinate) in the coordinate format of the settings.
 */
public class LocationFormat extends Format {

	public String parseObject(Object obj) {
		if (obj instanceof ILocation) {
			ILocation l = (ILocation) obj;
			return l.hasLocation() ? l.getLocation().toString() : Coordinate.NOT_DEF;
		}
		return obj == null ? "" : obj.toString();
	}
}
