/*
 * Declares the application that other components work against: access to the MIDlet and its
 * properties, named data directories, exit, and change notification to listeners. It hands out the
 * NMS, GUI, map, POI, track, provider and info-pane services, plus the main, property, track,
 * search and waypoint menus. It also keeps the registry of app commands and opens and closes maps
 * and the GPS.
 */
package fendelor.apps.common;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import fendelor.location.Coordinate;
import fendelor.map.MapDescriptorBase;

/** The application as plugins and the map components see it (Application.getInstance()). */
public interface IApplication {
	public MIDlet getMidlet();

	public String getMidletProperty(String prop_name);

	public String getDirectory(String name) throws Exception;

	public void exitApplication(boolean storeFinal);

	public Vector getApplicationListeners();

	/**
	 * Takes the same reason and context pair that IApplicationCallback.onApplicationChanged
	 * receives.
	 */
	public void notifyComponents(int reason, Object context);

	public int getPluginSupport();

	public INms getNms();

	public IGui getGui();

	public IMap getMap();

	public IPoi getPois();

	public ITrack getTrack();

	public IProvider getProvider();

	public IinfoPane getInfoPane();

	public void setInfoText(String txt);

	public IMenu getMenu();

	public IMenu getPropertyMenu();

	public IMenu getTrackManagementMenu();

	public IMenu getSearchMenu();

	public IMenu getTrackMenu();

	public IMenu getWpMenu();

	public void registerAppCommand(IAppCommand cmd);

	public int getAppCommandCount();

	public IAppCommand getAppCommand(int nr);

	public IAppCommand findAppCommand(int cmd_id);

	public boolean openMap(MapDescriptorBase map, Coordinate point, boolean show3d);

	public void closeMap();

	public void reloadNetMapsGui(boolean askUser);

	public void openGPS();

	public void closeGPS();

	public boolean hasGPS();

	public boolean hasGPSPos();
}
