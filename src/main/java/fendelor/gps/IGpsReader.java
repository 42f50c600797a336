package fendelor.gps;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data source of a GPS receiver. It is stored (serialised) as the last used device, so it
 * opens its connection on the first getInputStream.
 */
public interface IGpsReader extends java.io.Serializable {

	InputStream getInputStream() throws IOException;

	void close() throws IOException;
}
