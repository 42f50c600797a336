/*
 * Draws and drives the touch and key overlay that sits above a map layer: an info pane, a menu
 * button, a zoom scale, a bar of toggle icons (the hot menu), a sliding main menu and a statistics
 * overlay. Pointer and key events pass through the overlay parts in a fixed priority order, and
 * the first part that takes an event consumes it. setMap stores the current map layer in mMap and
 * switches the hot menu between a 2D and a 3D layout. Location updates go to the info pane and
 * then on to mMap. A Timer-driven KeyTask turns a press held for 750 ms into a GPS on/off toggle,
 * and releasing the press earlier cancels it. Most handlers use mMap without a null check, so a
 * map layer must be set before events arrive.
 */
package fendelor.map;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.AppCommandProxy;
import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IGui;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.ITrack;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.AlertBox;
import fendelor.gui.Animation;
import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.gui.ICanvasLayer;
import fendelor.gui.IKeyHandler;
import fendelor.gui.MenuBar;
import fendelor.gui.Viewable;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;
import fendelor.io.ProgressListener;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationFormat;
import fendelor.location.LocationProvider;
import fendelor.nms.NMS;
import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsSendDialog;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.gui.StatisticManagementDialog;
import fendelor.statistic.gui.StatisticOverlay2;
import fendelor.statistic.gui.StatisticProperty;
import fendelor.track.Track;
import fendelor.util.ThreadLight;

/**
 * Implements the progress, location, command, menu and application callback interfaces itself, so
 * each subsystem calls straight back into this layer.
 */
