/*
 * Lists the stored messages and runs the chosen action on the selected one. showDisplayable
 * reloads the store and rebuilds the list each time, and child dialogs get a way back from back()
 * that calls it again, so changes made there show on return. mList and the list items share
 * indices, which commandAction uses to find the selected message. closeNMS, openMap and
 * getOpenedMap do nothing or return defaults here; a subclass supplies them.
 */
package fendelor.nms;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.lang.StringTable;
import fendelor.location.Coordinate;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptorBase;
import fendelor.util.Icons;
import fendelor.util.Log;

/**
 * The stored messages: open one, show it on a map, search an address to write to, make a new
 * template, delete one or all. The application subclasses it for the map and the way back.
 */
public class NmsManagementDialog extends List implements CommandListener {

	/**
	 * Set by each constructor call, so getInstance returns the latest dialog made; initStatic
	 * clears it.
	 */
	private static NmsManagementDialog mInstance;

	private static final Command CMD_OPEN = new Command(StringTable.mOpen, Command.SCREEN, 0);
	private static final Command CMD_SHOW_MAP = new Command(StringTable.mNmsDlg_ShowMap, Command.SCREEN, 1);
	private static final Command CMD_SEARCH = new Command(StringTable.mNmsDlg_SearchAddress, Command.SCREEN, 2);
	private static final Command CMD_NEW = new Command(StringTable.mNmsDlg_New, Command.SCREEN, 3);
	private static final Command CMD_DELETE = new Command("L\u00f6schen", Command.SCREEN, 4);
	private static final Command CMD_DELETE_ALL = new Command(StringTable.mNmsDlg_DeleteAll, Command.SCREEN, 5);

	/**
	 * Same order as the list items; replaced by each showDisplayable.
	 */
	private NMS[] mList = new NMS[0];

	/**
	 * Passed to NmsSendDialog.create when a new message is written.
	 */
	private Coordinate mLocation;

	public NmsManagementDialog() {
		super(StringTable.mNmsDlg_Title, List.IMPLICIT);
		addCommand(GuiMaster.BACK_CMD);
		addCommand(CMD_OPEN);
		addCommand(CMD_SHOW_MAP);
		addCommand(CMD_SEARCH);
		addCommand(CMD_NEW);
		addCommand(CMD_DELETE);
		addCommand(CMD_DELETE_ALL);
		setCommandListener(this);
		mInstance = this;
	}

	public static NmsManagementDialog getInstance() {
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
	}

	/** The position a new message gets; null for none. */
	public void setLocation(Coordinate c) {
		mLocation = c;
	}

	public void showDisplayable() {
		deleteAll();
		try {
			mList = NMS.load(256);
		} catch (Exception e) {
			Log.logErrorNoUi("0077 Konnte NMS store nicht \u00f6ffnen", e);
			// A store that cannot be opened leaves the list empty instead of failing the dialog.
			mList = new NMS[0];
		}
		for (int i = 0; i < mList.length; i++) {
			NMS n = mList[i];
			// An unviewed message from "123" named "Hi" shows as "* 123: Hi"; a viewed template
			// named "Hi" shows as "Hi".
			String txt = (n.isViewed() ? "" : "* ") + (n.isTemplate() ? "" : n.getAddress() + ": ") + n.getName();
			append(txt, Icons.getDialogIcon(n.isEmergency() ? "a_enms.png" : "a_nms.png"));
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void hide() {
		GuiMaster.getDefaultDisplay().setCurrent(null);
	}

	/** Called when the messages are all deleted: what they showed goes. */
	public void closeNMS() {
	}

	/** Shows nms on map; true if another map was opened. */
	public boolean openMap(MapDescriptorBase map, NMS nms) {
		return false;
	}

	public MapDescriptorBase getOpenedMap() {
		return null;
	}

	private Viewable back() {
		// Hiding this view reopens and reloads the list, which is how child dialogs return here.
		return new Viewable() {
			public void hide() {
				NmsManagementDialog.this.showDisplayable();
			}
		};
	}

	public void commandAction(Command c, Displayable d) {
		int idx = getSelectedIndex();
		// nms is null when nothing is selected; the branches before the nms == null test need no
		// selection.
		final NMS nms = (idx >= 0 && idx < mList.length) ? mList[idx] : null;
		try {
			if (c == GuiMaster.BACK_CMD) {
				hide();
			} else if (c == CMD_SEARCH) {
				new NmsAdrSearchDialog(back()).showDisplayable();
			} else if (c == CMD_NEW) {
				NmsSendDialog.create(back(), mLocation).showDisplayable();
			} else if (c == CMD_DELETE_ALL) {
				AlertBox.showYesNo(StringTable.mNmsDlg_Title, StringTable.mNmsDlg_DeleteAll + "?", new CommandListener() {
					public void commandAction(Command c, Displayable d) {
						if (c == AlertBox.YES) {
							for (int i = 0; i < mList.length; i++) {
								try {
									// Each delete has its own try, so one failing message does not
									// stop the others.
									mList[i].delete();
								} catch (Exception e) {
									Log.logErrorNoUi("0080 NMS Save Error", e);
								}
							}
							closeNMS();
						}
						// Runs after yes and no alike, returning to the reloaded list.
						showDisplayable();
					}
				});
			} else if (nms == null) {
				return;
			} else if (c == CMD_DELETE) {
				nms.delete();
				showDisplayable();
			} else if (c == CMD_SHOW_MAP) {
				Coordinate p = nms.getLocation();
				// Checked before markViewed, so a message without a valid position stays unread.
				if (p == null || !p.isValid()) {
					AlertBox.showInfo(StringTable.mNmsDlg_Title, StringTable.mMapCanvas_NoValidPosition);
					return;
				}
				markViewed(nms);
				MapDescriptorBase map = getOpenedMap();
				// The opened map is kept when it covers p; otherwise the first map of the atlas
				// filtered by p is used.
				if (map == null || !map.containsLocation(p)) {
					MapDescriptorBase[] maps = MapAtlas.filterMaps(MapAtlas.getMaps(3), p);
					map = (maps == null || maps.length == 0) ? null : maps[0];
				}
				if (map == null) {
					AlertBox.showInfo(StringTable.mNmsDlg_Title, "Keine Karte f\u00fcr Position " + p);
					return;
				}
				// The result is not used: the list is hidden either way.
				openMap(map, nms);
				hide();
			} else {
				// This branch covers CMD_OPEN and the list's own select action.
				markViewed(nms);
				// The message's position goes to the form, which shows it.
				NmsSendDialog dlg = NmsSendDialog.create(back(), nms.getLocation());
				dlg.setNMS(nms);
				dlg.showDisplayable();
			}
		} catch (Exception e) {
			Log.logError("0009 Open NmsManagementDialog failed!", e);
		}
	}

	/**
	 * Saves only when the flag changes, so opening an already viewed message writes nothing.
	 */
	private void markViewed(NMS nms) throws Exception {
		if (!nms.isViewed()) {
			nms.setViewed(true);
			nms.save();
		}
	}
}
