package fendelor.util;

/** An application error whose message may hold one "@", replaced by a variable. */
public class WmException extends Exception {

	public WmException(String msg) {
		super(msg);
	}

	public WmException(String msg, String var) {
		super(StringHelper.replaceVariables(msg, new String[] { var }));
	}
}
