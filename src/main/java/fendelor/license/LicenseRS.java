package fendelor.license;

/** One licence record as the licence server grants it: content id and the remote key number. */
public class LicenseRS {
	public byte[] mContentId;
	public int mRemoteKeyNr;

	public LicenseRS(byte[] contentId, int remoteKeyNr) {
		mContentId = contentId;
		mRemoteKeyNr = remoteKeyNr;
	}
}
