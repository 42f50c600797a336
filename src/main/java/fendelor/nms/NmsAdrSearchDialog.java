/*
 * Lists phone contacts whose name or number contains a search text and hands the chosen contact's
 * number to a send dialog. showDisplayable runs an empty search, so every contact with a name or
 * number is listed first. The search command asks for a text and rebuilds the list from it, and
 * selecting an entry fills either the target dialog or a new one.
 */
package fendelor.nms;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.gui.GuiMaster;
import fendelor.gui.MyGetValueDialog;
import fendelor.gui.Viewable;
import fendelor.lang.StringTable;

/**
 * Searches the phone contacts (name or number containing the search text); the chosen number
 * goes to the given send dialog, or to a new one.
 */
public class NmsAdrSearchDialog extends List implements CommandListener {

	private static final Command CMD_SEARCH = new Command(StringTable.mNmsDlg_SearchAddress, Command.SCREEN, 1);
	private static final Command CMD_SELECT = new Command(StringTable.mSelect, Command.ITEM, 0);

	private final Viewable mBack;
	private final NmsSendDialog mTarget;
	/**
	 * Holds the String[] {name, number} entries in list order, so a list index finds its contact;
	 * search replaces it together with the list items.
	 */
	private Vector mHits = new Vector();

	public NmsAdrSearchDialog(Viewable back) {
		this(back, null);
	}

	/**
	 * With a null target, a chosen number opens a new send dialog whose way back is back.
	 */
	public NmsAdrSearchDialog(Viewable back, NmsSendDialog target) {
		super(StringTable.mNmsAdrSearchDlg_List, List.IMPLICIT);
		mBack = back;
		mTarget = target;
		addCommand(GuiMaster.BACK_CMD);
		addCommand(CMD_SEARCH);
		setSelectCommand(CMD_SELECT);
		setCommandListener(this);
	}

	public static void initStatic() {
	}

	public void showDisplayable() {
		// indexOf("") is 0, so the empty text matches every contact that has a name or number.
		search("");
	}

	private void search(String txt) {
		NMS.loadPIMAdrList();
		Vector all = NMS.getPIMAdrList();
		// Only names are lowercased before matching, so "ann" finds "Anna"; numbers are searched
		// as they are.
		String key = txt.toLowerCase();
		deleteAll();
		mHits = new Vector();
		for (int i = 0; i < all.size(); i++) {
			String[] adr = (String[]) all.elementAt(i);
			if ((adr[0] != null && adr[0].toLowerCase().indexOf(key) >= 0) || (adr[1] != null && adr[1].indexOf(key) >= 0)) {
				mHits.addElement(adr);
				// The label is name, space, number.
				append(adr[0] + " " + adr[1], null);
			}
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == GuiMaster.BACK_CMD) {
			mBack.hide();
		} else if (c == CMD_SEARCH) {
			new MyGetValueDialog(StringTable.mNmsDlg_SearchAddress, StringTable.mNmsAdrSearchDlg_Address) {
				public void commandAction(Command cmd, Displayable disp) {
					// Any command but OK searches with the empty text and so brings the full list
					// back.
					search(cmd == CMD_OK ? getResult() : "");
				}
			}.showDisplayable();
		} else {
			int idx = getSelectedIndex();
			// The bounds check also covers no selection, where the index is -1.
			if (idx >= 0 && idx < mHits.size()) {
				String number = ((String[]) mHits.elementAt(idx))[1];
				// An existing target is reused, so its other fields keep what was typed there.
				NmsSendDialog dlg = (mTarget != null) ? mTarget : NmsSendDialog.create(mBack, null);
				dlg.setNumber(number);
				dlg.showDisplayable();
			}
		}
	}
}
