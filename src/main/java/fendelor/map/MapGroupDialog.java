package fendelor.map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import fendelor.gui.MyGetValueDialog;
import fendelor.util.VectorNS;

/**
 * Asks for the group a map is put into; the existing groups are offered in the label and the
 * first of them is preset.
 */
public abstract class MapGroupDialog extends MyGetValueDialog {

	public MapGroupDialog(VectorNS groups) {
		super("Kartengruppe", label(groups), groups.size() > 0 ? groups.elementAt(0).toString() : "");
	}

	private static String label(VectorNS groups) {
		StringBuffer sb = new StringBuffer("Gruppe");
		for (int i = 0; i < groups.size(); i++) {
			sb.append(i == 0 ? " (vorhanden: " : ", ").append(groups.elementAt(i));
		}
		return groups.size() > 0 ? sb.append(")").toString() : sb.toString();
	}

	public void commandAction(Command cmd, Displayable disp) {
		String group = getResult().trim();
		if (cmd == CMD_OK && group.length() > 0) {
			setGroup(group);
		} else {
			hide();
		}
	}

	public abstract void setGroup(String group);

	public abstract void hide();
}
