package fendelor.gui;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.Application;
import fendelor.util.Icons;
import fendelor.util.Log;

/**
 * Message, question, list and choice dialogs over the current screen. A command first brings back
 * the screen shown before the dialog, then goes to the caller's listener (which may switch on).
 * YES, NO and CONTINUING are compared by identity.
 */
public class AlertBox {
	public static final Command YES = new Command("Ja", Command.OK, 1);
	public static final Command NO = new Command("Nein", Command.CANCEL, 1);
	public static final Command CONTINUING = new Command("Weiter", Command.OK, 1);
	private static final Command CANCEL = new Command("Abbrechen", Command.CANCEL, 2);
	private static final Command SELECT = new Command("Ok", Command.OK, 1);
	private static final Command EXIT = new Command("Beenden", Command.EXIT, 1);
	/** how long showInfo2 shows its text, in ms */
	private static final int INFO2_TIMEOUT = 2000;

	/** Info that stays until it is confirmed. */
	public static void showInfo(String title, String text) {
		showAlert(title, text, null, AlertType.INFO, Alert.FOREVER);
	}

	/** Info that goes away by itself. */
	public static void showInfo2(String title, String text) {
		showInfo2(title, text, INFO2_TIMEOUT);
	}

	public static void showInfo2(String title, String text, int timeoutMs) {
		showAlert(title, text, null, AlertType.INFO, timeoutMs);
	}

	/** A fatal error: the message, then the app ends. */
	public static void showInfoExit(String title, String text) {
		showInfoExit(title, text, current(), false, false);
	}

	/**
	 * With askYesNo the user is asked whether to end the app now; yes ends it with storeFinal,
	 * no returns to back. Without, the message is shown and the app ends.
	 */
	public static void showInfoExit(String title, String text, Displayable back, boolean askYesNo,
			final boolean storeFinal) {
		final Displayable prev = back != null ? back : current();
		Alert a = new Alert(title, text, null, askYesNo ? AlertType.CONFIRMATION : AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		if (askYesNo) {
			a.addCommand(YES);
			a.addCommand(NO);
		} else {
			a.addCommand(EXIT);
		}
		a.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == NO) {
					back(prev);
				} else {
					Application.getInstance().exitApplication(storeFinal);
				}
			}
		});
		GuiMaster.getDefaultDisplay().setCurrent(a, prev);
	}

	/** Asks a question; the listener gets YES or NO. */
	public static void showYesNo(String title, String text, CommandListener l) {
		showYesNo(title, text, null, l);
	}

	/** A question with the logo. */
	public static void showYesNoLogo(String title, String text, CommandListener l) {
		showYesNo(title, text, Icons.getIcon("l_logo.png"), l);
	}

	private static void showYesNo(String title, String text, Image img, CommandListener l) {
		Alert a = new Alert(title, text, img, AlertType.CONFIRMATION);
		a.setTimeout(Alert.FOREVER);
		a.addCommand(YES);
		a.addCommand(NO);
		Displayable prev = current();
		a.setCommandListener(forward(prev, l));
		GuiMaster.getDefaultDisplay().setCurrent(a, prev);
	}

	/** Opens a link (such as the market page) in the app that views it. */
	public static void showIntent(String uri) {
		try {
			MIDlet.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			Log.logErrorNoUi("showIntent " + uri, e);
		}
	}

	/** A pick list; the listener gets the List and reads getSelectedIndex(). Does not block. */
	public static void showList(String title, String[] items, CommandListener l, Image icon) {
		List list = new List(title, Choice.IMPLICIT);
		for (int i = 0; i < items.length; i++) {
			list.append(items[i], icon);
		}
		list.setSelectCommand(SELECT);
		list.setCommandListener(forward(current(), l));
		GuiMaster.getDefaultDisplay().setCurrent(list);
	}

	/** A form with the items, the extra commands and a cancel command. */
	public static void showChoice(String title, Item[] items, Image img, CommandListener l, AlertType type,
			Command[] commands) {
		Form f = new Form(title);
		for (int i = 0; i < items.length; i++) {
			f.append(items[i]);
		}
		for (int i = 0; commands != null && i < commands.length; i++) {
			f.addCommand(commands[i]);
		}
		f.addCommand(CANCEL);
		f.setCommandListener(forward(current(), l));
		GuiMaster.getDefaultDisplay().setCurrent(f);
	}

	private static Displayable current() {
		Displayable d = GuiMaster.getDefaultDisplay().getCurrent();
		return d != null ? d : GuiMaster.getDefaultDisplay().getDisplay().getCurrent();
	}

	private static void back(Displayable prev) {
		if (prev != null) GuiMaster.getDefaultDisplay().setCurrent(prev);
	}

	private static CommandListener forward(final Displayable prev, final CommandListener l) {
		return new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				back(prev);
				if (l != null) l.commandAction(c, d);
			}
		};
	}

	private static void showAlert(String title, String text, Image img, AlertType type, int timeout) {
		Alert a = new Alert(title, text, img, type);
		a.setTimeout(timeout);
		GuiMaster.getDefaultDisplay().setCurrent(a, current());
	}
}
