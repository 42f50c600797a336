/*
 * Abstract form holding one text field with Back and OK commands, and it registers itself as its
 * own command listener. Subclasses implement commandAction and read the entered text through
 * getResult.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public abstract class MyGetValueDialog extends Form implements CommandListener{

	public static final Command CMD_BACK = GuiMaster.BACK_CMD;
	public static final Command CMD_OK = new Command("Ok", Command.OK ,0);
	private TextField mTextField = null;		
	
	public MyGetValueDialog(final String titel, final String label, final String preset_txt, final int max_chars, final int field_constraints){
		super(titel);
		
		addCommand(CMD_BACK);
		addCommand(CMD_OK);
		
        mTextField = new TextField(label,preset_txt,  max_chars, field_constraints);
		append(mTextField);
        setCommandListener(this);		
	}	
	
	public String getResult(){
		return mTextField.getString();
	}		

	public MyGetValueDialog(final String titel, final String label, final String preset_txt){
		// The defaults allow 128 characters with the EMAILADDR input constraint.
		this(titel, label, preset_txt, 128, TextField.EMAILADDR);
	}
	
	public MyGetValueDialog(final String titel, final String label){
		// The field starts empty.
		this(titel, label, "");
	}
	
	/** Anzeigen des Dialogs */
	public void showDisplayable(){
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public abstract void commandAction(Command cmd, Displayable disp);

	/**
	 * Ueberladen, um das Resultat abzuholen
	 */
	public void fetchResult(){
		
	}

	
}
