/*
 * The info pane's text, optionally per slot, and its buttons, each returned as an opaque handle
 * for removal, plus the satellite display with its location and the recording flag.
 */
package fendelor.apps.common;

import fendelor.location.ILocation;

public interface IinfoPane {
	public void setText(String txt);

	public void setText(String txt, int slot_nr);

	public Object addButton(String text, String iconName, IMenuCallback callback, Object context);

	public boolean removeButton(Object item);

	public boolean removeAllButtons();

	public ILocation getSatelliteLocation();

	public void setSatelliteEnabled(boolean en);

	public boolean isSatelliteEnabled();

	public void setRecordingEnabled(boolean en);
}
