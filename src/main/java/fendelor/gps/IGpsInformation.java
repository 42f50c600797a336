package fendelor.gps;

import fendelor.location.ILocation;

/**
 * A position read from a GPS receiver; tells which sentence the read completed.
 */
public interface IGpsInformation extends ILocation {

	boolean isNewGpRmc();

	boolean isNewGpGga();
}
