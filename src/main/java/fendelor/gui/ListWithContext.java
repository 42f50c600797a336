package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A list whose rows carry a context object (FileDialog's file entries).
 */
public class ListWithContext extends List {
	private final Vector mContexts = new Vector();

	public ListWithContext(String title, int type) {
		super(title, type);
	}

	/** Appends a row; with a view, the row shows view.getName(text). */
	public int append(String text, Image icon, Object context, boolean hasOptions, FileDetailView view) {
		int i = append(view != null ? view.getName(text) : text, icon);
		if (mContexts.size() <= i) mContexts.setSize(i + 1);
		mContexts.setElementAt(context, i);
		return i;
	}

	/** The row's context, or null for -1 or a row that does not exist. */
	public Object getContext(int i) {
		return i >= 0 && i < mContexts.size() ? mContexts.elementAt(i) : null;
	}
}
