/*
 * Boots and runs a MIDlet map and track application and acts as the central object that dialogs,
 * menus and plugins call back into. Start-up is chained: createApp shows a splash canvas whose
 * postInvoke runs checkApp and tryFirstStart; tryFirstStart builds the menu items and calls
 * initDir, which settles the storage directory, free space and terms of use before initApp runs
 * init to build the GUI layer, map layers, menus and NMS manager. initApp then restores the last
 * map, GPS connection and recording track from properties. Shared state centres on mMap, which
 * points at either the 2D or the 3D layer, plus the opened, recording and spur tracks. Shutdown
 * goes from exitApplication through run and destroyApp to storeFinalData, which saves session
 * properties before the layers and static references are released.
 */
package fendelor.apps.navBrowser;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import onyx.services.ServiceManager;

import fendelor.apps.common.AppCommandProxy;
import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IGui;
import fendelor.apps.common.IMap;
import fendelor.apps.common.IMenu;
import fendelor.apps.common.INms;
import fendelor.apps.common.IPoi;
import fendelor.apps.common.IProvider;
import fendelor.apps.common.ITrack;
import fendelor.apps.common.IinfoPane;
import fendelor.apps.common.MenuItems;
import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.db.bptree.FileRecordStore;
import fendelor.gps.GpsManagementDialog;
import fendelor.gps.GpsReceiver;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.LogoCanvas;
import fendelor.gui.ProgressDlg;
import fendelor.gui.PropertyViewerMe;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;
import fendelor.gui.doc.Document;
import fendelor.io.BufferedReader;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.MemoryStatus;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.location.LocationSearchDialog;
import fendelor.map.GuiLayer;
import fendelor.map.IMapLayer;
import fendelor.map.MapAtlas;
import fendelor.map.MapComponentAdapter;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapLayer2D;
import fendelor.map.MapLayer3D;
import fendelor.map.MapManagementDialog;
import fendelor.map.MapSymbols;
import fendelor.map.MapUtil;
import fendelor.nms.NMS;
import fendelor.nms.NmsAdrSearchDialog;
import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsManager;
import fendelor.nms.NmsSendDialog;
import fendelor.plugins.PluginManager;
import fendelor.poi.PoiProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.track.GraphCanvas;
import fendelor.track.Track;
import fendelor.track.TrackManagementDialog;
import fendelor.track.TrackPoint;
import fendelor.track.tour.TrackDB;
import fendelor.track.tour.TrackItem;
import fendelor.util.BuildInfo;
import fendelor.util.DirectoryManager;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;
import fendelor.util.VectorNS;

/**
 * The single application instance: it serves as IApplication, as its own ITrack and as an
 * IAppCommand handler, and the static This points at it once the splash postInvoke or init has
 * run, until initStatic clears it.
 */
public class NavBrowser extends MIDlet implements IApplication, ITrack, IAppCommand, IPropertyListener, Runnable  {
	
	public static final int AUTO_CONST_0 = -453422978;

    /**
     * Version and update counter used by initDir to detect the first start after a version change.
     */
    public final static String PROPERTY_UPDATE_VERSION = "version";
    public final static String PROPERTY_UPDATE_COUNT = "update";

	/**
	 * Session properties written by storeFinalDataStoreOnly and read back at the next start by
	 * openLastMap, openGPSLast and initApp; the last map value may carry an "_<atlas index>"
	 * suffix.
	 */
	public final static String PROPERTY_LAST_MAP = "last map";
	public final static String PROPERTY_LAST_RTRACK = "last rtrack";
	public final static String PROPERTY_LAST_LOCATION = "last location";
	public final static String PROPERTY_GPS_CONNECTED = "gps connected";
	public final static String PROPERTY_LAST_TRACK = "last track";
	/**
	 * Stores the display orientation choice as an index 0 to 2, which createApp maps to a
	 * requested orientation.
	 */
	public final static String PROPERTY_DISP_FORMAT = "disp.format";
    public final static String PROPERTY_NMEA_LOG = "Nmea Log";

    /**
     * Set by the splash postInvoke and by init, and cleared by initStatic; inner classes and
     * getDirectory reach the running instance through it.
     */
    public static NavBrowser This = null;

	/**
	 * Used when the application property "SMS-Port" is absent.
	 */
	private final static String NMS_DEFAULT_PORT = "7500";
    /**
     * Last orientation passed to setRequestedOrientation: 1 for choice 0, 0 for choice 1 and 4 for
     * choice 2.
     */
    private static int mCurrentOrientation = 1;

    /**
     * Menu items built once in tryFirstStart; commandAction tells them apart by reference
     * identity, and initStatic nulls them at shutdown.
     */
    private static WmImageItem CMD_DB;
    private static WmImageItem CMD_DB_RESULT;
    private static WmImageItem CMD_GPS;
    private static WmImageItem CMD_MAPS;
    public static WmImageItem CMD_POS;
    public static WmImageItem CMD_SET_DEST_PT;
    private static WmImageItem CMD_TRACKS;
    private static WmImageItem CMD_NMS;
    private static WmImageItem CMD_PROPERTIES;
    private static WmImageItem CMD_ABOUT;
    private static WmImageItem CMD_EXIT;

    /**
     * Sub-map index of an atlas, kept between the layer and the "_<index>" suffix of the last map
     * property.
     */
    private static int mCurrentMapIdx = 0;
    /**
     * Last map position captured at destroy time; openLastMap prefers it over the stored string
     * when it lies inside the map.
     */
    private static Coordinate mCurrentLastPoint = null;
    private static boolean mPermissionOk;
    /**
     * Progress marker updated through start-up; error messages in checkApp and initApp include it
     * so a failed step can be located.
     */
    private static int mStartupPositionNr = 0;

    private NavBrowserDirectoryManager mDirectoryManager;
    private LogoCanvas mSplashScreen;
    private Throwable mStartupException;
    /**
     * Guards the one-time item creation and directory setup in tryFirstStart, and lets startApp
     * re-run the splash startup if it has not happened yet.
     */
    private boolean mRunOnce = true;
    private GuiLayer mGui;
    /**
     * Makes storeFinalDataStoreOnly act once per session; init resets it to false.
     */
    private boolean mFinalDataStored;
    private boolean mApiOk;
    private StringBuffer mApiOkInfo;
    /**
     * The active layer, identical to mMap2D or mMap3D; mMap3D exists only when init finds
     * MIDlet.hasBluetooth() true.
     */
    private IMapLayer mMap;
    private IMapLayer mMap2D;
    private IMapLayer mMap3D;
    private MapManagementDialog mMapDlg;
    private NmsManager mNmsManager;
    /**
     * Set by exitApplication and read by run to decide whether destroyApp persists the session.
     */
    boolean mStoreFinal;
    private boolean mNmsSupport;
    /**
     * Track shown on the map; a non-single-point track disables the set-destination menu item
     * while it is open.
     */
    private Track mCurrentlyOpenedTrack;
    /**
     * Named or restored track being recorded, together with the auto spur track that records
     * between recordings and the listener registered with the location provider for whichever of
     * them is active.
     */
    private Track mCurrentlyRecordingTrack;
    private Track mCurrentSpurTrack;
    private ILocationListener mCurrentlyRecordingTrackAdapter;
    private TrackManagementDialog mTrackManagementDialog;
    private Display mDisplay;
    private LocationProvider mLocationProvider;
    private Vector mApplicationListeners;
    /**
     * Components notified by notifyComponents alongside the GUI layer.
     */
    private Hashtable mComponents = new Hashtable();
    private WmMenuList mSearchSubMenu;
    private WmMenuList mTrackSubMenu;
    private WmMenuList mWpSubMenu;
    byte[] mByte;

    /**
     * Menu items handed to the TrackManagementDialog and exposed through getTrackManagementMenu.
     */
    private MenuItems mTrackManagementDialogMenuItems = new MenuItems();

    WmMenuList mMainMenu;
    /**
     * AppCommandProxy objects created in initApp; execute dispatches on them by reference
     * identity.
     */
    private IAppCommand mCmdGpsOnOff;
    private IAppCommand mCmdMapOnOff;
    private IAppCommand mCmdSearchDB;
    private IAppCommand mCmdSpurReset;
    private IAppCommand mCmdAddPunkt;

    /**
     * Builds the main, track, search and waypoint menus and hooks them into the GUI layer's main
     * menu; it needs mGui from init and the CMD_* items from tryFirstStart, so it must run after
     * both.
     */
    private void initMainMenu() {
		// The base class handles the item first, for example opening a submenu; only when it
		// declines and execute is set does the item go to commandAction, and true is returned in
		// every case so the selection counts as handled.
		mMainMenu = new WmMenuList() {
			public boolean onItemSelected(boolean execute, Object item, int selected_item) {
				if (!super.onItemSelected(execute, item, selected_item)) {
					if (execute) {
						NavBrowser.this.commandAction(item);
					}
				}
				return true;
			}
		};
		mMainMenu.setBorder(true, BuildInfo.getVersionsInfo());
		mMainMenu.add(CMD_POS, 0);
		mMainMenu.add(CMD_MAPS, 0);
		mMainMenu.add(CMD_GPS, 0);
		mMainMenu.add(CMD_PROPERTIES, 0);
		// Phones flagged as having no exit button get no exit entry in the main menu.
		if (!PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_NO_EXIT_BUTTON)) {
			mMainMenu.add(CMD_EXIT, 0);
		}

		// The main menu opens from the hide menu item of the GUI layer's main menu.
		mGui.getMainMenu().getHideMenuItem().setMenu(mMainMenu);

		mTrackSubMenu = new WmMenuList() {
			public boolean onItemSelected(boolean execute, Object item, int selected_item) {
				if (!super.onItemSelected(execute, item, selected_item)) {
					if (execute) {
						NavBrowser.this.commandAction(item);
					}
				}
				return true;
			}

			// Gives the track menu a fixed label as its string form.
			public String toString() {
				return "TRACKMENU";
			}
		};

		mGui.setTrackMenu(mTrackSubMenu);
		mTrackSubMenu.add(CMD_TRACKS, 0);
		
		mSearchSubMenu = new WmMenuList() {

            @Override
            public boolean onItemSelected(boolean execute, Object item, int selected_item) {
                if (!super.onItemSelected(execute, item, selected_item)) {
                    if (execute)
                        NavBrowser.this.commandAction(item);
                }

                return true;
            }
        };
	
		// The search menu starts with the location search only; LocationSearchDialog.hide later
		// adds or removes the result entry.
		mSearchSubMenu.add(CMD_DB);
		mSearchSubMenu.doItemAutoSize();
		
		mGui.getMainMenu().getSearchMenuItem().setMenu(mSearchSubMenu);
		
		mWpSubMenu = new WmMenuList() {

            @Override
            public boolean onItemSelected(boolean execute, Object item, int selected_item) {
                if (!super.onItemSelected(execute,item,selected_item)) {
                    if (execute)
                        NavBrowser.this.commandAction(item);
                }

                return true;
            }
        };
	
		// The destination entry's text and image are switched by updateZielpunkButton, and
		// commandAction reads the text to choose between setting and clearing the destination.
		mWpSubMenu.add(CMD_SET_DEST_PT);
		
		mGui.getMainMenu().getWpMenuItem().setMenu(mWpSubMenu);
		
