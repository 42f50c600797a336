package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.util.Icons;

/**
 * The button in the bottom right corner of the map screen that opens the main menu.
 */
public class MenuButton {
	private static final String ICON = "menu.png";
	/** height kept free at the bottom of the screen for the button */
	public int mYOff;
	private int mX, mY, mW, mH;

	public MenuButton(GuiLayer parent) {
		initSize(parent.getWidth(), parent.getHeight());
	}

	public void initSize(int w, int h) {
		Image img = Icons.getIcon(ICON);
		mW = img != null ? img.getWidth() : 32;
		mH = img != null ? img.getHeight() : 32;
		mX = w - mW - 4;
		mY = h - mH - 4;
		mYOff = mH + 4;
	}

	public boolean contains(int x, int y) {
		return x >= mX - 8 && y >= mY - 8;
	}

	public void draw(Graphics g) {
		Image img = Icons.getIcon(ICON);
		if (img != null) {
			g.drawImage(img, mX, mY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
