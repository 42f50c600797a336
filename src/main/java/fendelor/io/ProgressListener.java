package fendelor.io;

public interface ProgressListener {
	/** percent of the current transfer; 0 or 100 and above when it is done. */
	public void onStatusChanged(int percent);
}
