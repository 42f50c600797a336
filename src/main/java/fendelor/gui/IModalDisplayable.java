package fendelor.gui;

import javax.microedition.lcdui.Command;

/**
 * A screen that can be shown and waited for until the user picks a command.
 */
public interface IModalDisplayable {
	int convertCommand2Id(Command cmd);
	void showDisplayable();
	void hide();
	int showModal();
}
