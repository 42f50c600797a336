/*
 * Publishes the length of the currently opened track as this statistic's integer value on each
 * location update, and marks the value invalid when no track is open.
 */
package fendelor.statistic.values;

import fendelor.apps.common.Application;
import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.track.Track;

public class StatisticValueDistanceTotal extends AStatisticValue
{

    private static final String DESCRIPTION = "Dieser Wert zeigt die Länge der aktuellen Tour an!";
    private static final String NAME = "Tourlänge (km)";

    public static final int SCALE = 1000;

    public static int KEY = -3000000;

    private Track mCurrentTrack = null;

    public StatisticValueDistanceTotal(int _key)
    {
        super(_key, NAME, DESCRIPTION, SCALE, "statistic_distance.png");
        // KEY is static, so each construction overwrites it and the most recently constructed
        // instance's key is the one visible through the class.
        KEY = _key;
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        // The track is fetched again on every update instead of being cached, so opening or
        // closing a track shows up on the next location update.
        mCurrentTrack = Application.getInstance().getTrack().getOpenedTrackApp();

        if (mCurrentTrack == null)
        {
            mIsValid = false;
            mUpdateValueInt = -3000000;
        }
        else
        {
            mIsValid = true;
            // The cast truncates the fractional part of the track length.
            mUpdateValueInt = (int) mCurrentTrack.getTrackLength();
        }
    }
}
