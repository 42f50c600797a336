/*
 * Shows a text message in a form with a button set chosen by type (OK, OK/Cancel, Yes/No, or none)
 * and returns the user's answer. Each static helper builds a box and then either blocks in
 * showModal until it is answered or only shows it. Display and the blocking wait are both
 * delegated to ModalDisplayableHelperMe, so the modal calls return whatever that helper reports.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * Wird angezeigt, um eine Nachricht anzuzeigen. Liefert eine Ja/Nein
 * Antwort zurueck
 */
public class MessageBoxMe extends Form implements IModalDisplayable {

	public static final int MB_OK = 0;
	public static final int MB_OKCANCEL = 1;
	public static final int MB_YESNO = 2;
	public static final int MB_EMPTY = 99;

	/**
	 * The commands differ in their last constructor argument: -1 for Cancel, 1 for OK, 2 for Yes
	 * and 3 for No.
	 */
	private static final myCommandMe CMD_CANCEL = new myCommandMe("Abbrechen", Command.CANCEL, 1, -1);
	private static final myCommandMe CMD_OK = new myCommandMe("Ok", Command.OK,1, 1);
	private static final myCommandMe CMD_YES = new myCommandMe("Ja", Command.SCREEN, 1, 2);
	private static final myCommandMe CMD_NO = new myCommandMe("Nein", Command.SCREEN, 1, 3);

	private ModalDisplayableHelperMe mModalHelper = null; 

	public MessageBoxMe(String text, String title, int type) {
		super(title);
		append(text);
		// MB_EMPTY adds no commands, and any unlisted type throws a RuntimeException.
		switch(type){
		case MB_OK: addCommand(CMD_OK);break;
		case MB_OKCANCEL: addCommand(CMD_CANCEL);addCommand(CMD_OK);break;
		case MB_YESNO: addCommand(CMD_YES);addCommand(CMD_NO);break;
		case MB_EMPTY:break;
		default: throw new RuntimeException("Unkown type " + type);
		}
		mModalHelper = new ModalDisplayableHelperMe(this, true); 
	}
	
	public int convertCommand2Id(Command cmd) {
		// Returns -98 whatever command is passed.
		return -98;
	}

	
	public void showDisplayable() {
		mModalHelper.showDisplayable();
	}
	
	public void hide() {
		mModalHelper.hide();
	}

	public int showModal(){
		return mModalHelper.showModal();
	}
	
	public static int showInfoBox(final String text){
		MessageBoxMe box = new MessageBoxMe(text, "Information", MB_OK);
		return box.showModal();
	}

	public static int showErrorBox(final String text){
		MessageBoxMe box = new MessageBoxMe(text, "Fehler", MB_OK);
		return box.showModal();
	}

	public static int showErrorBoxDb(final String text){
		// Shows the box without waiting and returns MB_OK at once, before the user answers.
		MessageBoxMe box = new MessageBoxMe(text, "Fehler", MB_OK);
		box.showDisplayable();
		return MB_OK;
	}


	public static int showYesNoBox(final String text, final String title){
		MessageBoxMe box = new MessageBoxMe(text, title, MB_YESNO);
		return box.showModal();
	}

	public static int showOkCancelBox(final String text, final String title){
		MessageBoxMe box = new MessageBoxMe(text, title, MB_OKCANCEL);
		return box.showModal();
	}



}
