/*
 * Callback that StatisticProvider calls after its values were updated, reset or initialised from a
 * track.
 */
package fendelor.statistic;

public interface IStatisticListener {
	void notifyStatisticValueChange();
}
