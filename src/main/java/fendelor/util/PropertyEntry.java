package fendelor.util;

/** One property of PropertyManagerMe: its value, its record id (-1 = not stored yet) and its type info. */
class PropertyEntry {
	String mString;
	int mIndex;
	PropertyTypeInfo mTypeInfo;

	PropertyEntry(String value, int recordId) {
		mString = value;
		mIndex = recordId;
	}

	PropertyEntry(PropertyTypeInfo typeInfo) {
		mString = null;
		mIndex = -1;
		mTypeInfo = typeInfo;
	}
}
