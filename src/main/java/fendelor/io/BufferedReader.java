package fendelor.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads UTF-8 text lines from a stream.
 */
public class BufferedReader extends java.io.BufferedReader {

	public BufferedReader(InputStream in) {
		super(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
