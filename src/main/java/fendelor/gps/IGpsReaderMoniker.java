package fendelor.gps;

/**
 * A GPS device that was found, and that a reader can be made for.
 */
public interface IGpsReaderMoniker {

	String getDeviceName();

	IGpsReader createReader() throws Exception;
}
