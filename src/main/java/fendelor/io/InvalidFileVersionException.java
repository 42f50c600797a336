package fendelor.io;

/**
 * The server's copy of a file has another version than the map asks for.
 */
public class InvalidFileVersionException extends Exception {

	public InvalidFileVersionException(String msg) {
		super(msg);
	}
}
