package fendelor.gui;

/**
 * Callback of a dialog: hide() returns to the caller's screen.
 */
public abstract class Viewable {
	public abstract void hide();

	public void showDisplayable() {
	}
}
