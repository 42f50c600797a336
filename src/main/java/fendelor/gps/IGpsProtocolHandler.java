package fendelor.gps;

import java.io.IOException;

import fendelor.protocol.ProtocolLightWeightException;

/**
 * Turns the data of a reader into positions.
 */
public interface IGpsProtocolHandler {

	void setReader(IGpsReader reader) throws IOException;

	IGpsInformation readGpsInformation() throws IOException, ProtocolLightWeightException;
}
