package fendelor.util;

import java.util.Hashtable;

/** Key/value pairs read from a manifest, with typed and throwing getters. */
public class MyHashtable extends Hashtable {

	public String getString(String key) {
		Object o = get(key);
		return (o != null) ? o.toString() : null;
	}

	public String getThrow(String key) throws Exception {
		String s = getString(key);
		if (s == null) {
			throw new WmException("Key \"@\" not found!", key);
		}
		return s;
	}

	/** 0 when the key is missing or no number. */
	public int getInt(String key) {
		try {
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public int getIntThrow(String key) throws Exception {
		return Integer.parseInt(getThrow(key).trim());
	}
}
