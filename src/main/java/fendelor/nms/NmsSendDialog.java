/*
 * Builds a message form that either sends the message or keeps it as a template. Forms come from
 * create, setNMS or setNumber prefill them, and showDisplayable shows them. getNMS turns the
 * fields plus the position fixed at creation into a new NMS used for sending and saving. A
 * successful send, a successful save and the back command each end with mBack.hide(), so the
 * caller's back view decides where the user goes next.
 */
package fendelor.nms;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.lang.StringTable;
import fendelor.location.Coordinate;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.UITask;

/**
 * Writes a message with the given position: send it to a number, or keep it as a template
 * (emergency templates appear in the map screen's NMS menu).
 */
public class NmsSendDialog extends Form implements CommandListener {

	private static final Command CMD_SEND = new Command(StringTable.mSend, Command.OK, 1);
	private static final Command CMD_TEMPLATE = new Command("Als Vorlage speichern", Command.SCREEN, 2);

	private static final Command CMD_ADDRESS = new Command(StringTable.mNmsDlg_Addresses, Command.SCREEN, 3);

	private final Viewable mBack;
	private final Coordinate mLocation;
	private final TextField mNumber = new TextField(StringTable.mNmsSendDlg_No, "", 32, TextField.PHONENUMBER);
	private final TextField mSubject = new TextField(StringTable.mNmsSendDlg_Subject, "", 40, TextField.ANY);
	/**
	 * The field limits characters to NMS.MAX_BYTES, but the encoded message can still be longer,
	 * so CMD_SEND also checks toBytes().
	 */
	private final TextField mMessage = new TextField(StringTable.mNmsSendDlg_Message, "", NMS.MAX_BYTES, TextField.ANY);
	/**
	 * Index 0 is the emergency flag and index 1 the responseable flag; setNMS and getNMS both rely
	 * on this order.
	 */
	private final ChoiceGroup mFlags = new ChoiceGroup(StringTable.mNmsAdrDlg_Type, Choice.MULTIPLE);
	/**
	 * Non-null only while editing a template; then CMD_TEMPLATE updates it instead of creating a
	 * new one.
	 */
	private NMS mTemplate;

	private NmsSendDialog(Viewable back, Coordinate c) {
		super(StringTable.mNmsSendDlg_Title);
		mBack = back;
		mLocation = c;
		append(mNumber);
		append(mSubject);
		append(mMessage);
		// The position is shown read-only; it cannot change after create.
		append(new StringItem(StringTable.mNmsSendDlg_Coord, (c == null) ? "-" : c.toString()));
		mFlags.append(StringTable.mNmsSendDlg_HelpCall, null);
		mFlags.append(StringTable.mNmsDlg_Responsable, null);
		append(mFlags);
		addCommand(GuiMaster.BACK_CMD);
		addCommand(CMD_SEND);
		addCommand(CMD_TEMPLATE);
		addCommand(CMD_ADDRESS);
		setCommandListener(this);
	}

	public static NmsSendDialog create(Viewable back, Coordinate c) {
		return new NmsSendDialog(back, c);
	}

	public static void initStatic() {
	}

	/** Fills the fields from nms; a template is updated when saved again. */
	public void setNMS(NMS nms) {
		// A received message is not a template, so saving it as one adds a new entry and leaves
		// the message as it is.
		mTemplate = nms.isTemplate() ? nms : null;
		mNumber.setString(nms.getAddress());
		mSubject.setString(nms.getName());
		mMessage.setString(nms.getMessage());
		mFlags.setSelectedIndex(0, nms.isEmergency());
		mFlags.setSelectedIndex(1, nms.isResponseable());
	}

	public void setNumber(String number) {
		mNumber.setString(number);
	}

	public void showDisplayable() {
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	private NMS getNMS() {
		NMS n = new NMS();
		n.setAddress(mNumber.getString());
		n.setName(mSubject.getString());
		n.setMessage(mMessage.getString());
		n.setLocation(mLocation);
		n.setEmergency(mFlags.isSelected(0));
		n.setResponseable(mFlags.isSelected(1));
		return n;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == GuiMaster.BACK_CMD) {
			mBack.hide();
		} else if (c == CMD_ADDRESS) {
			new NmsAdrSearchDialog(new Viewable() {
				public void hide() {
					NmsSendDialog.this.showDisplayable();
				}
			}, this).showDisplayable();
		} else if (c == CMD_TEMPLATE) {
			try {
				// The form's position is not copied onto n here, so an existing template keeps its
				// own.
				NMS n = (mTemplate != null) ? mTemplate : new NMS();
				NMS v = getNMS();
				n.setAddress(v.getAddress());
				n.setName(v.getName());
				n.setMessage(v.getMessage());
				n.setEmergency(v.isEmergency());
				n.setResponseable(v.isResponseable());
				n.setTemplate(true);
				// Marked viewed, so the management list shows it without the unread star.
				n.setViewed(true);
				n.save();
				mBack.hide();
			} catch (Exception e) {
				Log.logError("0080 NMS Save Error", e);
			}
		} else if (c == CMD_SEND) {
			final NMS n = getNMS();
			try {
				// The size is checked before the number, and an encoding error stops sending after
				// logging it.
				if (n.toBytes().length > NMS.MAX_BYTES) {
					AlertBox.showInfo(StringTable.mNmsSendDlg_Title, StringTable.mNmsSendDlg_MsgToBig);
					return;
				}
			} catch (Exception e) {
				Log.logError("0079 NMS Send Error", e);
				return;
			}
			// An empty number is refused with an info box naming the number field.
			if (n.getAddress().length() == 0) {
				AlertBox.showInfo(StringTable.mNmsSendDlg_Title, StringTable.mNmsSendDlg_No);
				return;
			}
			// init does the sending through Executor; show then logs an error and stays on the
			// form, or goes back on success.
			Executor.exec(new UITask() {
				public void init() throws Exception {
					n.send();
				}

				public void show() {
					if (mErr != null) {
						Log.logError("0079 NMS Send Error", mErr);
					} else {
						mBack.hide();
					}
				}
			});
		}
	}
}
