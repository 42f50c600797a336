package fendelor.gui;

/**
 * Takes a key before the map does; a non-zero result consumes it.
 */
public interface IKeyHandler {
	int keyAction(int keyCode);
}
