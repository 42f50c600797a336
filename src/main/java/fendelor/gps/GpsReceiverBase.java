/*
 * Runs a background thread that reads GPS information through a protocol handler bound to a
 * reader, publishes it to location listeners, and reconnects when reading fails. connect obtains
 * the handler and then the reader from subclass hooks, and starts the thread. run resets its error
 * counters on each good read, counts failures, and past a threshold closes the reader and retries
 * up to MAX_RECONNECT_TRIALS times. A nested notifier thread holds at most one pending fix and
 * delivers it every 800 ms, so listener work never stalls reading. stop sets the shared stop flag
 * and joins the threads.
 */
package fendelor.gps;

import java.io.IOException;

import fendelor.location.Compass;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.protocol.ProtocolLightWeightException;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.WmException;

abstract class GpsReceiverBase extends LocationProvider implements IGpsReceiver, Runnable {

    /**
     * Counts reconnect attempts since the last successful read, and is reset to 0 by each
     * successful read.
     */
    static final int MAX_RECONNECT_TRIALS = 4;
    /**
     * Consecutive parser errors tolerated before reconnecting: reconnect happens on the 11th.
     */
    static final int MAX_PARSER_ERRORS_BEFORE_STOP = 10;
    /**
     * With 0, the first IOException triggers a reconnect, because errCounter 1 > 0.
     */
    static final int MAX_ERRORS_BEFORE_STOP = 0;
    //
    // Member variables
    //
    IGpsReader mReader = null;
    IGpsProtocolHandler mProtocolHandler = null;
    boolean mStopRunning = false;
    IGpsInformation mLastGpsInformation = null;

    Thread mThread = null;

    int mReconnectCount = 0;
    int mMode = 0;

    /**
     * Starts OUT_OF_SERVICE, becomes TEMPORARILY_UNAVAILABLE on connect and AVAILABLE after each
     * successful read.
     */
    int mState = OUT_OF_SERVICE;

    protected GpsReceiverBase() {
    }

    /**
     * The handler must exist before the reader, because createReaderInternal binds the reader to
     * it. A null reader leaves the state OUT_OF_SERVICE and starts no thread. Any exception also
     * sets OUT_OF_SERVICE, notifies listeners and is rethrown.
     */
    public void connect(final int mode) throws Exception {
        try {
            mMode = mode;
            synchronized (this) {
                if (isRunning()) {
                    // Already running
                    Log.logError("0026 Schon verbunden!");
                } else {
                    setGpsProtocolHandler(createProtocolHandler());
                    IGpsReader reader = createReaderInternal(mode);
                    if (reader != null) {
                        mState = TEMPORARILY_UNAVAILABLE;
                        // Listeners receive a null location on each state change made here, since
                        // there is no fix yet.
                        notifyLocationListeners((ILocation) null);
                        startWithReader(reader);
                    } else {
                        mState = OUT_OF_SERVICE;
                        notifyLocationListeners((ILocation) null);
                    }
                }
            }
        } catch (Exception e1) {
            mState = OUT_OF_SERVICE;
            notifyLocationListeners((ILocation) null);
            Log.logErrorNoUi("Open Reader failed!", e1);
            throw e1;
        }
    }

    public int getState() {
        return mState;
    }

    public void reset() {
    }

    /**
     * Does nothing while the thread is alive, whereas connect logs an error in that case.
     */
    public void start(final int mode) throws Exception {
        if (!isRunning()) {
            connect(mode);
        }
    }

    public void disconnect() throws Exception {
        stop();
    }

    /**
     * Returns the last fix read, even after the state has dropped to OUT_OF_SERVICE, and null
     * before the first read.
     */
    public ILocation getLastKnownLocation() {
        synchronized (this.getClass()) {
            return mLastGpsInformation;
        }
    }

    public boolean isConnected() {
        return isRunning();
    }

    protected IGpsProtocolHandler createProtocolHandler() throws Exception {
        throw new WmException("0027 createProtocolHandler() - not implemented");
    }

    protected IGpsReader createReader(int mode) throws Exception {
        throw new WmException("0027 createProtocolHandler() - not implemented");
    }

    /**
     * A reader that fails to bind to the handler is closed before rethrowing. A null reader is
     * passed through unbound.
     */
    private IGpsReader createReaderInternal(int mode) throws Exception {
        IGpsReader reader = createReader(mode);
        if (reader != null) {
            try {
                if (mProtocolHandler != null) {
                    mProtocolHandler.setReader(reader);
                }
            } catch (Exception ex2) {
                Log.logErrorNoUi("createReaderInternal", ex2);
                if (reader != null)
                    reader.close();
                throw ex2;
            }
        }
        return reader;
    }

