package fendelor.util;

/** A task handed to the Executor that calls back into its owner when it runs. */
public interface CallbackRunnable extends Runnable {
}
