/*
 * Builds the GPS reader that the receive loop in GpsReceiverBase reads from. A name starting with
 * "comm" always yields a new connection reader. Otherwise createReader first tries a reader stored
 * in the "gpsreader" property, and if there is none it falls back to one the user picks from a
 * list of Bluetooth devices. A newly created reader is serialized back into that property so later
 * connects can reuse it. Picking a device blocks the calling thread on this object's monitor until
 * commandAction records the chosen index and notifies it.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.bluetooth.BtGpsReaderMoniker;
import fendelor.gui.AlertBox;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.util.Log;
import fendelor.util.MyObjectSerializer;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;

public class GpsReceiver extends GpsReceiverBase  implements CommandListener {

    public static final int AUTO_CONST_8 = 442797852;

    String mFileName = null;
    String mCommUrl = null;
    boolean mSendStartStop = false;


    static final String mPropertyGpsReader = "gpsreader";

    static boolean mPropertiesInitialized = false;

    public GpsReceiver() throws Exception {
        super();
    }

    /**
     * The name is matched case-sensitively: "comm..." becomes the connection URL and anything else
     * the file name. A null name throws NullPointerException.
     */
    public GpsReceiver(String name, boolean send_start_stop) throws Exception {
        super();
        mSendStartStop = send_start_stop;
        if (name.startsWith("comm")) {
            mCommUrl = name;
        } else {
            mFileName = name;
        }
    }

    /**
     * Clearing the flag makes the next initProperties call register the property type info again.
     */
    public static void initStatic() {
        mPropertiesInitialized = false;
    }

    /**
     * Only "filename" is accepted. A null value is allowed and clears mFileName, which lets
     * createReader consult the stored reader again.
     */
    public void dbgSetProperty(final String property_name, final Object property_value) {
        if (!property_name.equals("filename")) {
            throw new IllegalArgumentException(StringHelper.replaceVariables("0023 Property \"@\" not found!", new String[]{property_name}));
        }
        if (property_value != null && !(property_value instanceof String)) {
            throw new IllegalArgumentException(StringHelper.replaceVariables("0022 Property \"@\" expects a String as argument!", new String[]{property_name}));
        }
        mFileName = (String) property_value;
    }

    protected IGpsProtocolHandler createProtocolHandler() throws Exception {
        return new ProtocolHandler();
    }

    /**
     * With no comm URL and no file name, mode 3 skips storage and mode 1 returns whatever storage
     * yields, even null. Any other mode falls back to a new reader when storage yields nothing.
     * For example, mode 0 with nothing stored gives null from storage, then a reader picked from
     * the list, which is then persisted. Mode 1 with nothing stored returns null. When a file name
     * is set, storage is skipped.
     */
    protected IGpsReader createReader(int mode) throws Exception {
        Log.logInfo("createReader-0", 30);
        IGpsReader ret = null;
        // A connection URL is opened as given; the stored reader is the one picked from the list.
        if (mCommUrl != null) {
            return createReaderNew();
        }
        if (mFileName == null && mode != 3) {
            ret = createReaderFromStorage();
            if (mode == 1) {
                return ret;
            }
        }
        if (ret == null) {
            Log.logInfo("createReader - No reader created from storage", 30);
            ret = createReaderNew();
            // If persisting fails, the fresh reader is closed before rethrowing, so the caller
            // never ends up holding an open reader it did not receive.
            try {
                if (ret != null) {
                    Log.logInfo("createReader - Store the reader.", 30);
                    PropertyManagerMe.getInstance().setProperty(mPropertyGpsReader, MyObjectSerializer.doObject2String(ret));
                } else {
                    Log.logError("0024 createReader - No reader found.");
                }
            } catch (Exception e2) {
                Log.logErrorNoUi("createReader - ???: reader: " + ret, e2);
                if (ret != null)
                    ret.close();
                throw e2;
            }
        }
        return ret;
    }

    /**
     * Any exception while reading or deserializing the stored value is only logged, and null is
     * returned so that createReader falls back to a new reader.
     */
    private IGpsReader createReaderFromStorage() throws Exception {
        IGpsReader reader = null;
        try {
            reader = (IGpsReader) MyObjectSerializer.doString2Object(PropertyManagerMe.getInstance().getProperty(mPropertyGpsReader));
        } catch (Exception ex) {
            Log.logInfo("createReaderFromStorage() failed!: " + PropertyManagerMe.getInstance().getProperty(mPropertyGpsReader) + "  " + ex, 10);
        }
        return reader;
    }

    public IGpsReader createReaderNew() throws Exception {
        try {
            return createReaderNewNoProgress();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Written by commandAction on the UI thread and read by createReaderNewNoProgress after its
     * wait returns.
     */
    int mIdx = 0;

    /**
     * Any command on the list records the selection and wakes the waiting thread. The displayable
     * must be a List, or a ClassCastException follows.
     */
    public void commandAction(Command c, Displayable d) {
        mIdx = ((List) d).getSelectedIndex();
        synchronized (this) {
            notify();
        }
    }

    /**
     * The method is synchronized because wait() needs this object's monitor. wait() releases the
     * monitor, which lets commandAction's synchronized notify get in.
     */
    public synchronized IGpsReader createReaderNewNoProgress() throws Exception {
        Log.logInfo("getReaderNew - 0", 30);
        IGpsReader ret = null;
        if (mCommUrl != null) {
            ret = new GpsReaderComm(mCommUrl, mSendStartStop);
        } else {
            GpsReaderMonikerList gps_receiver_moniker_list = new GpsReaderMonikerList();
            BtGpsReaderMoniker.addAllBtGpsReaderMoniker(gps_receiver_moniker_list);

            Log.logInfo("getReaderNew - filled GpsMoniker list, size: " + gps_receiver_moniker_list.size(), 30);
            IGpsReaderMoniker gps_reader_moniker = null;
            if (gps_receiver_moniker_list.size() > 0) {
                {
                    // The list is shown even for a single device, with this object as its command
                    // listener.
                    AlertBox.showList("Bitte w\u00e4hle ein GPS Ger\u00e4t", gps_receiver_moniker_list
                            .getDeviceNames(), this, null);
                    // Wait until the user picks a device (see commandAction) or the timeout runs out
                    this.wait(100000);
                }
                // With exactly one device, index 0 is used whatever was chosen. With several, mIdx
                // is used, and it keeps its previous value if the wait timed out without a choice.
                if (gps_receiver_moniker_list.size() > 1) {
                    gps_reader_moniker = (IGpsReaderMoniker) gps_receiver_moniker_list.elementAt(mIdx);
                } else {
                    gps_reader_moniker = (IGpsReaderMoniker) gps_receiver_moniker_list.elementAt(0);
                }
            } else {
                throw new RuntimeException("Kein GpsReader gefunden!");
            }
            // This can only be null if the list element itself is null.
            if (gps_reader_moniker == null) {
                Log.logInfo("getReaderNew - No Gps Reader selected", 10);
                throw new RuntimeException("Kein GpsReader gew\u00e4hlt!");
            }
            Log.logInfo("getReaderNew - Before create actual reader (from moniker)", 30);
            ret = gps_reader_moniker.createReader();
            Log.logInfo("getReaderNew - After create actual reader (from moniker)", 30);
        }
        return ret;
    }

    /**
     * Registers the "gpsreader" property as a non-editable string in no group. The flag is set
     * only on success, so a failed registration is retried on the next call.
     */
    public static void initProperties() {
        if (!mPropertiesInitialized) {
            try {
                PropertyManagerMe.getInstance().setPropertyTypeInfo(
                        mPropertyGpsReader,
                        null,
                        new PropertyTypeInfo(PropertyTypeInfo.GRP_NO, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_NO_EDIT,
                                "Speichert das letzte erfolgreich verwendete GPS Ger\u00e4t!\n"
                                        + "Wenn du diese property zur\u00fccksetzt muss "
                                        + "nach neuen GPS Ger\u00e4ten gesucht werden "
                                        + "beim n\u00e4chsten Verbinden."));
                mPropertiesInitialized = true;
            } catch (Exception e) {
                Log.logError("0025 GpsReceiver creation propertie(s) failed! @", e);
            }
        }
    }

}
