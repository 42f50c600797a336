package fendelor.util;

import java.util.Vector;

/** Text helpers. */
public class StringHelper {

	/** Each '@' in fmt in turn becomes the next variable; '@'s past the last variable stay. */
	public static String replaceVariables(String fmt, String[] vars) {
		StringBuffer sb = new StringBuffer();
		int v = 0;
		for (int i = 0; i < fmt.length(); i++) {
			char c = fmt.charAt(i);
			if (c == '@' && vars != null && v < vars.length) {
				sb.append(vars[v++]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Splits at sep into at most max_parts parts; the last part keeps the rest. */
	public static String[] split(String str, char sep, int max_parts) {
		Vector parts = new Vector();
		int start = 0;
		int idx;
		while (parts.size() < max_parts - 1 && (idx = str.indexOf(sep, start)) >= 0) {
			parts.addElement(str.substring(start, idx));
			start = idx + 1;
		}
		parts.addElement(str.substring(start));
		String[] ret = new String[parts.size()];
		parts.copyInto(ret);
		return ret;
	}

	/** Splits at the first sep into name and value; without sep the result has one part. */
	public static String[] split2(String str, char sep) {
		return split(str, sep, 2);
	}

	public static String ensureSlashAtTheEnd(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	public static byte[] hex2bytes(String hex) {
		hex = hex.trim();
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	public static String bytes2hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 15, 16));
			sb.append(Character.forDigit(bytes[i] & 15, 16));
		}
		return sb.toString();
	}
}
