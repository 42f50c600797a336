package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import onyx.microedition.lcdui.ListItem;

/**
 * A list whose rows carry a context object (FileDialog's file entries). A row with options offers
 * the list's ITEM commands on a long press, which selects the row first.
 */
public class ListWithContext extends List {
	private final Vector mContexts = new Vector();
	private final Vector mItemCommands = new Vector();

	public ListWithContext(String title, int type) {
		super(title, type);
	}

	public void addCommand(Command cmd) {
		super.addCommand(cmd);
		if (cmd != null && cmd.getCommandType() == Command.ITEM && !mItemCommands.contains(cmd)) mItemCommands.addElement(cmd);
	}

	/** Appends a row; with a view, the row shows view.getName(text). */
	public int append(String text, Image icon, Object context, boolean hasOptions, FileDetailView view) {
		ListItem item = new ListItem(view != null ? view.getName(text) : text, icon);
		if (hasOptions) {
			item.mCommands = new Command[mItemCommands.size()];
			mItemCommands.copyInto(item.mCommands);
		}
		int i = append(item);
		if (mContexts.size() <= i) mContexts.setSize(i + 1);
		mContexts.setElementAt(context, i);
		return i;
	}

	/** The row's context, or null for -1 or a row that does not exist. */
	public Object getContext(int i) {
		return i >= 0 && i < mContexts.size() ? mContexts.elementAt(i) : null;
	}
}
