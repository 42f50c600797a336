/*
 * Shows a menu of track actions and rebuilds it from the current open and recording state each
 * time it is shown, then turns the chosen index into an action in commandAction. Actions that need
 * input go through chains of dialogs (name entry, overwrite question, file picker, continue
 * question) before they reach the abstract hooks, which a subclass implements. initProperties
 * registers the defaults of the track settings that the settings item edits. addTrackPoint is
 * static and reaches the tracks through Application, so it also works without a dialog instance.
 */
package fendelor.track;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import onyx.microedition.lcdui.RichList;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.MenuItems;
import fendelor.gui.AlertBox;
import fendelor.gui.FileDialog;
import fendelor.gui.GuiMaster;
import fendelor.gui.MyGetValueDialog;
import fendelor.gui.PropertyViewerMe;
import fendelor.lang.StringTable;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.map.MapDescriptorBase;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;

/**
 * "Track Verwaltung": open, close, draw, start/stop, continue, add a point, delete, the altitude
 * graph and the track settings. The track actions themselves are the abstract methods the
 * application implements.
 */
public abstract class TrackManagementDialog extends RichList implements CommandListener {
	/**
	 * Property keys in PropertyManagerMe; initProperties registers their defaults and types.
	 */
	public static final String PROPERTY_AUTO_TRACK_MODE = "auto track mode";
	public static final String PROPERTY_SPUR_LENGTH = "auto track length";
	public static final String PROPERTY_REC_METERS = "trk.rec.meters";
	public static final String PROPERTY_REC_SECONDS = "trk.rec.seconds";
	public static final String PROPERTY_AUTOSAVE_POINTS = "trk.autosave.points";
	public static final String PROPERTY_AUTOSAVE_SECONDS = "trk.autosave.seconds";
	/**
	 * Read by simulateReOpenTrack; a missing or empty value goes straight to the file picker.
	 */
	private static final String PROPERTY_LAST_RTRACK = "last rtrack";

	/**
	 * Set as the select command, so picking an item in the implicit list calls commandAction with
	 * it.
	 */
	private static final Command mSelCommand = new Command("Auswahl", Command.OK, 2);

	/**
	 * These indices must match the order of the appends in showDisplayable; plugin items are
	 * appended after the settings item, so the first one is IDX_PLUGINS (8).
	 */
	private static final int IDX_OPEN_CLOSE = 0, IDX_DRAW = 1, IDX_START_STOP = 2, IDX_CONTINUE = 3, IDX_ADD_POINT = 4,
			IDX_DELETE = 5, IDX_GRAPH = 6, IDX_SETTINGS = 7, IDX_PLUGINS = 8;

	/**
	 * May be null; then no plugin items are shown and indices from IDX_PLUGINS on are ignored.
	 */
	private MenuItems mPluginItems;
	protected IApplication mApp;

	public TrackManagementDialog(MenuItems pluginItems, IApplication app) {
		super(StringTable.mTrackDlg_Title, javax.microedition.lcdui.List.IMPLICIT);
		mPluginItems = pluginItems;
		mApp = app;
		addCommand(GuiMaster.BACK_CMD);
		addCommand(mSelCommand);
		setSelectCommand(mSelCommand);
		setCommandListener(this);
	}

	public void startTrack(String name, Track t) {
		startTrack(name, t, false);
	}

	/**
	 * start passes a null track for a fresh recording; continueTrack passes a loaded track that
	 * already has a new segment started.
	 */
	public abstract void startTrack(String name, Track t, boolean addSpur);

	public abstract void stopTrack();

	public abstract void editTrack();

	public abstract void newTrack(String name);

	public abstract void openTrack(Track track) throws Exception;

	public abstract void closeTrack();

	public abstract Track getRecordingTrack();

	public abstract boolean isTrackOpened();

	public abstract Coordinate getLocation();

	public abstract boolean openMap(MapDescriptorBase map, Coordinate initLocation);

	public abstract MapDescriptorBase getOpenedMap();

	public abstract void hide();

	public static void initStatic() {
	}

