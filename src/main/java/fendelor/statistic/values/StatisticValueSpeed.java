/*
 * Converts each location's speed to a scaled integer after two filter checks. A reading the
 * standstill filter flags becomes 0 and stays valid. A reading the speed filter flags is marked
 * invalid and replaced by the last accepted speed. Only readings that pass both filters update
 * that stored speed.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.filter.StatisticFilterSpeed;
import fendelor.statistic.filter.StatisticFilterStandstill;

public class StatisticValueSpeed extends AStatisticValue
{

    private static final float KM_PER_H = 3.6f;
    private static final String DESCRIPTION = "Dieser Wert zeigt die aktuelle Geschwindigkeit eines Benutzers an!";
    private static final String NAME = "Geschw. (km/h)";

    public static final int SCALE = 100;

    public static int KEY = -3000000;

    private IStatisticFilter mFilterSpeed = null;
    private IStatisticFilter mFilterStandstill = null;
    private float mNewSpeed = -3000000;
    private float mOldSpeed = -3000000;

    private static final float THRESHOLD_STILLSTAND = 1.0f;

    public StatisticValueSpeed(int _key)
    {
        super(_key, NAME, DESCRIPTION, SCALE, "statistic_speed.png");

        KEY = _key;

        // The standstill filter gets threshold 1.0 and a second argument of 2, both interpreted by
        // StatisticFilterStandstill.
        mFilterStandstill = new StatisticFilterStandstill(THRESHOLD_STILLSTAND, 2);
        mFilterSpeed = new StatisticFilterSpeed();
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        // A null location leaves the validity flag and the update value unchanged.
        if (_location != null)
        {
            mNewSpeed = _location.getSpeed() * KM_PER_H;

            // Standstill is checked first, so a reading flagged by both filters counts as a valid
            // zero.
            if (mFilterStandstill.checkFloatValue(mNewSpeed) == true)
            {
                mIsValid = true;
                mNewSpeed = 0.0f;
            }
            else if (mFilterSpeed.checkFloatValue(mNewSpeed) == true)
            {
                mIsValid = false;

                // mOldSpeed still at -3000000 means no reading has been accepted yet, so 0 is
                // reported instead.
                if (mOldSpeed != -3000000)
                {
                    mNewSpeed = mOldSpeed;
                }
                else
                {
                    mNewSpeed = 0.0f;
                }
            }
            else
            {
                mIsValid = true;
                // Standstill zeros and rejected readings never overwrite mOldSpeed, so the
                // fallback is always the last accepted moving speed.
                mOldSpeed = mNewSpeed;
            }

            // For example, a location speed of 5.0 times 3.6 gives 18.0, stored as 1800.
            mUpdateValueInt = (int) (mNewSpeed * SCALE);
        }
    }

}
