/*
 * Shows latitude, longitude, altitude, satellite count and precision of the latest location in a
 * form. setLocation stores the location and queues run on the display's UI thread through
 * callSerially, where the text items are updated. The fields and mLoc are static, so each new
 * dialog repoints them to its own items and all dialogs share one latest location. Subclasses
 * supply hide and showDisplayable.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;

public abstract class GpsWatchDialog extends Form
        implements CommandListener, Runnable {


    private static Command mExitCommand = new Command("Back", Command.BACK, 1);
    private static Command mMyCmd = new Command("Tttt", Command.BACK, 1);
    private static StringItem[] mStatistic = null;
    private static StringItem mLatitudeField, mLongitudeField, mAltitudeField, mSatField, mAccuracyField;
    private boolean mEnabled;
    private static ILocation mLoc;
    private Object[] mValues = null;

    public GpsWatchDialog() {
        super("GPS Coordinates");
        mLatitudeField = new StringItem("Breite", "");
        append(mLatitudeField);
        mLongitudeField = new StringItem("L\u00e4nge", "");
        append(mLongitudeField);
        mAltitudeField = new StringItem("H\u00f6he", "");
        append(mAltitudeField);
        mSatField = new StringItem("Sat.", "");
        append(mSatField);
        mAccuracyField = new StringItem("Pr\u00e4zision", "");
        append(mAccuracyField);
        addCommand(mExitCommand);
        setCommandListener(this);
    }

    public void setEnabled(boolean en) {
        mEnabled = en;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * A null location is ignored, so the last values stay on screen.
     */
    public void setLocation(ILocation l) {
        if (l != null) {
            mLoc = l;
            GuiMaster.getDefaultDisplay().mDisplay.callSerially(this);

        }
    }

    public void run() {
        if (mLoc != null) {
            // Copying mLoc into a local once means that every field is filled from the same
            // location, even if setLocation replaces it meanwhile.
            ILocation loc = mLoc;
            Coordinate c = loc.getLocation();
            mLatitudeField.setText(Coordinate.convert(c.getLatitude(), 4));
            mLongitudeField.setText(Coordinate.convert(c.getLongitude(), 4));
            mAltitudeField.setText("" + c.getAltitude());
            mSatField.setText("" + loc.getSatelliteCount());
            mAccuracyField.setText("" + loc.getPrecision() + "m");
        }
    }

    /**
     * Back is the only command added here, and any command hides the dialog.
     */
    public void commandAction(Command c, Displayable d) {
        this.hide();
    }

    public abstract void hide();

    public abstract void showDisplayable();

}
