package fendelor.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs tasks off the calling thread. Id 0 gives each task a thread of its own; tasks of any other
 * id run one after the other on that id's worker, which ends when its queue is empty. A delay
 * queues the task later. max caps how many copies of the same task may wait in its queue (0 = no
 * cap); front puts it before the waiting ones. A UITask gets create() on the calling thread.
 */
public class Executor {

	private static Hashtable mWorkers = new Hashtable();
	private static Timer mTimer = null;

	public static void exec(Runnable r) {
		exec(r, 0, 0, false, 0);
	}

	public static void exec(Runnable r, int id) {
		exec(r, id, 0, false, 0);
	}

	public static void exec(Runnable r, int id, int delay) {
		exec(r, id, delay, false, 0);
	}

	public static void exec(Runnable r, int id, int delay, boolean front) {
		exec(r, id, delay, front, 1);
	}

	public static void exec(final Runnable r, final int id, int delay, final boolean front, final int max) {
		if (r instanceof UITask) {
			((UITask) r).create();
		}
		if (delay > 0) {
			synchronized (Executor.class) {
				if (mTimer == null) {
					mTimer = new Timer(true);
				}
				mTimer.schedule(new TimerTask() {
					public void run() {
						queue(r, id, front, max);
					}
				}, delay);
			}
		} else {
			queue(r, id, front, max);
		}
	}

	private static synchronized void queue(Runnable r, int id, boolean front, int max) {
		if (id == 0) {
			Worker w = new Worker(null);
			w.mTasks.addElement(r);
			w.start();
			return;
		}
		Integer key = Integer.valueOf(id);
		Worker w = (Worker) mWorkers.get(key);
		if (w == null) {
			w = new Worker(key);
			mWorkers.put(key, w);
			w.start();
		}
		if (max > 0) {
			int copies = 0;
			for (int i = 0; i < w.mTasks.size(); i++) {
				if (w.mTasks.elementAt(i) == r) {
					copies++;
				}
			}
			if (copies >= max) {
				return;
			}
		}
		if (front) {
			w.mTasks.insertElementAt(r, 0);
		} else {
			w.mTasks.addElement(r);
		}
	}

	private static synchronized Runnable next(Worker w) {
		if (w.mTasks.isEmpty()) {
			if (w.mKey != null && mWorkers.get(w.mKey) == w) {
				mWorkers.remove(w.mKey);
			}
			return null;
		}
		Runnable r = (Runnable) w.mTasks.elementAt(0);
		w.mTasks.removeElementAt(0);
		return r;
	}

	/** Drops all waiting and delayed tasks; running ones finish. */
	public static synchronized void initStatic() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		for (Enumeration e = mWorkers.elements(); e.hasMoreElements();) {
			((Worker) e.nextElement()).mTasks.removeAllElements();
		}
		mWorkers.clear();
	}

	private static class Worker extends Thread {
		Integer mKey;
		Vector mTasks = new Vector();

		Worker(Integer key) {
			super("Executor-" + key);
			mKey = key;
		}

		public void run() {
			Runnable r;
			while ((r = next(this)) != null) {
				try {
					r.run();
				} catch (Throwable e) {
					Log.logErrorNoUi("Executor task " + r + " failed!", e);
				}
			}
		}
	}
}
