package fendelor.statistic.gui;

import fendelor.statistic.IStatisticProvider;

public interface IStatisticOverlay {
	/** The set of shown values changed. */
	void valueChange();

	void valuePaint();

	IStatisticProvider getProvider();
}
