/*
 * Interface for a drawing surface: it has full and partial repaint requests, a paint callback,
 * screen size queries, animation control and a background query.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

public interface Paintable { 

	void repaint();
	void repaint(int x, int y, int width, int height);
	void repaintSerially();
	void serviceRepaints();
	void repaintAnim();
	boolean isShown();
	void onPaint(Graphics g);
	int getScreenWidth();
	int getScreenHeight();
	void setAnimation(Object anim);
	boolean isAnimationRunning();
	
	public abstract boolean hasBg();
}
