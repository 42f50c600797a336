package fendelor.util;

import java.util.Vector;

/** The code's vector: a Vector that also hands out its backing array and the stored equal element. */
public class VectorNS extends Vector {

	/** The backing array; only the first size() entries are valid. */
	public Object[] getAllElements() {
		return elementData;
	}

	/** Removes the element equal to obj and returns the stored one, or null if there is none. */
	public Object removeElementObject(Object obj) {
		int idx = indexOf(obj);
		if (idx < 0) {
			return null;
		}
		Object ret = elementData[idx];
		removeElementAt(idx);
		return ret;
	}
}
