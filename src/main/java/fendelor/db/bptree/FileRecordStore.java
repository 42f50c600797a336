package fendelor.db.bptree;

/** File-backed record stores; the app uses only the static reset. */
public class FileRecordStore {

	public static void initStatic() {
	}
}
