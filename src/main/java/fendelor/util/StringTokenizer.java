package fendelor.util;

/** The tokenizer the code uses in place of the one missing on J2ME. */
public class StringTokenizer extends java.util.StringTokenizer {

	public StringTokenizer(String str) {
		super(str);
	}

	public StringTokenizer(String str, String delims) {
		super(str, delims);
	}

	public StringTokenizer(String str, String delims, boolean returnDelims) {
		super(str, delims, returnDelims);
	}
}