	public static void initProperties() throws Exception {
		PropertyManagerMe pm = PropertyManagerMe.getInstance();
		// Each call gives a key, its default as a string and its type info in GRP_TRACK, as an
		// integer that can't be deleted. Only the auto track mode has a validator, a choice among
		// the mode names; the defaults are 1, 500, 10 m, 5 s, 10 points and 60 s.
		pm.setPropertyTypeInfo(PROPERTY_AUTO_TRACK_MODE, "1", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mPropAutoTrackMode_Desc,
				new PropertyValidatorChoice(StringTable.mPropAutoTrackMode_Modes), StringTable.mPropAutoTrackMode, null));
		pm.setPropertyTypeInfo(PROPERTY_SPUR_LENGTH, "500", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mTrackProp_AutoTrackLength_Desc,
				null, StringTable.mPropAutoTrackLength, null));
		pm.setPropertyTypeInfo(PROPERTY_REC_METERS, "10", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mTrackProp_RecordIntervallMeters_Desc,
				null, StringTable.mPropRecordIntervallMeters, null));
		pm.setPropertyTypeInfo(PROPERTY_REC_SECONDS, "5", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mTrackProp_RecordIntervallSeconds_Desc,
				null, StringTable.mPropRecordIntervallSeconds, null));
		pm.setPropertyTypeInfo(PROPERTY_AUTOSAVE_POINTS, "10", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mTrackProp_AutoSaveIntervallPoints_Desc,
				null, StringTable.mPropAutosavePoints, null));
		pm.setPropertyTypeInfo(PROPERTY_AUTOSAVE_SECONDS, "60", new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, StringTable.mTrackProp_AutoSaveIntervallSeconds_Desc,
				null, StringTable.mPropAutosaveSeconds, null));
	}

	/** The tracks folder (a url ending in "/"), created if missing. */
	public static String getTracksDir() throws Exception {
		return Application.getInstance().getDirectory(Application.DIR_TRACKS);
	}

	public void showDisplayable() {
		// Rebuilds all items so that their labels follow the current state.
		deleteAll();
		Track rec = getRecordingTrack();
		// A recording track without a name counts as not recording; commandAction and
		// addTrackPoint use the same test.
		boolean recording = rec != null && rec.getName() != null;
		append(isTrackOpened() ? StringTable.mTrackDlg_CloseTrack : StringTable.mTrackDlg_OpenTrack, Icons.getDialogIcon("track.png"));
		append(isTrackOpened() ? StringTable.mCmdEditTrack : StringTable.mTrackDlg_NewTrack, Icons.getDialogIcon("edit_track.png"));
		append(recording ? StringTable.mTrackDlg_StopTrack : StringTable.mTrackDlg_StartTrack,
				Icons.getDialogIcon(recording ? "stop_track.png" : "record_track.png"));
		append(StringTable.mTrackDlg_AppendTrack, Icons.getDialogIcon("open_track.png"));
		append(StringTable.mTrackDlg_AddPoint, null);
		append("Track löschen", null);
		append(StringTable.mTrackStatistic_AltModel, null);
		append(StringTable.mPropertiesTrack + " " + StringTable.mTrackStatistic_Settings, Icons.getDialogIcon("e_prop.png"));
		// Plugin items are added last, so they get indices from IDX_PLUGINS on.
		if (mPluginItems != null) {
			mPluginItems.apply(this);
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Back only hides the menu and doesn't read the selection.
		if (c == GuiMaster.BACK_CMD) {
			hide();
			return;
		}
		int idx = getSelectedIndex();
		try {
			switch (idx) {
			case IDX_OPEN_CLOSE:
				// When a track is open, this item closes it; otherwise it picks a file to open.
				if (isTrackOpened()) {
					closeTrack();
					hide();
				} else {
					simulateOpenTrack();
				}
				break;
			case IDX_DRAW:
				// Edits the opened track, or asks for a name to draw a new one.
				if (isTrackOpened()) {
					hide();
					editTrack();
				} else {
					simulateDrawTrack();
				}
				break;
			case IDX_START_STOP:
				// Same test as in showDisplayable, so the action matches the label the user saw.
				if (getRecordingTrack() != null && getRecordingTrack().getName() != null) {
					hide();
					stopTrack();
				} else {
					startRecordTrack();
				}
				break;
			case IDX_CONTINUE:
				simulateReOpenTrack();
				break;
			case IDX_ADD_POINT:
				addTrackPoint();
				break;
			case IDX_DELETE:
				// Delete mode in the file dialog; when the file dialog hides, this menu is shown
				// again, rebuilt, instead of being closed.
				new FileDialog(StringTable.mTrackSelectDlg_Title, getTracksDir(), FileDialog.MODE_CHANGE_DIRECTORY | FileDialog.MODE_DELETE,
						new String[] { Track.EXTENSION }) {
					public void onFileSelected(String fileName) {
					}

					public void hide() {
						TrackManagementDialog.this.showDisplayable();
					}
				}.showDisplayable();
				break;
			case IDX_GRAPH:
				// Prefers the opened track over the recording one; the graph needs at least two
				// points.
				Track t = Application.getInstance().getTrack().getOpenedTrackApp();
				if (t == null) {
					t = getRecordingTrack();
				}
				if (t != null && t.getTrackPointCount() > 1) {
					new GraphCanvas(t, this).showDisplayable();
				} else {
					AlertBox.showInfo(StringTable.mTrackStatistic_AltModel, "0095 Track is empty!");
				}
				break;
			case IDX_SETTINGS:
				PropertyViewerMe v = new PropertyViewerMe();
				v.initPropertyManager();
				v.show(PropertyTypeInfo.GRP_TRACK, false, StringTable.mPropertiesTrack);
				break;
			default:
				if (idx >= IDX_PLUGINS && mPluginItems != null) {
					mPluginItems.processItem(idx);
				}
				break;
			}
		} catch (Exception ex) {
			Log.logError("0097 Creating track select dialog failed!", ex);
		}
	}

	/** Asks for a name (and whether to overwrite an existing track), then starts recording. */
	public void startRecordTrack() {
		askName(StringTable.mTrackDlg_StartTrack, true);
	}

	/** Asks for a name, then the application draws a new track. */
	public void simulateDrawTrack() {
		askName(StringTable.mTrackDlg_DrawTrack, false);
	}

	/**
	 * Shared by recording and drawing; record chooses which hook start calls.
	 */
	private void askName(String title, final boolean record) {
		new MyGetValueDialog(title, StringTable.mTrackDlg_StartTrackName) {
			public void commandAction(Command cmd, Displayable disp) {
				// A null result counts as empty; the name is trimmed, so " walk " becomes "walk".
				final String name = getResult() == null ? "" : getResult().trim();
				// Cancel or an empty name hides the dialog and does nothing else.
				if (cmd != MyGetValueDialog.CMD_OK || name.length() == 0) {
					TrackManagementDialog.this.hide();
					return;
				}
				boolean exists = false;
				try {
					// The path is the tracks folder + name + Track.EXTENSION; if the lookup fails,
					// exists stays false and the track starts without the overwrite question.
					exists = new File(Track.toFile(getTracksDir() + name + Track.EXTENSION)).exists();
				} catch (Exception ex) {
					Log.logErrorNoUi("getTracksDir", ex);
				}
				if (exists) {
					AlertBox.showYesNo(StringTable.mTrackDlg_OverwriteTitle,
							StringHelper.replaceVariables(StringTable.mTrackDlg_Overwrite, new String[] { name }), new CommandListener() {
								public void commandAction(Command c, Displayable d) {
									// Hides on either answer; the track starts only on YES.
									TrackManagementDialog.this.hide();
									if (c == AlertBox.YES) {
										TrackManagementDialog.this.start(name, record);
									}
								}
							});
				} else {
					TrackManagementDialog.this.hide();
					TrackManagementDialog.this.start(name, record);
				}
			}
		}.showDisplayable();
	}

	private void start(String name, boolean record) {
		if (record) {
			// No existing track: a new recording named by the user.
			startTrack(name, null);
		} else {
			newTrack(name);
		}
	}

	/** Picks a track file and opens it. */
	public void simulateOpenTrack() throws Exception {
		// Only files with Track.EXTENSION are listed, and folders can be changed.
		new FileDialog(StringTable.mTrackSelectDlg_Title, getTracksDir(), FileDialog.MODE_CHANGE_DIRECTORY, new String[] { Track.EXTENSION }) {
			public void onFileSelected(final String fileName) {
				// The menu is hidden before loading begins.
				TrackManagementDialog.this.hide();
				// Opening runs on its own thread so that reading the file doesn't block the UI; a
				// failure is reported with this message.
				new ThreadLight("0094 Open track failed!") {
					public void runProtected() throws Exception {
						openTrack(new Track(false, fileName, true));
					}
				}.start();
			}

			// Closing the picker hides the whole menu, not only the picker.
			public void hide() {
				TrackManagementDialog.this.hide();
			}
		}.showDisplayable();
	}

	/** Continues the last recorded track (after a question), or a picked one, in a new segment. */
	public void simulateReOpenTrack() throws Exception {
		// Name of the last recorded track, offered first.
		String last = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_RTRACK);
		if (last != null && last.length() > 0) {
			AlertBox.showYesNo(StringTable.mTrackDlg_OverwriteTitle,
					StringHelper.replaceVariables(StringTable.mTrackDlg_LastTrack, new String[] { last }), new CommandListener() {
						public void commandAction(Command c, Displayable d) {
							try {
								// NO falls back to the file picker instead of cancelling.
								if (c == AlertBox.YES) {
									continueTrack(last);
								} else {
									pickTrackToContinue();
								}
							} catch (Exception ex) {
								Log.logError("0094 Open track failed!", ex);
							}
						}
					});
		} else {
			pickTrackToContinue();
		}
	}

	/**
	 * Same picker as simulateOpenTrack, but the choice is continued as a recording, not opened for
	 * viewing.
	 */
	private void pickTrackToContinue() throws Exception {
		new FileDialog(StringTable.mTrackSelectDlg_Title, getTracksDir(), FileDialog.MODE_CHANGE_DIRECTORY, new String[] { Track.EXTENSION }) {
			public void onFileSelected(String fileName) {
				try {
					continueTrack(fileName);
				} catch (Exception ex) {
					Log.logError("0094 Open track failed!", ex);
				}
			}

			public void hide() {
				TrackManagementDialog.this.hide();
			}
		}.showDisplayable();
	}

	private void continueTrack(String name) throws Exception {
		// Hides first, so that a load failure is logged with the menu already gone.
		hide();
		Track t = new Track(true, name, false);
		// The new segment must start before recording resumes, so that the gap since the last
		// point is not joined as one line.
		t.startSegment();
		startTrack(name, t);
	}

	/**
	 * Adds a waypoint with a typed description at the GPS position to the recording track, or else
	 * to the opened track.
	 */
	public static void addTrackPoint() {
		try {
			// The recording track is used when it has a name; otherwise the opened track; null if
			// neither.
			final Track t = Application.getInstance().getTrack().getRecordingTrackApp() != null
					&& Application.getInstance().getTrack().getRecordingTrackApp().getName() != null
					? Application.getInstance().getTrack().getRecordingTrackApp() : Application.getInstance().getTrack().getOpenedTrackApp();
			ILocation loc = LocationProvider.This == null ? null : LocationProvider.This.getLastKnownLocation();
			// Needs both a track and a GPS fix; otherwise an error is logged and no dialog opens.
			if (t == null || loc == null || !loc.hasLocation()) {
				Log.logError("0098 Add point failed!");
				return;
			}
			// The position is taken now, so the point gets the place where the dialog was opened,
			// not where it is confirmed.
			final Coordinate c = loc.getLocation();
			// The screen to return to after the dialog, whatever it was.
			final Displayable back = GuiMaster.getDefaultDisplay().getCurrent();
			new MyGetValueDialog(StringTable.mTrackDlg_AddPoint, StringTable.mTrackDlg_AddPointDesc) {
				public void commandAction(Command cmd, Displayable disp) {
					// An empty description adds nothing, but the previous screen still comes back.
					if (cmd == MyGetValueDialog.CMD_OK && getResult().trim().length() > 0) {
						// The point gets the current time in milliseconds and is saved to file
						// right away.
						t.addTrackPoint(new TrackPoint(c, getResult().trim(), null, System.currentTimeMillis()));
						t.saveAppend();
					}
					GuiMaster.getDefaultDisplay().setCurrent(back);
				}
			}.showDisplayable();
		} catch (Exception ex) {
			Log.logError("0098 Add point failed!", ex);
		}
	}
}
