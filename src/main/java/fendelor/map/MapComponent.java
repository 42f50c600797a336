package fendelor.map;

import fendelor.gui.Component;

/**
 * A pane drawn over the map that follows its scale.
 */
public interface MapComponent extends Component {
	void setScale(int scale);
}