		// Passes getMenuItemSize, which is -1 here and can be overridden by subclasses.
		mGui.setMenuSize(getMenuItemSize());
		

	}
	
	/**
	 * Returns -1 as the menu size handed to the GUI layer; subclasses may override it.
	 */
	public int getMenuItemSize() {
		return -1;
	}


	/**
	 * Registers the orientation property, applies it, takes the display and shows the splash
	 * screen whose postInvoke continues start-up; any throwable is kept in mStartupException so
	 * checkApp can report it later together with mStartupPositionNr.
	 */
	protected void createApp() {
		try {
			// Registers the orientation property with default "0" and a three-way choice
			// validator.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_DISP_FORMAT,"0",
			new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI,PropertyTypeInfo.TYPE_INTEGER,PropertyTypeInfo.FLAG_NO_DELETE,"Displayausrichtung",new PropertyValidatorChoice(new String[]{"Hoch","Quer","Sensor"}),"Displayausrichtung",PropertyManagerMe.EXIT_REQUESTED));
			
			
			int idx = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_DISP_FORMAT);
			
			getRequestedOrientation();
			// Choice index to orientation request: 0 gives 1, 1 gives 0, 2 gives 4; any other
			// stored value leaves the orientation untouched.
			switch(idx) {
			case 0:
				setRequestedOrientation(1);
				mCurrentOrientation = 1;
				break;
			case 1:
				setRequestedOrientation(0);
				mCurrentOrientation = 0;
				break;
			case 2:
				setRequestedOrientation(4);
				mCurrentOrientation= 4;
				break;
			}
			
			
			mStartupPositionNr = 1;
			mDisplay = Display.getDisplay(this);
			mStartupPositionNr = 2;
			GuiMaster.setDefaultDisplay(mDisplay);
			mStartupPositionNr = 3;
			// While mIsNew is true startApp does nothing, so the splash postInvoke alone drives
			// the first start and clears the flag when done.
			mIsNew = true;
			// postInvoke resets the statics immediately (initStatic(false)) before setting This
			// and the Application instance, because initStatic would otherwise null them; only
			// when checkApp passes does it wait briefly and call tryFirstStart.
			mSplashScreen = new LogoCanvas(null, "l_logo.png") {
				public void postInvoke() {
					NavBrowser.initStatic(false);
					NavBrowser.This = NavBrowser.this;
					Application.setInstance(NavBrowser.this);
					
					if (NavBrowser.this.checkApp()) {
						try {
							Thread.sleep(50);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						NavBrowser.this.tryFirstStart();
					}
					NavBrowser.this.mIsNew = false;
				}
			};
			mStartupPositionNr = 4;
			// Showing the splash and calling serviceRepaints paints the logo before postInvoke
			// starts the slow start-up work.
			mDisplay.setCurrent(mSplashScreen);
			mSplashScreen.repaint();
			mSplashScreen.serviceRepaints();
		} catch (Throwable e) {
			mStartupException = e;
		}
	}


	// IAppMidlet
	public String getDirectory(String directory_name) throws Exception {
		return This.mDirectoryManager.getDirectory(directory_name);
	}

	// --- Runnable
	public void run() {
		destroyApp(!mStoreFinal);
		notifyDestroyed();
		return;
	}


	/**
	 * Persists the session for the next start; only the first call per session acts. With store
	 * false it clears the four session properties so nothing is reopened; disableComponents
	 * additionally stops recording and GPS, which pauseApp avoids by passing false.
	 */
	private void storeFinalDataStoreOnly(boolean store, boolean disableComponents) {
		if (mFinalDataStored == false) {
			mFinalDataStored = true;
			if (store) {
				try {
					// A track with one point or none is not remembered, and the property is
					// cleared instead.
					if (mCurrentlyOpenedTrack != null && mCurrentlyOpenedTrack.getPointCount() > 1) {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK, mCurrentlyOpenedTrack.getName());
					} else {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK, "");
					}
					if (mCurrentlyRecordingTrack != null) {
						if (mCurrentlyRecordingTrack.getPointCount() > 1) {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK, mCurrentlyRecordingTrack.getName());
						} else {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK, "");
						}
						// Stopping the recording here also starts a fresh spur track through
						// stopRecordTrackApp.
						if (disableComponents) {
							stopRecordTrackApp();
						}
					} else {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK, "");
					}

					// GPS counts as connected in any state but OUT_OF_SERVICE; a single catch
					// covers the whole block, so any failure here skips the map properties below.
					if (mLocationProvider.getState() != LocationProvider.OUT_OF_SERVICE) {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "true");
						if (disableComponents) {
							mLocationProvider.stop();
						}
					} else {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
					}

					String lastMap = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
					// Map position is only stored when a last map property already exists, and a
					// closed map clears it.
					if (mMap != null && lastMap != null && lastMap.length() > 0) {
						// The 0x10 type bit is the same test openMapThrow uses to reject 3D maps;
						// positions shown in a 3D map are not stored.
						boolean is3D = (mMap.getOpenedMap().mType & 0x10) != 0; 
						if (mMap.isClosed()) {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, "");
						} else {
							if (!is3D) {
								if (mMap.getLocation() != null) {
									String name = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
									mCurrentMapIdx = mMap.getCurrentMapIdx(); // MapAtlas
									// Appends the atlas index once: name "alps" with index 3
									// becomes "alps_3"; a name already containing '_' or index 0
									// stays unchanged, matching openLastMap, which splits at the
									// first '_'.
									if (name.indexOf('_') == -1 && mCurrentMapIdx > 0) {
										PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, name + "_" + mCurrentMapIdx);
									}
									// Stored as toString(1) and parsed back by new
									// Coordinate(String) in openLastMap.
									PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_LOCATION, mMap.getLocation().toString(1));
								}
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				// Discarding the session clears map, GPS and both track properties so the next
				// start opens nothing.
				try {
					PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, "");
					PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
					PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK, "");
					PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK, "");
				} catch (Exception ex) {
				}
			}
		}
	}


	/**
	 * Saves the session, disposing of service components and finalizing both map layers; mGui is
	 * dropped only when a map layer existed, and destroyApp finalizes the layers itself otherwise.
	 */
	private void storeFinalData(boolean store) {
		storeFinalDataStoreOnly(store, true);

		// --- Map
		ServiceManager.me().disposeComponent();

		if (mMap != null) {
			if (mMap3D != null) {
				mMap3D.finalizes();
				mMap3D = null;
			}
			if (mMap2D != null) {
				mMap2D.finalizes();
				mMap2D = null;
			}
			mMap = null;
			mGui = null;
		}
	}

	// --- Application
	public void exitApplication(boolean storeFinal) {
		mStoreFinal = storeFinal;
		Executor.exec(this);
	}

	public MIDlet getMidlet() {
		return this;
	}

	/**
	 * Created lazily on first request.
	 */
	public Vector getApplicationListeners() {
		if (mApplicationListeners == null) {
			mApplicationListeners = new Vector();
		}
		return mApplicationListeners;
	}

	public INms getNms() {
		return mNmsManager;
	}

	public IGui getGui() {
		return mGui;
	}

	public IMap getMap() {
		return (IMap) mMap;
	}

	public ITrack getTrack() {
		return this;
	}

	public IMenu getMenu() {
		return mMainMenu;
	}

	/**
	 * Builds a new property viewer on each call whose back target is the GUI displayable; an init
	 * failure is logged and the viewer is still returned.
	 */
	public IMenu getPropertyMenu() {
		PropertyViewerMe dlg = new PropertyViewerMe() {
			public Displayable getBackDisplayable() {
				return NavBrowser.this.mGui.getDisplayable();
			}
		};
		try {
			dlg.initPropertyManager();
		} catch (Exception ex) {
			Log.logError("0045 Failed to create PropertyViewerMe!", ex);
		}

		return dlg;
	}

	public IMenu getTrackManagementMenu() {
		return mTrackManagementDialogMenuItems;
	}

	public IMenu getSearchMenu() {
		return mSearchSubMenu;
	}

	public IMenu getTrackMenu() {
		return mTrackSubMenu;
	}


	public IMenu getWpMenu() {
		return mWpSubMenu;
	}

	public IProvider getProvider() {
		return mLocationProvider;
	}


	public IPoi getPois() {
		return PoiProvider.getInstance();
	}


	/**
	 * Returns null before init and after shutdown, when no GUI layer exists.
	 */
	public IinfoPane getInfoPane() {
		return (mGui != null) ? mGui.mInfoPane : null;
	}


	public void setInfoText(String txt) {
		if (mGui != null) {
			mGui.mInfoPane.setText(txt, 1);
		}
	}

	/**
	 * Command registration and lookup delegate to the static AppCommandProxy registry.
	 */
	public void registerAppCommand(IAppCommand cmd) {
		AppCommandProxy.registerAppCommand(cmd);
	}


	public int getAppCommandCount() {
		return AppCommandProxy.getAppCommandCount();
	}


	public IAppCommand getAppCommand(int nr) {
		return AppCommandProxy.getAppCommand(nr);
	}


	public IAppCommand findAppCommand(int cmd_id) {
		return AppCommandProxy.findAppCommand(cmd_id);
	}


	/**
	 * Nothing is sent while mGui is null; otherwise the GUI layer is notified first and each
	 * IApplicationCallback component afterwards, skipping mGui so it is not told twice.
	 */
	public void notifyComponents(int reason, Object context) {
		if (mGui != null) {
			mGui.onApplicationChanged(reason, context);
			Enumeration en = mComponents.elements();
			Object obj;
			while (en.hasMoreElements()) {
				obj = en.nextElement();
				if (obj != null) {
					if (obj instanceof IApplicationCallback) {
						if (obj != mGui) {
							((IApplicationCallback) obj).onApplicationChanged(reason, context);
						}
					}
				}
			}
		}
	}

	public String getMidletProperty(String prop_name) {
		return getAppProperty(prop_name);
	}

	// --- ITrack

	private synchronized boolean openMapThrow(MapDescriptorBase map, Coordinate point, boolean show3d, boolean updateDelay) throws Exception {

	    boolean result = false;
        // Permissions are initialised with true for map format versions up to 7.
        Application.initPermissions(map.mVersion <= 7);
        if ((map.mType & 0x10) != 0) {
            AlertBox.showInfo2("Info - ", "3D Karten k\u00f6nne nicht direkt ge\u00f6ffnet werden.");
            PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, "");

        } else {
            MapDescriptorBase tex = null;
            if (show3d) {
                // The switch to 3D happens only while the 2D layer is active and a 3D layer
                // exists; otherwise the map opens in the current layer.
                if ((mMap instanceof IMapLayer)  && (mMap3D != null) && (mMap == mMap2D)) {
                    tex = mMap2D.getOpenedMap();
                    String name = tex.getName();
                    MapDescriptor d = tex.getMapDescriptor();
                    // 3D needs a map whose name starts with one of four prefixes, and either
                    // 256-pixel-high tiles or a screen maximum size of at least 512.
                    if (name.startsWith("\u00d6sterreich") || name.startsWith("Deutschland") || name.startsWith("OpenStreetMap") || name.startsWith("OpenCycleMap")) {
                        if ((256 == d.getDetail().mTiledHeight) || (GuiMaster.This.getMaxSize() >= 512)) {

                            // The first 3D map found in the atlas around the point replaces the
                            // requested map; the 2D map stays available to the 3D layer as tex.
                            MapDescriptorBase[] maps = MapAtlas.filterMaps(MapAtlas.getMaps(131),point);
                            if ((maps == null) || (maps.length==0)) {
                                AlertBox.showInfo2("Info - ", "keine Netz 3D Karte vorhanden,\nbitte unter Karten 'Netz-Karten laden'");
                                return result;
                            }

                            map = maps[0];

                            // The GUI stops receiving locations while the 3D layer is active;
                            // closeMap and the 2D switch below register it again.
                            mLocationProvider.removeLocationListener(mGui);
                            mMap.close(false);
                            mMap.hideDisplayable();
                            mMap = mMap3D;
                            mMap.showDisplayable();
                        } else {
                            AlertBox.showInfo2("Info - ", "Aktuelle Karte mu\u00df f\u00fcr den 3D Modus erneuert werden,\nbitte unter Karten 'Netz-Karten laden'");
                            return result;
                        }

                    } else {
                        AlertBox.showInfo2("Info - ", "Aktuelle Karte im 3D Modus nicht m\u00f6glich.\nAktuelle 3D-Karten:\n- \u00d6sterreich/S\u00fcdtirol,\n- Deutschland,\n- OpenStreetMap,\n- OpenCycleMap.");
                        return result;
                    }
                }
            } else {
                // A 2D request while the 3D layer is active closes it and returns to the 2D layer.
                if ((mMap instanceof MapLayer3D)) {
                    mMap.close(false);
                    mMap.hideDisplayable();
                    mMap = mMap2D;
                    mLocationProvider.addLocationListener(mGui);
                    mMap.showDisplayable();
                }
            }

            if (mMap.open(map, tex, point)) {
                // The opened track stays attached only if it has more than two points and both
                // corner points lie inside the new map; otherwise it is closed. A licensed track
                // is shown only for a free tour or with map licence permission, and is otherwise
                // neither shown nor closed.
                if (mCurrentlyOpenedTrack != null) {
                    if (mCurrentlyOpenedTrack.getTrackPointCount() > 2 && mMap.getOpenedMap().containsLocation(mCurrentlyOpenedTrack.getBottomRight()) && mMap.getOpenedMap().containsLocation(mCurrentlyOpenedTrack.getTopLeft())) {
                        if (mCurrentlyOpenedTrack.isLicTrack()) {
                            TrackItem it = new TrackItem(mCurrentlyOpenedTrack.getTrackDirectory());

                            if (it.isFreeTour() || Permissions.getPERMISSION_MAP_LIC(0)) {
                                mMap.setTrack(mCurrentlyOpenedTrack);
                            }
                        } else {
                            mMap.setTrack(mCurrentlyOpenedTrack);
                        }
                    } else {
                        closeTrackApp();
                    }
                }
                // The recording track takes precedence over the spur track.
                if (mCurrentlyRecordingTrack != null) {
                    mMap.setTrackRecording(mCurrentlyRecordingTrack);
                } else if (mCurrentSpurTrack != null) {
                    mMap.setTrackRecording(mCurrentSpurTrack);
                }
            }
            // The GUI is told about the layer even when opening failed.
            mGui.setMap(mMap, false);

            if (updateDelay) {
                mGui.setUpdateDelay();
            }

            // The map may have been replaced by a 3D atlas map above; such a map is not saved as
            // the last map, so the next start reopens in 2D.
            if ((map.mType & 0x10) == 0) {
                PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, map.getMapId());
            }
            result = true;
        }
		return result;
	}

	/**
	 * Opens in 2D without a position; the public overload below adds point and 3D choice.
	 */
	private boolean openMap(MapDescriptorBase map) {
		return openMap(map, null, false, false);
	}

	public boolean openMap(MapDescriptorBase map, Coordinate point, boolean show3d) {
		return openMap(map, point, show3d, false);
	}

	/**
	 * Any exception is logged with the map's nick name and reported as false.
	 */
	private boolean openMap(MapDescriptorBase map, Coordinate point, boolean show3d, boolean updateDelay) {
		boolean result = false;
		try {
			result = openMapThrow(map, point, show3d, updateDelay);
		} catch (Exception ex) {
			Log.logErrorNoUi("0002 \u00d6ffnen der Karte \"@\" fehlgeschlagen! " + map.mMapNickName, ex);
			result = false;
		}
		return result;
	}


	/**
	 * Closes the current map and, when the 3D layer was active, switches back to the 2D layer with
	 * the GUI listening for locations again; mMap must not be null.
	 */
	public void closeMap() {
		mMap.close();
		mGui.getMainMenu().clearFlag(2, 1);

		if (mMap instanceof MapLayer3D) {
			mMap.hideDisplayable();
			mLocationProvider.addLocationListener(mGui);
			mMap = mMap2D;
			mMap.showDisplayable();
		}
		GuiMaster.repaint();

	}


	/**
	 * Karten aktualisieren.
	 */
	public synchronized void reloadNetMapsGui(final boolean askUser) {
		GuiMaster.callSerially(new Runnable() {
			public void run() {
				Application.getInstance().closeMap();
				CommandListener cl = new CommandListener() {

					public void commandAction(Command c, Displayable d) {
						GuiMaster.setLayerCanvasDisplay();
						if (c == AlertBox.YES) {
							createMapManagementDialog(true, true);
						}
					}
				};

				if (askUser) {
					AlertBox.showYesNo("Frage", "Inhalte wurden am Server aktualisiert und k\u00f6nnen ohne lokale Aktualisierung nicht mehr verwendet werden.\n" + "Im Anschluss an die Aktualisierung wird die Liste der Karten angezeigt, um dich \u00fcber neu hinzugekommene/ge\u00e4nderte Karten zu informieren.\n\n" + "Jetzt aktualisieren?", cl);
				} else {
					cl.commandAction(AlertBox.YES, null);
				}
			}
		});

	}


	/**
	 * Restores the last opened track first and then the last map, so the track can be reattached
	 * when the map opens; any failure in the map part forces a map list reload and clears the
	 * stored map so the next start does not repeat it.
	 */
	private void openLastMap() {
		try {
			String last_map = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
			String last_location = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_LOCATION);
			String last_track = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_TRACK);

			// load last track
			if (last_track != null && last_track.length() > 0) {
				try {
					// A name containing ".pk" is treated as a licensed tour: for "tour.pk/x", p is
					// 4 and the TrackItem is built from "tour.pk"; without licence or free tour no
					// track is opened.
					int p = last_track.indexOf(".pk");
					if (p > 0) {
						TrackItem it = new TrackItem(last_track.substring(0, p + 3), "");

						if (it.isFreeTour() || Permissions.getPERMISSION_MAP_LIC(0)) {
							mCurrentlyOpenedTrack = new Track(false, last_track, true);
						} else {
							mCurrentlyOpenedTrack = null;
						}
					} else {
						mCurrentlyOpenedTrack = new Track(false, last_track, true);
					}

					// bei Geopunkt kein Zielpunkt setzten
					if (mCurrentlyOpenedTrack != null && mWpSubMenu != null && mCurrentlyOpenedTrack.isSinglePoint() == false) {
						CMD_SET_DEST_PT.setEnabled(false);
						mWpSubMenu.doItemAutoSize();
					}
				} catch (Exception ex) {
					try {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK, "");
					} catch (Exception ex1) {
					}

				}
			}

			if (last_map != null && last_map.length() > 0) {
				// Splits the atlas suffix: "alps_3" gives i 4, then 5, index 3 and name "alps"; an
				// unparsable index keeps the previous mCurrentMapIdx.
				int i = last_map.indexOf('_');
				if (i != -1) {
					i++;
					try {
						mCurrentMapIdx = Integer.parseInt(last_map.substring(i));
					} catch (Exception e) {
					}
					last_map = last_map.substring(0, i - 1);
				}

				MapDescriptorBase md = MapAtlas.getMap(last_map);
				if (md != null) {
					if (last_location != null && last_location.length() > 0) {
						// The current layer position wins if it lies inside the map; otherwise the
						// stored location string is parsed.
						Coordinate p = mMap.getLocation();
						if (p != null) {
							mCurrentLastPoint = p;
						}

						// The atlas sub-map must be selected before the map is opened.
						if (md instanceof MapAtlas && mCurrentMapIdx > 0) {
							((MapAtlas) md).setCurrentMapIdx(mCurrentMapIdx);
						}

						openMapThrow(md, ((mCurrentLastPoint != null && md.containsLocation(mCurrentLastPoint)) ? mCurrentLastPoint : new Coordinate(last_location)), false, false);
					} else {
						openMapThrow(md, null, false, false);
					}

					// Reports the restored track with callback reason 1, the same one openTrackApp
					// uses.
					if (mCurrentlyOpenedTrack != null) {
						Application.fireApplicationCallback(1, mCurrentlyOpenedTrack);
					}
				}
			}
		} catch (Exception ex) {
			MapManagementDialog.ForceReload = true;
			try {
				PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, "");
			} catch (Exception ex2) {
			}
			ex.printStackTrace();
			Log.logErrorNoUi("load last map failed!", ex);
		}
	}

	/**
	 * Connects GPS on the location provider's executor queue; on failure the connected property is
	 * set to false so the next start does not reconnect automatically.
	 */
	public void openGPS() {
		Executor.exec(new UITask() {
			public void run() {
				try {
					mLocationProvider.start(1);
					mGui.mInfoPane.setSatelliteEnabled(true);
					GuiLayer.mPos.setFlag(2);
				} catch (Exception ex) {
					try {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
					} catch (Exception ex2) {
					}
					AlertBox.showInfo2("Fehler", "GPS Verbinden fehlgeschlagen");
					Log.logErrorNoUi("reconnect to GPS failed!", ex);
				}
			}
		}, LocationProvider.EXE_ID);
	}
	
	/**
	 * True in any provider state except OUT_OF_SERVICE, while hasGPSPos below requires AVAILABLE.
	 */
	public boolean hasGPS() {
		return mLocationProvider != null && LocationProvider.OUT_OF_SERVICE != mLocationProvider.getState(); 
	}
	
	public boolean hasGPSPos() {
		return mLocationProvider != null && LocationProvider.AVAILABLE == mLocationProvider.getState(); 
	}

	/**
	 * Stops GPS, clears the position flag and records the disconnect so the next start stays
	 * disconnected.
	 */
	public void closeGPS() {
		mLocationProvider.stop();
		try {
			GuiLayer.mPos.clearFlag(2);
			PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
		} catch (Exception ex2) {
		}
	}

	/**
	 * Registers the GUI for locations even when GPS stays off, and reconnects when the stored flag
	 * is "true" or the provider is already active.
	 */
	public void openGPSLast() throws Exception {
		if (mMap != null && mLocationProvider != null) {
			mLocationProvider.addLocationListener(mGui);

			// gps reconnect to last state...
			String was_connected = PropertyManagerMe.getInstance().getProperty(PROPERTY_GPS_CONNECTED);
			if ((was_connected != null && was_connected.equals("true")) || mLocationProvider.isActive()) {
				openGPS();
			}
		}
	}


	/**
	 * Starts GPS only for a JSR179 provider that is out of service and with a GUI present; unlike
	 * openGPS it does not set the position flag.
	 */
	public void openInternGPS() {
		if (mGui != null && mLocationProvider != null && LocationProvider.JSR179 == LocationProvider.getType() && LocationProvider.OUT_OF_SERVICE == mLocationProvider.getState()) {
			Executor.exec(new UITask() {
				public void run() {
					try {
						mLocationProvider.start(1);
						mGui.mInfoPane.setSatelliteEnabled(true);
					} catch (Exception ex) {
						try {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
						} catch (Exception ex2) {
						}
						AlertBox.showInfo2("Fehler", "GPS Verbinden fehlgeschlagen");
						Log.logErrorNoUi("reconnect to GPS failed!", ex);
					}
				}
			}, LocationProvider.EXE_ID);
		}
	}

	/**
	 * Keeps initProperties from registering the property types twice per instance.
	 */
	private boolean mPropertiesInitialized = false;


	/**
	 * Registers the property types of the application directory, track dialog, GPS receiver and
	 * licence manager once.
	 */
	private void initProperties() throws Exception {
		mStartupPositionNr = 301;
		if (mPropertiesInitialized == false) {
			// The directory property cannot be edited in the viewer and requires a restart.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(NavBrowserDirectoryManager.PROPERTY_APP_DIR, "", new PropertyTypeInfo(PropertyTypeInfo.GRP_MEM, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT | PropertyTypeInfo.FLAG_REQUIRES_RESTART, "Anwendungs Verzeichnis", null, "Apemap-Verzeichnis", null));

			mStartupPositionNr = 302;
			TrackManagementDialog.initProperties();

			mStartupPositionNr = 303;
			GpsReceiver.initProperties();

			mStartupPositionNr = 304;

			mStartupPositionNr = 305;
			LicenseManager.initProperties();

			mStartupPositionNr = 306;
			mPropertiesInitialized = true;
			mStartupPositionNr = 307;
		}
	}
	
	/**
	 * Initialize midlet.
	 */
	public void init() throws Exception {
		mStartupPositionNr = 100;

		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_MAP, null, new PropertyTypeInfo(PropertyTypeInfo.GRP_NO, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT, "Speichert die zuletzt ge\u00f6ffnete Karte."));
		
		mStartupPositionNr = 101;

		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_LOCATION, null, new PropertyTypeInfo(PropertyTypeInfo.GRP_NO, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT, "Speichert die letzte Position"));
		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_TRACK, null, new PropertyTypeInfo(PropertyTypeInfo.GRP_NO, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT));
		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_RTRACK, null, new PropertyTypeInfo(PropertyTypeInfo.GRP_NO, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT));

		mStartupPositionNr = 102;

		PropertyManagerMe.getInstance().setPropertyTypeInfo("use NMS", PhoneInfo.getPhone().PropertyUseNmsDefault, new PropertyTypeInfo(PropertyTypeInfo.GRP_COM, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, null, null, "NMS verwenden", PropertyManagerMe.EXIT_REQUESTED));

		PropertyManagerMe.getInstance().setPropertyTypeInfo("use PIM", "true", new PropertyTypeInfo(PropertyTypeInfo.GRP_COM, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, null, null, "Eigene Kontakte verwenden", PropertyManagerMe.EXIT_REQUESTED));
		// The listener is This, already set by the splash postInvoke, so changes reach
		// propertyChanged below.
		PropertyManagerMe.getInstance().setPropertyTypeInfo("sync PIM", "false", new PropertyTypeInfo(PropertyTypeInfo.GRP_COM, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, "Eigene Kontakte synchronisieren", null, This, "Eigene Kontakte synchronisieren"));

		mStartupPositionNr = 103;

		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_NMEA_LOG, "", new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS, PropertyTypeInfo.TYPE_BOOLEAN, 0, "", null, mNmeaLogChanged));

		mStartupPositionNr = 104;

		mNmsSupport = "true".equals(PropertyManagerMe.getInstance().getProperty("use NMS"));
		boolean nmsPIMSupport = "true".equals(PropertyManagerMe.getInstance().getProperty("use PIM"));
		This = this;

		mStartupPositionNr = 106;

		Log.setLogFile(mDirectoryManager.getAppDirectory() + "navlog.txt");

		mStartupPositionNr = 107;

		// Applies the stored NMEA setting once at start-up by calling the listener directly.
		mNmeaLogChanged.propertyChanged(PROPERTY_NMEA_LOG);

		mStartupPositionNr = 108;
		mFinalDataStored = false;

		mStartupPositionNr = 109;
		mLocationProvider = LocationProvider.getInstance();

		mStartupPositionNr = 110;

		mStartupPositionNr = 111;
		initProperties();

		mStartupPositionNr = 112;
		GuiMaster.getInstance().init();

		mStartupPositionNr = 113;
		// --- Gui
		mGui = new GuiLayer();

		// --- Map
		mMap2D = new MapLayer2D(mGui);

		mMap = mMap2D;
		mMap.showDisplayable();

		mGui.setMap(mMap, false);
		mGui.showDisplayable();

		mStartupPositionNr = 114;


		initMainMenu();
		
		if(MIDlet.hasBluetooth()) {
			// 3D
			mMap3D = new MapLayer3D(mGui) {

				public void closeTrack() {
					NavBrowser.this.closeTrackApp();
				}
			};
		}
		mStartupPositionNr = 116;
		// --- NMS
		String nmsPort = getAppProperty("SMS-Port");
		if (nmsPort == null) {
			nmsPort = NMS_DEFAULT_PORT;
		} else {
			if ("-1".equals(nmsPort)) {
				mNmsSupport = false;
				PropertyManagerMe.getInstance().setProperty("use NMS", "false");
			}
		}

		mStartupPositionNr = 117;

		if (nmsPort.equals("0")) {

			mStartupPositionNr = 118;
			PropertyManagerMe.getInstance().setProperty("use NMS", "false");
			mStartupPositionNr = 119;

		} else if (mNmsSupport) {
			mStartupPositionNr = 120;
			// NMS
			Application.getInstance().getDirectory(Application.DIR_NMS);
			try {
				mNmsManager = new NmsManager(nmsPort, this) {

					// Handles an incoming message on its own thread and returns true at once: the
					// message is marked unread, saved and cloned, then receivers are processed.
					public boolean notifyMessage(final NMS n) {
						new ThreadLight("0005 Save NMS failed!", true) {

							@Override
							public void runProtected() throws Exception {
								n.setViewed(false);

								n.save();

								NMS nms = (NMS) n.clone();

								int processed_count = processNmsReceivers(n);

								// Antwort?
								if (nms.isResponseable()) {
									GuiMaster.soundInfo(AlertType.ALARM, true);
									ILocation l = NavBrowser.this.mLocationProvider.getLastKnownLocation();
									nms.setLocation((l == null) ? new Coordinate(0.0, 0.0, -1.0F) : l.getLocation());
									nms.setResponseable(false);
									nms.send();
								} else {
									// Otherwise the PIM address list is loaded once if a new PIM
									// message set the flag, and the NMS dialog opens when no
									// receiver processed the message.
									if (NMS.hasPIMList() == false && NMS.mNewPimNms == true) {
										NMS.mNewPimNms = false;
										NMS.loadPIMAdrList();
									}

									GuiMaster.soundInfo(AlertType.ALARM, true);
									if (processed_count == 0) {
										NavBrowser.This.commandAction(CMD_NMS);
									}
								}
							}
						}.start();
						return true;
					}

					// Binary messages only have their type read and are reported as not handled.
					public boolean notifyMessage(byte[] data, String from) {
						NmsManager.getType(data);
						return false;
					}
				};

				mStartupPositionNr = 121;

				// Dialog erzeugen (nachdem NMS-Manager erzeugt wurde)

				new NmsManagementDialog() {

					// The NMS menu is rebuilt only when messages changed before returning to the
					// GUI.
					public void hide() {
						if (NMS.hasChanged()) {
							NavBrowser.this.mGui.initNMSMenu();
						}

						GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui.getDisplayable());
					}

					public void closeNMS() {
						NavBrowser.this.mCurrentlyOpenedTrack = null;
						NavBrowser.this.mMap.setTrack(NavBrowser.this.mCurrentlyOpenedTrack);
					}

					// A message location is stored as a POI that is not persisted; if the map is
					// already open the view only moves there and false is returned, otherwise the
					// map is opened at that point.
					public boolean openMap(MapDescriptorBase map, NMS nms) {

						Coordinate point = nms.getLocation();

						if (point != null) {
							// Als Poi speichern
							TrackPoint tp = new TrackPoint(point, nms.getMessage(), null);
							point = tp;
							tp.setNotStoreable(true); // nur als POI
							// verwenden
							PoiProvider.getInstance().storePoi(tp, null);
						}
						boolean opened;
						if (map == NavBrowser.this.mMap.getOpenedMap()) {
							NavBrowser.this.mMap.setLocation(point);
							opened = false;
						} else {
							opened = NavBrowser.This.openMap(map, point, false);
						}
						return opened;
					}

					public MapDescriptorBase getOpenedMap() {
						return NavBrowser.this.mMap.getOpenedMap();
					}
				};

				mStartupPositionNr = 122;

				NMS.setUsePIM(nmsPIMSupport);
			} catch (Exception ex) {
				PropertyManagerMe.getInstance().setProperty("use NMS", "false");
				Log.logErrorNoUi("NMS Err", ex);
			}
		}

		mStartupPositionNr = 123;
	}

	// --- IPropertieListener
	public void propertyChanged(final String name) throws Exception {
		if (name.equals("sync PIM")) {
			boolean f = PropertyManagerMe.getInstance().getPropertyBool(name);
			if (f) {
				Executor.exec(new UITask() {
					
					@Override
					public void init() throws Exception {
						NMS.loadPIMAdrList(true);
					}

					@Override
					 public void show() {
						// wieder zurücksetzen
						try {
							PropertyManagerMe.getInstance().setProperty(name, "false");
						}catch(Exception ex) {
							mErr = ex;
						}
						if(mErr == null) {
							Displayable d = GuiMaster.getDefaultDisplay().getCurrent();
							if( d instanceof PropertyViewerMe) {
								((PropertyViewerMe)d).show(PropertyTypeInfo.GRP_COM);
							}
						} else {
							Log.logError("PIM Error!", mErr);
						}
					}
				});
			}
		}
	}

	// --- IPropertyListener
	/**
	 * Schaltet das NMEA-Log ein oder aus.
	 */
	private IPropertyListener mNmeaLogChanged = new IPropertyListener() {

		public void propertyChanged(final String name) throws Exception {
			new ThreadLight() {

				public void runProtected() throws Exception {
					boolean f = PropertyManagerMe.getInstance().getPropertyBool(name);
					if (f) {
						Log.setNmeaLogFile(NavBrowser.This.mDirectoryManager.getAppDirectory() + "nmea.txt");
					} else {
						Log.setNmeaLogFile(null);
					}
				}
			}.start();
		}
	};
	
	// --- MIDlet
	protected void startApp() {
		if (!mIsNew) {

			if (mSplashScreen != null && !mSplashScreen.isShown() && mRunOnce) {
				mSplashScreen.showPostInvoke();
			} else {
				tryFirstStart();
			}
		}
	}

	/**
	 * Runs the API and permission checks, which return true here unless overridden, then reports
	 * any createApp failure with its position number; the result is true only without such a
	 * failure and with the APIs available.
	 */
	protected boolean checkApp() {

		boolean res = false;
		// Vor App-Start prüfen
		// Java APIs
		mApiOkInfo = new StringBuffer();
		mApiOk = checkRequiredApi(mApiOkInfo);
		mStartupPositionNr = 6;
		// Permission
		mPermissionOk = checkPermissions();
		mStartupPositionNr = 7;
		if (mStartupException != null) {
			AlertBox.showInfoExit("Fehler", "0003 ape@map NavBrowser konnte nicht erzeugt werden! " + mStartupPositionNr + " " + mStartupException, GuiMaster.getDefaultDisplay().getCurrent(), false, false);
		} else {
			mStartupPositionNr = 124;
			if (!mApiOk) {
				AlertBox.showInfoExit("Fehler", "0122 Dein Telefon unterst\u00fctzt nicht alle erofderlichen Java APIs!\nJSR75,JSR82,JSR120(205), tut uns leid.", GuiMaster.getDefaultDisplay().getCurrent(), false, false);
			} else {
				mStartupPositionNr = 125;
				res = true;
			}
		}

		return res;
	}

	/**
	 * The first call builds the menu items, starts directory setup and may ask for a rating; later
	 * calls only re-show the current or GUI screen and restore the GPS connection.
	 */
	private void tryFirstStart() {

		// The display is fetched again if the GuiMaster statics were reset.
		if (GuiMaster.getDefaultDisplay() == null) {
			mDisplay = Display.getDisplay(this);
			GuiMaster.setDefaultDisplay(mDisplay);
		}

		if (mRunOnce) {
			mRunOnce = false;

			CMD_DB = new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("lsearch.png"), 	"Ortsuche",null);
			CMD_DB_RESULT= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("search_res.png"), "Suchergebnis",null);
			CMD_GPS= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("gps.png"), "Gps",null);
			CMD_MAPS= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("l_map.png"),"Karten",null);
			CMD_POS= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("e_gps.png"), "Position",null);
			CMD_TRACKS= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("file.png"), "Track Verwaltung",null);
			CMD_NMS= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("a_nms.png"), "NMS Verwaltung",null);
			CMD_PROPERTIES= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("e_prop.png"), "Einstellungen",null);
			CMD_ABOUT= new WmImageItem(null, "Über ape@map", null);
			CMD_SET_DEST_PT= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("zielpunkt_set.png"), "Zielpunkt setzen", new Integer(-1));
			CMD_EXIT= new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("exit.png"), "Exit",null);

			
			// initDir continues the start-up chain through dialogs and ends in initApp.
			initDir(false, false);
		
			// When Permissions.checkVoting allows it, a rating request is shown; YES opens the
			// store page and turns the request off.
			if(Permissions.checkVoting()) {
				CommandListener cl = new CommandListener() {

		            @Override
                    public void commandAction(Command c, Displayable d) {
						if (c == AlertBox.YES) {
							AlertBox.showIntent("market://details?id=fendelor.apps.navBrowser");
							Permissions.disableVoting();
						}
					}
				};
				AlertBox.showYesNoLogo("ape@map Bewertung", "Hallo, falls dir unsere App gef\u00e4llt, w\u00fcrden wir uns \u00fcber ein Voting sehr freuen!\n" + "Du kannst damit unserem (kleinem) Team helfen!\n\n" + "Willst Du jetzt eine Bewertung (online) abgeben?", cl);
			}
		} else {
			if (GuiMaster.getDefaultDisplay().getCurrent() != null) {
				GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getDefaultDisplay().getCurrent());
			} else if (mGui != null) {
				GuiMaster.getDefaultDisplay().setCurrent(mGui.getDisplayable());
			}

			try {
				openGPSLast();
			} catch (Exception ex) {
				Log.logErrorNoUi(" GPSStart_err:", ex);
			}
		}
	}

	/**
	 * Offers to copy the application directory to a new root. Continuing copies on a new thread,
	 * skipping "maps" when option 0 is ticked, switches the directory and deletes the old one when
	 * option 1 is ticked; either way the application exits without storing afterwards, and any
	 * other command keeps the old directory.
	 */
	private void changeRoot(final String oldAppDir,final String newAppDir) {
		
		final ChoiceGroup ch  = new ChoiceGroup("Kopieroptionen",ChoiceGroup.MULTIPLE);
		ch.append("Ohne Karten kopieren",null);
		ch.append("Altes Verzeichnis löschen",null);
		
		CommandListener cl = new CommandListener() {

		        @Override
                public void commandAction(Command c, Displayable d) {
		            if (c == AlertBox.CONTINUING) {
		            	Thread tr = new Thread() {
		            		public void run() {
								try {
									if (ch.isSelected(0)) {
										FileIo.copyDirectory(oldAppDir, newAppDir, "maps",true);
									}
									else {
										FileIo.copyDirectory(oldAppDir, newAppDir, null,true);
									}
									if(mDirectoryManager != null) {
										mDirectoryManager.setAppDirectory(newAppDir);
									}
									if (ch.isSelected(1)) {
										FileIo.delete(oldAppDir, true);
									}
								}catch(Throwable ex) {
									ex.printStackTrace();
								} finally {
									Application.getInstance().exitApplication(false);
								}			
		            		}
		            	};
		            	tr.start();
					} else {
						if(mDirectoryManager != null) {
							try {
								mDirectoryManager.setAppDirectory(oldAppDir);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						Application.getInstance().exitApplication(false);
					}
				}
			};
		
			Item item1 = new StringItem("Apemap Verzeichnis ",oldAppDir + " auf "+ newAppDir + " ändern.");
			Item item2 = new StringItem("Hinweis: ","Das kopieren von Karten kann sehr lange dauern!");
			Item[] items = new Item[] {item1,ch,item2};
			
			AlertBox.showChoice("Apemap Verzeichnis ändern", items, null, cl, null, new Command[]{AlertBox.CONTINUING});
	}
	
	/**
	 * Settles where application data lives and then starts the application. When no application
	 * directory exists yet and there are several roots, the user picks one and the method
	 * re-enters itself; after the roots are initialised it checks free space, shows the terms on a
	 * first start, or detects an update before calling initApp. Without an external card it asks
	 * whether to use internal memory and re-enters with usePhoneMem true.
	 */
	protected void initDir(final boolean usePhoneMem, final boolean ignorSizeWarning) {

		try {
			// -- DirectoryManager
			final DirectoryManager.DirectoryItem[] roots;
			if (DirectoryManager.getInstance() == null) {
					mDirectoryManager = new NavBrowserDirectoryManager();
			
					String appDir = mDirectoryManager.getAppDirectory();
					
					if(!DirectoryManager.doesFileExist(appDir)) {
						roots = DirectoryManager.getFileSystemRoots();
						if (roots.length > 1) {
							String[] ds = new String[roots.length];
							// Sizes are shown in units of 10^9 bytes: a root of 8,000,000,000
							// bytes is listed as "(8GB) path".
							long d = 1 * 1000 * 1000 * 1000;
							for (int i = 0; i < ds.length; i++) {
								if (roots[i].mSize >= d) {
									ds[i] = "(" + ((roots[i].mSize / d) + "GB") + ") " + roots[i].mPath;
								} else {
									ds[i] = roots[i].mPath;
								}
							}
		
							AlertBox.showList("Karten Verzeichnis wählen", ds, new CommandListener() {
	
								public void commandAction(Command c, Displayable d) {
	
									int idx = ((List) d).getSelectedIndex();
									// The chosen root is swapped into index 0; a choice of 0 or
									// out of range leaves the order.
									if (idx > -1 && idx < roots.length && idx != 0) {
	
										DirectoryManager.DirectoryItem it = roots[0];
										roots[0] = roots[idx];
										roots[idx] = it;
										
									} 
									
									// If the chosen root has no application directory but another
									// root has one, the data is moved to "navbr/" on the chosen
									// root through changeRoot instead of continuing.
									if(roots[0].mAppPath == null) {

										for(int i=1;i<roots.length;i++) {
											
											if(roots[i].mAppPath != null && roots[i].mAppPath.length() > 1) {

												String new_root = roots[0].mPath +  "navbr/";
												String old_root = roots[i].mAppPath;
												changeRoot(old_root,new_root);
												return;
											}
										}
									}
									
									initDir(false, false);
								}
							}, Icons.getDialogIcon("directory.png"));
							// Start-up continues only from the list callback.
							return;
						}
					}
			} else { 
				mDirectoryManager =  (NavBrowserDirectoryManager)DirectoryManager.getInstance(); 
			}
			
			if (mDirectoryManager.initRoots(usePhoneMem)) {
				
				boolean memorySizeWarning = false;
				if (!ignorSizeWarning) {
					try {
						// Less than 32,000,000 bytes free triggers the warning; a failing size
						// query leaves no warning.
						if (MemoryStatus.getAvailableMemorySize(mDirectoryManager.getAppDirectory()) < 32000000) {
							memorySizeWarning = true;
						} else {
							memorySizeWarning = false;
						}
					} catch (Throwable th) {
					}
				}
	
				if (memorySizeWarning) {
					Alert alert = new Alert("Sehr wenig Speicher auf Speicherkarte frei!", "Eventuell eine net. Karte oder nicht benötigte Daten löschen.", null, AlertType.CONFIRMATION);
					alert.addCommand(new Command("Exit", Command.EXIT, 1));
					alert.addCommand(new Command("Ignorieren", Command.ITEM, 2));
					alert.setCommandListener(new CommandListener() {
	
						public void commandAction(Command c, Displayable d) {
							if (c.getCommandType() == Command.EXIT) {
								Application.getInstance().exitApplication(false);
							} else {
								// Ignoring re-enters with ignorSizeWarning set so the warning is
								// not shown again.
								initDir(false, true);
							}
						}
					});
					alert.setTimeout(Alert.FOREVER);
					GuiMaster.getDefaultDisplay().setCurrent(alert, GuiMaster.getDefaultDisplay().getCurrent());
				} else if (!DirectoryManager.doesFileExist(mDirectoryManager.getAppDirectory() + NavBrowserInfoPublisher.INFO_FILE)) {

				try {
					final Displayable dis;

					// Without the terms resource the application exits.
					InputStream is = getClass().getResourceAsStream("/res/raw/nutz.txt");
					if (is != null) {
						dis = mSplashScreen;
						final StringBuffer doc = new StringBuffer();

						String line;
						BufferedReader reader = new BufferedReader(is);
						while ((line = reader.readLine()) != null) {
							doc.append(line + "\n");
						}
						reader.close();

						final Form nalert = new Form("Nutzungsbedingungen");
						if (doc.length() > 0) {
							StringItem item = new StringItem(null, doc.toString());
							// Devices without pointer events get the smaller font for the terms
							// text.
							if (!mSplashScreen.hasPointerEvents()) {
								item.setFont(GuiMaster.FONT_SMALL);
							}

							nalert.append(item);
						}

						nalert.addCommand(new Command("Ablehnen", Command.EXIT, 1));
						nalert.addCommand(new Command("Zustimmen", Command.ITEM, 2));
						nalert.setCommandListener(new CommandListener() {

                            @Override
                            public void commandAction(Command c, Displayable d) {

                                // Declining sends a fire-and-forget counter request on the
                                // Executor when a network is available, ignoring all errors and
                                // closing stream and connection, then exits without storing.
                                if (c.getCommandType() == Command.EXIT) {
                                    if (Application.hasNet()) {
                                        Executor.exec(new Runnable() {

                                            @Override
                                            public void run() {
                                                HttpConnection con = null;
                                                InputStream is = null;
                                                try {
                                                    con = (HttpConnection) Connector.open("http://counter.example/stats/ncount.jsp?count");
                                                    con.setRequestMethod(HttpConnection.GET);
                                                    is = con.openInputStream();
                                                    con.getResponseCode();
                                                } catch (Exception e) {
                                                } finally {
                                                    if (is != null) {
                                                        try {
                                                            is.close();
                                                        } catch (Exception exx) {
                                                        }
                                                    }

                                                    if (con != null) {
                                                        try {
                                                            con.close();
                                                        } catch (Exception exx) {
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    Application.getInstance().exitApplication(false);
                                }
                                else {
                                    // Accepting shows the splash and queues initApp(false) so it
                                    // runs after the screen change; flagged phones, Android with a
                                    // network and BlackBerry then reload the net maps and show the
                                    // map list.
                                    if (dis != null) {
                                        GuiMaster.getDefaultDisplay().setCurrent(dis);
                                    }

                                    GuiMaster.callSeriallyEnforceQueuing(new Runnable() {

                                        @Override
                                        public void run() {

                                            initApp(false);
                                            if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_LOAD_MAPS_WITHOUT_QUESTION) || (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID) && Application.hasNet()) || PhoneInfo.isVendor(PhoneInfo.VENDOR_BLACKBERRY)) {
                                                boolean reloadNetMaps = true;
                                                boolean showMapDlg = true;
                                                createMapManagementDialog(reloadNetMaps, showMapDlg);
                                            }
                                        }
                                    });
                                }
                            }
                        });

						GuiMaster.getDefaultDisplay().setCurrent(nalert);
					} else {
						Application.getInstance().exitApplication(false);
					}
				} catch (Exception e) {
					AlertBox.showInfoExit("Fehler", "Nutzungsbedingungen\n" + e + "\nStackTrace:\n" + Log.getCallStack(e), GuiMaster.getDefaultDisplay().getCurrent(), false, false);
				}
				} else {
					boolean hasUpdate = false;
					try {
						String s = PropertyManagerMe.getInstance().getProperty(PROPERTY_UPDATE_VERSION);
						// Compares the first three characters of the build version: with "1.2.4"
						// the prefix is "1.2", and a stored version not starting with it counts as
						// an update, which stores the full version and raises the update count,
						// for example from 4 to 5.
						String v = "1.2.4".substring(0,3);
						if (s == null || s.startsWith(v)==false) {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_UPDATE_VERSION, "1.2.4");

							int update = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_UPDATE_COUNT);
							update++;
							PropertyManagerMe.getInstance().setProperty(PROPERTY_UPDATE_COUNT, String.valueOf(update));
							hasUpdate = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// An update resets the permission timer.
					if(hasUpdate) {
						Permissions.resetPermissionTime();
					}
					// bei Update Karten aktualisieren
					if (hasUpdate && Application.hasNet()) {
						initApp(false);
						boolean reloadNetMaps = true;
						boolean showMapDlg = true;
						createMapManagementDialog(reloadNetMaps,showMapDlg);
					} else {
						initApp(true);
					}
				}
			} else {
				Alert alert = new Alert("Speicherkarte", "Es wurde keine externe Speicherkarte gefunden. Bei 'OK' werden die Daten auf den internen(kleinen) Speicher geschrieben.", null, AlertType.CONFIRMATION);
				alert.addCommand(new Command("Abbrechen", Command.EXIT, 1));
				alert.addCommand(new Command("OK", Command.ITEM, 2));
				alert.setCommandListener(new CommandListener() {

					public void commandAction(Command c, Displayable d) {
						if (c.getCommandType() == Command.EXIT) {
							Application.getInstance().exitApplication(false);
						} else {
							initDir(true, false);
						}
					}
				});
				alert.setTimeout(Alert.FOREVER);
				GuiMaster.getDefaultDisplay().setCurrent(alert, GuiMaster.getDefaultDisplay().getCurrent());
			}
		} catch (Throwable ex) {
			AlertBox.showInfoExit("Fehler", ex.getMessage());
		}
	}

	/**
	 * Completes start-up after directory setup: init builds the components, licences and
	 * permissions are prepared, the last map and GPS are restored when openLast is set, commands
	 * and plugins are registered, NMS starts, and recording resumes or a spur track begins. Any
	 * throwable ends start-up with an exit dialog naming mStartupPositionNr.
	 */
	protected void initApp(boolean openLast) {
		try {
			System.out.println("*** initApp -1");
			init();
			mStartupPositionNr = 127;

			NavBrowserInfoPublisher.requestPublishInfo();

			mStartupPositionNr = 130;
			LicenseManager.me().requestImportApemapLicense();

			String model = Application.getInstance().getMidletProperty("Model");
			// A specific value in the "Model" property requests the licence for preinstalled
			// content.
			if (model != null && model.indexOf("5690") != -1) {
				LicenseManager.me().requestLicenseForAllContentPreinstalled("samsung1");
			}

			// Stoppuhr starten
			Permissions.initPermissionTimer();
			Application.initPermissions(false);

			mStartupPositionNr = 152;

			if (openLast) {
				openLastMap();
				openGPSLast();
			}

			mStartupPositionNr = 153;

			// ---------------------------------------------------------------------------------------------
			// AppCommands
			mCmdGpsOnOff = new AppCommandProxy(this, 3, "GPS ein/aus", "Trennt die GPS Verbindung wenn verbunden und umgekehrt");

			mCmdMapOnOff = new AppCommandProxy(this, 4, "Karte ein/aus", "Schlie\u00dft die Karte wenn ge\u00f6ffnet und umgekehrt");
			mCmdSearchDB = new AppCommandProxy(this, 5, "Ortsuche", "Ortsuche");
			mCmdSpurReset = new AppCommandProxy(this, 7, "Spur zur\u00fccksetzen", "Spur zur\u00fccksetzen");
			mCmdAddPunkt = new AppCommandProxy(this, 11, "Wegpunkt hinzufügen", "Wegpunkt hinzufügen");

			
			// ---------------------------------------------------------------------------------------------
			// Plugins
			PluginManager.init(this);

			// The key handler is set up after plugins are initialised.
			mGui.initKeyHandler();

			GuiMaster.getDefaultDisplay().setCurrent(mGui.getDisplayable());
			try {
				// A failing NMS start disables NMS persistently.
				if (mNmsManager != null) {
					mNmsManager.start();
				}
			} catch (Exception nex) {
				PropertyManagerMe.getInstance().setProperty("use NMS", "false");
			}

			// A stored recording track with at least one point resumes in a new segment without
			// taking over spur points; in every other case stopRecordTrackApp runs, which starts a
			// new spur track.
			boolean stopRecTrack = true;
			if (mCurrentlyRecordingTrack == null) {
				String last_rtrack = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_RTRACK);
				if (last_rtrack != null && last_rtrack.length() > 0) {
					try {
						final Track t = new Track(true, last_rtrack, false);
						if (t.getTrackPointCount() > 0) {
							t.startSegment();
							startRecordTrackApp(t, false);
							stopRecTrack = false;
						}
					} catch (Exception exx) {
					}
				}
			}
			if (stopRecTrack) {
				stopRecordTrackApp();
			}
		} catch (Throwable ex) {
			AlertBox.showInfoExit("Fehler", "0004 ape@map Start fehlgeschlagen! " + ex.getMessage() + " (errId:" + mStartupPositionNr + ")", GuiMaster.getDefaultDisplay().getCurrent(), false, false);
			Log.logErrorNoUi("0004 ape@map Start fehlgeschlagen! errId:" + mStartupPositionNr, ex);
			ex.printStackTrace();
			return;
		}
		// The GUI becomes current unless the NMS dialog is showing, for example opened by an
		// incoming message during start-up.
		if (!(GuiMaster.getDefaultDisplay().getCurrent() instanceof NmsManagementDialog)) {
			GuiMaster.getDefaultDisplay().setCurrent(mGui.getDisplayable());
		}
	}


	/**
	 * Always passes here; subclasses can override it to check platform APIs and fill sb.
	 */
	protected boolean checkRequiredApi(StringBuffer sb) {
		return true;
	}

	/**
	 * Always passes here; subclasses can override it.
	 */
	protected boolean checkPermissions() {
		return true;
	}

	/**
	 * unconditional false means the session is stored. When a map exists the GUI stops listening,
	 * the position and atlas index are captured and storeFinalData saves and releases the layers;
	 * afterwards recording and GPS are stopped, layers released if still present, NMS closed, the
	 * log closed and the statics reset on the UI queue.
	 */
	protected void destroyApp(boolean unconditional) {

		if (mMap != null) {
			if (mLocationProvider != null) {
				mLocationProvider.removeLocationListener(mGui);
			}
			// Sets the static break flag on HttpConnectionEx before shutdown.
			HttpConnectionEx.mBreak = true;
			mCurrentLastPoint = mMap.getLocation();
			mCurrentMapIdx = mMap.getCurrentMapIdx();
			storeFinalData(unconditional == false);
		}

		// Stoppuhr setzen
		Permissions.setCurrentPeriodTimeMillis();
		if (mCurrentlyRecordingTrack != null) {
			try {
				// storeFinalData has dropped the GUI and map, so the track is only finished here.
				stopRecordTrackAppInternal(false);
			} catch (Exception ex) {
				// ok im Shutdown
			}
		}

		// GPS may still run here, for example when storeFinalData did not stop it because the
		// session was paused and stored earlier.
		if (mLocationProvider != null && mLocationProvider.getState() != LocationProvider.OUT_OF_SERVICE) {
			mLocationProvider.stop();
		}


		// Covers the case where mMap was null and storeFinalData did not run.
		if (mMap3D != null) {
			mMap3D.finalizes();
			mMap3D = null;
		}

		if (mMap2D != null) {
			mMap2D.finalizes();
			mMap2D = null;
		}
		mMap = null;
		mGui = null;

		// The NMS registration is removed only when NMS is switched off in the properties.
		if (mNmsManager != null) {
			NmsManager.close();
			try {
				if ("false".equals(PropertyManagerMe.getInstance().getProperty("use NMS"))) {
					NmsManager.unregister();
				}
			} catch (Exception ex) {
				Log.logErrorNoUi("NMS unregister failed", ex);
			}
		}

		mCurrentlyRecordingTrack = null;

		Log.close();

		// Statics are reset on the UI queue rather than immediately.
		initStatic(true);
	}

	/**
	 * Saves the session without stopping GPS or recording; since this sets mFinalDataStored, a
	 * later storeFinalData in the same session saves nothing more, and destroyApp stops recording
	 * and GPS itself.
	 */
	protected void pauseApp() {
		storeFinalDataStoreOnly(true, false);

		// The GUI stops listening only when no track is shown in the 2D layer.
		if (mMap2D != null && mLocationProvider != null && mMap2D.getTrack() == null) {
			mLocationProvider.removeLocationListener(mGui);
		}
	}

	// --- IAppCommand
	public Object execute(IAppCommand cmd) throws Exception {

		if (cmd == mCmdGpsOnOff) {
			if (mLocationProvider.getState() != LocationProvider.OUT_OF_SERVICE) {
				mLocationProvider.stop();
			} else {
				mLocationProvider.start(2);
			}
		} else if (cmd == mCmdMapOnOff) {
			if (mMap.isClosed()) {
				openLastMap();
			} else {
				closeMap();
			}
		} else if(cmd == mCmdSearchDB) {
			commandAction(CMD_DB);
		} else if(cmd == mCmdSpurReset) {
			if(mCurrentlyRecordingTrack == null) {
				stopRecordTrackApp();
			}
		} else if(cmd == mCmdAddPunkt) {
			TrackManagementDialog.addTrackPoint();
		}

		return null;
	}


	// --- Methoden

	/**
	 * Set StaticReferenzen auf NULL!
	 */
	public static void initStatic(boolean callSerially) {
		Runnable r = new Runnable() {

			public void run() {
				NavBrowser.This = null;
				GuiMaster.initStatic();
				Executor.initStatic();
				MapComponentAdapter.initStatic();
				AppCommandProxy.initStatic();
				FileRecordStore.initStatic();
				GpsManagementDialog.initStatic();
				GpsReceiver.initStatic();
				ProgressDlg.initStatic();
				PropertyViewerMe.initStatic();
				LicenseManager.initStatic();
				LocationProvider.initStatic();
				LocationSearchDialog.initStatic();
				NmsAdrSearchDialog.initStatic();
				NmsManagementDialog.initStatic();
				NmsManager.initStatic();
				NmsSendDialog.initStatic();
				TrackManagementDialog.initStatic();
				PropertyTypeInfo.initStatic();
				WmImageItem.initStatic();
				PoiProvider.initStatic();
				
				HttpConnectionEx.initStatic();
				NetContentLoader.initStatic();
				DirectoryManager.initStatic();
				NMS.initStatic();
				Permissions.initStatic();
				
				Application.initStatic();
				StatisticProvider.initStatic();
				MapSymbols.initStatic();
				
				MapUtil.initStatic();
				PluginManager.initStatic();
				GraphCanvas.initStatic();

				NavBrowser.CMD_DB = null;
				NavBrowser.CMD_GPS = null;
				NavBrowser.CMD_MAPS = null;
				NavBrowser.CMD_POS = null;
				
				NavBrowser.CMD_TRACKS = null;
				NavBrowser.CMD_NMS = null;
				NavBrowser.CMD_PROPERTIES = null;
				NavBrowser.CMD_ABOUT = null;
				NavBrowser.CMD_SET_DEST_PT = null;
				NavBrowser.CMD_EXIT = null;
				
				NavBrowser.This = null;

				System.gc();
			}
		};
		if (callSerially) {
			GuiMaster.callSerially(r);
		} else {
			r.run();
		}
	}

	/**
	 * Tracking allg.
	 */
	public int getPluginSupport() {
		return 31;
	}


	/**
	 * Re-enables the set-destination entry if a multi-point track was open, clears the opened
	 * track, reports callback 2 with null, removes the track from both layers and the airway from
	 * the 2D layer, and resets the destination button to its set state.
	 */
	public synchronized void closeTrackApp() {
		if (mCurrentlyOpenedTrack != null) {
			if (mCurrentlyOpenedTrack.isSinglePoint() == false) {
				if (mWpSubMenu != null) {
					CMD_SET_DEST_PT.setEnabled(true);
					mWpSubMenu.doItemAutoSize();
				}
			}
		}
		mCurrentlyOpenedTrack = null;
		Application.fireApplicationCallback(2, mCurrentlyOpenedTrack);

		if (mMap3D != null) {
			mMap3D.setTrack(null);
		}

		if (mMap2D != null) {
			mMap2D.setTrack(null);
			mMap2D.setAirway(null, false);
		}

		updateZielpunkButton(true);

	}
	/**
	 * These three open, draw and reopen tracks through the lazily created track dialog and log
	 * failures.
	 */
	public void openTrackGuiApp() {
		try {
			createTrackManagementDialog().simulateOpenTrack();
		} catch (Exception ex) {
			Log.logErrorNoUi("openTrackGuiApp", ex);
		}
	}

	public void drawTrackGuiApp() {
		try {
			createTrackManagementDialog().simulateDrawTrack();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.logErrorNoUi("openTrackGuiApp", ex);
		}
	}

	public void reopenTrackGuiApp() {
		try {
			createTrackManagementDialog().simulateReOpenTrack();
		} catch (Exception ex) {
			Log.logErrorNoUi("reopenTrackGuiApp", ex);
		}
	}

	/**
	 * Attaches a track to the map or, for null, clears it. The view starts at the track's saved
	 * view point, else its first track point, else its first waypoint, else null; the saved view
	 * point is then cleared. A track with a document shows the document asynchronously, and
	 * displays the track only for a free tour or with licence permission, otherwise only setting
	 * its map descriptor.
	 */
	public void openTrackApp(Track track) throws Exception {
		mCurrentlyOpenedTrack = track;

		if (mCurrentlyOpenedTrack == null) {
			mMap.setTrack(null);
		} else {
			TrackPoint tp = null;
			if (mCurrentlyOpenedTrack.mCurrentViewTrackPoint != null) {
				tp = mCurrentlyOpenedTrack.mCurrentViewTrackPoint;
			} else {
				if (mCurrentlyOpenedTrack.getTrackPointCount() > 0) {
					tp = mCurrentlyOpenedTrack.getTrackPoint(0);
				} else if (mCurrentlyOpenedTrack.getWayPointCount() > 0) {
					tp = mCurrentlyOpenedTrack.getWayPoint(0);
				}
			}

			mCurrentlyOpenedTrack.mCurrentViewTrackPoint = null;

			String main_doc_url_fullpath = mCurrentlyOpenedTrack.getFullPathDocumentUrl();
			boolean openTrack = true;

			// Track mit Dokument
			if (main_doc_url_fullpath != null) {
				try {
					TrackItem it =new TrackItem(mCurrentlyOpenedTrack.getTrackDirectory());
					if(it.isFreeTour() || Permissions.getPERMISSION_MAP_LIC(0)) {
						mMap.setTrack(mCurrentlyOpenedTrack);
					}else {
						mCurrentlyOpenedTrack.setMapDescriptor(mMap.getOpenedMapZoom());
					}
					openTrack = false;

					Document.buildAndShowDocumentAsync(main_doc_url_fullpath, 0, TrackDB.getTypeIcon(track.mTypeIdx), TrackDB.getTypeString(track.mTypeIdx));
				} catch (Exception ex) {
					Log.logErrorNoUi("0149 Track Dokument \u00f6ffnen fehlgeschlagen!", ex);
				}

			}

			if (openTrack) {
				mMap.setTrack(mCurrentlyOpenedTrack);
			}
			// Recentres on the chosen point, which may be null when the track has no points.
			mMap.setLocation(tp);
			if (track.isSinglePoint() == false) {
				CMD_SET_DEST_PT.setEnabled(false);
				mWpSubMenu.doItemAutoSize();
			}

			Application.fireApplicationCallback(1, track);
		}
	}


	public Track getOpenedTrackApp() {
		return mCurrentlyOpenedTrack;
	}

	/**
	 * Returns -1 when there is no map layer.
	 */
	public int getOpenedTrackCurrentPositionApp() {
		return mMap != null ? mMap.getCurrentTrackPointIdx() : -1;
	}

	public Track getRecordingTrackApp() {
		return mCurrentlyRecordingTrack;
	}

	/**
	 * Resumes a paused recording by registering its listener again; without one, recording is
	 * started through the track dialog.
	 */
	public void startRecordTrackApp() {
		if (mCurrentlyRecordingTrack != null && mCurrentlyRecordingTrackAdapter != null) {
			mLocationProvider.addLocationListener(mCurrentlyRecordingTrackAdapter);
		} else {
			createTrackManagementDialog().startRecordTrack();
		}
	}


	/**
	 * Makes track the recording track: with add_spur the spur points move into it, the spur
	 * reference is dropped, a different previous recording is finished without starting a spur,
	 * and the new track gets autosave and its location listener. Callback 3 reports it, and a
	 * named track puts the button in stop state while an unnamed one, such as a spur, leaves it in
	 * start state.
	 */
	public void startRecordTrackApp(Track track, boolean add_spur) throws Exception {
		if (add_spur && mCurrentSpurTrack != null) {
			Track.transferPoints(mCurrentSpurTrack, track);
		}

		mCurrentSpurTrack = null;

		if (mCurrentlyRecordingTrack != track) {
			if (mCurrentlyRecordingTrack != null) {
				stopRecordTrackAppInternal(false);
			}
			mCurrentlyRecordingTrack = track;
		}
		if (track != null) {
			mCurrentlyRecordingTrack.enabledAutoSave(true);
			mCurrentlyRecordingTrackAdapter = track.getLocationListener();

			mLocationProvider.addLocationListener(mCurrentlyRecordingTrackAdapter);
		}
		mMap.setTrackRecording(track);

		Application.fireApplicationCallback(3, track);

		// auf aufnehmen stehen lassen
		if(track != null && track.getName() != null) {
			mGui.updateStartStopTrackButton(false);
		}else {
			mGui.updateStartStopTrackButton(true);
		}
	}

	/**
	 * Removes the recording listener but keeps the adapter so startRecordTrackApp can resume;
	 * named tracks are saved by appending.
	 */
	public void pauseRecordTrackApp(){
		if (mCurrentlyRecordingTrack != null && mCurrentlyRecordingTrackAdapter != null) {
			mLocationProvider.removeLocationListener(mCurrentlyRecordingTrackAdapter);
			if(mCurrentlyRecordingTrack.getName() != null) {
				mCurrentlyRecordingTrack.saveAppend();
			}
		}
	}

	/**
	 * Resets the button, reports callback 4 and finishes recording, starting a new spur track;
	 * mGui must exist.
	 */
	public void stopRecordTrackApp() throws Exception {

		mGui.updateStartStopTrackButton(true);

		Application.fireApplicationCallback(4, null);

		stopRecordTrackAppInternal(true);
	}
	
	/**
	 * Removes the listener and finishes saving a named track. With enable_spur a new auto spur is
	 * started through startRecordTrackApp, which sets mCurrentlyRecordingTrack to the spur; the
	 * last assignment clears it again, so the spur is then held only in mCurrentSpurTrack while
	 * its listener stays registered as mCurrentlyRecordingTrackAdapter.
	 */
	private void stopRecordTrackAppInternal(boolean enable_spur) throws Exception {
		if (mCurrentlyRecordingTrackAdapter != null) {
			mLocationProvider.removeLocationListener(mCurrentlyRecordingTrackAdapter);
			mCurrentlyRecordingTrackAdapter = null;
		}
		if(mCurrentlyRecordingTrack != null && mCurrentlyRecordingTrack.getName() != null) {
			mCurrentlyRecordingTrack.saveFinish();
		}

		if (enable_spur) {
			final Track spurTrack = Track.getAutoSpurTrack();

			startRecordTrackApp(spurTrack, false);
			mCurrentSpurTrack = spurTrack;
		} else {
			mCurrentSpurTrack = null;
		}
		mCurrentlyRecordingTrack = null;
	}
	
	/**
	 * true shows the set-destination image and text, false the remove-destination ones; the menu
	 * is resized to fit.
	 */
	private void updateZielpunkButton(boolean set) {
		if (set) {
			CMD_SET_DEST_PT.setImage(WmImageItem.imageOnlyIfLargeIcons("zielpunkt_set.png"));
			CMD_SET_DEST_PT.setText("Zielpunkt setzen");
		} else {
			CMD_SET_DEST_PT.setImage(WmImageItem.imageOnlyIfLargeIcons("zielpunkt_remove.png"));
			CMD_SET_DEST_PT.setText("Zielpunkt löschen");
		}
		mWpSubMenu.doItemAutoSize();
	}

	/**
	 * Single-point tracks are not editable.
	 */
	public void editTrackApp() {
		if (mCurrentlyOpenedTrack != null) {
			if (mCurrentlyOpenedTrack.isSinglePoint() == false) {
				mMap.editTrack(mCurrentlyOpenedTrack);
			}
		}
	}

	/**
	 * Creates the track dialog once and routes its callbacks to this instance's track, map and GUI
	 * state.
	 */
	TrackManagementDialog createTrackManagementDialog() {
		if (mTrackManagementDialog == null) {
			mTrackManagementDialog = new TrackManagementDialog(mTrackManagementDialogMenuItems, This) {

				// Uses the given track or a new named one; if the spur already holds more than two
				// points the user is asked whether to move them into it, and the GUI returns after
				// the answer.
				public void startTrack(final String track_name,final Track t) {
					final Track track;

					if (t == null) {
						track = new Track(true, track_name);
					} else {
						track = t;
					}

					if (NavBrowser.this.mCurrentSpurTrack != null && NavBrowser.this.mCurrentSpurTrack.getTrackPointCount() > 2) {
						CommandListener cl = new CommandListener() {
							public void commandAction(Command c, Displayable d) {
								startTrack(track_name, track, c == AlertBox.YES);
								GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui);
							}};

						AlertBox.showYesNo("Frage", "Willst du die Daten aus der Spur in den Track übernehmen?", cl);
					} else {
						startTrack(track_name, track, false);
					}
				}

				// Recording starts on a separate thread so the dialog is not blocked.
				public void startTrack(final String track_name,final Track t,final boolean add_spur) {
					new ThreadLight("0092 Start track failed!") {

						@Override
						public void runProtected() throws Exception {
							NavBrowser.this.startRecordTrackApp(t, add_spur);
						}
					}.start();
				}


				public void stopTrack() {
					new ThreadLight("0093 Stop track failed!") {

						@Override
						public void runProtected() throws Exception {
							NavBrowser.this.stopRecordTrackApp();
						}
					}.start();
				}


				public void editTrack() {
					NavBrowser.this.editTrackApp();
				}


				// Acts only with an open map: a new track gets the current map location as its
				// first point and goes into edit mode on a thread, and the set-destination entry
				// is disabled.
				public void newTrack(String track_name) {
					if (NavBrowser.this.mMap.isOpen()) {
						NavBrowser.this.mCurrentlyOpenedTrack = new Track(true, track_name);

						new ThreadLight("0094 Open track failed!") {

							@Override
							public void runProtected() throws Exception {
								NavBrowser.this.mCurrentlyOpenedTrack.addTrackPoint(NavBrowser.this.mMap.getLocation(), null);
								NavBrowser.this.mMap.editTrack(NavBrowser.this.mCurrentlyOpenedTrack);
							}
						}.start();

							NavBrowser.CMD_SET_DEST_PT.setEnabled(false);
							NavBrowser.this.mWpSubMenu.doItemAutoSize();

						Application.fireApplicationCallback(1, NavBrowser.this.mCurrentlyOpenedTrack);
					}
				}

				public void openTrack(Track track) throws Exception {
					NavBrowser.this.openTrackApp(track);
				}

				public void closeTrack() {
					NavBrowser.this.closeTrackApp();
				}

				public Track getRecordingTrack() {
					return NavBrowser.this.mCurrentlyRecordingTrack;
				}

				public boolean isTrackOpened() {
					return NavBrowser.this.mCurrentlyOpenedTrack != null;
				}

				public Coordinate getLocation() {
					return NavBrowser.this.mMap.getLocation();
				}
				
				// Opens with the GUI update delay set.
				public boolean openMap(MapDescriptorBase map, Coordinate initLocation) {
					return NavBrowser.This.openMap(map, initLocation, false, true);
				}

				public MapDescriptorBase getOpenedMap() {
					return NavBrowser.This.mMap.getOpenedMap();
				}

				public void hide() {
					GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui.getDisplayable());
				}
			};
		}
		return mTrackManagementDialog;
	}


	/**
	 * An existing dialog is only shown again when show_dialog is set without a reload; a reload
	 * request with an existing dialog does nothing. Otherwise the dialog is built in the task's
	 * create step, loads or reloads maps in init, is stored in mMapDlg only after that succeeds,
	 * and is shown in show; errors are logged unless the user cancelled.
	 */
	private void createMapManagementDialog(final boolean reload_net_maps,final boolean show_dialog) {
		if (mMapDlg != null) {
			if (reload_net_maps == false && show_dialog) {
				mMapDlg.setLocation(mMap == null ? null : mMap.getLocation());
				mMapDlg.showDisplayable();

				mMapDlg.checkValidItems();
			}
		} else {

			Executor.exec(new UITask() {

				MapManagementDialog dlg;

				@Override
				public void create() {

					Coordinate coordinate = NavBrowser.this.mMap == null ? null : NavBrowser.this.mMap.getLocation();
						dlg = new MapManagementDialog(NavBrowser.This, coordinate) {
	
							// Calls openMapThrow directly so open failures reach the dialog as
							// exceptions.
							public void openMap(MapDescriptorBase map) throws Exception {
								NavBrowser.This.openMapThrow(map, null, false, false); 
							}
	
							public MapDescriptorBase getOpenedMap() {
								return NavBrowser.This.mMap == null ? null : NavBrowser.This.mMap.getOpenedMap();
							}
	
							// Reports false when no layer exists.
							public boolean isClosed() {
								return NavBrowser.This.mMap == null ? false : NavBrowser.This.mMap.isClosed();
							}
	
							public void lastMap() {
								if (NavBrowser.this.mMap != null && !NavBrowser.this.mMap.isClosed()) {
									NavBrowser.this.closeMap();
								}
							}
	
							public void addLocationListener(ILocationListener listener) {
								NavBrowser.this.mLocationProvider.addLocationListener(listener);
							}
	
							public void removeLocationListener(ILocationListener listener) {
								NavBrowser.this.mLocationProvider.removeLocationListener(listener);
							}
							
							public void hide() {
								removeLocationListener(mGpsInfoListener);
								GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui);
							}
	
							// Returns to the GUI and enables rectangle selection on the map for
							// the download.
							public void download() {
								hide();
								NavBrowser.this.mMap.enableRect(true);
							}
						};
	
				}

				@Override
				public void init() throws Exception {
					dlg.initMaps(reload_net_maps, show_dialog);
					NavBrowser.this.mMapDlg = dlg;

				}

				@Override
				public void show() {
					if (this.mErr == null) {
						if (reload_net_maps == false && show_dialog) {
							dlg.showDisplayable();
							
							dlg.checkValidItems();
						}
					} else if (!dlg.mCanceled) {
                        Log.logError("0006 Open MapManagementDialog failed!", mErr);
                        mErr.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * MIDlet command action
	 * 
	 * @param c
	 *            MIDlet command
	 */
	public void commandAction(Object c) {
		if (c == CMD_MAPS) {
			createMapManagementDialog(false, true);
		} else if (c == CMD_POS) {
			// With an open map the reticle is toggled and GPS is connected if it is off; a closed
			// map only shows a message.
			if (mMap != null) {
				if (mMap.isClosed()) {
					AlertBox.showInfo("Position", "Keine Karte f\u00fcr Position offen.");
				} else {

					if (mMap.isReticleEnabled()) {
						mMap.enableReticle(false);
					} else {
						mMap.enableReticle(true);
					}

					if (!hasGPS()) {
						openGPS();
					}
				}
			}
		} else if (c == CMD_GPS) {
			// Reuses an existing GPS dialog, otherwise creates one whose callbacks drive
			// mLocationProvider; a connect also stores the connected flag for the next start.
			GpsManagementDialog dlg = GpsManagementDialog.getInstance();
			if (dlg == null) {
				dlg = new GpsManagementDialog(This) {

					public void GpsConnect() throws Exception {

						NavBrowser.this.mLocationProvider.start(2);
						NavBrowser.this.mGui.mInfoPane.setSatelliteEnabled(true);

						PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "true");
					}


					// Replaces mLocationProvider with the simulator instance; without one the
					// dialog is hidden.
					public void GpsConnectEmu() throws Exception {
						NavBrowser.this.mLocationProvider = LocationProvider.getInstance(LocationProvider.SIMULATOR);
						if (NavBrowser.this.mLocationProvider != null) {
							NavBrowser.this.mLocationProvider.start(2);
							NavBrowser.this.mGui.mInfoPane.setSatelliteEnabled(true);
						} else {
							hide();
						}
					}

					// Before disconnecting, a named recording is saved by appending and the spur
					// points are discarded.
					public void GpsDisconnect() throws Exception {
						if(NavBrowser.this.mCurrentlyRecordingTrack != null && NavBrowser.this.mCurrentlyRecordingTrack.getName() != null) {
							NavBrowser.this.mCurrentlyRecordingTrack.saveAppend();
						}
						if (NavBrowser.this.mCurrentSpurTrack != null) {
							NavBrowser.this.mCurrentSpurTrack.getTrackPoints().clear();
						}
						try {
							NavBrowser.this.mLocationProvider.stop();
							PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
						} catch (Exception ex) {
							throw ex;
						}
					}

					// Device search runs only while the provider is out of service.
					public void GpsSearchDevices() throws Exception {
						if (NavBrowser.this.mLocationProvider.getState() == LocationProvider.OUT_OF_SERVICE) {
							NavBrowser.this.mLocationProvider.start(3);
						}
					}


					public boolean isGpsConnected() {
						return NavBrowser.this.mLocationProvider != null && NavBrowser.this.mLocationProvider.getState() != LocationProvider.OUT_OF_SERVICE;
					}

					public void addGpsInformationListener(ILocationListener listener) {
						if (NavBrowser.this.mLocationProvider != null) {
							NavBrowser.this.mLocationProvider.addLocationListener(listener);
						}
					}

					public void removeLocationListener(ILocationListener listener) {
						if (NavBrowser.this.mLocationProvider != null) {
							NavBrowser.this.mLocationProvider.removeLocationListener(listener);
						}
					}

					public void hide() {
						removeLocationListener(mGpsInfoListener);
						GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui);
					}
				};
			}
			dlg.showDisplayable();
		} else if (c == CMD_TRACKS) {
			// The track dialog is created with the task object; init resolves the tracks directory
			// in the background and show displays the dialog only on success.
			Executor.exec(new UITask() {

				TrackManagementDialog mDialog = NavBrowser.this.createTrackManagementDialog();

				public void init() throws Exception {
					TrackManagementDialog.getTracksDir();
				}

				@Override
				public void show() {
					if (mErr == null) {
						mDialog.showDisplayable();
					} else {
						Log.logError("0008 Open TrackManagementDialog failed!", mErr);
					}
				}
			});
		} else if (c == CMD_DB_RESULT) {
			List list = LocationSearchDialog.getResultsList();
			if (list != null) {
				GuiMaster.getDefaultDisplay().setCurrent(list);
			}
		} else if (c == CMD_DB) {
			// Reuses the existing location search dialog or creates one whose hide adds the result
			// entry to the search menu when results exist and removes it when they do not.
			Executor.exec(new UITask() {
				int mShowOption;
				LocationSearchDialog dlg = LocationSearchDialog.getInstance() == null ? new LocationSearchDialog() {

						public void hide() {
							if (LocationSearchDialog.getResultsList() == null) {
								if (NavBrowser.this.mSearchSubMenu.contains(NavBrowser.CMD_DB_RESULT)) {
									NavBrowser.this.mSearchSubMenu.remove(NavBrowser.CMD_DB_RESULT);
									NavBrowser.this.mSearchSubMenu.doItemAutoSize();
								}
							} else {
								NavBrowser.this.mSearchSubMenu.addMenuItem(NavBrowser.CMD_DB_RESULT);
								NavBrowser.this.mSearchSubMenu.doItemAutoSize();

							}

							GuiMaster.getDefaultDisplay().setCurrent(NavBrowser.this.mGui.getDisplayable());
						}

						// The same map only recentres and reports false; another map opens with
						// the update delay and the reticle off.
						public boolean openMap(MapDescriptorBase map, Coordinate point) {
							boolean ret = false;
							if (map == NavBrowser.this.mMap.getOpenedMap()) {
								NavBrowser.this.mMap.setLocation(point);
							} else {
								ret = NavBrowser.This.openMap(map, point, false, true);
								if (ret && NavBrowser.this.mMap != null) {
									NavBrowser.this.mGui.setUpdateDelay();
									NavBrowser.this.mMap.enableReticle(false);
								}
							}
							return ret;
						}

						public MapDescriptorBase getOpenedMap() {
							return NavBrowser.this.mMap.getOpenedMap();
						}
					}
					: LocationSearchDialog.getInstance();

				// Collects searchable databases from the application's "db" directory, from the
				// "db" directory beside the opened map's "maps" folder when that is a different
				// place, and the "/net" entry for network POIs.
				public void init() throws Exception {
					VectorNS db_entries = new VectorNS();
					String navbr_db_dir = NavBrowser.this.mDirectoryManager.getAppDirectory() + "db";
					FileIo.dir2Vector(navbr_db_dir, db_entries);

					MapDescriptor currently_opened_map = NavBrowser.this.mMap.getOpenedMapZoom();
					if (currently_opened_map != null && currently_opened_map.mMapPath.indexOf("maps") >= 0) {
						String map_dir = currently_opened_map.mMapPath;

						// The map db folder is beside the opened map's "maps" folder; a net map's
						// path has no "maps", so it has none and is passed over above.
						String map_base_dir = map_dir.substring(0, map_dir.indexOf("maps"));
						map_base_dir += "db";

						boolean eq;
						// Cuts the shorter path just after the position of the first ':' in the
						// longer path and tests whether the longer path ends with the rest, so
						// both spellings of one directory are not loaded twice.
						if (map_base_dir.length() < navbr_db_dir.length()) {
							int i = navbr_db_dir.indexOf(':') + 1;
							eq = navbr_db_dir.endsWith(map_base_dir.substring(i));
						} else {
							int i = map_base_dir.indexOf(':') + 1;
							eq = map_base_dir.endsWith(navbr_db_dir.substring(i));
						}

						if (eq == false) {
							FileIo.dir2Vector(map_base_dir, db_entries);
						}
					}

					if (db_entries == null) {
						db_entries = new VectorNS();
					}

					db_entries.addElement("/net"); // net. PoI

					if (db_entries != null && db_entries.size() > 0) {
						this.dlg.load(db_entries);
						if (NavBrowser.this.mMap.isOpen()) {
							this.dlg.setLocation(NavBrowser.this.mMap.getLocation());
						}

						mShowOption = 1;
					} else {
						mShowOption = 2;
					}
				}


				public void show() {
					if (this.mErr == null) {
						if (this.mShowOption == 2) {
							AlertBox.showInfo2("Info", "Keine Ortsdaten vorhanden!");
						} else {
							this.dlg.showDisplayable();
						}
					} else {
						Log.logError("Open LocationSearchDialog failed!", this.mErr);
					}
				}
			});
		} else if (c == CMD_NMS) {
			// NMS messages are shown through the dialog instance created in init.
			NmsManagementDialog dlg = NmsManagementDialog.getInstance();
			dlg.setLocation(null);
			dlg.showDisplayable();
		} else if (c == CMD_PROPERTIES) {
			Executor.exec(new UITask() {

				PropertyViewerMe dlg = new PropertyViewerMe();

				public void init() throws Exception {
					dlg.initPropertyManager();
				}

				public void show() {
					if (this.mErr == null) {
						dlg.showDisplayable();
					} else {
						Log.logError("0045 Failed to create PropertyViewerMe!", this.mErr);
					}
				}
			});
		} else if (c == CMD_SET_DEST_PT) {
			// The entry's current text decides between setting a destination at the map location
			// and closing the destination track.
			if (mMap != null) {
				if(CMD_SET_DEST_PT.getText() == "Zielpunkt setzen") {
					setLocationAsDestination(null);
				} else {
					closeTrackApp();
				}
			}
			
		} else if (c == CMD_ABOUT) {
			// The about dialog is built on a separate thread.
			new ThreadLight("0011 Open AboutDialog failed!") {

				@Override
				public void runProtected() throws Exception {
					BuildInfo.about();
				}
			}.start();
		} else if (c == CMD_EXIT) {
			// Exits with the session stored.
			exitApplication(true);
		}

	}

	@Override
	public void setLocationAsDestination(Coordinate c) {
		try {
			if (mMap.isClosed() == false) {
				if (mCurrentlyOpenedTrack == null) {
					Track track = new Track(false,null);
					track.addTrackPoint(c == null ? getMap().getLocation() : c, "Zielpunkt", false);
					TrackPoint tp = track.getWayPoint(0);
					openTrackApp(track);
					mMap.setAirway(tp, true);
					
					updateZielpunkButton(false);
				}
			}
		} catch (Exception ex) {
			Log.logErrorNoUi("currentLocationAsDestination", ex);
		}
	}


	/**
	 * These identify this object as an IAppCommand: null name, id 0 and null info.
	 */
	public String getName() {
		return null;
	}

	public int getId() {
		return 0;
	}

	public String getInfo() {
		return null;
	}

	/**
	 * True from createApp until the splash postInvoke finishes; startApp checks it.
	 */
	private boolean mIsNew;
}
