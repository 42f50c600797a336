/*
 * Averages valid, positive speeds over a RingBuffer of 18000 entries. On each location update it
 * reads the speed statistic from the provider under the key captured at construction. The getters
 * override the base class to return the buffer's mean. Reads are synchronized on the buffer.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

public class StatisticValueSpeedAverage extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt die Durchschnittsgeschwindigkeit eines Benutzers an!";
    private static final String NAME = "Durch. Geschw. (km/h)";
    private static final int WINDOWSIZE = 3600 * 5; // 3600 * 5 = 18000

    public static int KEY = -3000000;

    private RingBuffer mWindow = null;

    private int mKeySpeed = -3000000;

    private IStatisticProvider mStatisticProvider = null;

    public StatisticValueSpeedAverage(int _key)
    {
        super(_key, NAME, DESCRIPTION, "statistic_speed_avg.png");

        KEY = _key;
        mWindow = new RingBuffer(WINDOWSIZE);

        mStatisticProvider = StatisticProvider.getInstance();

        // StatisticValueSpeed.KEY is copied once here, so the speed value must be constructed
        // before this one. Otherwise mKeySpeed keeps the static's initial -3000000.
        mKeySpeed = StatisticValueSpeed.KEY;

        if (KEY < mKeySpeed)
        {
            Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : " + NAME);
        }
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        // The provider result is dereferenced directly, so a speed value must be registered under
        // mKeySpeed before updates arrive.
        if (mStatisticProvider.getStatisticValue(mKeySpeed).isValid() && (mStatisticProvider.getStatisticValue(mKeySpeed).getFloatValue() > 0.0f))
        {
            // Invalid and zero speeds are skipped, so stops do not lower the average.
            mWindow.insertElement(mStatisticProvider.getStatisticValue(mKeySpeed).getFloatValue());
        }
    }

    public String getFormattedValue()
    {
        synchronized (mWindow)
        {
            // The mean is returned as unformatted String.valueOf text.
            return String.valueOf(mWindow.calcMean());
        }
    }

    public int getIntValue()
    {
        synchronized (mWindow)
        {
            return mWindow.calcMeanInt();
        }
    }

    public float getFloatValue()
    {
        synchronized (mWindow)
        {
            return mWindow.calcMean();
        }
    }

    public void reset()
    {
        // Clearing the window restarts the average from the next positive speed.
        mWindow.deleteElements();
    }
}
