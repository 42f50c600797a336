/*
 * Abstract base and static registry for the app's position sources. A static init step picks a
 * provider type from the gps source property, or by probing which location APIs exist. getInstance
 * builds the one shared instance kept in This, registers its GPS properties and applies their
 * current values through propertyChanged. Subclasses implement start, stop, reset, getState and
 * getLastKnownLocation, and push fixes through notifyLocationListeners. That method plays the
 * availability signal and then calls the priority-ordered listeners while holding the mListeners
 * lock.
 */
package fendelor.location;

import java.util.Enumeration;
import java.util.Vector;

import fendelor.apps.common.Application;
import fendelor.apps.common.IProvider;
import fendelor.apps.common.PhoneInfo;
import fendelor.gps.GpsReceiver;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.map.MapComponentAdapter;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

/*******************************************************************************
 * LocationProvider
 ******************************************************************************/
public abstract class LocationProvider implements IPropertyListener, IProvider {

    /**
     * State values reported by getState; the last three match the JSR-179 state constants, so a
     * platform state can be returned directly.
     */
    public static final int UNKNOWN = 0;
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;
    /**
     * Provider types held in type; getInstance only creates instances for BLUETOOTH, JSR179 and
     * HGE, and any other type leaves This null.
     */
    public static final int BLUETOOTH = 1;
    public static final int JSR179 = 2;
    public static final int SIMULATOR = 3;
    public static final int HGE = 4;
    static final String PROPERTY_GPS_SOURCE = "gps source";
    static final String PROPERTY_GPS_ALT_ADJ = "alt_adjustment";
    static final String PROPERTY_AGPS_ALLOWED = "agps";
    static final String PROPERTY_COORDINATE_FORMAT = "coordinate format";
    public static final int EXE_ID = 123;
    public static int type = UNKNOWN;
    /**
     * Added to every fix's altitude in adjustAltitude; propertyChanged only accepts values from
     * -99 to 99.
     */
    protected static int altAdjustment = 0;
    /**
     * Time of the last map colour toggle, used to throttle colorSwitch to one toggle per 500 ms.
     */
    private static long mTime = 0;
    private static long mLastState = 0;
    /**
     * The single shared provider; getInstance replaces it when a different type is requested, and
     * initStatic clears it.
     */
    public static LocationProvider This = null;
    protected static boolean mPropertiesInitialized = false;
    protected boolean mPause = false;
    /**
     * Listeners kept in descending priority order; the Vector also serves as the lock for listener
     * and state access in subclasses.
     */
    protected Vector mListeners = new Vector();

    public boolean hasOrientation() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void pause(boolean p) {
        mPause = p;
    }

    public abstract void start(int mode) throws Exception;

    public abstract void stop();

    public abstract void reset();

    public abstract int getState();

    public abstract ILocation getLastKnownLocation() throws Exception;

    /**
     * Stops the current provider, drops its listeners and forgets the chosen type, so the next
     * getInstance call runs init again and builds a fresh provider.
     */
    public static void initStatic() {
        mPropertiesInitialized = false;
        if (This != null) {
            This.stop();
            if (This.mListeners != null) {
                This.mListeners.removeAllElements();
            }
            This = null;
        }
    }

