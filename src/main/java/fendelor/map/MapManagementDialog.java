/*
 * Shows the installed and online maps as a selectable list, lets the user open, delete, preload or
 * close a map, and keeps a user-editable assignment of maps to named groups. initMaps reads the
 * group assignment from a hidden property and compares a stored maps hash with the current one,
 * then fills mGpsMaps directly or starts reloadAsync, whose task fills it and rebuilds the list
 * through show(true) and addMaps. commandAction handles each menu command, and map actions pick
 * the descriptor from mGpsMaps by the selected index. Every group change rewrites the property. A
 * subclass supplies opening, closing, hiding and location hooks, and a GPS listener refreshes the
 * item icons once a valid position arrives.
 */
package fendelor.map;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

import onyx.microedition.lcdui.ListEx;
import onyx.microedition.lcdui.ListItem;
import onyx.microedition.lcdui.RichList;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.gps.GpsInformationListenerIntervallAdapter;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.io.FileIo;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;
import fendelor.util.StringTokenizer;
import fendelor.util.UITask;
import fendelor.util.VectorNS;

/**
 * Abstract base for the map list. Whether the concrete instance is also a ListEx decides between
 * multi-line items with group parents and plain one-line entries.
 */
public abstract class MapManagementDialog extends RichList implements
        CommandListener{

    /**
     * Read for its plugin-support bits in the constructor, and used to close the current map
     * before a reopen.
     */
    private IApplication mApp;
    /**
     * Descriptors in list order, replaced as a whole by each load; commandAction indexes it with
     * the selected list index.
     */
    private MapDescriptorBase[] mGpsMaps;
    private static final Command mBackCommand = GuiMaster.BACK_CMD;

    /**
     * Installed as the select command, so activating an item ends in the open branch at the end of
     * commandAction.
     */
    private static final Command mSelCommand = new Command(
            "Auswahl",
            Command.OK, 2);

    private static final Command mReloadCommand = new Command(
            "Karten laden",
            Command.SCREEN, 3);

    /**
     * Added only when the application's plugin support has bit 4 set.
     */
    private static final Command mReloadLicCommand = new Command(
            "Netz-Karten laden",
            Command.SCREEN, 4);

    /**
     * Added globally only for the plain list; a ListEx list gets it per item through the command
     * arrays below.
     */
    private static final Command mDelCommand = new Command(
            "Karte löschen",
            Command.ITEM, 5);

    /**
     * Per-item command; it reaches the list only through ItemCommandsForMaps and
     * ItemCommandsForMapsDownload.
     */
    private static final Command mAddMapToGroupCommand = new Command(
             "Zu Gruppe hinzufügen",
             Command.ITEM, 9);

    private static final Command mRemoveMapFromGroupCommand = new Command(
            "Von Gruppe entfernen",
            Command.ITEM, 10);

    /**
     * Attached only to group items, through ItemCommandsForMapGroups.
     */
    private static final Command mDelGroupCommand = new Command(
            "Gruppe entfernen",
            Command.ITEM, 8);

    /**
     * Added globally on touch devices with the license check passing, and per item where addMaps
     * allows preloading.
     */
    private static final Command  mDownloadCommand = new Command(
            "Karte vorladen",
            Command.ITEM, 6);

    private static final Command  mCloseCommand = new Command(
            "Karte schließen",
            Command.SCREEN, 7);

    private static final Command mRemoveAllGroupsCommand = new Command(
            "Alle Gruppen entfernen",
            Command.SCREEN, 11);

    private MapGroupDialog mMapGroupDialog;
    /**
     * Set by showProgress and cleared only by show(boolean); while set, commandAction ignores
     * every command so the "Warten..." placeholder is never treated as a map.
     */
    private boolean mLockUI;
    /**
     * Lets the anonymous listeners and tasks reach this dialog for setCurrent, show and item
     * lookups.
     */
    private MapManagementDialog mThis;
    /**
     * Set from outside; showDisplayable consumes it once, resets it and does a local reload
     * instead of a plain rebuild.
     */
    public static boolean ForceReload = false;
    /**
     * Commands attached to group items built in addMaps.
     */
    private Command[] ItemCommandsForMapGroups = {mDelGroupCommand};
    private Command[] ItemCommandsForMaps      = {mDelCommand, mAddMapToGroupCommand, mRemoveMapFromGroupCommand};
    /**
     * Used instead of ItemCommandsForMaps when addMaps decides the map may be preloaded.
     */
    private Command[] ItemCommandsForMapsDownload = {mDelCommand, mAddMapToGroupCommand, mRemoveMapFromGroupCommand, mDownloadCommand};
    /**
     * Hidden property that holds the serialized group assignment in the format built by
     * getMapGroupsStr.
     */
    private static final String PROPERTY_MAPS_GROUP = "maps_group";
    /**
     * Hidden integer property holding the maps hash seen last; initMaps reloads when it differs
     * from the current hash.
     */
    private static final String PROPERTY_MAPS_HASH = "maps_hash";

    // karte -> gruppe
    private Hashtable mMapGroups;
    /**
     * commandAction treats only indices above this as map entries; with -1, index 0 and up pass,
     * and an unselected list (-1) does not.
     */
    private int mReloadIdx;
    private int mLastMapIdx;
    /**
     * False until the GPS listener has taken a valid coordinate; showDisplayable resets it so the
     * icons are refreshed once per showing.
     */
    private boolean mHasGpsLocation;
    /**
     * Wrapper built in the constructor; this object, not the inner listener, is handed to
     * addLocationListener.
     */
    protected ILocationListener mGpsInfoListener;
    /**
     * Position used to pick an atlas submap before opening and to mark the maps that contain it.
     */
    public Coordinate mCoor;
    private String mMapDir;
    /**
     * Copied from the progress animation's cancel state when a reload finishes; a local reload's
     * error is logged only if this is false.
     */
    public boolean mCanceled;



    /**
     * Sets up the commands and the GPS listener only; the map array stays null until initMaps or a
     * reload fills it.
     */
    public MapManagementDialog(IApplication app, Coordinate coor) {
        super("Karten", 5);
        mCanceled = false;
        mThis = this;
        mApp = app;
        mReloadIdx = -1;
        mLastMapIdx = -1;
        mCoor = coor;

        addCommand(mBackCommand);

        // karten neu laden
        addCommand(mReloadCommand);
        // weitere optionen
        if ( (app.getPluginSupport() & 4) != 0)
            addCommand(mReloadLicCommand);
        // The plain list has no per-item commands, so delete is offered as a screen-wide command
        // instead.
        if (isListEx() == false)
            addCommand(mDelCommand);

        addCommand(mSelCommand);

        // The same license check is part of the per-item preload decision in addMaps.
        if (GuiMaster.TOUCH_SUPPORT && LicenseManager.me().isApemapLicense())
            addCommand(mDownloadCommand);

        if (isListEx())
            addCommand(mRemoveAllGroupsCommand);

        addCommand(mCloseCommand);

        // Item activation is routed to commandAction with mSelCommand.
        setSelectCommand(mSelCommand);
        setCommandListener(this);
        // The inner listener is wrapped with a 2*1000 value; only the wrapper is registered in
        // showDisplayable.
        mGpsInfoListener = new GpsInformationListenerIntervallAdapter(
            new MyGpsInformationListener(),
            2*1000);
    }

    /**
     * Replaces the stored position only; icons are not refreshed until checkValidItems runs.
     */
    public void setLocation(Coordinate coor) {
        mCoor = coor;
    }

    /**
     * Must run before the list is shown, because show(true) and commandAction read mGpsMaps. The
     * property types are registered first, so both reads below get their defaults ("" and "0")
     * when nothing is stored yet.
     */
    public void initMaps(
            boolean reload_net_maps,
            boolean show_dialog) throws Exception {

        PropertyManagerMe.getInstance().setPropertyTypeInfo(
                PROPERTY_MAPS_GROUP,
                "",
                new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_HIDDEN | PropertyTypeInfo.FLAG_NO_DELETE));
        // Merges the stored groups into mMapGroups and creates the table on first use.
        parseMapGroups(PropertyManagerMe.getInstance().getProperty(PROPERTY_MAPS_GROUP));
        // hash
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
                PROPERTY_MAPS_HASH,
                "0",
                new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_HIDDEN | PropertyTypeInfo.FLAG_NO_DELETE));
        // The first-run default is "0", so unless the current hash is also 0 the branch below
        // stores it and reloads.
        int h1 = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_MAPS_HASH);
        int h2 = MapAtlas.getMapsHash();
        // The new hash is stored before reloading, so the next initMaps skips this reload when the
        // maps are unchanged.
        if (h1 != h2) {
            PropertyManagerMe.getInstance().setProperty(PROPERTY_MAPS_HASH, h2 + "");
            // Local reload with progress in the list; when no net reload is asked for, the
            // synchronous read below also runs, and the task assigns mGpsMaps again when it
            // completes.
            if (reload_net_maps == false)
                reloadAsync(false, true, show_dialog, false);
        }
        // A net reload runs with the global progress animation and fills mGpsMaps in its task;
        // otherwise the array is read synchronously here.
        if (reload_net_maps)
            reloadAsync(true, false, show_dialog, false);
        else
            mGpsMaps = MapAtlas.getMaps(3);
    }

    /**
     * Writes the current table to the group property; any exception is dropped, so the in-memory
     * assignment stays as it is.
     */
    private void setMapGroupsStr() {
        try {
            String str = getMapGroupsStr();
            PropertyManagerMe.getInstance().setProperty(PROPERTY_MAPS_GROUP, str);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a map without a group.
     */
    private String getMapGroup(String map) {
        return (String)mMapGroups.get(map);
    }

    /**
     * Inverts the map->group table into one "group,map1,map2;" segment per group. For A->G, B->G
     * and C->H, G gets the buffer "A,B,", and appending "G," plus that buffer and then turning the
     * last comma into ';' gives "G,A,B;", then "H,C;". Every group has at least one map, so a
     * trailing comma exists to replace. The order follows Hashtable enumeration and is not fixed.
     */
    private String getMapGroupsStr() {
        Hashtable groups = new Hashtable();
        Enumeration en = mMapGroups.keys();
        for (;en.hasMoreElements();){
            Object k = en.nextElement();
            Object g = mMapGroups.get(k);
            Object v = groups.get(g);
            if (v == null){
                StringBuffer b = new StringBuffer(k.toString());
                b.append(',');
                groups.put(g, b);
            } else {
                StringBuffer b = (StringBuffer)v;
                b.append(k.toString());
                b.append(',');
            }
        }
        en = groups.keys();
        StringBuffer val = new StringBuffer();
        for (;en.hasMoreElements();){
            Object k = en.nextElement();
            Object v = groups.get(k);
            val.append(k.toString());
            val.append(',');
            val.append(v.toString());
            val.setCharAt(val.length()-1, ';');
        }
        return val.toString();
    }

    /**
     * Reverse of getMapGroupsStr: in each ';' segment the first token is the group name and the
     * rest are map names. For "G,A,B;H,C;" this gives A->G, B->G and C->H, while a segment with
     * only a group name adds nothing. Maps already in the table keep their earlier group, so the
     * first assignment wins, both across duplicates and when net groups are merged into stored
     * ones.
     */
    private Hashtable parseMapGroups(String str) {
        if (mMapGroups == null) mMapGroups = new Hashtable();
        StringTokenizer tg = new StringTokenizer(str, ";");
        while (tg.hasMoreTokens()) {
            String maps = tg.nextToken();
            StringTokenizer tm = new StringTokenizer(maps, ",");
            String g = null;
            while (tm.hasMoreTokens()) {
                String k = tm.nextToken();

                if (g == null) {
                    g = k;
                } else {
                    // Groups are looked up by display name, and addMaps and checkValidItems show
                    // online maps of this name with the "/Südtirol" suffix, so the stored key gets
                    // the same suffix.
                    if (k.equalsIgnoreCase("Österreich"))
                        k += "/Südtirol";
                    if (mMapGroups.containsKey(k) == false)
                    mMapGroups.put(k, g);
                }
            }

        }
        // The merged table is written back at once, so groups taken from the net list become
        // persistent.
        setMapGroupsStr();
        return mMapGroups;
    }

    /**
     * Distinct group names, offered for selection by MapGroupDialog.
     */
    private VectorNS getMapGroups() {
        VectorNS groups = new VectorNS();
         Enumeration en = mMapGroups.elements();
         for (;en.hasMoreElements();){

            Object obj = en.nextElement();
            if (groups.contains(obj) == false)
                groups.addElement(obj);
         }
         return groups;
    }

    /**
     * Removes every map assigned to the named group; after each removal the enumeration starts
     * again over the changed table, then the result is persisted.
     */
    private void delGroup(String name) {
        Enumeration en = mMapGroups.keys();
        for (;en.hasMoreElements();){
            Object k = en.nextElement();
            String n = (String)mMapGroups.get(k);

            // Every value in the table is a non-null String, since addGroup and parseMapGroups
            // store only strings.
            if (n.equals(name)) {
                mMapGroups.remove(k);
                en = mMapGroups.keys();
            }
        }
        setMapGroupsStr();
    }

    /**
     * Put replaces any earlier group of the map, so a map belongs to one group at most.
     */
    private void addGroup(String group, String map) {
        mMapGroups.put(map, group);
        setMapGroupsStr();
    }

    private void removeGroup(String map){
        mMapGroups.remove(map);
        setMapGroupsStr();
    }

    private void removeAllGroups(){
        mMapGroups.clear();
        setMapGroupsStr();
    }

    /**
     * The group commands use getString(idx), the visible text of the item, which is the group name
     * for group items and the display name for map items.
     */
    public void commandAction(Command c, Displayable d) {
        boolean ask;
        final int idx = getSelectedIndex();

        // Ignores all input while showProgress has locked the list.
        if (mLockUI == true)
            return;

        if (c == mDelGroupCommand) {
            delGroup(getString(idx));
            show(true);
        } else if (c == mAddMapToGroupCommand) {
            // idx is final and captured, so the map selected when the dialog opened is the one
            // assigned. hide returns to this list unchanged, and setGroup stores the group and
            // rebuilds the list.
            mMapGroupDialog = new MapGroupDialog(getMapGroups()) {
                public void hide() {
                    GuiMaster.getDefaultDisplay().setCurrent(mThis);
                }

                public void setGroup(String group) {
                    addGroup(group, MapManagementDialog.this.getString(idx));
                    mThis.show(true);
                }
            };
            GuiMaster.getDefaultDisplay().setCurrent(mMapGroupDialog);
        } else if (c == mRemoveMapFromGroupCommand) {
            removeGroup(getString(idx));
            show(true);
        } else if (c == mBackCommand) {
            hide();
        } else if (c == mReloadLicCommand) {
            // The delete question is asked only when MapLoader reports a path of unused maps.
            if (MapLoader.getUnusedMapsPath() != null)
                ask = true;
            else
                ask = false;

            // Both answers do an online reload with progress in the list and the dialog shown
            // afterwards; only YES also deletes the unused maps.
            CommandListener cl = new CommandListener(){
               public void commandAction(Command c, Displayable d) {
                   GuiMaster.getDefaultDisplay().setCurrent(mThis);
                   if (c == AlertBox.YES)
                       reloadAsync(true, true, true, true);
                   else
                       reloadAsync(true, true, true, false);
               }
            };
            // Without unused maps the listener is called directly with NO, so the reload runs
            // without a question.
            if (ask)
                AlertBox.showYesNo("Frage",
                                   "Nicht verwendete online Karten jetzt löschen, (Hinweis: das kann etwas dauern)?", cl);
            else
                cl.commandAction(AlertBox.NO, null);
        } else if (c == mReloadCommand) {
            reloadAsync(false, true, true, false);
        } else if (c == mRemoveAllGroupsCommand) {
            removeAllGroups();
            show(true);
        } else if (c == mCloseCommand) {
            // Locks the list behind the placeholder, runs lastMap on the task and hides the dialog
            // in its show step.
            showProgress();
            Executor.exec(new UITask(){
               public void init() throws Exception {
                   lastMap();
               }
               public void show() {
                   MapManagementDialog.this.hide();
               }
            });
        } else {
            // Guards the array access: idx must be inside mGpsMaps and above mReloadIdx; other
            // indices make the command do nothing.
            if (mGpsMaps.length > idx && idx > mReloadIdx) {
                final MapDescriptorBase map = mGpsMaps[idx];

                if (c == mDelCommand) {
                    // The map currently open and not closed cannot be deleted.
                    if (map.equals(getOpenedMap()) && isClosed() == false) {
                        AlertBox.showInfo2("Info",
                                "Die aktuell verwendete Karte kann nicht gelöscht werden!");
                    } else {
                        // Hides the dialog first and then deletes the whole directory of the
                        // descriptor on the task. For a descriptor path "maps/alps/map.xml" this
                        // removes "maps/alps/". The list is then re-read and the new hash stored,
                        // so the next initMaps does not reload again for this change.
                        hide();
                        Executor.exec(new UITask() {
                            public void init() throws Exception {
                                int i = map.mMapPath.lastIndexOf('/');
                                // A path without '/' deletes nothing and leaves the list and hash
                                // as they are.
                                if (i != -1) {
                                    StringBuffer error_string = new StringBuffer();
                                    // das ganze kartenverzeichnis loeschen
                                    FileIo.delete(map.mMapPath.substring(0, i + 1), true);
                                    mGpsMaps = MapAtlas.getMaps(7, error_string);
                                    PropertyManagerMe.getInstance().setProperty(
                                            PROPERTY_MAPS_HASH,
                                            MapAtlas.getMapsHash() + "");
                                    // Problems reported while reading descriptors become mErr, and
                                    // show() logs them.
                                    if (error_string.length() > 0) {
                                        mErr = new Exception(
                                            "Fehlerhafte(r) Mapdescriptor(en) gefunden! "
                                                    + error_string.toString());
                                    }
                                }
                            }

                            public void show() {
                                if (mErr != null) {
                                    Log.logError("0034 Delete file failed!", mErr);
                                }
                            }
                        });
                    }
                } else if (c == mDownloadCommand) {
                    // Only MapAtlas descriptors can be preloaded; for others the command does
                    // nothing.
                    if (map instanceof MapAtlas) {
                        final MapAtlas atlas = (MapAtlas)map;
                        String name = atlas.getName();
                        
                        // Refused are the atlas named "Deutschland" and atlases with type bit
                        // 0x10. Names not starting with "Open" also need
                        // Application.mHasCommercialLicenses.
                        if ("Deutschland".equals(name)) {
                            AlertBox.showInfo2("Info",
                                               "Top50 Karten untersützten das Vorladen nicht.");
                        } else if ((atlas.mType & 0x10) != 0) {
                            AlertBox.showInfo2("Info",
                                               "3D Karten untersützten das Vorladen nicht.");
                        } else {
                            if (name.startsWith("Open") == false && Application.mHasCommercialLicenses == false) {
                                AlertBox.showInfo2("Info",
                                                   "Diese Funktion benötigt die ape@map Offline- bzw. Vollversion (mehr dazu unter www.mapvendor.example).");
                            } else {
                                // The atlas is opened on the task and download is called only if
                                // opening threw nothing; on failure the dialog is hidden and the
                                // error logged.
                                Executor.exec(new UITask() {
                                        public void init() throws Exception {
                                            openMap(map);
                                        }
                                        public void show() {
                                            if (mErr == null)
                                                download();
                                            else {
                                                MapManagementDialog.this.hide();
                                                Log.logError("Karten konnte nicht geöffnet werden", mErr);
                                            }
                                        }
                                    });
                            }
                        }
                    }
                } else {
                    // Any other command on a map entry, the select command included, opens the
                    // selected map behind the progress placeholder.
                    showProgress();
                    Executor.exec(new UITask() {
                        CommandListener mCl;
                        int licence_number;
                        public void init() throws Exception {
                            StringBuffer info = new StringBuffer();
                            // canOpen decides the case: 2 opens nothing, 3 raises the
                            // expired-license error, any other non-zero value raises an open
                            // failure carrying info and the nickname, and 0 opens the map. Atlases
                            // with type bit 0x10 are refused first with a notice whatever canOpen
                            // returned.
                            int open_ret = map.canOpen(info);

                            mCl = null;

                            if ( map instanceof MapAtlas && (((MapAtlas)map).mType&0x10) != 0) {
                                AlertBox.showInfo2("Info",
                                                   "3D Karten bitte unter den 3D mit dem Hot-Menu öffen.");
                            } else if (open_ret == 2) {
                                // in diesem fall wird nichts geoeffnet
                            } else if (open_ret == 3) {
                                mErr = new Exception(
                                    "0125 Deine Lizenz für ape@map ist abgelaufen, " +
                                    "bitte hole dir eine neue version von www.mapvendor.example!");
                            }
                            else if (open_ret != 0) {
                                mErr = new Exception(
                                    "0002 Öffnen der Karte \"@\" fehlgeschlagen!\n" +
                                    info.toString()+","+map.mMapNickName);
                            }
                            else {
                                if (map instanceof MapAtlas) {
                                    MapAtlas atlas = ((MapAtlas)map);
                                    // The atlas picks its submap from the current position before
                                    // it is opened; type bit 4 also re-enables net connections
                                    // first.
                                    atlas.setMapIndex(mCoor);
                                    if ((atlas.mType & 4) != 0) {
                                        NetContentLoader.getInstance().dontConnect(false);
                                    }
                                }
                                openMap(map);
                            }
                        }

                        // With no error and no listener set, the dialog is hidden; on error it is
                        // hidden and the error logged.
                        public void show() {
                            if (mErr == null) {
                                if (mCl != null) {
                                    AlertBox.showYesNo("Info",
                                            StringHelper.replaceVariables("0132 Du hast noch keine Lizenz für \"@\" (Nr.@)!\n\n" +
                                            "Um eine Lizenz zu erhalten musst du eine Lizenz anfordern (via SMS).\n" +
                                            "Lizenz jetzt anfordern?",
                                            new String[]{map.mMapNickName, "" + licence_number}), mCl);
                                } else {
                                    MapManagementDialog.this.hide();
                                }

                            } else {
                                MapManagementDialog.this.hide();
                                Log.logError("Karten konnte nicht geöffnet werden", mErr);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the items with a single "Warten..." entry, shows it without rebuilding and locks
     * input. Only show(boolean) unlocks, so each use must end in show(...) or leave the dialog
     * hidden.
     */
    public void showProgress() {
        deleteAll();
        append("Warten...", Icons.getDialogIcon("hourglass.png"));
        show(false);
        mLockUI = true;
    }

    /**
     * Appends one entry per non-null map in array order. A multi-line list gets a ListItem with
     * size text and item commands. A grouped map first gets a group item, which becomes its
     * parent, with id maps.length + i so it never clashes with map ids 0..length-1: with 5 maps,
     * the group item before map 2 gets id 7. A plain list gets the text prefixed with "net." for
     * type bits 8 or 0x10.
     */
    private void addMaps(MapDescriptorBase[] maps){
        if ( maps!=null){
            boolean use_multiline = (mThis instanceof ListEx);
            ListItem groupItem = null;
            int id;
            for (int i = 0; i < maps.length; ++i) {
                MapDescriptorBase map = maps[i];
                if (map == null)
                    continue;
                map.equals(getOpenedMap());
                String name = map.mMapNickName;
                String ex_name = "";

                if ((map.mType & 8) != 0) {
                    if (map.mMapNickName.equalsIgnoreCase("Österreich"))
                        name = map.mMapNickName + "/Südtirol";
                    if (use_multiline)
                        ex_name = " / Online Karte";
                    else
                        ex_name = "net.";
                } else if ((map.mType & 0x10) != 0) {
                    if (use_multiline)
                        ex_name = " / Online 3D Karte";
                    else
                        ex_name = "net.";
                }

                // Preload is offered on touch devices when the license check passes, the name
                // starts with "Open", or type bit 4 is set.
                boolean allowMapPreload = GuiMaster.TOUCH_SUPPORT && (LicenseManager.me().isApemapLicense() || map.getName().startsWith("Open") || (map.mType & 4) != 0);
                
                if (use_multiline) {
                    String s = map.getSizeKm();
                    // A null size means a worldwide map, so "Größe weltweit" is shown instead,
                    // followed by the online suffix if any.
                    s = (s != null ? "Größe " + s : "Größe weltweit") + ex_name;

                    id = i;
                    // mMapGroups is still null if initMaps has not run, and then no group items
                    // are built.
                    if (mMapGroups != null) {
                        Object g = mMapGroups.get(name);
                        if (g != null) {
                            String gr = g.toString();
                            groupItem = new ListItem(gr,
                                                     Icons.getMapDialogIcon(true,
                                                                            false,
                                                                            false));
                            groupItem.mDescriptionText = "Karten Gruppe";
                            groupItem.mId = maps.length + id;
                            groupItem.mOptions = true;
                            groupItem.mCommands = ItemCommandsForMapGroups;
                            appendEx(groupItem);
                        } else {
                            groupItem = null;
                        }
                    }
                    ListItem item = new ListItem(name, Icons.getMapDialogIcon(false, false, false), s);
                    item.mParent = groupItem;
                    item.mId = id;
                    item.mCommands = allowMapPreload==true? ItemCommandsForMapsDownload : ItemCommandsForMaps;
                    appendEx(item);
                } else
                    append(ex_name + name, Icons.getMapDialogIcon(false, false, false));
            }
        }
    }
    /**
     * Unlocks input and, when update is true, rebuilds the items from mGpsMaps; the first entry is
     * selected only when there are more than two.
     */
    private void show(boolean update) {
        mLockUI = false;
        if (update) {
            deleteAll();
            addMaps(mGpsMaps);
            if (size() > 2) {
                setSelectedIndex(0, true);
            }
        }
        GuiMaster.getDefaultDisplay().setCurrent(this);
    }

    /**
     * Reads the map list on an Executor task. online allows net connections, optionally deletes
     * unused maps, merges the net "map_groups" into the stored groups and reopens the current map
     * as a new instance; otherwise only local maps are read. Progress shows either as the list
     * placeholder with a ticker or as the global animation, and show() ends whichever one was
     * started.
     */
    private void reloadAsync(final boolean online,
                              final boolean show_progress_in_form,
                              final boolean show_dialog,
                              final boolean clean_unused) {

        if (show_progress_in_form) {
            showProgress();
            setTicker(new Ticker("Lade Karten"));
        } else {
            GuiMaster.startProgressAnimation(true);
            GuiMaster.setProgressAnimationText("Lade Karten");
        }

        Executor.exec(new UITask() {
            public void init() throws Exception {
                StringBuffer error_string = new StringBuffer();

                if (online == true) {
                    NetContentLoader.getInstance().dontConnect(false);

                    // The unused maps the question named are deleted before the list is read, so
                    // it does not hold them.
                    if (clean_unused)
                        MapLoader.deleteUnusedMaps();
                    mGpsMaps = MapAtlas.getMaps(39, error_string);
                    String gr = NetContentLoader.getInstance().getProperties().getString("map_groups");
                    // parseMapGroups keeps existing assignments, so the net groups only add maps
                    // that have no group yet.
                    parseMapGroups(gr);
                    // The online read makes new descriptor instances, so the open map is reopened
                    // from the new array.
                    requestReOpenMapsToEnsureThatNewInstanceIsOpened(mGpsMaps);
                } else {
                    mGpsMaps = MapAtlas.getMaps(7, error_string);
                }

                if (error_string.length() > 0) {
                    mErr = new Exception(
                        "Fehlerhafte(r) Mapdescriptor(en) gefunden! " +
                                error_string.toString());
                }
            }

            public void show() {
                mCanceled = GuiMaster.isProgressAnimationCanceled();

                if (show_progress_in_form == false)
                    GuiMaster.startProgressAnimation(false);
                else
                    mThis.setTicker(null);

                // On success the list is rebuilt only when show_dialog is set; on error the dialog
                // is hidden.
                if (mErr == null) {
                    if (show_dialog)
                        mThis.show(true);
                } else {
                    MapManagementDialog.this.hide();
                }

                // Errors of a local reload are shown unless the user canceled; an online reload
                // keeps its net failures without UI, as the net map list does.
                if (mErr != null && !online && !mCanceled)
                    Log.logError("Karten konnte nicht geladen werden", mErr);
            }
        });
    }

    /**
     * Called each time the dialog is to be shown: a pending ForceReload becomes a local reload,
     * otherwise the list is rebuilt from mGpsMaps. It then resets mHasGpsLocation and registers
     * the GPS listener so a first valid fix refreshes the icons.
     */
    public void showDisplayable() {
        if (ForceReload==true) {
            ForceReload = false;
            reloadAsync(false, true, true, false);
        } else
            show(true);

        mHasGpsLocation = false;
        addLocationListener(mGpsInfoListener);
    }

    /**
     * Finds the open map by nickname in the new array, closes the current map through the
     * application and opens the new instance. A failed open is logged without UI. If the nickname
     * is missing from the new array, nothing changes.
     */
    private void requestReOpenMapsToEnsureThatNewInstanceIsOpened(MapDescriptorBase[] new_maps) {
        // ensure that the opened map in map manager is also opened in the map view
        MapDescriptorBase opened_map = getOpenedMap();

        if (opened_map != null) {
            opened_map = MapAtlas.findMapByNickname(new_maps, opened_map.mMapNickName);

            // ensure that the same map is also opened in MapView
            if (opened_map != null) {
                if ( mApp != null ) mApp.closeMap();
                try {
                    openMap(opened_map);
                } catch (Exception e) {
                    Log.logErrorNoUi("requestReOpenMapsToEnsureThatNewInstanceIsOpened - " + e);
                }
            }
        }
    }

    /**
     * Acts only while no GPS position has been taken and the provider is AVAILABLE. A fix is used
     * only when mCoor is null or invalid, so a valid position given to the constructor or
     * setLocation is kept. The first valid fix sets mHasGpsLocation and calls checkValidItems.
     */
    class MyGpsInformationListener implements ILocationListener {
        public void locationUpdated(LocationProvider provider, ILocation gps_information) {
            if (provider != null && mHasGpsLocation == false) {
                switch (provider.getState()) {
                case LocationProvider.AVAILABLE:
                    if (gps_information != null &&
                        (mCoor == null || mCoor.isValid() == false)) {
                        mCoor = gps_information.getLocation();
                        if (mCoor != null && mCoor.isValid()) {
                            mHasGpsLocation = true;
                            checkValidItems();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        public int getPriority() {
            return 1;
        }
    }

    /**
     * Updates the icons on an Executor task: each map item at index i gets a valid mark when mCoor
     * lies inside it, plus an opened mark, and in a multi-line list each group item gets the valid
     * mark of the last of its maps handled. With A valid and then B invalid in group G, G is shown
     * invalid. The selection is restored afterwards.
     */
    public void checkValidItems() {
        final boolean use_multiline = mThis instanceof ListEx;

        Executor.exec(new Runnable(){
            public void run(){
                if (mGpsMaps != null) {
                    Hashtable groups = null;

                    if (use_multiline)
                        groups = new Hashtable();
                    int s = getSelectedIndex();
                    for (int i = 0; i < mGpsMaps.length; i++) {
                        MapDescriptorBase map = mGpsMaps[i];
                        boolean is_valid = false;
                        boolean is_opened = map.equals(getOpenedMap());

                        // Without a position, every map is marked not valid.
                        if (mCoor != null) {
                            is_valid = map.containsLocation(mCoor);
                        }

                        String name = map.mMapNickName;

                        // Builds the same display name addMaps uses, so set() and getMapGroup
                        // match the visible item text.
                        if ((map.mType & 8) != 0){
                            if (map.mMapNickName.equalsIgnoreCase("Österreich"))
                                name = map.mMapNickName + "/Südtirol";
                            if (use_multiline == false)
                                name = "net." + name;
                        }
                        else if ((map.mType & 0x10) != 0){
                            if (use_multiline == false)
                                name = "net." + name;
                            map.containsLocation(mCoor);
                        }

                        set(i, name, Icons.getMapDialogIcon(false, is_valid, is_opened));
                        if (groups != null) {
                            String gr = getMapGroup(name);
                            if (gr != null){
                                groups.put(gr, new Boolean(is_valid));
                            }
                        }
                    }

                    if (use_multiline) {
                        Enumeration e = groups.keys();
                        while (e.hasMoreElements()){
                            String name = (String)e.nextElement();
                            Boolean valid = (Boolean)groups.get(name);
                            // Group items are found by their text, since their list position is
                            // not tied to an index in mGpsMaps.
                            int i = mThis.getItemIdByItemNameExt(name);
                           set(i, 
                                        name, 
                                        Icons.getMapDialogIcon(true, valid.booleanValue(), false));
                        }
                    }

                    if (s != -1)
                        setSelectedIndex(s, true);
                }
            }
        });
    }

    // BEGIN: methods which must be implemented be subclass
    public abstract void addLocationListener(ILocationListener listener) ;
    public abstract void removeLocationListener(ILocationListener listener);
    /**
     * May return null; requestReOpenMapsToEnsureThatNewInstanceIsOpened checks for that.
     */
    public abstract MapDescriptorBase getOpenedMap();
    public abstract boolean isClosed();
    /**
     * Called from menu callbacks and from the show steps of tasks; it does not clear mLockUI in
     * the code shown here.
     */
    public abstract void hide();
    public abstract void download();
    /**
     * May throw; the tasks in commandAction keep the exception in mErr and log it in their show
     * step.
     */
    public abstract void openMap(MapDescriptorBase map) throws Exception;
    /**
     * Called from the close command on the task, before the dialog is hidden.
     */
    public abstract void lastMap();
    // END: methods which must be implemented be subclass
}
