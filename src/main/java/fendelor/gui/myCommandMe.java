package fendelor.gui;

import javax.microedition.lcdui.Command;

/**
 * A command that carries the id a modal dialog returns for it.
 */
class myCommandMe extends Command {
	public int mId;

	public myCommandMe(String label, int type, int priority, int id) {
		super(label, type, priority);
		mId = id;
	}
}
