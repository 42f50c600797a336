/*
 * Measures elapsed time in milliseconds from the first location update after construction or
 * reset. It also accumulates break time from stretches where the distance statistic reports a
 * small delta distance. Before recording has started, it shows the stored duration of an already
 * opened track, once, while the elapsed time is still 0. Break detection needs the
 * StatisticValueDistanceStart instance, which is looked up lazily and cast to read its delta
 * distance. reset() clears the timing so the next update restarts the clock.
 */
package fendelor.statistic.values;

import fendelor.apps.common.Application;
import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.track.Track;
import fendelor.util.Log;

public class StatisticValueTime extends AStatisticValue
{
    private static final String DESCRIPTION = "Dieser Wert zeigt die verstrichene Zeit seit dem Start der Statistikaufzeichnung!";
    private static final String NAME = "Zeit (min)";

    protected static final int SECOND = 1000;
    protected static final int MINUTE = 60 * SECOND;
    protected static final int HOUR = 60 * MINUTE;

    /**
     * 5 * 60000 = 300000 ms.
     */
    private static final long THRESHOLD_BREAK = 5L * MINUTE;

    public static int KEY = -3000000;

    private long mTimeStart = -3000000l;
    private long mTimeNew = 0;
    private long mTimeDifference = 0;
    private long mTimeBreak = 0;

    private long mTimeBreakBuffer = -3000000;
    private long mTimeBreakDelta = -3000000;
    private int mThreshold_Standstill = -3000000;
    private int mDeltaDistance = -3000000;

    private AStatisticValue mDistanceValue = null;

    public StatisticValueTime(int _key)
    {
        super(_key, NAME, DESCRIPTION, "hourglass.png");

        KEY = _key;

        // Delta distances below 10, in whatever unit getDeltaDistance reports, count as standing
        // still.
        mThreshold_Standstill = 10;
    }

    public void receiveLocationUpdate(ILocation _location)
    {
        IStatisticProvider p = StatisticProvider.getInstance();
        Track t = null;

        // The zero check stops this branch once a duration has been taken, so the track is read
        // only once until reset.
        if (p.isStarted() == false && mTimeDifference == 0)
        {
            t = Application.getInstance().getTrack().getOpenedTrackApp();

            // Take the duration of an already opened track while recording is not started
            if (t != null)
            {
                // The duration in seconds times 1000 gives milliseconds; for example, 90 s becomes
                // 90000.
                mTimeDifference = (int) t.getTrackDurationSeconds() * SECOND;
                return;
            }
        }

        // The first update only stamps the start time; elapsed time is computed from the next
        // update on.
        if (mTimeStart == -3000000)
        {
            mTimeStart = System.currentTimeMillis();
        }
        else
        {
            // The distance value is looked up only once its key has been assigned, and then only
            // once.
            if (mDistanceValue == null && StatisticValueDistanceStart.KEY != -3000000)
            {
                mDistanceValue = p.getStatisticValue(StatisticValueDistanceStart.KEY);

                if (mDistanceValue == null)
                {
                    Log.logErrorNoUi("ERROR: Couldn't get wanted statistic value instance! " + this.getClass().getName());
                    return;
                }
            }

            mTimeNew = System.currentTimeMillis();

            // This is wall-clock time including breaks; break time is kept separately in
            // mTimeBreak.
            mTimeDifference = mTimeNew - mTimeStart;

            mDeltaDistance = ((StatisticValueDistanceStart) mDistanceValue).getDeltaDistance();

            // The -3000000 comparison keeps a delta distance still at that initial value from
            // counting as a stand.
            if (mDeltaDistance < mThreshold_Standstill && mDeltaDistance != -3000000)
            {
                if (mTimeBreakBuffer == -3000000)
                {
                    // The first standing update only opens the stand and records its timestamp;
                    // time is counted from the next one.
                    mTimeBreakBuffer = 0;
                    mTimeBreakDelta = mTimeNew;
                }
                else
                {
                    long delta = mTimeNew - mTimeBreakDelta;
                    mTimeBreakBuffer += delta;
                    mTimeBreakDelta = mTimeNew;

                    // Only stands longer than five minutes are added to mTimeBreak: the whole
                    // stand once it passes five minutes, then each further span.
                    if (mTimeBreakBuffer > THRESHOLD_BREAK)
                    {
                        // For example, with updates 60000 ms apart, the sixth standing interval
                        // brings the buffer to 360000. Since 360000 - 60000 is not above 300000,
                        // all 360000 ms are added. The seventh brings it to 420000 and adds just
                        // its 60000.
                        mTimeBreak += (mTimeBreakBuffer - delta > THRESHOLD_BREAK) ? delta : mTimeBreakBuffer;
                    }
                }
            }
            else
            {
                // Moving again discards the pending stand, but breaks already added to mTimeBreak
                // stay.
                mTimeBreakBuffer = -3000000;
            }

        }
    }

    public String getFormattedValue()
    {
        // Minutes and seconds are not zero-padded; for example, 125000 ms shows as "2:5".
        return String.valueOf(mTimeDifference / MINUTE) + ":" + String.valueOf((mTimeDifference / SECOND) % 60);
    }

    public long getTimePeriod()
    {
        return mTimeDifference;
    }

    public long getBreak()
    {
        return mTimeBreak;
    }

    public int getIntValue()
    {
        return (int) mTimeDifference;
    }

    public float getFloatValue()
    {
        return mTimeDifference;
    }

    public void reset()
    {
        // After reset, the next update restarts the clock. If recording is not started and a track
        // is open, that update reloads the track duration first, because mTimeDifference is 0
        // again.
        mTimeStart = -3000000l;
        mTimeDifference = 0;
        mTimeBreak = 0;
        mTimeBreakBuffer = -3000000;
    }
}
