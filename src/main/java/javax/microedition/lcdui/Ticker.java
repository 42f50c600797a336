/*
 * Holds the text of a ticker, returned unchanged by getString.
 */
package javax.microedition.lcdui;

public class Ticker {
	private String mText;

	public Ticker(String str) {
		mText = str;
	}

	public String getString() {
		return mText;
	}
}
