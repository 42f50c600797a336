/*
 * Turns the speed statistic into a pace. Each location update reads the value registered under
 * StatisticValueSpeed.KEY, takes its reciprocal and multiplies by 60, then stores the result
 * scaled by SCALE as an integer. The speed instance is fetched in the constructor when this key is
 * not below the speed key, and otherwise on the first update. Updates are skipped while no speed
 * instance can be found.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValuePace extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt das aktuelle Tempo eines Benutzers an!";
    private static final String NAME = "Tempo (min/km)";
    public static final int SCALE = 100;

    public static int KEY = -3000000;

    private AStatisticValue mSpeedValue = null;

    private float mCurrentGain = -3000000;

    public StatisticValuePace(int _key)
    {
        super(_key, NAME, DESCRIPTION, SCALE, "statistic_speed.png");

        KEY = _key;

        // A smaller key only logs an error and skips the lookup, which is then retried on each
        // update.
        if (KEY < StatisticValueSpeed.KEY)
        {
            Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : " + NAME);
        }
        else
        {
            mSpeedValue = StatisticProvider.getInstance().getStatisticValue(StatisticValueSpeed.KEY);
        }
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        if (mSpeedValue == null)
        {
            mSpeedValue = StatisticProvider.getInstance().getStatisticValue(StatisticValueSpeed.KEY);

            if (mSpeedValue == null)
            {
                Log.println("ERROR: " + this.getClass().getName() + ", no StatisticValueSpeed instance!");
                return;
            }
        }

        if (mSpeedValue.isValid() && (mSpeedValue.getFloatValue() > 0.0f))
        {
            mCurrentGain = mSpeedValue.getFloatValue();

            mCurrentGain = 1.0f / mCurrentGain * 60.0f;
        }
        else if (mSpeedValue.isValid() && mSpeedValue.getFloatValue() == 0.0f)
        {
            // A valid zero speed yields pace 0 instead of a division by zero.
            mCurrentGain = 0.0f;
        }

        // When speed is invalid or negative, mCurrentGain keeps its previous value, which before
        // any usable speed is -3000000 * 100 = -300000000.
        mUpdateValueInt = (int) (mCurrentGain * SCALE);
    }
}
