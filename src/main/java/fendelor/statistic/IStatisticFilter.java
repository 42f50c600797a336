package fendelor.statistic;

public interface IStatisticFilter {
	/** @return true when the filter applies to the value (see the implementations). */
	boolean checkFloatValue(float value);
}
