package fendelor.apps.common;

public interface IApplicationCallback {
	/** reason: 1 track opened, 2 track closed, 3 recording started, 4 recording stopped */
	public void onApplicationChanged(int reason, Object context);
}
