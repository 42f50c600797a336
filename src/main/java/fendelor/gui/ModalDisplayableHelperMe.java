package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows a dialog (the IModalDisplayable is also its Displayable) and takes its commands:
 * showModal blocks the calling thread, which must not be the UI thread, until one arrives.
 * With hideOnCommand, a command brings back the screen shown before the dialog.
 */
public class ModalDisplayableHelperMe implements CommandListener {
	private final IModalDisplayable mDialog;
	private final boolean mHideOnCommand;
	private Displayable mPrevious;
	private Command mResult;

	public ModalDisplayableHelperMe(IModalDisplayable dialog, boolean hideOnCommand) {
		mDialog = dialog;
		mHideOnCommand = hideOnCommand;
		((Displayable) dialog).setCommandListener(this);
	}

	public void showDisplayable() {
		mPrevious = GuiMaster.getDefaultDisplay().getCurrent();
		GuiMaster.getDefaultDisplay().setCurrent(mDialog);
	}

	public void hide() {
		if (mPrevious != null) GuiMaster.getDefaultDisplay().setCurrent(mPrevious);
	}

	/** The id of the chosen command. */
	public int showModal() {
		synchronized (this) {
			mResult = null;
			showDisplayable();
			while (mResult == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		Command c = mResult;
		return c instanceof myCommandMe ? ((myCommandMe) c).mId : mDialog.convertCommand2Id(c);
	}

	public void commandAction(Command c, Displayable d) {
		if (mHideOnCommand) hide();
		synchronized (this) {
			mResult = c;
			notifyAll();
		}
	}
}
