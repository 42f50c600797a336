package javax.microedition.rms;

/**
 * The record ids of a store, in ascending order, as they were when enumerateRecords was called.
 */
public class RecordEnumeration {
	private final int[] mIds;
	private int mNext;

	RecordEnumeration(int[] ids) {
		mIds = ids;
	}

	public boolean hasNextElement() {
		return mNext < mIds.length;
	}

	public int nextRecordId() {
		return mIds[mNext++];
	}
}
