/*
 * Adds up the ground distance between successive fixes and exposes the total in whole metres.
 * SCALE 1000 makes it display as kilometres, so 12346 m shows as "12.35".
 */
package fendelor.statistic.values;

import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;

/**
 * Distance in metres covered since the statistic was started or reset.
 */
public class StatisticValueDistanceStart extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt die zurückgelegte Entfernung seit dem Start an!";
    private static final String NAME = "Entfernung (km)";

    public static final int SCALE = 1000;

    /**
     * Static and set by each constructor, so it holds the key of the last instance made, and
     * -3000000 before any.
     */
    public static int KEY = -3000000;

    private Coordinate mLast = null;
    private double mDistance = 0;
    private int mDeltaDistance = -3000000;

    public StatisticValueDistanceStart(int _key)
    {
        super(_key, NAME, DESCRIPTION, SCALE, "statistic_distance.png");
        KEY = _key;
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        // A null location or one without a fix leaves the value unchanged.
        if (_location != null && _location.hasLocation())
        {
            Coordinate c = _location.getLocation();
            // The first fix after a reset only sets the starting point, so the value becomes 0.
            if (mLast != null)
            {
                double d = mLast.distanceWithoutAltitude(c);
                mDeltaDistance = (int) d;
                mDistance += d;
            }
            // A copy is kept, separate from the object the location returned.
            mLast = new Coordinate(c.getLatitude(), c.getLongitude(), c.getAltitude());
            // The running sum stays a double so that truncating to int does not lose the fractions
            // between fixes.
            mUpdateValueInt = (int) mDistance;
        }
    }

    /** Metres between the last two fixes, -3000000 before there are two. */
    public int getDeltaDistance()
    {
        return mDeltaDistance;
    }

    public void reset()
    {
        super.reset();
        mLast = null;
        mDistance = 0;
        mDeltaDistance = -3000000;
    }
}