    /**
     * Only an already alive thread throws. A null reader or handler is just logged and leaves no
     * thread running.
     */
    protected void startWithReader(IGpsReader reader) {
        mStopRunning = false;
        if (reader == null) {
            Log.logErrorNoUi("start reader==0");
        } else if (mProtocolHandler == null) {
            Log.logErrorNoUi("mProtocolHandler==0");
        } else if (isRunning()) {
            Log.logErrorNoUi("start - Thread was already started!");
            throw new RuntimeException("0028 Thread was already started!");
        } else {
            setGpsReader(reader);
            mThread = new Thread(this, "GpsReceiverBase");
            mThread.start();
        }
    }

    private void closeReader() {
        if (mReader != null) {
            try {
                mReader.close();
            } catch (Exception e) {
                Log.logErrorNoUi("Closing Reader failed!", e);
            }
            mReader = null;
        }
    }

    /**
     * The notifier is stopped and joined first, then the flag is set and the reading thread
     * joined. That thread closes the reader on exit. If it is blocked inside readGpsInformation,
     * the join waits until that read returns.
     */
    public void stop() {
        if (!mStopRunning) {
            try {
                if (mAsyncInformationNotifier != null) {
                    mAsyncInformationNotifier.stopRunning();
                }

                mStopRunning = true;

                if (isRunning()) {
                    mThread.join();
                }
            } catch (Exception e1) {
                Log.logErrorNoUi("Close Reader failed!", e1);
            }
            mProtocolHandler = null;
            mThread = null;
            mState = OUT_OF_SERVICE;
            try {
                notifyLocationListeners((ILocation) null);
            } catch (Exception e1) {
                Log.logErrorNoUi("Close Reader failed!", e1);
            }
        }
    }

    /**
     * A finished thread counts as not running, so connect can start a new one.
     */
    protected boolean isRunning() {
        return ((mThread != null) ? mThread.isAlive() : false);
    }

