package fendelor.util;

/** A lock held by one owner at a time (the map loading tiles, or a Graphics drawing them). */
public class Lock {

	public Object lockOwner = null;

	/** Takes the lock if it is free or already the owner's; never waits. */
	public synchronized boolean getLoadingLock(Object owner) {
		if (lockOwner == null || lockOwner == owner) {
			lockOwner = owner;
			return true;
		}
		return false;
	}

	/** Waits until the lock is free, then takes it. */
	public synchronized void waitForLoadingLock(Object owner) {
		while (lockOwner != null && lockOwner != owner) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		lockOwner = owner;
	}

	/** Frees the lock if owner holds it. */
	public synchronized void relaseLoadingLock(Object owner) {
		if (lockOwner == owner) {
			lockOwner = null;
			notifyAll();
		}
	}
}
