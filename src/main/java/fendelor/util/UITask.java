package fendelor.util;

import fendelor.gui.GuiMaster;

/**
 * A job in three steps: Executor.exec calls create() on the calling thread, a worker runs init()
 * (its exception lands in mErr), then show() runs on the UI thread.
 */
public abstract class UITask implements Runnable {

	public Exception mErr = null;

	public void create() {
	}

	public void init() throws Exception {
	}

	public void show() {
	}

	public void run() {
		try {
			init();
		} catch (Exception e) {
			mErr = e;
		}
		GuiMaster.callSerially(new Runnable() {
			public void run() {
				show();
			}
		});
	}
}