    public void run() {
        int errCounter = 0;
        int parser_errCounter = 0;
        boolean should_reconnect = false;
        IGpsInformation gps_information;
        mAsyncInformationNotifier = new AsyncGpsInformationNotifier(800);
        mAsyncInformationNotifier.start();

        while (!mStopRunning) {
            try {
                // mReader is null after a failed reconnect. The null case is logged and then falls
                // through to another reconnect attempt.
                if (mReader != null) { // have reader
                    gps_information = mProtocolHandler.readGpsInformation();
                    mState = AVAILABLE;
                    mReconnectCount = 0;
                    errCounter = 0;
                    parser_errCounter = 0;
                    should_reconnect = false;
                    // Only new RMC or GGA sentences are forwarded. If the notifier still holds an
                    // undelivered fix, this one is dropped.
                    if (gps_information.isNewGpRmc() || gps_information.isNewGpGga()) {
                        mAsyncInformationNotifier.requestNotifyInformationListeners(gps_information);
                    }
                    // The latest fix is stored on every read, including fixes the notifier
                    // dropped.
                    mLastGpsInformation = gps_information;
                    colorSwitch();
                } else {
                    Log.logErrorNoUi("We do not have a reader! reconnect: " + should_reconnect);
                }
            } catch (IOException e) {
                mState = OUT_OF_SERVICE;
                notifyLocationListeners((ILocation) null);
                Log.logErrorNoUi("IO failed!", e);

                errCounter++;
                if (errCounter > MAX_ERRORS_BEFORE_STOP) {
                    should_reconnect = true;
                }
            } catch (ProtocolLightWeightException e) {
                Log.logErrorNoUi("readGpsInformation failed (parser error)!", e);
                mState = OUT_OF_SERVICE;
                notifyLocationListeners((ILocation) null);
                parser_errCounter++;
                if (parser_errCounter > MAX_PARSER_ERRORS_BEFORE_STOP) {
                    should_reconnect = true;
                }
            } catch (Exception e) {
                mState = OUT_OF_SERVICE;
                notifyLocationListeners((ILocation) null);
                Log.logErrorNoUi("readGpsInformation failed!", e);
                should_reconnect = true;
            }
            // Keeps reading while no reconnect is requested and a reader exists. Otherwise the
            // loop closes the reader below.
            if (!should_reconnect && mReader != null) {
                continue;
            }
            closeReader();

            // should_reconnect stays true until a read succeeds, so each failure after a reconnect
            // costs another trial. Trials 1 to 4 each come after a 1 s sleep. If the fourth also
            // fails, the next pass gives up.
            if (mReconnectCount < MAX_RECONNECT_TRIALS) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ie) {
                }
                // Locking on this keeps a reconnect from overlapping connect or GpsReceiver's
                // device picker. Mode 1 means that a GpsReceiver with neither a comm URL nor a
                // file name answers only from storage.
                synchronized (this) {
                    mReconnectCount++;
                    Log.logInfo("Before reconnect, trial: " + mReconnectCount, 30);
                    try {
                        mReader = createReaderInternal(1);
                    } catch (Exception ex) {
                        Log.logErrorNoUi(StringHelper.replaceVariables(
                                "0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\n"
                                        + "Bitte schalten Sie ihr Mobiltelefon aus und wieder "
                                        + "ein und starten dann ape@map erneut.",
                                new String[] { Integer.toString(mReconnectCount) }) + "\n\nException:\n", ex);
                    }
                    Log.logInfo("After reconnect, trial: " + mReconnectCount, 30);
                    continue;
                }
            }
            // Reached when all trials are used up: the loop ends and the error is logged with the
            // trial count.
            mStopRunning = true;
            Log.logError(StringHelper.replaceVariables(
                    "0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\n"
                            + "Bitte schalten Sie ihr Mobiltelefon aus und wieder "
                            + "ein und starten dann ape@map erneut.",
                    new String[] { Integer.toString(mReconnectCount) }));
        }
        // Exit cleanup also runs when the loop gives up by itself.
        mState = OUT_OF_SERVICE;
        notifyLocationListeners((ILocation) null);
        //
        // On exit (also when run gives up, which leaves stop() nothing to do)
        //
        mStopRunning = true;
        mAsyncInformationNotifier.stopRunning();
        closeReader();
        mProtocolHandler = null;
        Log.logInfo("GpsReceiverBase - Left Thread!", 30);
    }

    private void setGpsReader(IGpsReader reader) {
        mReader = reader;
    }

    private void setGpsProtocolHandler(IGpsProtocolHandler handler) {
        mProtocolHandler = handler;
    }

    public abstract void dbgSetProperty(final String property_name, final Object property_value);

    /**
     * A single-slot handoff: the reading thread fills the slot only when it is empty, and this
     * thread checks it every interval and empties it after delivery.
     */
    class AsyncGpsInformationNotifier extends Thread {
        private boolean mNewGpsInformationAvailable = false;
        IGpsInformation mNewGpsInformation = null;
        boolean mStopRunning = false;
        private int mTestIntervallMs;
        int mReason;

        public AsyncGpsInformationNotifier(int test_intervall) {
            mTestIntervallMs = test_intervall;
        }

        /**
         * For example, if two fixes arrive within one interval, the first is delivered and the
         * second dropped.
         */
        public void requestNotifyInformationListeners(IGpsInformation gps_information) {
            if (!mNewGpsInformationAvailable) {
                mNewGpsInformation = gps_information;
                mNewGpsInformationAvailable = true;
            }
        }

        public boolean canAcceptNewGpsInformation() {
            return !mNewGpsInformationAvailable;
        }

        /**
         * Sets the flag and joins, which can take up to one sleep interval plus any delivery in
         * progress. Does nothing if the thread never started or has already ended.
         */
        void stopRunning() {
            if (isAlive()) {
                mStopRunning = true;
                try {
                    this.join();
                } catch (Exception e) {
                }
            }
        }

        public void run() {
            while (!mStopRunning) {
                try {
                    Thread.sleep(mTestIntervallMs);
                } catch (Exception ex) {
                }
                // Compass evaluation runs only for RMC fixes. Exceptions from the compass,
                // altitude adjustment or listeners are swallowed so the thread keeps going, and
                // the slot is cleared either way.
                if (mNewGpsInformationAvailable) {
                    try {
                        if (mNewGpsInformation.isNewGpRmc()) {
                            Compass.evalCompass(mNewGpsInformation);
                        }
                        adjustAltitude(mNewGpsInformation);
                        notifyLocationListeners(mNewGpsInformation);
                    } catch (Exception ex) {
                    }
                    mNewGpsInformationAvailable = false;
                }
            }
        }

    }

    /**
     * Created anew by each run, and still null before the first thread starts, which is why stop
     * checks it.
     */
    AsyncGpsInformationNotifier mAsyncInformationNotifier;

}
