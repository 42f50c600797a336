/*
 * Tracks the highest valid speed reported by the speed statistic since the last reset. It stores
 * that maximum scaled by SCALE as the integer update value.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValueSpeedMax extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt die max. Geschwindigkeit eines Benutzers an!";
    private static final String NAME = "Max.Geschw. (km/h)";
    public static final int SCALE = 100;

    public static int KEY = -3000000;

    private int mKeySpeed = -3000000;
    private IStatisticProvider mStatisticProvider = null;

    private float mMaxSpeed = -3000000;
    private float mCurrentSpeed = -3000000;

    public StatisticValueSpeedMax(int _key)
    {
        super(_key, NAME, DESCRIPTION, SCALE, "statistic_speed_max.png");

        KEY = _key;

        mStatisticProvider = StatisticProvider.getInstance();

        // The key is copied once, so the speed value must already be constructed for this to hold
        // its real key.
        mKeySpeed = StatisticValueSpeed.KEY;

        if (KEY < mKeySpeed)
        {
            Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : " + NAME);
        }
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        if (mStatisticProvider.getStatisticValue(mKeySpeed).isValid())
        {
            mCurrentSpeed = mStatisticProvider.getStatisticValue(mKeySpeed).getFloatValue();

            // For example, with a maximum of 12.5, a reading of 10.0 changes nothing, while 15.0
            // becomes the maximum and is stored as 1500.
            if ((mMaxSpeed <= mCurrentSpeed) || (mMaxSpeed == -3000000))
            {
                mMaxSpeed = mCurrentSpeed;

                // The update value is written only when the maximum changes, so invalid or lower
                // readings keep showing the stored maximum.
                mUpdateValueInt = (int) (mMaxSpeed * SCALE);
            }
        }
    }

    public void reset()
    {
        // Besides the base reset, both speeds return to -3000000, so the next valid reading starts
        // a new maximum.
        super.reset();
        mMaxSpeed = -3000000;
        mCurrentSpeed = -3000000;
    }
}
