/*
 * Contract of the statistic holder: values looked up by key, listeners, starting and stopping
 * updates, and resetting the values.
 */
package fendelor.statistic;

public interface IStatisticProvider {
	void addListener(IStatisticListener listener);

	AStatisticValue getStatisticValue(int key);

	boolean start();

	void stop();

	boolean isStarted();

	void initTrack();

	void reset();
}
