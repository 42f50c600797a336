package fendelor.util;

/** One property of PropertyManagerMe: its value, its record id (-1 = not stored yet) and its type info. */
class PropertyEntry {
	String mValue;
	int mRecordId;
	PropertyTypeInfo mTypeInfo;

	PropertyEntry(String value, int recordId) {
		mValue = value;
		mRecordId = recordId;
	}

	PropertyEntry(PropertyTypeInfo typeInfo) {
		mValue = null;
		mRecordId = -1;
		mTypeInfo = typeInfo;
	}
}
