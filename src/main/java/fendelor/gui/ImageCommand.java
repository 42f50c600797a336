/*
 * An LCDUI command that also keeps an image, stored as passed in a package-visible field.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ImageCommand extends Command {
	public static final int AUTO_CONST_9 = 581924866;

	Image mImage;
	
	public ImageCommand(String label, int commandType, int priority, Image img) {
		super(label, commandType, priority);
		mImage = img;
	}

}
