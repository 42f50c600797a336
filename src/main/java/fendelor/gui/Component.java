package fendelor.gui;

import javax.microedition.lcdui.Graphics;

/**
 * A part drawn on a canvas layer that takes keys and pointer events.
 */
public interface Component {
	void setEnabled(boolean en);
	boolean isEnabled();
	void update();
	void initSize(int width, int height);
	boolean draw(Graphics g) throws Exception;
	int keyAction(int key, int keyCode);
	String getTxt();
	void pointerPressed(int x1, int y1, int x2, int y2);
	void pointerReleased(int x1, int y1, int x2, int y2);
	void pointerDragged(int x1, int y1, int x2, int y2);
	boolean pointerPressed(int x, int y);
	boolean pointerReleased(int x, int y);
	boolean pointerDragged(int x, int y);
}
