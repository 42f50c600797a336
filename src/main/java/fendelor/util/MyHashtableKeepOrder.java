package fendelor.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A Hashtable whose keys() and elements() follow the order in which the keys were first put. */
public class MyHashtableKeepOrder extends Hashtable {

	private Vector mKeys = new Vector();

	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		if (old == null) {
			mKeys.addElement(key);
		}
		return old;
	}

	public synchronized Object remove(Object key) {
		mKeys.removeElement(key);
		return super.remove(key);
	}

	public synchronized void clear() {
		mKeys.removeAllElements();
		super.clear();
	}

	public synchronized Enumeration keys() {
		return ((Vector) mKeys.clone()).elements();
	}

	public synchronized Enumeration elements() {
		Vector v = new Vector();
		for (int i = 0; i < mKeys.size(); i++) {
			v.addElement(get(mKeys.elementAt(i)));
		}
		return v.elements();
	}
}
