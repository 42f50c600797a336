/*
 * Gets back the context that was passed together with the callback to addMenuItem or addButton.
 */
package fendelor.apps.common;

public interface IMenuCallback {
	public void onMenuItemSelected(Object context);
}
