package fendelor.gui;

import javax.microedition.lcdui.Font;

/**
 * Font shared by a menu bar and the menus it opens.
 */
public interface Style {
	void setFont(Font f);
	Font getFont();
}
