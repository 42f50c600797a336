/*
 * A Vector of found device monikers. getDeviceNames returns their names in element order, so a
 * picked index i selects element i.
 */
package fendelor.gps;

import java.util.Vector;

/**
 * The GPS devices found, as IGpsReaderMoniker.
 */
public class GpsReaderMonikerList extends Vector {

	public String[] getDeviceNames() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((IGpsReaderMoniker) elementAt(i)).getDeviceName();
		}
		return names;
	}
}
