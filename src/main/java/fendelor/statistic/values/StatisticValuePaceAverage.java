/*
 * Keeps a mean of positive pace readings. Each location update copies the pace statistic's current
 * float into a RingBuffer of 18000 slots. The getters override the base class to report the
 * buffer's mean instead of an update value. Every insert, read and clear is synchronized on the
 * buffer itself, so these calls are serialised against each other.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

public class StatisticValuePaceAverage extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt das Durchschnittstempo eines Benutzers an!";
    private static final String NAME = "Durch.Tempo (min/km)";
    private static final int WINDOWSIZE = 3600 * 5;       // 3600 * 5 = 18000

    public static int KEY = -3000000;

    private AStatisticValue mPaceValue = null;

    private RingBuffer mWindow = null;

    public StatisticValuePaceAverage(int _key)
    {
        // Unlike the pace and speed values, this constructor passes no scale to the base class.
        super(_key, NAME, DESCRIPTION, "statistic_speed_avg.png");

        KEY = _key;
        mWindow = new RingBuffer(WINDOWSIZE);

        // The key check only logs; the lookup below still runs, and a null result is retried on
        // each update.
        if (KEY < StatisticValuePace.KEY)
        {
            Log.logErrorNoUi("ERROR: "+ this.getClass().getName() + ", current Key is smaller than StatisticValuePace! " + KEY);
        }

        mPaceValue = StatisticProvider.getInstance().getStatisticValue(StatisticValuePace.KEY);
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        if (mPaceValue == null)
        {
            mPaceValue = StatisticProvider.getInstance().getStatisticValue(StatisticValuePace.KEY);

            if (mPaceValue == null)
            {
                Log.logErrorNoUi("ERROR: "+ this.getClass().getName() + ", no StatisticValuePace instance!");
                return;
            }
        }

        // Invalid and zero paces are not inserted, so standing still does not pull the mean toward
        // zero.
        if (mPaceValue.isValid() && (mPaceValue.getFloatValue() > 0.0f))
        {
            synchronized (mWindow)
            {
                mWindow.insertElement(mPaceValue.getFloatValue());
            }
        }
    }

    public String getFormattedValue()
    {
        synchronized (mWindow)
        {
            // The mean is returned as plain String.valueOf text, with no rounding or unit.
            return String.valueOf(mWindow.calcMean());
        }
    }

    public int getIntValue()
    {
        synchronized (mWindow)
        {
            // The integer mean comes from the buffer's own calcMeanInt, not from a base-class
            // update value.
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
        synchronized (mWindow)
        {
            // Clearing the window restarts the average from the next positive pace.
            mWindow.deleteElements();
        }
    }
}