    /**
     * Chooses type from the stored gps source property: 1 gives BLUETOOTH and 2 gives HGE. Any
     * other value probes for the JSR-179 API first and then the Bluetooth API, leaving UNKNOWN if
     * neither loads. Any exception leaves type as UNKNOWN.
     */
    private static void init() {
        if (!mPropertiesInitialized) {
            type = UNKNOWN;
            try {
                // The list of offered choices depends on whether the vendor-specific IMEI system
                // property is present.
                final PropertyValidatorChoice choice = new PropertyValidatorChoice((System.getProperty("com.sonyericsson.imei") == null) ? StringTable.mPropGpsSourceValues : StringTable.mPropGpsSourceValues2);
                PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_GPS_SOURCE, "0", new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS | PropertyTypeInfo.GRP_DEFAULT, PropertyTypeInfo.TYPE_INTEGER,
                        PhoneInfo.getPhone().PropertyHideFlag_GpsSource | PropertyTypeInfo.FLAG_NO_DELETE,
                        "Gibt an, welche GPS Anbindung verwendet werden soll.",
                        choice,
                        "GPS Quelle", //property description
                        PropertyManagerMe.EXIT_REQUESTED));
                int value = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_GPS_SOURCE);
                // For the Android vendor without a Bluetooth MIDlet property, the stored choice is
                // ignored and API probing decides.
                if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID) && Application.getInstance().getMidletProperty("Bluetooth") == null) {
                    value = 0;
                }
                if (value == 1) {
                    type = BLUETOOTH;
                } else if (value == 2) {
                    type = HGE;
                } else  {
                    if (type == UNKNOWN) {
                        try {
                            Class.forName("javax.microedition.location.LocationProvider");
                            type = JSR179;
                        } catch (Throwable t) {
                            try {
                                Class.forName("javax.bluetooth.DiscoveryAgent");
                                type = BLUETOOTH;
                            } catch (Throwable tt) {
                                type = UNKNOWN;
                            }
                        }
                    }
                    mPropertiesInitialized = true;
                }
            } catch (Exception err) {
            }
        }
    }

    public static LocationProvider getInstance() throws Exception {
        init();
        return getInstance(type);
    }

    /**
     * When a different type is asked for, the old provider is stopped and its listener Vector is
     * carried over to the new one, as long as the new one has none yet. The JSR-179 class is
     * created by reflection, so it is only loaded when that type is chosen. Returns the existing
     * instance when the type is unchanged.
     */
    public static LocationProvider getInstance(int providerType) throws Exception {
        Vector listeners = null;
        if (This != null && type != providerType) {
            This.stop();
            listeners = This.mListeners;
            This = null;
        }
        if (This == null) {
            type = providerType;
            mPropertiesInitialized = true;
            switch (type) {
                case BLUETOOTH:
                    This = new GpsReceiver();
                    type = BLUETOOTH;
                    break;
                case JSR179:
                    Class cls = Class.forName("fendelor.location.LocationProviderInternal");
                    This = (LocationProvider) cls.newInstance();
                    type = JSR179;
                    break;
                case HGE:
                    This = new GpsReceiver("comm:AT5;baudrate=9600", true);
                    break;
            }
            if (This != null) {
                if (listeners != null && This.mListeners.size() == 0) {
                    This.mListeners = listeners;
                }
                // This is registered as the property listener and propertyChanged is called right
                // away, so the stored altitude adjustment and coordinate format take effect before
                // the first fix.
                PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_GPS_ALT_ADJ, "-47", new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS | PropertyTypeInfo.GRP_DEFAULT, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, null, null, This, "Höhenkorrektur"));
                This.propertyChanged(PROPERTY_GPS_ALT_ADJ);
                PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_AGPS_ALLOWED, "true", new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, "A-GPS Unterstützung", null, "A-GPS Unterstützung"));
                PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_COORDINATE_FORMAT, "0", new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS | PropertyTypeInfo.GRP_DEFAULT, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_DELETE, "Legt das Standard GPS Koordinatenformat für die Anzeige von Koordinaten fest.", new PropertyValidatorChoice(Coordinate.COORDINATE_FORMATS), This, "Koordinaten Format"));
                This.propertyChanged(PROPERTY_COORDINATE_FORMAT);
            }
        }
        return This;
    }

    public static int getType() {
        return type;
    }

    /**
     * Toggles the map colour flag only when 500 ms have passed and the map has been shown. It also
     * clears mIsShown, so the next toggle waits until that flag is set again.
     */
    public static void colorSwitch() {
        long t = System.currentTimeMillis();
        if (t - mTime > 500 && MapComponentAdapter.mIsShown) {
            MapComponentAdapter.mColorSwitch = !MapComponentAdapter.mColorSwitch;
            MapComponentAdapter.mIsShown = false;
            mTime = t;
        }
    }

    /**
     * Inserts the listener before the first entry whose priority is less than or equal to its own,
     * which keeps the order descending and puts the newest first among equal priorities. Example:
     * priorities 5, 3, 1 plus a new 3 gives 5, new 3, 3, 1. A listener already contained is not
     * added twice.
     */
    public void addLocationListener(final ILocationListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                int i;
                for (i = 0; i < mListeners.size(); i++) {
                    ILocationListener l = (ILocationListener) mListeners.elementAt(i);
                    if (l != null && l.getPriority() <= listener.getPriority()) {
                        break;
                    }
                }
                mListeners.insertElementAt(listener, i);
            }
        }
    }

    public void removeLocationListener(final ILocationListener listener) {
        synchronized (mListeners) {
            mListeners.removeElement(listener);
        }
    }

    public boolean containsLocationListener(final ILocationListener listener) {
        synchronized (mListeners) {
            return mListeners.contains(listener);
        }
    }

    /**
     * Works on the fix's coordinate in place. A negative altitude is first made positive; for
     * example, altitude -20 with altAdjustment -47 becomes 20 + (-47) = -27.
     */
    protected void adjustAltitude(ILocation location) {
        if (location != null && location.hasLocation()) {
            Coordinate coordinate = location.getLocation();
            int altitude = (int) coordinate.getAltitude();
            if (altitude < 0) {
                altitude = altitude * -1;
            }
            coordinate.setAltitude(altAdjustment + altitude);
        }
    }

    /**
     * Re-sends the current provider's last known location to all listeners; errors from the lookup
     * are printed and swallowed.
     */
    public static void fireLocation() {
        if (This != null) {
            try {
                This.notifyLocationListeners(This.getLastKnownLocation());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plays the sound only on the change into AVAILABLE. Any other state clears Compass.mMovingCount.
     * mLastState is static, so the previous state survives a provider switch.
     */
    private void signal() {
        int state = getState();
        if (state == AVAILABLE) {
            if (mLastState != state) {
                GuiMaster.soundInfo();
            }
        } else {
            Compass.mMovingCount = 0;
        }
        mLastState = state;
    }


    /**
     * Passes the provider with no location. Unlike the ILocation overload, an exception from a
     * listener is not caught, so it ends the loop and reaches the caller.
     */
    protected void notifyLocationListeners(LocationProvider p) {
        signal();
        synchronized (mListeners) {
            for (Enumeration en = this.mListeners.elements(); en.hasMoreElements();) {
                final ILocationListener listener = (ILocationListener) en.nextElement();
                if (listener != null) {
                    listener.locationUpdated(p, null);
                }
            }
        }
    }

    /**
     * Each listener gets this provider and the fix, which may be null. A failing listener is
     * logged and the rest are still notified.
     */
    protected void notifyLocationListeners(ILocation l) {
        signal();
        synchronized (mListeners) {
            for (Enumeration en = this.mListeners.elements(); en.hasMoreElements();) {
                final ILocationListener listener = (ILocationListener) en.nextElement();
                if (listener != null) {
                    try {
                        listener.locationUpdated(this, l);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.logErrorNoUi("Notify LocationListener failed! " + listener, e);
                    }
                }
            }
        }
    }

    /**
     * Both properties are reread from the property manager. An altitude adjustment outside -99 to
     * 99, such as 150, is ignored and the previous value stays.
     */
    public synchronized void propertyChanged(String name) throws Exception {
        if (name.equals(PROPERTY_GPS_ALT_ADJ)) {
            int value = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_GPS_ALT_ADJ);
            if (value < 100 && value > -100) {
                altAdjustment = value;
            }
        }
        if (name.equals(PROPERTY_COORDINATE_FORMAT)) {
            String val = PropertyManagerMe.getInstance().getProperty(PROPERTY_COORDINATE_FORMAT);
            Coordinate.STD_COORDINATE_FORMAT = Coordinate.str2format(val);
        }
    }

    public String toString() {
        return "LocationProvider";
    }

    /**
     * Equality is decided by toString, so two providers are equal whenever their toString results
     * match.
     */
    public boolean equals(Object obj) {
        return obj != null ? toString().equals(obj.toString()) : false;
    }
}
