/*
 * Builds the five-entry GPS menu and routes each selection. Back calls hide. Entry 4 opens a
 * GpsWatchDialog fed by a location listener. Entries 0 to 3 run the abstract connect,
 * emulation-connect, disconnect and search methods on a new thread. Subclasses supply the GPS
 * work, the listener registration and hide. The last dialog constructed is reachable through
 * getInstance.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.apps.common.IApplication;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.util.Log;

/**
 * The GPS menu: connect, connect the emulation, disconnect, search devices and show the GPS data.
 * The application does the work in the abstract methods.
 */
public abstract class GpsManagementDialog extends List implements CommandListener {

	/**
	 * Set by each constructor call, so getInstance returns the last dialog built; initStatic
	 * clears it.
	 */
	private static GpsManagementDialog mInstance = null;
	private static final Command mBackCommand = new Command("Zur\u00fcck", Command.BACK, 1);
	private static final Command mSelCommand = new Command("OK", Command.OK, 1);

	protected IApplication mApp;
	/**
	 * Feeds the GPS data screen while it is shown.
	 */
	protected ILocationListener mGpsInfoListener;

	public GpsManagementDialog(IApplication app) {
		super(StringTable.mGpsManagementTitle, List.IMPLICIT);
		mApp = app;
		append(StringTable.mGpsConnect, null);
		append(StringTable.mGpsConnectEmu, null);
		append(StringTable.mGpsDisconnect, null);
		append(StringTable.mGpsSearch, null);
		append(StringTable.mGpsWatch, null);
		addCommand(mBackCommand);
		setSelectCommand(mSelCommand);
		setCommandListener(this);
		mInstance = this;
	}

	public static GpsManagementDialog getInstance() {
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
	}

	public void showDisplayable() {
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	/**
	 * Runs the picked entry on its own thread: connecting may wait for a device choice.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == mBackCommand) {
			hide();
			return;
		}
		// Captured as final so the worker thread uses the entry that was selected when the command
		// arrived.
		final int idx = getSelectedIndex();
		// The data screen opens at once on the caller's thread and never reaches the worker.
		if (idx == 4) {
			showGpsWatch();
			return;
		}
		new Thread() {

			public void run() {
				try {
					switch (idx) {
					case 0:
						GpsConnect();
						break;
					case 1:
						GpsConnectEmu();
						break;
					case 2:
						GpsDisconnect();
						break;
					case 3:
						GpsSearchDevices();
						break;
					}
					// After connecting the emulation the menu stays shown; entries 0, 2 and 3 hide
					// it when they complete without an exception.
					if (idx != 1) {
						hide();
					}
				} catch (Exception ex) {
					// The error is logged under the entry's own label, except for the search,
					// which has its own message.
					Log.logError(idx == 3 ? StringTable.mGpsSearchFailed : getString(idx), ex);
				}
			}
		}.start();
	}

	private void showGpsWatch() {
		final GpsWatchDialog watch = new GpsWatchDialog() {

			// Leaving the data screen removes the listener that feeds it and shows this menu
			// again.
			public void hide() {
				removeLocationListener(mGpsInfoListener);
				GpsManagementDialog.this.showDisplayable();
			}

			public void showDisplayable() {
				GuiMaster.getDefaultDisplay().setCurrent(this);
			}
		};
		// Kept in the field so that the watch's hide removes the same listener object that was
		// added.
		mGpsInfoListener = new ILocationListener() {

			public void locationUpdated(LocationProvider provider, ILocation location) {
				watch.setLocation(location);
			}

			public int getPriority() {
				return 0;
			}
		};
		addGpsInformationListener(mGpsInfoListener);
		watch.showDisplayable();
	}

	public abstract void GpsConnect() throws Exception;

	public abstract void GpsConnectEmu() throws Exception;

	public abstract void GpsDisconnect() throws Exception;

	public abstract void GpsSearchDevices() throws Exception;

	public abstract boolean isGpsConnected();

	public abstract void addGpsInformationListener(ILocationListener listener);

	public abstract void removeLocationListener(ILocationListener listener);

	public abstract void hide();
}