public class GuiLayer extends CanvasLayer implements IGui, ProgressListener,
		ILocationListener, IAppCommand, IMenuCallback,
		IApplicationCallback {
	public static final String APE_MAP_STR = "ape@map 1.2.4";
	public static final String CONN_STR = "GPS verbunden";
	public static final String DIS_CONN_STR = "GPS getrennt";
	public static final String LOAD_MAP_STR = "Laden...";
	/**
	 * Ids of the hot menu items; onMenuItemSelected of mHotMenu switches on item.mId, so each
	 * value must stay unique among the items in the bar.
	 */
	protected static final int HOT_STAT = 2;
	protected static final int HOT_TRACK = 1;
	protected static final int HOT_3D = 3;
	protected static final int HOT_NIGHT = 4;
	protected static final int HOT_SENSOR = 5;
	protected static final int HOT_COMPASS = 6;
	protected static final int HOT_POS = 7;
	/**
	 * Static items shared by every instance: setTrackMenu creates them on its first call and adds
	 * the same objects to later menus, and the static updateOpenCloseTrackButton changes them in
	 * place.
	 */
	protected static WmImageItem mItemReStartTrack;
	protected static WmImageItem mItemStartStopTrack;
	protected static WmImageItem mItemOpenCloseTrack;
	protected static WmImageItem mItemEditDrawTrack;
	protected static WmImageItem mItemPoiTrack;
	/**
	 * Ids 1 and 2 match the two cases handled in the statistic overlay's onMenuItemSelected.
	 */
	private static MenuBarItem mStatisticProperty = new MenuBarItem(
			1, "e_prop.png", "IconProperty", 16);
	private static MenuBarItem mStatisticReset = new MenuBarItem(
			2, "statistic_start.png", "IconReset", 16);
	/**
	 * On the hot items, flag 2 marks the active or pressed state; handlers set and clear it so the
	 * icon follows the real state, for example mHotTrack while recording.
	 */
	protected static MenuBarItem mHotTrack = new MenuBarItem(
			HOT_TRACK, "trk.png", "TRACK", 16);
	public static MenuBarItem mHotStat = new MenuBarItem(HOT_STAT,
			"stat.png", "STATISTIK", 16);
	protected static MenuBarItem mHot3D = new MenuBarItem(HOT_3D,
			"3d.png", "3D", 16);
	protected static MenuBarItem mAngle = new MenuBarItem(HOT_NIGHT,
			"angle.png", "NACHT", 16);
	protected static MenuBarItem mSensor = new MenuBarItem(
			HOT_SENSOR, "sensor.png", "SENSOR", 16);
	public static MenuBarItem mCompass = new MenuBarItem(
			HOT_COMPASS, "binoculars.png", "NACHT", 16);
	public static MenuBarItem mPos = new MenuBarItem(HOT_POS, "pos.png",
			"POS", 16);
	/**
	 * Key id for KeyTask, kept apart from the HOT_* ids; it is the only key KeyTask.run acts on.
	 */
	protected static final int GPS_ON_OFF = 1000;
	protected static final int CLEAR_INFO_TXT = 1001;
	/**
	 * Cycles 0, 1, 2 on each HOT_NIGHT press and is passed to mMap.setMode(1000, mode).
	 */
	private int mLightMode = 0;
	protected StatisticOverlay2 mStatisticOverlay = null;
	public StatisticProperty mStatisticSettings;
	/** should we use NMS? */
	protected boolean mNmsSupport = false;
	/**
	 * the user clicked on the menu button and holds it pressed, so we should ignore the
	 * next released event, because it released but not the click event
	 */
	protected boolean mIgnoreReleased = false;
	protected boolean mPaintSerially = false;
	/**
	 * Set when a press hits the open menu but no submenu appears; pointerReleased then decides
	 * from the release distance whether to close the menu or pass the release on.
	 */
	protected boolean mRequestDisableMenu = false;
	/**
	 * mShowInfo, mCleanInfo and mInfoDelay together let onStatusChanged clear the loading text
	 * about two seconds after loading ends, unless loading has started again.
	 */
	private boolean mShowInfo;
	private boolean mCleanInfo;
	private Thread mInfoDelay;
	/**
	 * Anonymous classes below use This to reach the layer, because inside them `this` means the
	 * anonymous object.
	 */
	protected GuiLayer This = this;
	protected Vector mMenuCommands;
	protected Vector mMenuCommandList = new Vector();
	/**
	 * The proxies are built with this as target, so execute() receives them back and tells them
	 * apart by reference; the ids are 1, 2, 6, 9 and 10.
	 */
	protected IAppCommand mCmdZoomIn = new AppCommandProxy(this,
			1, "Zoom(+)",
			"Zoom Richtung Details");
	protected IAppCommand mCmdZoomOut = new AppCommandProxy(this,
			2, "Zoom(-)",
			"Zoom Richtung Übersicht");
	protected IAppCommand mCmdSpurOnOff = new AppCommandProxy(this,
			6, "Spur ein/aus",
			"Blendet die Spur ein bzw. wieder aus.");
	protected IAppCommand mCmdToggleReticle = new AppCommandProxy(this,
			9, "Fadenkreuz ein/aus",
			"Blendet das Fadenkreuz ein bzw. wieder aus.");
	protected IAppCommand mCmdRequestRotation = new AppCommandProxy(this,
			10, "Karte drehen",
			"Karte um 90 oder 270 Grad drehen.");
	/**
	 * Current map layer, assigned only in setMap and null until then.
	 */
	protected IMapLayer mMap;
	/**
	 * Descriptor seen by the last setMap, so a repeated call with the same layer and map skips
	 * re-initialisation.
	 */
	private MapDescriptorBase mMapDescriptor;
	/**
	 * Filled by initKeyHandler; keyPressed offers each key to it before any other handling.
	 */
	protected IKeyHandler mKeyHandler;
	protected NmsSendDialog mNmsDialog;
	/**
	 * Submenu replaced by setOptionsMenu(true), restored by setOptionsMenu(false).
	 */
	private WmMenuList mPreMainMenu;

	private StatisticManagementDialog mStatisticManagementDialog = null;

	/**
	 * True while the statistics overlay is hidden because the menu was opened; pointerReleased
	 * shows it again once the menu is closed.
	 */
	protected boolean mHideStatisticOverlay;
	/**
	 * mInfoPane: position and status info <br>
	 * mMenuButton: menu button <br>
	 * mScaleOverlay: zoom <br>
	 * mHotMenu: icons <br>
	 * mMenu: menu <br>
	 */
	public InfoPane mInfoPane;
	protected MenuButton mMenuButton;
	protected ScaleOverlay mScaleOverlay;
	protected MenuBar mHotMenu;
	protected MenuBarPane_Main mMenu;
	/**
	 * Created lazily by startKeyTask; mKeyTask is the single pending task, or null.
	 */
	protected Timer mKeyTimer;
	protected KeyTask mKeyTask;
	private long mTime = 0;

	/**
	 * One-shot or periodic timer task that schedules itself in its constructor, so mKeyTimer must
	 * exist first, which startKeyTask ensures. A period of 0 means a single run after ms
	 * milliseconds.
	 */
	private class KeyTask extends TimerTask {
		int mKey;
		int mCounter;

		public KeyTask(int key, int ms, int period) {
			mKey = key;
			if (period == 0)
				mKeyTimer.schedule(this, ms);
			else
				mKeyTimer.schedule(this, ms, period);
		}

		/**
		 * Cancels itself and clears mKeyTask so a later long press can start a new task, then
		 * flips GPS: closed if a connection exists, opened otherwise, with an info box for each
		 * case.
		 */
		public void run() {
			if (mKey == GPS_ON_OFF) {
				cancel();
				mKeyTask = null;
				// close or open GPS
				fendelor.apps.common.IApplication app = Application.getInstance();
				if (app.hasGPS()) {
					Application.getInstance().closeGPS();
					fendelor.gui.AlertBox.showInfo2("GPS-Verbindung",
							"AUS");
				} else {
					Application.getInstance().openGPS();
					fendelor.gui.AlertBox.showInfo2("GPS-Verbindung",
							"EIN");
				}
			}
		}
	}

	/**
	 * Single-shot form, as used for the 750 ms long press.
	 */
	protected void startKeyTask(int key, int ms) {
		startKeyTask(key, ms, 0);
	}

	/**
	 * Starts nothing while a task is pending, so repeated presses do not stack; the first task
	 * keeps its original delay.
	 */
	protected void startKeyTask(int key, int ms, int period) {
		if (mKeyTimer == null)
			mKeyTimer = new Timer();
		if (mKeyTask == null)
			mKeyTask = new KeyTask(key, ms, period);
	}

	/**
	 * Called on pointer or key release: if the release comes before the delay ends, the GPS toggle
	 * never fires. Returns false once the task has run, because run() already set mKeyTask to
	 * null.
	 */
	protected boolean stopKeyTask() {
		if (mKeyTask == null || mKeyTimer == null)
			return false;
		mKeyTask.cancel();
		mKeyTask = null;
		repaint();
		return true;
	}

	protected LocationFormat mLocationFormat;
	/**
	 * Map that was open before switching to 3D; closePerspective tries it first when going back to
	 * 2D.
	 */
	protected MapDescriptorBase mPrevDescBase;
	public Satellite mSatelliteStateInfo;

	/**
	 * Sizes come from the canvas; when not in full-display mode, positive sizes from
	 * MapComponentAdapter replace them, and w and h are used only for the main menu pane.
	 */
	public GuiLayer() throws Exception {
		int h = getHeight();
		int w = getWidth();
		if (!fendelor.gui.GuiMaster.FULL_DISPLAY) {
			if (MapComponentAdapter.mHeight > 0) {
				h = MapComponentAdapter.mHeight;
			}
			if (MapComponentAdapter.mWidth > 0) {
				w = MapComponentAdapter.mWidth;
			}
		}

		mInfoPane = new InfoPane(this);
		mMenuButton = new MenuButton(this);
		mScaleOverlay = new ScaleOverlay(this);
		// If the property cannot be read, the error is logged and mNmsSupport keeps its default of
		// false.
		try {
			mNmsSupport = "true".equals(fendelor.util.PropertyManagerMe
					.getInstance().getProperty("use NMS"));
		} catch (final Exception e) {
			fendelor.util.Log.logError("0047 Edit Property \"@\" failed!",
					new String[] { "use NMS" }, e);
		}

		This = this;
		// Statistics overlay with its menu actions; value-change notices are dropped while mMap
		// has the reticle disabled, so mMap must be set before the overlay reports values.
		mStatisticOverlay = new StatisticOverlay2(this) {

			@Override
			public void notifyStatisticValueChange() {
				if (!mMap.isReticleEnabled()) {
					return;
				}
				super.notifyStatisticValueChange();
			}

			// Item 2 stops the statistic provider if it runs; otherwise it opens GPS when none is
			// connected, starts the provider and, if the start succeeds, asks whether to reset the
			// values, resetting them only on YES. Item 1 creates the property dialog once and
			// shows it. Errors are logged without UI, and the result is 0 in every case.
			public int onMenuItemSelected(int item) {
				fendelor.gui.GraphicsEx.click();
				switch (item) {
				default:
					break;
				case 2:
					try {
						if (mStatisticOverlay.getProvider().isStarted()) {
							mStatisticOverlay.getProvider().stop();
						} else {
							if (!fendelor.apps.common.Application.getInstance()
									.hasGPS()) {
								fendelor.apps.common.Application.getInstance().openGPS();
							}
							if (mStatisticOverlay.getProvider().start()) {
								fendelor.gui.AlertBox
										.showYesNo("Statistikwerte zurücksetzen",
												"Wollen sie wirklich die aktuellen Statistikwerte zurücksetzen?",
												new CommandListener() {
													public void commandAction(
															Command arg0,
															Displayable arg1) {
														if (arg0 == fendelor.gui.AlertBox.YES) {
															StatisticProvider
																	.getInstance()
																	.reset();
														}
														fendelor.gui.GuiMaster
																.getDefaultDisplay()
																.setCurrent(
																		this);
													}
												});

							}
						}
					} catch (Exception ex) {
						fendelor.util.Log.logErrorNoUi(
								"StatisticProvider failed by start/stopping!", ex);
					}
					break;
				case 1:
					if (mStatisticSettings == null)
						mStatisticSettings = new StatisticProperty(
								"Statistik-Werte", this, This);
					mStatisticSettings.showDisplayable();
					break;
				}
				return 0;
			}

		};
		// Stopped right after creation, so statistics only run once the user turns them on.
		mStatisticOverlay.getProvider().stop();
		// Array order is the order of items handed to the MenuBar.
		final MenuBarItem hotMenuItems[] = { mSensor, mAngle, mHotTrack,
				mHotStat, mCompass, mHot3D, mPos };
		mHotMenu = new MenuBar(hotMenuItems, 16) {
			// A press that selects the position icon also arms the 750 ms long-press GPS toggle;
			// pointerReleased cancels it through stopKeyTask.
			public boolean pointerPressed(int x, int y) {
				final boolean p = super.pointerPressed(x, y);
				if (p) {
					if (getCurItem() == mPos) {
						startKeyTask(GPS_ON_OFF, 750);
					}
				}
				return p;
			}

			@Override
			public int onMenuItemSelected(MenuBarItem item) {
				switch (item.mId) {
				case HOT_STAT: {
					if (item.isAlive()) {
						mStatisticOverlay.setOffset(mMenuButton.mYOff);
						mStatisticOverlay.setEnabled(true);
						mStatisticOverlay.start();
					} else {
						mStatisticOverlay.setEnabled(false);
						mStatisticOverlay.stop();
					}
				}
					break;
				// Worked cycle: mode 0 to 1 clears flags 2 and 64 and sets 2; 1 to 2 sets 64; 2 to
				// 0 leaves both cleared.
				case HOT_NIGHT:
					if (mMap == null)
						break;
					mAngle.clearFlag(2);
					mAngle.clearFlag(64);
					mLightMode = (mLightMode + 1) % 3;
					if (mLightMode == 1) {
						mAngle.clearFlag(64);
						mAngle.setFlag(2);
					}
					if (mLightMode == 2) {
						mAngle.clearFlag(2);
						mAngle.setFlag(64);
					}
					mMap.setMode(1000, mLightMode);
					break;

				// When switched on without a recording track, the icon's active flag is cleared;
				// if the recording track already holds points, a new segment starts so the resumed
				// recording is not joined to the old one. Switching off only pauses recording, and
				// any exception is logged without UI.
				case HOT_TRACK:
					try {
						final ITrack t = fendelor.apps.common.Application
								.getInstance().getTrack();
						if (item.isAlive()) {
							if (fendelor.apps.common.Application.getInstance()
									.getTrack().getRecordingTrackApp() == null) {
								mHotTrack.clearFlag(2); // recording disabled
							}
							final fendelor.track.Track rt = t
									.getRecordingTrackApp();
							if (rt != null) {
								if (rt.getTrackPointCount() > 0) {
									rt.startSegment();
								}
							}
							t.startRecordTrackApp();
						} else {
							t.pauseRecordTrackApp();
						}
					} catch (final Exception ex) {
						final String s = ex.toString();
						fendelor.util.Log.logErrorNoUi(s);
					}
					break;
				// Switching views turns the statistics overlay off, because the 3D layout disables
				// its icon. If opening fails the 3D flag is cleared, and if closing fails it is
				// set again, so the icon matches the view.
				case HOT_3D:
					if (mMap == null)
						break;
					mStatisticOverlay.setEnabled(false);
					mHotStat.clearFlag(2);
					if (item.isAlive()) {
						if (!openPerspective())
							mHot3D.clearFlag(2);
					} else {
						if (!closePerspective())
							mHot3D.setFlag(2);
					}

					break;
				case HOT_COMPASS:
					if (mMap == null)
						break;
					// On selects mode 2 for mode slot 1; off writes back the current mode, so
					// nothing changes.
					mMap.setMode(1, item
							.isAlive() ? 2
							: mMap.getMode(1));
					break;
				case HOT_SENSOR:
					if (mMap == null)
						break;
					// Mode slot 1 is set to 0 while the sensor icon is on and to 1 when it is off.
					mMap.setMode(1, item
							.isAlive() ? 0
							: 1);
					break;
				// en is the icon state after the click. On an open map, a press while a valid
				// location exists, the reticle is off and the icon is off turns the icon on.
				// Otherwise GPS is opened when the icon is on but not connected, or closed when
				// the icon is off and there is no fix. The reticle then follows en. On a closed
				// map only GPS follows the icon. mMap is used here without a null check.
				case HOT_POS: {
					boolean en = mPos.getFlag(2);

					boolean hasGps = Application.getInstance().hasGPS();
					boolean hasGpsPos = Application.getInstance()
							.hasGPSPos();

					if (!mMap.isClosed()) {

						if (mMap.hasValidLocation()
								&& !mMap.isReticleEnabled() && !en) {
							en = true;
							mPos.setFlag(2);
						} else if (!hasGps && en) {
							Application.getInstance().openGPS();

						} else if (!hasGpsPos && !en) {
							Application.getInstance().closeGPS();
						}

						if (en) {
							mMap.enableReticle(true);
						} else {
							mMap.enableReticle(false);
						}
					} else {
						if (!hasGps && en) {
							Application.getInstance().openGPS();
						} else if (hasGps && !en) {
							Application.getInstance().closeGPS();
						}
					}

				}
					break;

				}
				return 0;
			}

		};
		// Main menu pane: zoom and search items return 1, NMS returns 1 only when it cannot be
		// shown, and every other item, or a shown NMS dialog, returns 2. Animation, zoom and scale
		// calls are routed to the outer layer through This.
		mMenu = new MenuBarPane_Main(w, h) {
			@Override
			public int onMenuItemSelected(MenuBarItem item) {
				int ret = 2;
				switch (item.mId) {
				case ID_ZOOM:
					ret = 1;
					break;
				case ID_SEARCH:
					ret = 1;
					break;
				case ID_NMS:
					if (mMap != null && mNmsSupport) {
						showNms(mMap.getLocation());
					} else {
						ret = 1;
					}
					break;
				}
				return ret;
			}

			public void setAnimation(Animation a) {
				This.setAnimation(a);
			}

			public void openZoom(int idx) {
				This.openZoom(idx);
			}

			public int getScale() {
				return This.getScale();
			}
		};
		// Must run after mMenu exists, since it reads and flags the NMS menu item.
		initNMSMenu();
		// Zoom stays off until setMap sets its flag again.
		mMenu.clearFlag(MenuBarPane_Main.ID_ZOOM, 1);
		mInfoPane.setText(APE_MAP_STR);
		// Options submenu. When the map shows a rectangle, entry 0 hides it and opens a preloader
		// for that area with the progress listener detached; the preloader's hide restores the
		// listener and this layer. Any other entry only hides the rectangle. Without a rectangle,
		// the map's saveTrack is called with true for entry 0. In every case the main menu closes.
		mMainSubMenu = new WmMenuList() {
			public boolean onItemSelected(boolean executed, Object item,
					int selected_item) {
				mInfoPane.setText(null, -1);
				if (mMap != null) {
					if (mMap.hasRect()) {
						if (selected_item == 0) {
							mMap.enableRect(false);
							fendelor.io.HttpConnectionEx.getInstance()
									.setProgressListener(null);
							fendelor.gui.GuiMaster.getDefaultDisplay()
									.setCurrent(
											new fendelor.map.MapPreloader(
													mMap.getRectLocation(),
													( MapAtlas )mMap.getOpenedMap()) {
												public void hide() {
													fendelor.io.HttpConnectionEx
															.getInstance()
															.setProgressListener(
																	This);
													fendelor.gui.GuiMaster
															.getDefaultDisplay()
															.setCurrent(
																	This);
												}
											});
						} else
							mMap.enableRect(false);
					} else
						mMap.saveTrack(selected_item == 0);
				}
				mMenu.setEnabled(false);
				return true;
			}

		};
		mMainSubMenu
				.add(
						new WmImageItem(WmImageItem
								.imageOnlyIfLargeIcons("file.png"),
								"Speichern", null), 0);
		mMainSubMenu
				.add(
						new WmImageItem(WmImageItem
								.imageOnlyIfLargeIcons("exit.png"), "Zurück",
								null), 0);
		// Registers for onApplicationChanged, which keeps the track buttons in step with track
		// open and close events.
		fendelor.apps.common.Application.addApplicationListener(this);
	}

	private WmMenuList mMainSubMenu;

	/**
	 * While enabled, the hide-menu item shows mMainSubMenu, with its previous submenu kept.
	 * Restoring happens only if a saved menu exists and differs from the current one, and the NMS
	 * flag is set again when NMS is supported.
	 */
	public void setOptionsMenu(boolean en) {
		MenuBarItem item = getMainMenu().getHideMenuItem();
		if (en) {
			mPreMainMenu = item.getMenu();
			mMenu.showOptions(true);
			item.setMenu(mMainSubMenu);
		} else if (mPreMainMenu != null && mPreMainMenu != item.getMenu()) {
			mMenu.showOptions(false);
			if (mNmsSupport) {
				mMenu.setFlag(MenuBarPane_Main.ID_NMS, 1);
			}
			item.setMenu(mPreMainMenu);
		}
	}

	/**
	 * Dispatch is by reference against the proxy fields; the result is always null.
	 */
	public Object execute(IAppCommand cmd) throws Exception {
		// the trace and the rotation exist only on an open 2D map
		if (cmd == mCmdZoomIn) {
			zoomIn();
		} else if (cmd == mCmdZoomOut) {
			zoomOut();
		} else if (cmd == mCmdSpurOnOff) {
			if (mMap instanceof MapLayer2D && mMap.isOpen()) {
				TrackDrawingPane spur = ((MapLayer2D) mMap).mTrackDisplay;
				spur.setEnabled(!spur.isEnabled());
				repaint();
			}
		} else if (cmd == mCmdToggleReticle) {
			mMap.enableReticle(!mMap.isReticleEnabled());
		} else if (cmd == mCmdRequestRotation) {
			if (mMap instanceof MapLayer2D && mMap.isOpen())
				((MapLayer2D) mMap).mMap.requestRotation();
		}
		return null;
	}

	/**
	 * Contexts are compared with ==, which works because each menu item's context is set from the
	 * same string literals, and Java interns literals; a context built at runtime would match no
	 * branch. Stopping a track runs on a separate ThreadLight.
	 */
	@Override
	public void onMenuItemSelected(final Object context) {
		if (context == "Start Track") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.startRecordTrackApp();
		} else if (context == "Stop Track") {
			(new fendelor.util.ThreadLight("0093 Stop track failed!") {
				public void runProtected() throws Exception {
					fendelor.apps.common.Application.getInstance().getTrack()
							.stopRecordTrackApp();
				}
			}).start();
		} else if (context == "Edit Track") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.editTrackApp();
		} else if (context == "Track öffnen") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.openTrackGuiApp();
		} else if (context == "Schließe Track") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.closeTrackApp();
			updateOpenCloseTrackButton(true);
		} else if (context == "Track fortsetzen") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.reopenTrackGuiApp();
		} else if (context == "Track zeichnen") {
			fendelor.apps.common.Application.getInstance().getTrack()
					.drawTrackGuiApp();
		}
	}

	public void disableMenu() {
		mMenu.setEnabled(false);
		mRequestDisableMenu = false;
		repaint();
	}

	/**
	 * 2D layout: shows the track, statistics, 3D and position icons and hides the night, sensor
	 * and compass icons. initSize is needed because the number of visible icons changed. The track
	 * submenu children are found by their label text, so those labels must match the items' text.
	 * The position flag mirrors the reticle state of mMap.
	 */
	private void initMenu2D() {
		// show other buttons
		mHotTrack.setEnabled(true);
		mHotStat.setEnabled(true);
		mHot3D.setEnabled(true);
		mPos.setEnabled(true);

		mHot3D.clearFlag(2);

		// hide 3d buttons
		mAngle.setEnabled(false);
		mSensor.setEnabled(false);
		mCompass.setEnabled(false);

		mHotMenu.initSize();

		// add track function
		WmMenuList trackSubMenu = mMenu.getTrackMenuItem()
				.getMenu();
		trackSubMenu.getChild("Track Verwaltung").setEnabled(true);
		trackSubMenu.getChild("Start Track").setEnabled(true);
		trackSubMenu.getChild("Stop Track").setEnabled(true);
		trackSubMenu.doItemAutoSize();

		mMenu.setFlag(MenuBarPane_Main.ID_TRACK, 1);

		mMenu.setFlag(MenuBarPane_Main.ID_ZOOM, 1);

		if (mMap.isReticleEnabled()) {
			mPos.setFlag(2);
		} else {
			mPos.clearFlag(2);
		}
	}

	/**
	 * 3D layout, the reverse of initMenu2D: the 3D icon is shown as active, track functions and
	 * info-pane buttons are removed, satellites are hidden, and the scale overlay is updated with
	 * scale 0 for the opened map.
	 */
	private void initMenu3D() {
		mHotStat.setEnabled(false);
		mHot3D.setEnabled(true);
		mHot3D.setFlag(2);
		mHotTrack.setEnabled(false);
		mPos.setEnabled(true);

		mAngle.setEnabled(false);
		mSensor.setEnabled(true);
		mCompass.setEnabled(true);

		mHotMenu.initSize();
		mMenu.setFirstPane();
		mMenu.clearFlag(MenuBarPane_Main.ID_TRACK, 1);
		// remove track function
		WmMenuList trackSubMenu = mMenu.getTrackMenuItem()
				.getMenu();

		trackSubMenu.getChild("Track Verwaltung").setEnabled(false);
		trackSubMenu.getChild("Start Track").setEnabled(false);
		trackSubMenu.getChild("Stop Track").setEnabled(false);
		trackSubMenu.doItemAutoSize();
		mInfoPane.removeAllButtons();
		mInfoPane.setSatelliteEnabled(false);
		try {
			mScaleOverlay.requestUpdateScaleOverlay(mMap.getOpenedMap(),
					0);
		} catch (Exception e) {
			fendelor.util.Log.logErrorNoUi("setScale", e);
		}
	}

	/**
	 * noSupport is true when SdkVersion is 7 or lower, either display side is under 270 pixels, or
	 * the CPU lacks "vfp". In that case, or when the "perspective" property is "true", only the
	 * perspective flag is set and the result is true. Otherwise the current map is kept in
	 * mPrevDescBase and reopened through openMap with true. A missing or non-numeric SdkVersion
	 * makes parseInt throw, and the method returns false. Example: SdkVersion "7" on a 480x800
	 * display takes the first branch.
	 */
	public boolean openPerspective() {
		try {
			boolean sdk_level_too_low = (Integer.parseInt(fendelor.apps.common.Application
					.getInstance().getMidletProperty("SdkVersion")) <= 7);
			boolean small_Display = (fendelor.gui.GuiMaster.This.getHeight() < 270 || fendelor.gui.GuiMaster.This
					.getWidth() < 270);
			boolean noSupport = (sdk_level_too_low || small_Display)
					|| !PhoneInfo.hasCpuFeature("vfp") ? true
					: false;
			if (noSupport
					|| "true".equals(fendelor.util.PropertyManagerMe
							.getInstance().getProperty("perspective"))) {
				fendelor.gui.GuiMaster.PERSPECTIVE_VIEW = true;
				fendelor.gui.GuiMaster.getInstance().initPerspective();
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		fendelor.gui.GuiMaster.PERSPECTIVE_VIEW = false;
		try {
			// A disp.format of 2 blocks the 3D map with an info box, and the result is false; a
			// failure while reading the property is only printed.
			if (fendelor.util.PropertyManagerMe.getInstance().getPropertyInt(
					"disp.format") == 2) {
				fendelor.gui.AlertBox
						.showInfo2(
								"Info - ",
								"Die 3D Karte kann nur mit der Displayausrichtung Hoch oder Quer verwendet werden jedoch nicht mit Sensor.");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mPrevDescBase = mMap.getOpenedMap();
		boolean ret = Application.getInstance().openMap(mPrevDescBase,
				mMap.getLocation(), true);
		mSensor.setFlag(2);
		return ret;
	}

	/**
	 * Bit 0x10 of mType marks a perspective map. The fallback order is:
	 * 1. the previous map, if it is 2D and covers the location;
	 * 2. the first 2D map from getMaps(3) covering the location;
	 * 3. the previous map without a location;
	 * 4. closing the map.
	 */
	protected boolean closePerspective() {

		// Only a perspective map is replaced; for any other map just the flag is cleared. Every
		// path returns true.
		if ((mMap.getOpenedMap().mType & 0x10) != 0) {
			try {
				if (mPrevDescBase != null
						&& mPrevDescBase.containsLocation(mMap.getLocation())
						&& (mPrevDescBase.mType & 0x10) == 0) {
					fendelor.apps.common.Application.getInstance().openMap(
							mPrevDescBase, mMap.getLocation(), false);
					return true;
				}
				MapDescriptorBase[] maps = fendelor.map.MapAtlas.filterMaps(
						fendelor.map.MapAtlas.getMaps(3),
						mMap.getLocation());
				if (maps != null && maps.length > 0) {
					for (int i = 0; i < maps.length; i++) {
						if ((maps[i].mType & 0x10) == 0) {
							fendelor.apps.common.Application.getInstance().openMap(
									maps[i], mMap.getLocation(), false);
							return true;
						}
					}
				}
				if (mPrevDescBase != null) {
					fendelor.apps.common.Application.getInstance().openMap(
							mPrevDescBase, null, false);
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached when no fallback opened a map or an exception occurred.
			fendelor.apps.common.Application.getInstance().closeMap();
		} else {
			fendelor.gui.GuiMaster.PERSPECTIVE_VIEW = false;
		}
		return true;
	}

	/**
	 * Sets the text of a slot of the info pane.
	 * @param title Text to show.
	 * @param slotNr Nr of the slot.
	 */
	public void setInfoPaneText(final String title, final int slotNr) {
		mInfoPane.setText(title, slotNr);
	}

	/**
	 * Shows the given location in the info pane.
	 */
	public void setInfoPaneLocation(final Coordinate c) {
		// The statistic values are repainted too, since they depend on the shown location.
		mInfoPane.setLocation(c);
		mStatisticOverlay.valuePaint();
	}

	public void showDisplayable() {
		super.showDisplayable();
		// Each time the layer is shown it is added as a listener of the location provider.
		LocationProvider.This.addLocationListener(This);
	}

	public void setSatelliteEnabled(final boolean enable) {
		mInfoPane.setSatelliteEnabled(enable);
	}

	public boolean isSatelliteEnabled() {
		return mInfoPane.isSatelliteEnabled();
	}

	protected void initHotMenu() {
	}

	/**
	 * Takes the listener registered under "KeyAssign" as key handler; when none is registered the
	 * previous handler is kept.
	 */
	public void initKeyHandler() {
		final Object temp = fendelor.apps.common.Application
				.getApplicationListener( "KeyAssign" );
		if (temp != null) {
			mKeyHandler = (IKeyHandler) temp;
		}

	}

	public void setMenuSize(int maxItems) {
		mMenu.setPanelSize(maxItems);
	}

	/**
	 * init sizes of the components
	 */
	public void initSize() {
		final int w = getWidth();
		final int h = getHeight();
		mMenuButton.initSize(w, h);
		mInfoPane.initSize(w, h);
		mScaleOverlay.initSize(w, h);
		mMenu.initSize(w, h);
		mMenu.setEnabled(false);
		mHotMenu.initSize(w, h);
		mHotMenu.setEnabled(false);
		mStatisticOverlay.initSize(w, h);
	}

	/**
	 * The same hot menu height that setMap passes to the map as its offset.
	 */
	public int getOffset() {
		return mHotMenu.getHeight();
	}

	/**
	 * application event handler
	 */
	public void onApplicationChanged(int reason, Object context) {
		switch (reason) {
		case 1:
			if (context instanceof Track) {
				final Track track = (Track) context;
				if (!track.isSinglePoint()) {
					updateOpenCloseTrackButton(false);
					if (mMenuButton.mYOff != 0) {
						if (fendelor.gui.GuiMaster.TOUCH_SUPPORT) {
							mStatisticOverlay.getProvider().initTrack();
							mStatisticOverlay.setOffset(mMenuButton.mYOff);
						}
					}
				}
			}
			break;
		case 2:
			updateOpenCloseTrackButton(true);
			if (mMenuButton.mYOff != 0) {
				if (fendelor.gui.GuiMaster.TOUCH_SUPPORT) {
					mStatisticOverlay.getProvider().initTrack();
					mStatisticOverlay.setOffset(mMenuButton.mYOff);
				}
			}
			break;
		}

	}

	/**
	 * record true means recording is not running, so the button offers "Start Track"; false shows
	 * "Stop Track", opens the internal GPS and marks recording. mItemReStartTrack is used without
	 * a check; setTrackMenu creates it together with mItemStartStopTrack.
	 */
	public void updateStartStopTrackButton(boolean record) {
		if (mItemStartStopTrack != null) {
			if (record) {
				mItemStartStopTrack.setText("Start Track");
				mItemStartStopTrack.setImage(WmImageItem
						.imageOnlyIfLargeIcons("record_track.png"));
				mItemStartStopTrack.setContext("Start Track");
				mItemReStartTrack.setEnabled(true);
				mHotTrack.clearFlag(2);
				mInfoPane.setRecordingEnabled(false);
			} else {
				mItemStartStopTrack.setText("Stop Track");
				mItemStartStopTrack.setImage(WmImageItem
						.imageOnlyIfLargeIcons("stop_track.png"));
				mItemStartStopTrack.setContext("Stop Track");
				mItemReStartTrack.setEnabled(false);
				fendelor.apps.navBrowser.NavBrowser.This
						.openInternGPS();
				mHotTrack.setFlag(2); // recording
				mInfoPane.setRecordingEnabled(true);
			}
			fendelor.apps.common.Application.getInstance().getTrackMenu()
					.updateItems();
		}
	}

	/**
	 * Does nothing until setTrackMenu has created the items.
	 */
	public static void updateOpenCloseTrackButton(boolean closed) {
		if (mItemOpenCloseTrack != null) {
			if (closed) {
				mItemOpenCloseTrack.setText("Track öffnen");
				mItemOpenCloseTrack.setImage(WmImageItem
						.imageOnlyIfLargeIcons("track.png"));
				mItemOpenCloseTrack.setContext("Track öffnen");

				mItemEditDrawTrack.setText("Track zeichnen");
				mItemEditDrawTrack.setContext("Track zeichnen");
			} else {
				mItemOpenCloseTrack.setText("Schließe Track");
				mItemOpenCloseTrack.setImage(WmImageItem
						.imageOnlyIfLargeIcons("close_track.png"));
				mItemOpenCloseTrack.setContext("Schließe Track");

				mItemEditDrawTrack.setText("Edit Track");
				mItemEditDrawTrack.setContext("Edit Track");
			}
			fendelor.apps.common.Application.getInstance().getTrackMenu()
					.updateItems();
		}
	}

	/**
	 * Works only on an open map. Progress between 1 and 99 shows the percentage in slot 1. A value
	 * of 0 or 100 or more starts at most one delay thread, which sleeps 2 seconds for as long as
	 * mCleanInfo is set again. Example: 100 at t=0 clears the text near 2 s, but another 100 at
	 * 1.5 s pushes the clear to near 4 s. A new percentage meanwhile sets mShowInfo and keeps the
	 * text.
	 */
	public void onStatusChanged(int percent) {
		if (mMap != null && mMap.isOpen()) {
			if (percent >= 100 || percent == 0) {
				mCleanInfo = true;
				mShowInfo = false;
				if (mInfoDelay == null) {
					mInfoDelay = new Thread() {
						public void run() {
							while (mCleanInfo) {
								mCleanInfo = false;
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
								}
							}
							if (!mShowInfo) {
								mInfoPane.setText(null, 1);
								GuiLayer.this.repaint();
							}
							mInfoDelay = null;
						}
					};
					mInfoDelay.start();
				}
			} else {
				mShowInfo = true;
				mInfoPane.setText("Lade Kartenteil(" + percent + "%)", 1);
			}
			repaint();
		}
	}

	/**
	 * Empty command metadata for this layer: no name, no info, id 0.
	 */
	public String getName() {
		return null;
	}

	public String getInfo() {
		return null;
	}

	public int getId() {
		return 0;
	}

	/**
	 * With NMS support, builds the NMS submenu once and refills it on each call. In the handler,
	 * the entry at index size()-1 opens the management dialog, so that entry must stay last.
	 * Entries with an NMS context send that message when the map has a valid position. Any other
	 * entry opens a send dialog: with no map or index 0 or lower, it has no coordinate and
	 * rebuilds this menu on hide; otherwise it uses the map location.
	 */
	public void initNMSMenu() {
		if (mNmsSupport) {
			mMenu.setFlag(MenuBarPane_Main.ID_NMS, 1);
			WmMenuList nms_sub_menu = mMenu.getItem(MenuBarPane_Main.ID_NMS)
					.getMenu();
			if (nms_sub_menu == null) {
				nms_sub_menu = new WmMenuList() {
					public boolean onItemSelected(boolean executed, Object item,
							int selected_item) {
						WmImageItem it = (WmImageItem) item;
						if (executed) {
							if (selected_item == (size() - 1)) {
								final NmsManagementDialog dlg = NmsManagementDialog.getInstance();
								if (dlg != null) {
									dlg.setLocation(null);
									dlg.showDisplayable();
								}
							} else if (mMap != null && it.mContext != null
									&& it.mContext instanceof NMS) {
								final NMS nms = ((NMS) it.mContext);
								final Coordinate pos = mMap.getLocation();
								if (pos != null && pos.isValid()) {
									final NmsSendDialog ds = NmsSendDialog
											.create(
													new Viewable() {
														public void hide() {
															This
																	.setFullScreenMode(GuiMaster.FULL_DISPLAY);
															GuiMaster
																	.getDefaultDisplay()
																	.setCurrent(
																			This);
														}

														public void showDisplayable() {
															This
																	.setFullScreenMode(GuiMaster.FULL_DISPLAY);
															GuiMaster
																	.getDefaultDisplay()
																	.setCurrent(
																			This);
														}
													}, pos);
									ds.setNMS(nms);
									ds.showDisplayable();
								} else {
									AlertBox.showInfo("NMS",
													"Keine gültige Position zum Versenden vorhanden!");
								}
							} else {
								final Coordinate c;
								final Viewable v;
								if (mMap == null || selected_item <= 0) {
									c = null;
									v = new Viewable() {
										public void hide() {
											This
													.setFullScreenMode(GuiMaster.FULL_DISPLAY);
											GuiMaster.getDefaultDisplay()
													.setCurrent(This);
											initNMSMenu();
										}
									};
								} else {
									c = mMap.getLocation();
									v = new Viewable() {
										public void hide() {
											This
													.setFullScreenMode(GuiMaster.FULL_DISPLAY);
											GuiMaster.getDefaultDisplay()
													.setCurrent(This);
										}
									};
								}
								final NmsSendDialog d = NmsSendDialog
										.create(v, c);
								d.showDisplayable();
							}
						}
						return true;
					}

					@Override
					public void setEnabled(boolean enable) {
						super.setEnabled(enable);
					}
				};
				mMenu.getItem(MenuBarPane_Main.ID_NMS).setMenu(nms_sub_menu);
			}
			// loadNMS
			try {
				// Only templates flagged as emergency are added, each with its NMS object as
				// context, which the handler above relies on.
				NMS[] nmsList = NMS.load(256);
				if (nms_sub_menu.getSelectedIndex() != -1)
					nms_sub_menu.removeAll();
				if (nmsList != null) {
					for (int i = 0; i < nmsList.length; i++) {
						if (nmsList[i].isTemplate()) {
							if (nmsList[i].isEmergency())
								nms_sub_menu.add(fendelor.util.Icons
										.getIcon("a_enms.png"), nmsList[i]
										.getName(), nmsList[i]);
						}
					}

				}
				if (nms_sub_menu.getSelectedIndex() == -1)
					nms_sub_menu.add(fendelor.util.Icons
							.getIcon("a_enms.png"), "Hilferuf erstellen",
							null);
				nms_sub_menu.add(fendelor.util.Icons.getIcon("a_nms.png"),
						"Position versenden", null);
				nms_sub_menu.add(fendelor.util.Icons.getIcon("file.png"),
						"NMS Verwaltung", null);
			} catch (final Exception ex) {
				// A failed load is logged without UI, and the submenu keeps whatever items it
				// already had.
				fendelor.util.Log.logErrorNoUi("NMS not found!", ex);
			}
			nms_sub_menu.doItemAutoSize();
		} else {
			mMenu.clearFlag(MenuBarPane_Main.ID_NMS, 1);
		}
	}

	/**
	 * The dialog's hide restores full-screen mode and makes this layer current again.
	 */
	protected void showNms(Coordinate c) {
		final NmsSendDialog d = NmsSendDialog.create(new Viewable() {
			public void hide() {
				This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
				GuiMaster.getDefaultDisplay().setCurrent(This);
			}
		}, c);
		d.showDisplayable();
	}

	/**
	 * Attaches the track submenu; the four static items are created on the first call with this as
	 * callback and a context literal, and later calls add the same objects, so their current text
	 * and context carry over. They are added in this order: open/close, edit/draw, continue,
	 * start/stop.
	 */
	public void setTrackMenu(WmMenuList menu) {
		mMenu.getTrackMenuItem().setMenu(menu);
		if (mItemOpenCloseTrack == null) {
			mItemOpenCloseTrack = (WmImageItem) menu.addMenuItem(
					"Track öffnen", "track.png", this,
					"Track öffnen");
		} else {
			menu.addMenuItem(mItemOpenCloseTrack);
		}
		if (mItemEditDrawTrack == null) {
			mItemEditDrawTrack = (WmImageItem) menu.addMenuItem(
					"Track zeichnen", "edit_track.png", this,
					"Track zeichnen");
		} else {
			menu.addMenuItem(mItemEditDrawTrack);
		}
		if (mItemReStartTrack == null) {
			mItemReStartTrack = (WmImageItem) menu.addMenuItem(
					"Track fortsetzen", "open_track.png", this,
					"Track fortsetzen");
		} else {
			menu.addMenuItem(mItemReStartTrack);
		}
		if (mItemStartStopTrack == null) {
			mItemStartStopTrack = (WmImageItem) menu.addMenuItem(
					"Start Track", "record_track.png", this,
					"Start Track");
		} else {
			menu.addMenuItem(mItemStartStopTrack);
		}
		menu.updateItems();
	}

	public MenuBarPane_Main getMainMenu() {
		return mMenu;
	}

	public void repaintApp() {
		repaint();
	}

	/**
	 * onStatusChanged(0) runs against the previous mMap, before the assignment. Re-initialisation
	 * happens only when the layer, the descriptor or intern differs from the last call.
	 */
	public void setMap(IMapLayer map, boolean intern) throws Exception {
		MapDescriptorBase m = map.getOpenedMap();
		mMenu.setFlag(MenuBarPane_Main.ID_ZOOM, 1);
		onStatusChanged(0);
		if (mMap != map || mMapDescriptor != m || intern) {
			mMap = map;
			mMap.setOffset(mHotMenu.getHeight());
			if (m != null) {
				MapAtlas atlas = null;
				mScaleOverlay.requestUpdateScaleOverlay(m,
						1);
				if (m instanceof MapAtlas) {
					atlas = (MapAtlas) m;
				}
				if (atlas != null && !intern) {
					// Type bits 4 and 0x10 route download progress to onStatusChanged. For other
					// atlases the listener is removed, but only if HttpConnectionEx already has an
					// instance, so none is created here.
					if ((atlas.mType & 4) != 0
							|| (atlas.mType & 0x10) != 0) {
						fendelor.io.HttpConnectionEx.getInstance()
								.setProgressListener(this);
					} else {
						if( fendelor.io.HttpConnectionEx.mInstance != null )
							fendelor.io.HttpConnectionEx.getInstance()
								.setProgressListener(null);
					}
				}

				if (!intern) {
					// perspective map
					if ((m.mType & 0x10) != 0) {
						initMenu3D();
					} else {
						initMenu2D();
					}
					mMenu.onMapOpened(m);
				}
				
				// The menu counts zoom the other way round: size 5 with current index 1 gives
				// zoomIdx(3).
				if (atlas != null) {
					mMenu.zoomIdx(atlas.size()
							- atlas.getCurrentMapIdx() - 1);
				}
				mHotMenu.setEnabled(false);
				mMapDescriptor = m;
			}
		}
	}

	/**
	 * Positive values count down location updates to skip; values from 0 down to -16 count updates
	 * while a menu is open.
	 */
	private int mUpdateDelay;

	public void resetUpdateDelay() {
		mUpdateDelay = 0;
	}

	public void setUpdateDelay() {
		mUpdateDelay = 16;
	}

	/**
	 * After setUpdateDelay the next 16 calls return false. With a menu open, starting from 0, the
	 * next 16 calls move the count to -16, and the 17th call closes both menus, resets the count
	 * and turns the reticle back on if the location is valid. Presses and keys reset the count to
	 * 0.
	 */
	public boolean checkUpdateAndMenu() {
		if (mUpdateDelay > 0) {
			mUpdateDelay--;
			return false;
		}
		if ((mMap == null || mMap.isReticleEnabled())
				&& !mMenu.isEnabled() && !mHotMenu.isEnabled()) {
			return true;
		}
		if (mUpdateDelay > -16) {
			mUpdateDelay--;
			return true;
		}
		mHotMenu.setEnabled(false);
		mMenu.setEnabled(false);
		resetUpdateDelay();
		if (mMap.hasValidLocation())
			mMap.enableReticle(true);

		return true;
	}

	/**
	 * The info pane receives each state first. In the AVAILABLE state, forwarding to mMap is
	 * skipped only when checkUpdateAndMenu returns false and the layer is not shown; other states
	 * are forwarded every time. A null provider is ignored.
	 */
	public void locationUpdated(LocationProvider provider,
			ILocation gps_information) {
		if (provider != null) {
			final int providerState = provider.getState();
			mInfoPane.stateUpdated(providerState, gps_information);

			switch (providerState) {
			case LocationProvider.AVAILABLE:
				boolean update = checkUpdateAndMenu();
				if (!update && !isShown()) {
					return;
				}
				mMap.locationUpdated(provider, gps_information);
				break;
			default:
				mMap.locationUpdated(provider, gps_information);
				break;
			}
			repaint();
		}
	}

	public int getPriority() {
		return 0;
	}

	/**
	 * True once any map layer has been set, whether or not its map is open.
	 */
	public boolean hasOpenMap() {
		return mMap != null;
	}

	public static void initStatic() {
	}

	public String toString() {
		return "GuiLayer";
	}

	public void openZoom(int idx) {
		mMap.openZoom(idx);
	}

	public void zoomOut() throws Exception {
		mMap.zoomOut();
	}

	public void zoomIn() throws Exception {
		mMap.zoomIn();
	}

	public void setMenuZoomIdx(int idx) {
		mMenu.zoomIdx(idx);
	}
	
	/********************************************
	 * pointerPressed
	 ********************************************/
	public boolean pointerPressed(int x, int y) {
		boolean hasEvent = false;

		resetUpdateDelay();
		if (!mMenu.isEnabled()) {
			// maybe a button of the info pane
			if (mInfoPane.pointerPressed(x, y)) {
				hasEvent = true;
			} else if (mStatisticOverlay.contains(x, y)) {
				if (!mStatisticOverlay.isEnabled()) {
					mStatisticOverlay.setEnabled(true);
				} else {
					mStatisticOverlay.pointerPressed(x, y);
				}
				hasEvent = true;
			} else if (mMenuButton.contains(x, y)) {
				fendelor.gui.GraphicsEx.click();
				// The statistics overlay is hidden while the menu is open, and
				// mHideStatisticOverlay makes pointerReleased show it again.
				if (mStatisticOverlay.isEnabled()) {
					mStatisticOverlay.setEnabled(false);
					mStatisticOverlay.stop();
					mHideStatisticOverlay = true;
					mHotStat.clearFlag(2);
				}
				mMenu.showHidePopup();
				mHotMenu.setEnabled(true);
				mMenu.setEnabled( true);
				mIgnoreReleased = true;
				hasEvent = true;
			} else if (mHotMenu.contains(x, y)) {
				if (!mHotMenu.isEnabled()) {
					fendelor.gui.GraphicsEx.click();
					mHotMenu.setEnabled(true);
					mIgnoreReleased = true;
				} else {
					mHotMenu.pointerPressed(x, y);
				}
				hasEvent = true;
				
			// maybe the info pane itself
			} else if (mInfoPane.contains(x, y)){
				// A second tap within 1500 ms turns the reticle on and resets the timer. A single
				// tap shows the satellite position, but only when there is no map or the reticle
				// is on. Otherwise it shows the map location, with the altitude taken from the map
				// only when it is above 0. The map location is then cleared, and the long-press
				// GPS toggle is armed.
				if (!mHotMenu.isEnabled()) {
					final long time = System.currentTimeMillis();
					if (time - mGPS_ON_OFF_Time < 1500) {
						mMap.enableReticle(true);
						mGPS_ON_OFF_Time = 0;
					} else {
						fendelor.gui.GraphicsEx.click();
						mGPS_ON_OFF_Time = time;
						String sat = null;
						Coordinate coor = null;
						ILocation l = mInfoPane.getSatelliteLocation();
						if (l != null) {
							sat = "\nSatelliten "
									+ (l.getSatelliteCount());
						}
						if (l != null
								&& (mMap == null || mMap
										.isReticleEnabled())) {
							coor = l.getLocation();
							if (coor != null) {
								fendelor.gui.AlertBox.showInfo2(
										"Positionsinfos:", coor.toTab()
												+ sat);
							}
						}
						if (mMap != null && coor == null) {
							final Coordinate c = mMap.getLocation();
							final String s = (sat == null) ? "" : sat;
							if( c != null ) {
								fendelor.util.Executor
										.exec(new fendelor.util.UITask() {
											public void init() {
												int a = mMap.getAltitude(c);
												if( a > 0)
													c.setAltitude(a);
											}
											
											public void show() {
												fendelor.gui.AlertBox.showInfo2(
														"Positionsinfos:", c.toTab()
																+ s);
											}
								
										});
							}
						}
						try {
							if (mMap != null)
								mMap.setLocation(null);
						} catch (Exception ex) {
							fendelor.util.Log.logErrorNoUi("Positionsinfos", ex);
						}
						startKeyTask(GPS_ON_OFF, 750);
					}
				}
				hasEvent = true;
				
			} else {
				// The scale overlay returns a negative value for zoom out, a positive one for zoom
				// in and 0 for a miss; the zoom runs on its own ThreadLight.
				final int zoom = mScaleOverlay.contains(x, y);
				if (zoom != 0 && mMap != null && mMap.isOpen()) {
					fendelor.gui.GraphicsEx.click();
					
					(new ThreadLight("Befehle/Tasten") {
						public void runProtected() throws Exception {
							if (zoom < 0) {
								zoomOut();
							} else {
								zoomIn();
							}
						}
					}).start();
					hasEvent = true;
				} else if (mHotMenu.isEnabled()) {
					hasEvent = false;
					mHotMenu.setEnabled(false);
				}
			}
			
		} else {
			
			if (mHotMenu.contains(x, y)) {
				fendelor.gui.GraphicsEx.click();
				if (mHotMenu.isEnabled()) {
					mHotMenu.pointerPressed(x, y);
					mMenu.setEnabled(false);
				} else {
					mHotMenu.setEnabled(true);
					mIgnoreReleased = true;
				}
			} else {
				mHotMenu.setEnabled(false);
				if (mMenu.pointerPressed(x, y)) {
					if (mMenu.isSubMenuVisible()) {
						mMenu.setEnabled(false);
					} else {
						mRequestDisableMenu = true;
					}
				}
			}
			hasEvent = true;

		}
		if (!hasEvent) {
			mMenu.setEnabled(false);
			mHotMenu.setEnabled(false);
			if (mInfoPane.hasText(1))
				mInfoPane.setText(null, 1);
		}
		repaint();
		return hasEvent;

	}
	
	/**
	 * Time of the last single tap on the info pane, used to detect a double tap; 0 means none.
	 */
	private long mGPS_ON_OFF_Time;

	/**
	 * Cancels any pending long press and refreshes the info pane from mMap, which must be set. A
	 * release that follows an opening press only clears mIgnoreReleased. Otherwise the release
	 * goes to the hot menu, the statistics overlay or the menu, in that order.
	 */
	public boolean pointerReleased(int x, int y) {
		boolean ret = false;
		stopKeyTask();
		mInfoPane.setLocation(mMap.getLocation());
		if( !mIgnoreReleased ) {
			if( mHotMenu.isEnabled() ) {
				if( !mHotMenu.pointerReleased( x, y))
					mHotMenu.setEnabled(false);
				else
					mHotMenu.setEnabled(true);
				ret = true;
			}
			else if( mStatisticOverlay.isEnabled()) {
				if( mStatisticOverlay.pointerReleased( x, y)) {
					ret = true;
				}
			}
			else if( mMenu.isEnabled()) {
				if( mRequestDisableMenu) {
					mRequestDisableMenu = false;
					
					// A release close to the press, with a MathUtil.calcDis value below 36, closes
					// the menu; a release farther away is passed to the menu.
					if( 36 > fendelor.util.MathUtil.calcDis(
							x,
							y,
							mCanvas.mLastPointerPressedLocationX,
							mCanvas.mLastPointerPressedLocationY)) {
						mMenu.setEnabled(false);
					}
					else {
						mMenu.pointerReleased( x, y);
					}
				}
				else {
					if( mMenu.pointerReleased( x, y)) {
						mMenu.setEnabled(false);
					}
				}
				ret = true;
			}
			if (mHideStatisticOverlay && !mMenu.isEnabled()) {
				mStatisticOverlay.setEnabled(true);
				mStatisticOverlay.start();
				mHideStatisticOverlay = false;
				mHotStat.setFlag(2);
			}
			repaint();
		}
		else
			mIgnoreReleased = false;
		return ret;
	}
	/********************************************
	 * pointerDragged
	 ********************************************/
	public boolean pointerDragged(int x, int y) {
		boolean z = false;
		boolean minDis;
		if( 2500 < fendelor.util.MathUtil.calcDis(
				mCanvas.mLastPointerPressedLocationX,
				mCanvas.mLastPointerPressedLocationY,
				x,
				y))
			minDis = true;
		else
			minDis = false;
		boolean staEnabled = mStatisticOverlay.isEnabled();
		if( minDis && !staEnabled  && !mMenu.pointerDragged( x, y)) {
			if( !mMenu.mInAnimation )
				mMenu.setEnabled(false);
			mRequestDisableMenu = false;
		}
		else if( staEnabled) {
			if( mStatisticOverlay.contains(x, y)) {
				mStatisticOverlay.pointerDragged(x, y);
				z = true;
			}
		}
		else if (mHotMenu.isEnabled()) {
			if (mHotMenu.contains(x, y)) {
				z = true;
			}
		}
		
		return z;
	}

	public void paint(Graphics g) {
		onPaint( g );
	}
	/**
	 * Paints the overlay components.
	 * @param g Graphics to use
	 */
	public void onPaint(Graphics g) {
		try {
			boolean menu_enabled = mMenu.isEnabled();
			boolean donotPaintMapFull = (menu_enabled || mMenu.mInAnimation || mStatisticOverlay.isEnabled()) ? true
					: false;
			if (mMap != null && mMap.isOpen() && !donotPaintMapFull) {
				mScaleOverlay.draw(g);
			}
			if (!donotPaintMapFull) {
				mMenuButton.draw(g);
			}
			if ( !mHotMenu.draw( g))
				mInfoPane.draw( g);

			if (menu_enabled) {
				mMenu.draw(g);
			}
			if( mStatisticOverlay.isEnabled()) {
				mStatisticOverlay.draw( g);
				mMenuButton.draw(g);
				mScaleOverlay.draw(g);
			}
		}
		catch( Throwable e) {
			e.printStackTrace();
			fendelor.util.Log.logErrorNoUi("0061 Map paint failed!",
					e);
		}
	}

	/**
	 * A nonzero result from the key handler consumes the key. With the menu open, the menu handles
	 * the key and closes when it returns an id of 0 or more. FIRE, unless the map shows a waypoint
	 * or edits a track, opens the menu on Android or otherwise toggles the location text in slot
	 * 1, and arms the long-press GPS toggle. Soft keys hide the statistics overlay and open the
	 * menu. A key that is not consumed clears slot 1.
	 */
	public boolean keyPressed(int keyCode) {
		if (mKeyHandler != null) {
			if (0 != mKeyHandler.keyAction(keyCode)) {
				return true;
			}
		}
		resetUpdateDelay();
		boolean ret = false;
		int key = getGameAction(keyCode);
		if (mMenu.isEnabled()) {
			int id = mMenu.keyAction(key, keyCode);
			if (id >= 0) {
				mMenu.setEnabled(false);
			}
			ret = true;
			mInfoPane.setText(null, 1);
		} else if (key == Canvas.FIRE) {
			if (!mMap.showWP() && !mMap.isTrackEditable()) {
				if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
					mMenu.setEnabled(true);
					mMenu.showHidePopup(true);
				} else {
					if (mInfoPane.hasText(1)) {
						mInfoPane.setText(null, 1);
					} else {
						mInfoPane.setText(mMap.getLocation()
								.toStringWithAlt(), 1);
					}
				}
				mTime = 0;
				startKeyTask(GPS_ON_OFF, 750);

				ret = true;
			}
		} else if (keyCode == ICanvasLayer.SOFT1
				|| keyCode == ICanvasLayer.SOFT2) {
			if (mStatisticOverlay.isEnabled()) {
				mStatisticOverlay.setEnabled(false);
				mStatisticOverlay.stop();
				mHideStatisticOverlay = true;
				mHotStat.clearFlag(2);
			}
			mMenu.setEnabled(true);
			if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
				mMenu.showExitPopup();
			} else {
				mMenu.showHidePopup(true);
			}
			mInfoPane.setText(null, 1);
			ret = true;
		}
		if (!ret) {
			mInfoPane.setText(null, 1);
		}
		repaint();
		return ret;
	}

	/**
	 * Repeats are consumed only while the menu is open.
	 */
	public boolean keyRepeated(int keyCode) {
		return mMenu.isEnabled();
	}

	/**
	 * Ends a long press before its 750 ms run out, so GPS is not toggled; mMap must be set.
	 */
	public boolean keyReleased(int keyCode) {
		stopKeyTask();
		mInfoPane.setLocation(mMap.getLocation());
		return mMenu.isEnabled();
	}

	/**
	 * Scale 1 is returned while no map layer is set.
	 */
	public int getScale() {
		return mMap != null ? mMap.getScale() : 1;
	}

	/**
	 * A null descriptor updates only the scale value of the overlay.
	 */
	public void setScale(int scale) {
		try {
			mScaleOverlay.requestUpdateScaleOverlay(null, scale);
		} catch (Exception e) {
			fendelor.util.Log.logErrorNoUi("setScale", e);
		}
		repaint();
	}

	/**
	 * Cancelling the timer stops its thread and drops any pending task.
	 */
	public void finalizes() {
		if (mKeyTimer != null) {
			mKeyTimer.cancel();
			mKeyTask = null;
		}
	}

	public void finalize() throws Throwable {
		super.finalize();
		finalizes();
	}

	public int getLayerZPosition() {
		return 1;
	}

}
