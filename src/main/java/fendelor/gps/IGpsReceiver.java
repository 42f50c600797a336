package fendelor.gps;

import fendelor.location.ILocation;

/**
 * A GPS receiver with its own connection.
 */
public interface IGpsReceiver {

	void connect(int mode) throws Exception;

	void disconnect() throws Exception;

	boolean isConnected();

	ILocation getLastKnownLocation();

	void dbgSetProperty(String property_name, Object property_value);
}
