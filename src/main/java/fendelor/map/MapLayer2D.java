/*
 * Shows a scrollable, zoomable map on a canvas layer and ties it to GPS fixes, tracks, points of
 * interest, a download rectangle and touch or key input. openMap creates the Map and its overlay
 * panes on first use and later swaps descriptors. close and setTrackInternal wait for a running
 * locationUpdated call through the shared mThCounter, with wait and notify on this object.
 * Location callbacks, key timer tasks, zoom threads and the NextMap search thread read mClosed,
 * mNoLocUpdate and mDuringOpen to skip work while a map is closed or being opened. onPaint draws
 * the map first, then track, trace, points of interest, reticle, rectangle and border.
 */
package fendelor.map;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.apps.common.IGui;
import fendelor.apps.common.IMap;
import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.AlertBox;
import fendelor.gui.Animation;
import fendelor.gui.CanvasLayer;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.VectorNS;

/**
 * Serves as both the drawable map layer and the IMap facade. mThCounter only changes under this
 * object's monitor; the other state flags are plain fields written from the UI thread, timer tasks
 * and worker threads.
 */
public class MapLayer2D extends CanvasLayer implements IMapLayer, IMap
{
    
    
    /**
     * Holds, for each atlas level, the ratio mDesc.getDiff returns against that level.
     * getCurrentMapScales fills it, and it is reset to null when a different map is opened from
     * outside.
     */
    protected float[] mScales;
    
    
    
    
    
    /**
     * Starts true, so location and pointer input are ignored until openMap has positioned a map.
     * close sets it again before tearing anything down.
     */
    private boolean mClosed = true;
    /**
     * Counts locationUpdated calls inside their work section. locationUpdated only raises it from
     * 0 to 1; close and setTrackInternal wait for it to fall back to 0.
     */
    private int mThCounter = 0;
    /**
     * Reference to this layer for inner classes. The map's NEXT_MAP notification also uses it as
     * its monitor.
     */
    private MapLayer2D This = this;
    /**
     * Keeps immediatelyRepaint from calling itself again while serviceRepaints is painting.
     */
    private boolean mInRepaint = false;
    private int light_mode = 3;
    /**
     * Last single-finger release point. It is written only on the pointerReleased paths that do
     * not return early.
     */
    private int[] mLastReleasedLocation = new int[2];
    /**
     * Reused buffer returned by getLocationPixel. Every caller gets the same array, so its values
     * change on the next call.
     */
    private int[] mXYPos = new int[2];
    
    /**
     * True while openMap runs. It is only changed through lockOpen, so two opens cannot overlap,
     * and keyPressed swallows keys while it is set.
     */
    protected boolean mDuringOpen = false;
    
    protected Map mMap;
    protected TrackPane mTrack;


    private Track mCurrentlyRecordingTrack;

    
    
    
    /**
     * The single map descriptor being drawn. It is null after close.
     */
    protected MapDescriptor mDesc;
    /**
     * The opened item, either a single map or an atlas whose current level is mDesc. An internal
     * close keeps it, so atlas zoom steps still know their atlas.
     */
    protected MapDescriptorBase mDescBase;
    protected MapComponent mReticle;
    protected Logo mMapBg;
    protected KeyTask mKeyTask;
    
    /**
     * Worker that searches for a map covering an out-of-map GPS fix. It is replaced by a fresh
     * instance when the previous one has already been started.
     */
    private NextMap mNextMap;
    
    /**
     * Every KeyTask is scheduled on this timer. Only finalizes cancels it, so closing a map keeps
     * it for the next one.
     */
    protected Timer mKeyTimer;
    
    
    private IGui mGui;
    
    protected TrackDrawingPane mTrackDisplay;
    
    protected PoiDrawingPane mPoiDisplay;
    protected MapRectangle mRect;
    
    /**
     * Last known coordinate. It comes from a valid fix, an explicit setLocation, the map position
     * while the reticle is off, or the point passed to openMap.
     */
    protected Coordinate mCurrentPoint;
    

    /**
     * True when the latest fix lies inside the open map. enableReticle only switches the reticle
     * on while this is set.
     */
    protected boolean mValidDataExists;
    /**
     * Reticle state recorded by enableReticle; it is cleared when GPS is lost or leaves the map.
     */
    protected boolean mPreReticleState;



    /**
     * Sizes the map components before any map exists. Without full display, positive sizes already
     * stored in MapComponentAdapter override the canvas size; for example, a stored height of 200
     * on a 320-pixel canvas keeps h at 200.
     */
    public MapLayer2D(IGui gui) throws Exception
    {
        mGui = gui;
        mKeyTimer = new Timer();
        mNextMap = new NextMap();
        

        int h = getHeight();
        int w = getWidth();
        
        if (!GuiMaster.FULL_DISPLAY) {
            if (MapComponentAdapter.mHeight > 0)
            {
                h = MapComponentAdapter.mHeight;
            }
            if (MapComponentAdapter.mWidth > 0)
            {
                w = MapComponentAdapter.mWidth;
            }
        }
        
        MapComponentAdapter.init(w, h, null);
        
        MapSymbols.init(PhoneInfo.getPhone().getMapSymbolsSize(w, h));
        
        // The logo pane, and later the map, forward their animations to this layer, so they run in
        // the layer's own animation slot.
        mMapBg = new Logo("l_logo.png", null, w, h)
        {
            public void setAnimation(Animation a)
            {
                MapLayer2D.this.This.setAnimation(a);
            }
        };
        
        mReticle = new ReticlePane();
        
        // Texts from the download rectangle go to the info pane with slot -1, the same slot the
        // track pane uses.
        mRect = new MapRectangle()
        {
            public void setText(String t)
            {
                mGui.setInfoPaneText(t, -1);
            }
        };
        
    }

    /**
     * A map counts as open only when a descriptor is set and mClosed is false.
     */
    public boolean isOpen()
    {
        return mDesc != null && !mClosed;
    }

    public boolean isClosed()
    {
        return !isOpen();
    }
    

    public MapDescriptorBase getMapDescriptor()
    {
        return mDescBase;
    }
    
    /**
     * A single-map layer always reports exactly one entry, which may be null while nothing is
     * open.
     */
    public MapDescriptorBase[] getOpenedMaps() {
        MapDescriptorBase[] ret = new MapDescriptorBase[1];
        ret[0] = mDescBase;
        return ret;
    }

    public void repaintApp()
    {
        repaint();
    }

    /**
     * Gives false when closed or when loc is null, and consults mDesc only otherwise.
     */
    private boolean isValidLocation(Coordinate loc)
    {
        return !mClosed && loc != null ? mDesc.containsLocation(loc) : false;
    }
    
    /**
     * Gives the pixel position of loc in the open map, or null when closed, when loc is null or
     * when mDesc rejects the coordinate.
     */
    private int[] getValidPosition(Coordinate loc) {
        return !mClosed && loc != null ? mDesc.containsPosition(loc) : null;
    }

    /**
     * Moves the map only when the fix lies inside the open map and the reticle is on; otherwise
     * nothing moves and the result is null.
     */
    private int[] setLocation(ILocation gps_information)
    {
        Coordinate point = gps_information.getLocation();
        boolean valid = isValidLocation(point);
        return (valid && mReticle.isEnabled() ? setLocation(point) : null);
    }
    
    
    /**
     * Tries the precomputed pixel first and converts the coordinate only when the map rejects that
     * pixel.
     */
    public void setLocation(int[] xy, Coordinate point) {
        if (!setLocation(xy)) {
            setLocation(point);
        }
    }
    
    
    

    /**
     * Stores the point even without a map, so a later openMap can centre on it. Exceptions are
     * logged and yield null.
     */
    public int[] setLocation(Coordinate point)
    {
        try
        {
            mCurrentPoint = point;
            if (mMap != null)
            {
                return mMap.setLocation(point);
            }
        }
        catch (Exception ex)
        {
            Log.logError("0060 Set Location falied", ex);
        }
        return null;
    }
    
    
    /**
     * Works on the open map. A null map or an array shorter than two raises an exception, which is
     * logged, and the result is false.
     */
    public boolean setLocation(int[] p) {
        boolean result = false;
        try
        {
            result = mMap.setLocation(p[0], p[1], false);
        }
        catch (Exception ex)
        {
            Log.logError("0060 Set Location falied", ex);
        }
        return result;
    }
    
    /**
     * Reads the height from the elevation map that openMap looks up once. Without that map, or
     * when the lookup fails, the altitude is 0.
     */
    public int getAltitude(Coordinate c)
    {
        try

        {
            if (mElevation != null)
            {
                return mElevation.getAltitude(c);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the location set with the setLocation-method while the reticle
     * is enabled, otherwise the current location of the map.
     * 
     * @see fendelor.apps.common.IMap#getLocation()
     */
    public Coordinate getLocation()
    {
        if (mMap != null)
        {
            Coordinate p = mMap.getLocation();
            // overwrite the set location unless the reticle is enabled
            if (!mReticle.isEnabled() && p != null && p.isValid())
            {
                mCurrentPoint = p;
            }
        }
        return mCurrentPoint;
    }

    /**
     * The options menu follows the rectangle's state, so it is offered exactly while the rectangle
     * is shown.
     */
    public void enableRect(boolean enable)
    {
        mRect.setEnabled(enable);
        mGui.setOptionsMenu(enable);
        
    }

    /**
     * An oversized rectangle is switched off after the alert, so the method then reports false.
     */
    public boolean hasRect()
    {
        if (mRect.isAreaTooBig())
        {
            AlertBox.showInfo2("Info - ", "Download-Bereich für Serverkapazität zu groß (max 50x50km)!");
            mRect.setEnabled(false);
        }
        return mRect.isEnabled();
    }

    public Coordinate[] getRectLocation()
    {
        return new Coordinate[] { mRect.getTopLeft(), mRect.getBottomRight() };
    }
    
    /**
     * Fills and returns the shared mXYPos buffer with the map's current pixel position.
     */
    public int[] getLocationPixel() {
        mXYPos[0] = mMap.getXLocation();
        mXYPos[1] = mMap.getYLocation();
        return mXYPos;
    }

    public boolean hasValidLocation()
    {
        return mValidDataExists;
    }
    
    /**
     * Last out-of-map state shown in the info pane. It lets setGpsOutOfMap change the text only on
     * a transition.
     */
    private boolean mGpsOutOfRangeSet = false;
    /**
     * Set during openMap and setTrackInternal, so locationUpdated returns early while the map or
     * track is being replaced.
     */
    private boolean mNoLocUpdate;

    /**
     * Outside the map with satellite mode on, every call starts a search for a map covering c;
     * inside, the candidate list is dropped so the next search reloads it. The info pane text
     * changes only when the state flips, so repeated fixes outside the map do not rewrite it.
     */
    public void setGpsOutOfMap(boolean outOfMap, Coordinate c)
    {
        if (outOfMap)
        {
            if ( mGui.isSatelliteEnabled())
            {
                // a thread starts only once: each search gets a new one
                if (mNextMap.getState() != Thread.State.NEW)
                    mNextMap = new NextMap();
                // Location and the reload flag must be set before start, because runProtected
                // reads them on the new thread.
                mNextMap.mLocation = c;
                mNextMap.mMapInit = true;
                mNextMap.start();
            }
        }
        else
        {
            mNextMap.mMaps = null;
        }

        if (mGpsOutOfRangeSet != outOfMap)
        {
            if (outOfMap)
            {
                mGui.setInfoPaneText("GPS Position außerhalb der Karte!", 1);
            }
            else
            {
                mGui.setInfoPaneText(null, 1);
            }
            mGpsOutOfRangeSet = outOfMap;
        }
    }

    /**
     * Lets only one setLocationAnimated or moveAnimated animation run at a time. The animation's
     * release clears it.
     */
    private boolean mInSetLocationAnimation = false;
    /**
     * Set by a long drag or by a reticle toggle; the next single release is then handled as the
     * end of a pan and clears it.
     */
    private boolean mIgnoreReleased;
    /**
     * Set by two-finger events and cleared by a single-finger press. It keeps the release that
     * ends a pinch from switching the reticle off.
     */
    private boolean mIgnoreReleased2;
    
    /**
     * Handles a GPS callback. A fix inside the open map is remembered first; then, under the
     * mThCounter guard, the code reacts to the provider state. Only one call gets past the guard
     * at a time; a concurrent call returns at once instead of queuing. A closed layer with no
     * pending open or track change only clears the out-of-map message.
     */
    public void locationUpdated(LocationProvider provider, ILocation gps_information)
    {
        if (provider == null)
        {
            return;
        }
        boolean validData = true;
        int providerState = provider.getState();

        Coordinate point = null;
        if (gps_information != null)
        {
            point = gps_information.getLocation();
        }
        // xy stays null when closed, when there is no fix or when the fix lies outside mDesc; that
        // is what makes validData false.
        int[] xy = getValidPosition(point);
        if (xy == null)
        {
            validData = false;
        }

        if (validData)
        { // update last Coordinate
            mCurrentPoint = point;
        }
        // Entered while open, or while an open or track change is pending. In the pending case the
        // check below returns at once because mNoLocUpdate is set.
        if (mNoLocUpdate || !mClosed){
            synchronized (this)
            {
                if (mThCounter > 0 || mMap == null || mClosed || mNoLocUpdate )
                {
                    return;
                }
                mThCounter++;
            }
    
            try
            {            
                // TEMPORARILY_UNAVAILABLE only drops validity. OUT_OF_SERVICE also switches the
                // reticle off, resets the compass, redraws and forgets the candidate maps.
                // AVAILABLE evaluates the new fix.
                switch (providerState)
                {
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    setGpsOutOfMap(false, null);
                    mValidDataExists = false;
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    setGpsOutOfMap(false, null);
                    mValidDataExists = false;
                    mPreReticleState = false;
                    if (mReticle != null)
                    {
                        mReticle.setEnabled(false);
                    }
                    Compass.setOrientation(0);
                    mMap.update();
                    mNextMap.mMaps = null;
                    break;
                case LocationProvider.AVAILABLE:
                    if (point == null)
                    {
                        break;
                    }
                    // The previous validity is kept so that only transitions switch the reticle.
                    boolean preValidDataExists = mValidDataExists;
                    mValidDataExists = validData;
    
                    boolean sat_enabled = mGui.isSatelliteEnabled();

                    if (!mValidDataExists)
                    { // if location is not inside the map
                        setGpsOutOfMap(true, point);
                    }
                    else
                    {
                        setGpsOutOfMap(false, point);
                    }

                    if (mMap.isBlockingMode() && mMap.isLoading())
                    {
                        // In this case animation is pending...
                        // Restore the previous validity state, so that the
                        // reticle (if necessary) gets
                        // disabled at the next update....
                        if (preValidDataExists != mValidDataExists)
                        {
                            mValidDataExists = preValidDataExists;
                        }
                        break;
                    }

                    // For example, a fix that moves from outside to inside with satellite mode on
                    // gives false then true and switches the reticle on. A fix that moves out
                    // clears mPreReticleState instead.
                    if (preValidDataExists != mValidDataExists)
                    {
                        if (mValidDataExists)
                        { 
                            // location became valid: enable the reticle if satellite mode is on
                            if (sat_enabled && mReticle != null)
                            {
                                mReticle.setEnabled(true);
                            }
                        }
                        else
                        {
                            mPreReticleState = false;
                        }
                    }

                    // Outside the map the reticle and rotation are reset on every fix, not only on
                    // the transition.
                    if (!mValidDataExists)
                    {
                        if (mReticle != null)
                        {
                            mReticle.setEnabled(false);
                        }
                        Compass.setOrientation(0);
                        mMap.update();
                    }
                    
                    if (xy != null && mReticle.isEnabled())
                    { 
                        // this is only done if reticle is enabled and only then
                        // the location data exists to be precisely on the corresponding map.
                        setLocation(xy, point);
                        GuiLayer.mPos.setFlag(2);
                    }
                }
            }
            finally
            {
                // Runs even when a branch throws, so the counter returns to 0 and notify wakes a
                // thread waiting in close or setTrackInternal.
                synchronized (this)
                {
                    mThCounter--;
                    notify();
                }
            }
        }
        else
        {
            setGpsOutOfMap(false, null);
        }
    }
    
    public int getPriority()
    {
        return 0;
    }
    
    public void setTrackEditable(boolean e)
    {

    }
    
    
    public void setMode(int mode, int value)
    {

    }
    
    public int getMode(int mode)
    {
        return 0;
    }
    
    public boolean openPerspective()
    {
        return false;
    }

    public boolean closePerspective()
    {
        return false;
    }
    

    /**
     * A null track point passes pixel 0,0 to the map.
     */
    public void setAirway(TrackPoint tp, boolean airway)
    {
        if (tp == null)
        {
            setAirway(0, 0, airway);
            return;
        }
        setAirway(tp.mPixelPosX, tp.mPixelPosY, airway);
    }
    
    public boolean isReticleEnabled()
    {
        return mReticle != null ? mReticle.isEnabled() : false;
    }
    
    public void setAirway(int x, int y, boolean airway)
    {
        if (mMap != null)
        {
            mMap.setAirway(x, y, airway);
        }
        
    }
    
    public void editTrack(Track track)
    {
        setTrackInternal(track, false, true);
    }

    public void setTrack(Track track)
    {
        setTrackInternal(track, false, false);
    }

    public boolean isTrackEditable()
    {
        return mTrack != null && mTrack.isEditable();
    }

    /**
     * With save set, the edited track is written on a separate thread. A named hand-made track
     * first gets an altitude for every point from getAltitude, which is 0 without elevation data.
     * The calling thread does not wait: it ends editing, resets the pointer and index and forces
     * the points of interest to reload while the save may still be running.
     */
    public void saveTrack(boolean save)
    {
        if (mTrack != null)
        {
            
            if (save && mTrack.isEditable())
            {
                new ThreadLight("")
                {
                    public void runProtected() throws Exception
                    {
                        Track t = mTrack.getTrack();
                        String name = t.getName();
                        // A track without a name is not written; editing still ends below.
                        if (name != null)
                        {
                            mTrack.resetStartEndInfo();
                            if (t.mHandMade)
                            {
                                VectorNS v = t.getTrackPoints();
                                int size = v.size();
                                
                                for (int i = 0; i < size; i++)
                                {
                                    Coordinate c = (Coordinate) v.elementAt(i);
                                    c.setAltitude(getAltitude(c));
                                }
                            }
                            
                            t.save(4);
                            
                            mTrack.setStartEndInfo();
                            
                        }
                    }
                }.start();
            }
            
            mTrack.setEditable(false);
            mTrack.clearPointer();
            mTrack.setCurrentIdx(0);
            if (mTrack.getTrack() != null)
            {
                mTrack.getTrack().initStartEndSegment();
            }
            Application.getInstance().getPois().enforceReloadPois();
        }
        
        
    }
    
    
    /**
     * A single map always reports level 0.
     */
    public int getCurrentMapIdx() {
        return mDescBase instanceof MapAtlas ? ((MapAtlas)mDescBase).getCurrentMapIdx(): 0;
    }

    public MapDescriptor getOpenedMapZoom()
    {
        return mDesc;
    }
    
    public MapDescriptorBase getOpenedMap()
    {
        return mDescBase;
    }
    
    
    

    /**
     * Delayed start with the default period of 25 ms and keyboard mode off.
     */
    protected void startKeyTask(int key, int delay)
    {
        startKeyTask(key, delay, 25);
    }
    
    
    /**
     * Key-repeat variant: it starts at once, repeats every 25 ms and runs in keyboard mode, so run
     * can scroll the map. A task is only created when none is pending, so repeated key events do
     * not stack timers.
     */
    protected void startKeyTask(int key)
    {
        if (mPoiDisplay != null)
        {
            mPoiDisplay.setEnabledAnchor(false);
        }
        if (mKeyTask == null && mKeyTimer != null)
        {
            mKeyTask = new KeyTask(key, 0, 25, true);
        }
    }

    /**
     * Anchor drawing of the points of interest is paused while a task is pending; stopKeyTask
     * turns it back on.
     */
    protected void startKeyTask(int key, int delay, int period)
    {
        if (mPoiDisplay != null)
        {
            mPoiDisplay.setEnabledAnchor(false);
        }
        if (mKeyTask == null && mKeyTimer != null)
        {
            mKeyTask = new KeyTask(key, delay, period);
        }
    }
    
    /**
     * Returns whether the task fired at least once; pointerReleased uses this to tell a completed
     * long press from a short tap. It also clears the map's scroll direction flag and repaints.
     */
    protected boolean stopKeyTask()
    {
        if (mPoiDisplay != null)
        {
            mPoiDisplay.setEnabledAnchor(true);
        }
        boolean run = false;
        if (mKeyTask != null && mKeyTimer != null)
        {
            run = mKeyTask.mRun;
            mKeyTask.cancel();
            mMap.mScrollDirection = false;
            
            mKeyTask = null;
            repaint();
        }
        return run;
    }
    

    /**
     * Test-and-set under this object's monitor: it stores flag and returns the previous value.
     * openMap only proceeds when it receives false.
     */
    protected synchronized boolean lockOpen(boolean flag)
    {
        boolean ret = mDuringOpen;
        mDuringOpen = flag;
        return ret;
    }
    
    
    /**
     * For an atlas with levels and an open map, rebuilds mScales with the getDiff ratio between
     * mDesc and each level; the pinch animation receives this array. A single map, an empty atlas
     * or no open map give null and leave mScales unchanged.
     */
    public float[] getCurrentMapScales()
    {
        if (mDescBase instanceof MapAtlas && mDesc != null)
        {
            MapAtlas a = (MapAtlas) mDescBase;
            Vector maps = a.mMaps;
            int size = maps.size();
            if (size > 0)
            {
                mScales = new float[size];
                for (int i = 0; i < size; i++)
                {
                    MapReference ref = (MapReference) maps.elementAt(i);
                    mScales[i] = (float) mDesc.getDiff(ref.mMap);
                }
                return mScales;
            }
        }
        return null;
    }

    
    public boolean open(MapDescriptorBase descriptor) throws Exception
    {
        return open(descriptor, null);
    }
    
    
    public boolean open(MapDescriptorBase descriptor, Coordinate point) throws Exception
    {
        return open(descriptor, point, false);
    }
    
    
    public boolean open(MapDescriptorBase descriptor, MapDescriptorBase texture, Coordinate point) throws Exception
    {
        return open(descriptor, point, false);
    }

    /**
     * A descriptor whose canOpen returns a non-zero code is rejected with the text it wrote into
     * info; otherwise the map opens at zoom 1.
     */
    public boolean open(MapDescriptorBase descriptor, Coordinate point, boolean intern) throws Exception
    {
        StringBuffer info = new StringBuffer();
        if (descriptor.canOpen(info) != 0)
        {
            throw new Exception(info.toString());
        }
        return openMap(intern, descriptor, point, 1);
    }


    /**
     * Prints each atlas level with its name and file path to standard output. Other descriptors
     * print nothing.
     */
    private void dbgShowMapContents(MapDescriptorBase base)
    {
        if (base instanceof MapAtlas)
        {
            System.out.println("[Map] ");
            if (base == null)
            {
                System.out.println(" null");
            }
            else
            {
                MapAtlas a = (MapAtlas) base;
                if (a.mMaps == null)
                {
                    System.out.println(" mMaps==null");
                }
                else
                {
                    for (int i = 0; i < a.mMaps.size(); i++)
                    {
                        MapReference ref = (MapReference) a.mMaps.elementAt(i);
                        if (ref != null)
                        {
                            System.out.println(" [" + i + "] " + ref.mMapName + " " + ref.mMap.getFilePath());
                        }
                        else
                        {
                            System.out.println(" [" + i + "] null");
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a map. Single MapDescriptor files are handled as well as
     * MapAtlas instances.
     * 
     * @return true if a different map was opened
     */
    public boolean openMap(boolean intern, final MapDescriptorBase descriptor, Coordinate point, int zoom) throws Exception
    {
        // Returns false at once if another open is running. A different descriptor closes the
        // current map, assigns the new descriptors, creates the Map and its panes on first use or
        // swaps the descriptor, positions the view and reapplies track and scale. Reopening the
        // descriptor already shown only moves to point. After the lock is taken, every normal
        // return and the catch clear it again.
        boolean openMap = true;
        if (lockOpen(true))
        {
            return false;
        }
        // A failure before the end releases the open lock and the location updates again.
        try
        {
        // Clears the logo text first; a new logo is set further down once the descriptor is known.
        mMapBg.setLogo(null, null);

        MapDescriptor newMd = null;
        // if we have MapAtlas handling is much different than for MD-files.
        // descrpitor is a MapDescriptorBase!
        // Only MapDescriptor is a MapDescriptor!
        boolean isSameAtlas = false;
        boolean lastStateOfValidDataExists = mValidDataExists;
        MapDescriptorBase n_mdb = mDescBase;
        if (descriptor instanceof MapDescriptor)
        {
            newMd = (MapDescriptor) descriptor;
            // a single map becomes the opened map; a level of the opened atlas keeps the atlas
            if (!(mDescBase instanceof MapAtlas && descriptor.equals(mDescBase.getMapDescriptor())))
                n_mdb = descriptor;
        }
        else if (descriptor instanceof MapAtlas)
        {
            // Atlases are matched by name, so reopening the same atlas keeps the earlier validity
            // of the GPS fix further down.
            if (mDescBase != null && descriptor.getName().equals(mDescBase.getName()))
            {
                isSameAtlas = true;
            }
            if (mCurrentPoint == null && point == null)
            {
                ((MapAtlas) descriptor).setCurrentMapIdx(999999);
            }
            if (!descriptor.equals(mDescBase))
            {
                n_mdb = descriptor;
            }
            // newMd is the level the atlas currently points at. When descriptor equals the opened
            // atlas, that is the opened atlas's level.
            newMd = n_mdb.getMapDescriptor();
        }
        
        // also converting TrackPoints to pixel positions.
        if (point instanceof TrackPoint)
        {
            TrackPoint tp = (TrackPoint) point;
            Track.fillPixelPos(tp, newMd);
        }
        
        Image bgImg = null;
        // mDesc is null after close, so with the usual equals contract the first open after a
        // close always takes this branch.
        if (!newMd.equals(mDesc))
        {
            if (!intern)
            {
                // if we get here if we open a map for the first time!
                
                mScales = null;
                // we need to reset valid data exists, otherwise the reticle
                // is enabled instantly...
                mValidDataExists = false;
                mReticle.setEnabled(false);

            }
            else
            {
                // Internal switches such as zoom steps animate from a snapshot of the current map,
                // but only when the logo pane has an animation and is idle.
                if (mMapBg.mAnimation != null)
                {
                    // For example, a ratio of 2.0 or 0.5 starts the animation, while 1.2 does not.
                    // When no snapshot can be made, the logo shows its map info instead.
                    float scale = (float) mDesc.getDiff(newMd);
                    // only animate noticeable scale changes
                    if ((scale > 1.3f || scale < 0.7f) && !mMapBg.isEnabled() && !mMapBg.mHasAnimation)
                    {
                        Map m = mMap;
                        bgImg = m.getTmpImage(1, true, mMapBg.mAnimation.mImg, false);
                        if (bgImg != null)
                        {
                            // The map stays in open mode until the open has finished further down.
                            m.mOpenMapMode = true;
                            mMapBg.mHasAnimation = true;
                            mMapBg.setCallback(mBgDelay);
                            mMapBg.setAnimation(bgImg, 1.0f, scale);
                            mMapBg.setEnabled(true);
                        }
                        else {
                            mMapBg.setMapInfo(true);
                            mMapBg.setEnabledAnimation(false);
                            repaint();
                        }
                    }
                }
            }
            // Blocks location updates until this open ends, either at the end of the branch or in
            // the catch.
            mNoLocUpdate = true;
            if (!mClosed)
            {
                if (mTrack != null)
                {
                    TrackPoint tp = mTrack.getCurrentPoint();
                    // This prevents to close the Track. We do want to keep
                    // this track, as we want later
                    // just to change the map...
                    // So somebody switches in the map atlas directly, without
                    // close. It is sufficient if
                    // the map closes and change the map descriptor instance.
                    // Then if this recording
                    // is interrupted, but the map view is not closed, the track
                    // is recording in the background
                    if (tp != null && newMd.containsLocation(tp))
                    {
                        close(intern, false);
                    }
                    else
                    {
                        close(intern, true);
                    }
                    
                }
                else
                {
                    close(intern, true);
                }
            }
            // The new descriptors are assigned only after the old map has been closed.
            mDesc = newMd;

            if (n_mdb != null) // do not assign null
                mDescBase = n_mdb;
            

            if (isSameAtlas)
            {
                // same atlas reopened, keep the previous state
                mValidDataExists = lastStateOfValidDataExists;
            }
            

            // For an atlas, the logo shows the map name followed by the current level name.
            MapDescriptor.Details detail = newMd.getDetail();
            MapAtlas a = null; 
            if (mDescBase instanceof MapAtlas)
            {
                a  = (MapAtlas) mDescBase;
                mMapBg.setLogo("l_map.png", detail.mMapName + " "+ a.getCurrentMapName());
            }
            else
            {
                mMapBg.setLogo("l_map.png", detail.mMapName);
            }
            
            // Without a running animation, the logo covers the view while the map loads; it is
            // hidden again below before mClosed is cleared.
            if (bgImg == null)
            {
                mMapBg.setEnabled(true);
                repaint();
            }

            // The Map, TrackPane, TrackDrawingPane and PoiDrawingPane are created only here and
            // together, so code after the first open can rely on all of them.
            Map m = mMap;
            if (m == null)
            {
                m = new Map(newMd, mMapBg)
                {
                    // Ignores every event while the logo animation runs. DRAW repaints, and the
                    // two loading events set or clear the info pane text. The loading text is
                    // painted through immediatelyRepaint, that is at once rather than at the next
                    // queued repaint.
                    public void notify(int info)
                    {
                        if (mMapBg.mHasAnimation)
                        { 
                            // do not wait for key events or any other events
                            // on the map as long as
                            // the animation has not ended yet!!
                            return;
                        }

                        switch (info)
                        {
                        case Map.DRAW:
                            MapLayer2D.this.repaint();
                            break;
                        case Map.DRAW_LOADING_INFO:
                            if (!mClosed)
                            {
                                mGui.setInfoPaneText("Laden...", 1);
                                immediatelyRepaint();
                            }
                            break;
                        case Map.DRAW_NO_LOADING_INFO:
                            if (!mClosed)
                            {
                                mGui.setInfoPaneText(null, 1);
                                MapLayer2D.this.repaint();
                            }
                            break;
                        case Map.NEXT_MAP:
                            synchronized (This)
                            {
                                if (mThCounter <= 1 && 
                                        !mClosed && !mDuringOpen && mReticle.isEnabled())
                                {
                                }
                            }
                            break;
                        }
                    }

                    
                    public void setAnimation(Animation a) {
                        MapLayer2D.this.This.setAnimation(a);
                        
                    }
                    
                };
                mMap = m;
                // Entering edit mode moves the track pointer to the current location and switches
                // the reticle off. The options menu follows the edit state in both directions.
                mTrack = new TrackPane(m, MapSymbols.TRACK_COLOR_REFERENCE)
                {
                    public void setEditable(boolean editable)
                    {
                        super.setEditable(editable);
                        if (editable)
                        {
                            setCurrentLocation(true);
                            mReticle.setEnabled(false);
                        }
                        mGui.setOptionsMenu(editable);
                    }

                    public void setText(String t)
                    {
                        mGui.setInfoPaneText(t, -1);
                    }
                };
                

                // The trace pane's visibility comes from the auto track mode property, read by
                // configureTrackDisplay.
                mTrackDisplay = new TrackDrawingPane(m, MapSymbols.TRACE_COLOR_REFERENCE, true);
                
                configureTrackDisplay();
                mPoiDisplay = new PoiDrawingPane();
                
            }
            else
            {
                // The compass orientation is passed on only while the reticle is on; otherwise the
                // one-argument setMap is used.
                if (isReticleEnabled()) {
                    mMap.setMap(newMd, Compass.getOrientation());   
                } else {
                    mMap.setMap(newMd);
                }
            }
            
            // Only a user open enables the map and satellite mode. Internal opens such as zoom
            // steps or the next-map search keep the current modes.
            if (!intern)
            {
                mMap.setEnabled(true);
                mGui.setSatelliteEnabled(true);
            }
            
            
            
            // Picks the centre in order: the requested point if it is inside the map, then the
            // last known point, then the map centre. For example, a 2000×1500 map without a usable
            // point is centred at 1000,750.
            if (!m.isSingle())
            {
                if (point != null && newMd.containsLocation(point))
                {                      
                    int[] pixel = newMd.toXyPoint(point);
                    // A pixel at or beyond the map's width or height falls back to the centre.
                    if (pixel[0] < newMd.mMapWidth && pixel[1] < newMd.mMapHeight)
                    {
                        boolean blocking = false;
                        // The positioning blocks only for an internal open while the logo has a
                        // scale animation.
                        if (mMapBg.hasScaleAnimation()
                                && (intern))
                        {
                            blocking = true;
                        }
                        m.waitForLocation(pixel[0], pixel[1], blocking);
                        mCurrentPoint = point;
                    }
                    else
                    {
                        m.waitForLocation(newMd.mMapWidth / 2, newMd.mMapHeight / 2);
                    }
                }
                else
                {
                    // otherwise center map...
                    // set center
                    if (mCurrentPoint != null && newMd.containsLocation(mCurrentPoint))
                    {
                        int[] pixel = newMd.toXyPoint(mCurrentPoint);
                        if (pixel[0] < newMd.mMapWidth && pixel[1] < newMd.mMapHeight)
                        {
                            m.waitForLocation(pixel[0], pixel[1]);
                        }
                        else
                        {
                            m.waitForLocation(newMd.mMapWidth / 2, newMd.mMapHeight / 2);
                        }
                    }
                    else
                    {
                        m.waitForLocation(newMd.mMapWidth / 2, newMd.mMapHeight / 2);
                    }
                }

                mMapBg.setEnabledAnimation(false);
                mMapBg.setEnabled(false);
                // mClosed is cleared only after positioning, so input and paint stay in closed
                // mode until the view has a location. setScale then applies zoom to all panes.
                mClosed = false;
                setScale(zoom);
            }
            else
            {
                // Single maps are positioned at the origin and keep their scale.
                mMapBg.setEnabledAnimation(false);
                mMapBg.setEnabled(false);
                m.waitForLocation(0, 0);
                mClosed = false;
            }
            
            
            // Rebinds an existing track to the new descriptor. The pane is switched off for the
            // call and then returned to its previous enabled state.
            if ( mTrack != null && mTrack.getTrack() != null)
            {
                boolean e = mTrack.isEnabled();
                mTrack.setEnabled(false);
                setTrackInternal(mTrack.getTrack(), true, false);
                mTrack.setEnabled(e);
            }

            // The trace and point panes compute pixel positions against mDesc, so they must follow
            // every descriptor change.
            if (mTrackDisplay != null)
            {
                mTrackDisplay.updateMapDescriptor(mDesc);
            }
            
            if (mPoiDisplay != null)
            {
                mPoiDisplay.updateMapDescriptor(mDesc);
            }
            

            
            
            // If the first waypoint lies inside the map and its meta text matches the fixed marker
            // text (case ignored), it becomes the airway target.
            if ( mTrack != null && mTrack.mTrack != null )
            {
                TrackPoint tp;
                tp = mTrack.mTrack.getWayPoint(0);
                if (tp != null && newMd.containsLocation(tp))
                {       
                    String s = tp.getMetaInfoText();
                    
                    if (s.equalsIgnoreCase("Zielpunkt"))
                    {
                        setAirway(tp, true);
                    }
                }
            }
            
             

            // Re-anchoring, ending open mode, resuming location updates and releasing the lock
            // happen last, after the map, panes and track all refer to the new descriptor.
            mPoiDisplay.initAnchor();
            m.mOpenMapMode = false;
            repaint();
            mNoLocUpdate = false;
            lockOpen(false);
            // Only user opens reset the logo animation and rebuild the scale table.
            if (!intern)
            {
                mMapBg.initAnimation();
                getCurrentMapScales();
            }
            
            // The menu counts levels from the other end: for an atlas of 5 levels at index 1 it
            // gets 5 - 1 - 1 = 3.
            if (a != null) {
                mGui.setMenuZoomIdx(a.size() - a.getCurrentMapIdx() - 1);
                mGui.setMap(this, intern);
            }
            
            
            
            // The elevation map is looked up once, taking the first match MapAtlas.getMaps
            // returns; later opens keep it.
            if (mElevation == null) {
                MapDescriptorBase[] maps = MapAtlas.getMaps(131);
                if (maps != null && maps.length > 0) {
                    mElevation = new ElevationMap(maps[0].getMapDescriptor());
                }
            }
            openMap = true;
        }
        
        else
        { // old map is reopened
            // Reopening the same descriptor only moves to point if it lies inside the map, and
            // drops the logo.
            if (point != null && newMd.containsLocation(point))
            {
                mPoiDisplay.initAnchor();
                mMap.setLocation(point);
            }
            mMapBg.setEnabled(false);
            mMapBg.setEnabledAnimation(false);
            lockOpen(false);
            openMap = false;
        }
        }
        catch (Exception e)
        {
            // Resumes location updates and releases the lock before rethrowing, so a failed open
            // does not block later ones.
            mNoLocUpdate = false;
            lockOpen(false);
            throw e;
        }
        return openMap;
    }

    public void close()
    {
        close(true);
    }
    
    /**
     * User close. It cancels the pending key task; the timer stays for the next opened map.
     */
    public void close(boolean closeTrackE)
    {
        // Runs the full user-level close, cancels a pending key task and clears mNoLocUpdate, so
        // location updates resume for the next map.
        close(false, closeTrackE);
        if (mKeyTask != null)
        {
            mKeyTask.cancel();
            mKeyTask = null;
        }
        mNoLocUpdate = false;
        
        
    }

    /**
     * Marks the layer closed first, so new callbacks stop, then waits for a running
     * locationUpdated. It waits up to 40 times 100 ms, about 4 s; wait releases this monitor so
     * the callback's finally block can enter and call notify. On timeout the counter is forced to
     * 0 and an error is logged.
     */
    public synchronized void close(boolean internal, boolean closeTrackE)
    {
        mClosed = true;
        mNextMap.mMaps = null; 

        int timeout = 40;
        while (mThCounter > 0 && timeout > 0)
        { // wait for the locationUpdated callback to finish!
            try
            {
                wait(100);

            }
            catch (InterruptedException e)
            {
            }
            timeout--;
        }

        if (timeout <= 0)
        {
            mThCounter = 0;
            Log.logErrorNoUi("MapCanvas sync. Error!");
        }

        // An internal close only clears the map and mDesc; it keeps mDescBase, the reticle and the
        // track so the next descriptor can take over.
        if (mMap != null)
        {
            mMap.clear();
        }
        mDesc = null;

        if (!internal)
        { // mark map as closed...
            mValidDataExists = false;
            mMapBg.setLogo(null, null);
            mMapBg.setMapInfo(true);
            mMapBg.setEnabled(true);
            if ( mMap != null ){
                mMap.setEnabled(false);
            }
            mReticle.setEnabled(false);
            // With closeTrackE false the track pane stays enabled, which lets openMap keep a track
            // whose current point lies inside the new map.
            if (closeTrackE && mTrack != null  )
            {
                mTrack.setEnabled(false);
            }
            mDescBase = null;
        } 
    }

    /**
     * Paints synchronously through serviceRepaints instead of waiting for the queued repaint.
     */
    private void immediatelyRepaint()
    {
        if (!mInRepaint)
        { // guard against re-entrance
            mInRepaint = true;
            repaint(); // immediate update
            serviceRepaints();
            mInRepaint = false;
        }
    }

    /**
     * Reads the auto track mode property. Mode 0 hides the trace pane, 2 shows it, and 1 shows it
     * only while no track is opened. Other values, or a read that throws, leave it shown.
     */
    private void configureTrackDisplay() {
        boolean spur_enabled = true;
        try {
            int spur_mode = PropertyManagerMe.getInstance().getPropertyInt("auto track mode");
            switch (spur_mode)
            {
            case 0:
                spur_enabled = false;
                break;
            case 1:    
                if (mTrack == null || mTrack.getTrack() == null)
                {
                    spur_enabled = true;
                }
                else
                {
                    spur_enabled=false;
                }
                break;
            case 2:
                spur_enabled = true;
                break;
            }
        }
        catch (Exception e1)
        {
        }
        mTrackDisplay.setEnabled( spur_enabled );
    }
    
    /**
     * Sets the track shown on the map, optionally as editable track.
     */
    protected void setTrackInternal(final Track track, final boolean internal, final boolean editable)
    {
        // Does nothing before the first map exists. While closed, only a null track is applied,
        // which empties and hides the track pane; any other track is ignored.
        if (mMap == null)
        {
            return;
        }
        if ( mClosed ){
            if ( track == null ){
                if ( mTrack != null ){
                    mTrack.setTrack( null );
                    mTrack.setEnabled( false );
                }
            }
            return;
        }
        
        mNoLocUpdate = true;
        // this is necessary because otherwise of fast opening and closing the
        // gps could not enable the reticle while the
        // internal repaint takes place in one thread and in another through
        // gps location updated callback the reticle was accessed
        // or also through the map update process the reticle was accessed!
        synchronized (this)
        { // wait for the locationUpdated callback to finish and limit to about 4
            // sec waiting time, then proceed anyhow...
            int timeout = 40;
            while (mThCounter > 0 && timeout > 0)
            {
                try
                {
                    wait(100);

                }
                catch (InterruptedException e)
                {
                }
                timeout--;
            }

            if (timeout <= 0)
            {
                mThCounter = 0;
                Log.logErrorNoUi("MapCanvas sync. Error!");
            }
        }
        
        // otherwise setting trace ..

        if (mDesc != null)
        {
            // Binding the track to mDesc before setTrack lets its points get pixel positions for
            // this map.
            if (track != null)
            {
                track.setMapDescriptor(mDesc);
            }
        }
        

        // setTrack reports whether the track was taken. On failure, a user-level call hides an
        // editable or selectable pane and resets the compass when the reticle is off; edit mode
        // always ends.
        if (!mTrack.setTrack (track) ){            
            // track could not be set, so close the track panel...
            if ( !internal){
                if (mTrack.isEditable() || mTrack.isSelectable() )
                {
                    mTrack.setEnabled(false);
                    if ( !mReticle.isEnabled() )
                        Compass.setOrientation(0);
                }
            }            
            mTrack.setEditable(false);
            
        } 

        else if (mDesc != null && track != null && track.getTrackPointCount() > 0 )
        {           
            // When mDesc.containsLocation accepts the track's points, the UI changes run through
            // Executor. A user-level call switches off satellite mode and the reticle, then
            // chooses edit mode, selection for a single point with meta info, or plain view.
            if (mDesc.containsLocation(track.getTrackPoints()) ){
                Executor.exec(new Runnable()
                {
                    public void run()  
                    {                        
                            if (!internal) {
                                mGui.setSatelliteEnabled(false);
                                mReticle.setEnabled(false);
                                mTrack.setSelectable(false);                                
                                String info = track.getTrackPoint(0).getMetaInfoItem(0);
                                if (editable)
                                {
                                    mTrack.setEditable(true);
                                }
                                else if (track.isSinglePoint() && info != null)
                                { // for airway markers
                                    mTrack.setSelectable(true);                                                                
                                }
                                else{
                                    if (!mReticle.isEnabled()){
                                        Compass.setOrientation(0);
                                    }
                                    
                                }
                                mTrack.setEnabled(true);
                            }
                            mTrack.initAnchor();
                            repaint();                                
                    }
                });
            } 
        }

        if (track != null && track.isSinglePoint())
        {
            // preset to display by default the start point of an airway
            // segment only!
            mPoiDisplay.mCurrentNaviPointIdx = 0;
        }
        // Track changes can change which points of interest apply, so they are reloaded each time.
        Application.getInstance().getPois().enforceReloadPois();
        mNoLocUpdate = false;
        configureTrackDisplay();
        
    }

    public boolean hasErrDistance()
    {
        return mTrack != null ? mTrack.hasErrDistance() : false;
    }
    
    public int getId()
    {
        return 0 ;
    }

    /**
     * Resizes the logo and the open map. A map that rejects the new size is closed, an alert is
     * shown and the exception is rethrown. Without an open map only the shared adapter size is
     * updated.
     */
    public void initSize() {
        super.initSize();
        int w = getWidth();
        int h = getHeight();
        
        mMapBg.initSize(w, h);
        if ( mMap != null && !mClosed ){
            try
            {
                mMap.initSize(w,h);
            }
            catch (IllegalArgumentException ex) {
                close();
                repaint();
                AlertBox.showInfoExit("Display", "Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
                throw ex;
            }
        } else {
            MapComponentAdapter.init(w, h, null);
        }
    }
    
    /**
     * Ignored while another location animation runs. Each frame moves from the start position
     * toward dest, with the offset divided by the scale before applying progress. For example,
     * from px 100 to dest_x 300 at scale 2, (300 - 100) / 2 = 100, so at a progress of 0.5 the map
     * is at x 150.
     */
    public void setLocationAnimated(final int dest_x, final int dest_y)
    {
        if ( !mInSetLocationAnimation ){
            mInSetLocationAnimation = true;
            final int px = mMap.getXLocation();
            final int py = mMap.getYLocation();
            
            final int scale = getScale();
            final Map map = mMap;
            
            mPoiDisplay.setEnabledAnchor(false);
            
            final Animation animation = new Animation(0, 0, 0, 0, 40, 600, 2, true) { 
                public void draw(Graphics g) throws Exception
                {
                    double prog = getProgressCos();
                    int cur_x = (int)((dest_x - px) / scale * prog) + px;
                    int cur_y = (int)((dest_y - py) / scale * prog) + py;
                    map.setLocation(cur_x, cur_y);
                    This.paint(g);
                }
                
                // Ending the animation allows the next one and turns anchor drawing back on.
                public Runnable release()
                {
                    Runnable r = super.release();
                    mInSetLocationAnimation = false;
                    mPoiDisplay.setEnabledAnchor(true);
                    return r;
                } 
                
            };
            this.setAnimation( (animation));
        }
    }
    
    
    
    /**
     * Flings the view after a pan. The dominant axis is the one with the larger squared delta. The
     * start speed is 70 % of that axis's pointer speed divided by the map scale, and any value
     * above 2 becomes 2 divided by the scale. For example, xs 1 at scale 2 gives 0.35, while xs 4
     * gives 2.8, which is over 2, so the speed is 2 / 2 = 1.
     */
    public void moveAnimated(final float dx, final float dy, float xs, float ys)
    {
        if ( !mInSetLocationAnimation ){
            mInSetLocationAnimation = true;
            
            mPoiDisplay.setEnabledAnchor(false);
            
            boolean horizontal = (dx*dx > dy*dy);
            
            
            float startSpeed = ((horizontal) ? xs * 0.7f : ys * 0.7f);
            
            if (startSpeed > 2.0f){
                startSpeed = 2.0f/mMap.getScale();
            } else {
                startSpeed =(horizontal) ? 0.7f * xs /mMap.getScale() : 0.7f * ys/mMap.getScale();
            }
            
            
            final int px = mMap.getXLocation();
            final int py = mMap.getYLocation();
            
            // Backdating the start by 30 means the first frame already has an elapsed time of
            // about 30.
            final long startTime = Animation.time() - 30;

            final float speed = startSpeed;
            
            final boolean horizontalMove = horizontal;
           
            final Animation animation= new Animation(0, 0, 0, 0, 30, 600, 2, true) { 
                float lastD;
                public void draw(Graphics g) throws Exception
                {
                    float t = Animation.time() - startTime;
                   
                    //force the map to stop at correct position
                    float a = - 0.002f;
                    
                    
                    // Distance follows d = speed·t − 0.001·t². It grows until t = speed / 0.002
                    // and then shrinks, and the first shrinking frame stops the animation. For
                    // example, speed 0.5 peaks at t 250 with d = 125 − 62.5 = 62.5 pixels.
                    float d = speed * t + a * (t * t / 2.0f);
                    
                    if (d < lastD){
            
                        stopRendering();
                        This.paint(g);
                    } else {
                        lastD = d;
                        if ( horizontalMove )
                        {
                            // The minor axis follows the slope of the drag. A positive drag on the
                            // dominant axis subtracts from the start position, so the view
                            // position moves against the drag direction.
                            float k = ( dy ) / ( dx ); 
                            float x = d;
                            float y = k * x;
             
                            if ( dx > 0.0f )
                            {
                                mMap.setLocation((int)-x + px, (int)-y + py, false);
                            }
                            else
                            {
                                mMap.setLocation((int)x + px, (int)y + py, false);
                            }
                        }
                        else
                        {
                            float k = dx/dy;
                            float y = d;
                            float x = k * y;
                
                            if ( dy > 0.0f ) 
                            {
                                mMap.setLocation((int)-x + px, (int)-y + py, false );
                            }
                            else
                            {
                                mMap.setLocation((int)x  + px, (int)y + py, false);
                            }
                        }
                        This.paint(g);
                    }
                    
                }
                public Runnable release()
                {
                    Runnable r = super.release();
                    mInSetLocationAnimation = false;
                    mPoiDisplay.setEnabledAnchor(true);
                    return r;
                }  
            };
            
            mMap.setAnimation(animation);
        }
    }
    
    
    
    
    /**
     * True only when both axis differences are strictly below threshold. With 40, a press at
     * 100,100 and a release at 130,90 qualify; a release at 140,100 does not.
     */
    private boolean checkPointerDistance(int last_posX, int last_posY, int x, int y, int threshold)  
    {
        return 
        (Math.abs(last_posX - x ) < threshold) &&  
        (Math.abs(last_posY - y ) < threshold);
    }
    
    
    /**
     * Closed maps and an edited or selectable track ignore gestures. Otherwise a non-keyboard task
     * starts after 750 ms: a FIRE gesture runs once and can switch the reticle on, and other
     * gestures repeat but only switch it off.
     */
    public boolean pointerGesture(int gesture)
    {
        if (mClosed || mTrack.isEditable() || mTrack.isSelectable())
        {  return false;
        }
        startKeyTask(gesture, 750);
        return true;
    }
    
    /**
     * The rectangle sees every press; the track gets it only when the map accepted the press and
     * the track is being edited.
     */
    public boolean pointerPressed(int x, int y) {

        if (mClosed)
        {
            return false;
        }
        boolean ret = false;
        mIgnoreReleased2 = false;
        if (mRect.isEnabled())
        {
            mRect.pointerPressed(x, y);
        }
        if (mMap.pointerPressed(x, y))
        {
            if (mTrack.isEnabled() && mTrack.isEditable())
            {
                mTrack.pointerPressed(x, y);
            }
            ret = true;
        }
        return ret;
    }
    
    
    /**
     * Checks, in order: rectangle, end of a pan, track edit, tap, reticle off, plain map release.
     * The info pane location is refreshed and any key task is stopped first; whether that task had
     * fired drives the pan branch.
     */
    public boolean pointerReleased(int x, int y) {
        if (mClosed)
        {
            return false;
        }
        mGui.setInfoPaneLocation(getLocation());

        mPoiDisplay.setEnabledAnchor(true);
        boolean stoped = stopKeyTask();
        if (mRect.isEnabled() && mRect.pointerReleased(x, y))
        {
            return true;
        }
        else if ( !mReticle.isEnabled() && (stoped || mIgnoreReleased)) //panning
        {
            mIgnoreReleased = false;
            // A long press that fired ends quietly. Otherwise, on an unrotated map, a pointer
            // speed above 0.1 on either axis flings the view along the drag vector from the press
            // point.
            if ( !stoped && mMap != null && Compass.getOrientation() == 0  ) 
            {   
                float xs = Math.abs(pointerXSpeed());
                float ys = Math.abs(pointerYSpeed());
                if (xs > 0.1f || ys > 0.1f){
                    float dx =  x - mCanvas.mLastPointerPressedLocationX;
                    float dy =  y - mCanvas.mLastPointerPressedLocationY;
                    moveAnimated(dx,dy,xs,ys);
                }
            }
            return true;
        }
        else if (mTrack.isEnabled() && mTrack.isEditable() )
        {
           
            mTrack.pointerReleased(x, y);
            repaint();
            return true;

        }
        else
        {
            // A release within 40 pixels of the press on both axes counts as a tap.
            if ( checkPointerDistance(mCanvas.mLastPointerPressedLocationX, mCanvas.mLastPointerPressedLocationY, x, y,  40) ) 
            {
                // map the tap into the rotated map view
                int xtmp = x;
                int ytmp = y;
                // Maps the tap into the rotated view. Orientation 3 mirrors both axes, so on a
                // 240×320 view a tap at 40,60 becomes 200,260. Orientations 5 and 6 swap the axes
                // and mirror one of them; other values keep the tap unchanged.
                switch ( Compass.getOrientation() )
                {
                case 3:
                    x = MapComponentAdapter.mWidth-xtmp;
                    y = MapComponentAdapter.mHeight-ytmp;
                    break;
                case 5:
                    x = MapComponentAdapter.mHeight-ytmp;
                    y = xtmp;
                    break;
                case 6:
                    x = ytmp;
                    y = MapComponentAdapter.mWidth-xtmp;
                    break;
                }
                
                
                // A tap on the selected waypoint opens it. Otherwise, with the reticle off and the
                // map unrotated, the map animates to the tap offset by the adapter anchor.
                if ( mPoiDisplay.isWaypointSelectedAndClicked( x, y) )
                {
                    mPoiDisplay.requestShowWaypoint();
                }
                else if ( !mReticle.isEnabled() && mDesc != null )
                {
                    if ( Compass.getOrientation() == 0 )
                    {
                        setLocationAnimated(MapComponentAdapter.getXAnchor() + x, MapComponentAdapter.getYAnchor()  +y);
                    }
                }
                return true;
            }
            else if ( mReticle.isEnabled() && !mIgnoreReleased2)
            {
                 // A release that is not a tap switches the reticle off, unless it ends a
                 // two-finger gesture.
                 enableReticle(false);
            }
            else
            {
                mMap.pointerReleased(x, y);
            }  
            
        }
        mLastReleasedLocation[0] = x;
        mLastReleasedLocation[1] = y;
        
        return false;
    }
    
    /**
     * Pressing with two fingers.
     */
    public boolean pointerPressed(int x1, int y1, int x2, int y2)
    {
        
        if (mClosed) return false;
        
        
        
        
        // Marks the gesture as two-finger, so the release that follows does not switch the reticle
        // off.
        mIgnoreReleased2 = true;
        // The three pane flags are saved, cleared while the pinch is set up and restored below, so
        // the panes end in their previous state.
        boolean poiEnabled =  mPoiDisplay.mEnabled;
        boolean trackEnabled = mTrack.mEnabled;
        boolean trackDisplayEnabled = mTrackDisplay.mEnabled;
        mPoiDisplay.mEnabled = false;
        mTrack.mEnabled = false;
        mTrackDisplay.mEnabled = false;
        
        // A pinch starts only when the logo pane accepts the two points and is not already shown.
        // It takes a snapshot of the map, records the current scale and level, and hands the scale
        // table to the animation.
        if (mMapBg != null && mMapBg.hasPointerDiv(x1, y1, x2, y2) && !mMapBg.isEnabled())
        {
            Image bgImg = mMap.getTmpImage(1, false, mMapBg.mAnimation.mImg, false);
            
            if (mMapBg != null)
            {
                try
                {
                    mMapBg.mHasAnimation = true;
                    mMapBg.setCallback(mBgDelay);
                    
                    float[] sc = getCurrentMapScales();
                    mMapBg.mPreScale = getScale();
                    mMapBg.mMapIdx = getCurrentMapIdx();
    
                    mMapBg.setAnimation(bgImg, sc);
                    mMapBg.setEnabled(true);
                    mMapBg.pointerPressed(x1, y1, x2, y2);
                   
                }
                catch (Exception ex)
                {
                   Log.logError("Fehler ", ex);
                }
            }
        }
        mPoiDisplay.mEnabled = poiEnabled;
        mTrack.mEnabled = trackEnabled;
        mTrackDisplay.mEnabled = trackDisplayEnabled;
        
        return true;
    }
    
    /**
     * Ends any key task and, if the pinch animation is showing, opens the level the logo pane
     * picked; openZoom reads a negative index as a scale.
     */
    public boolean pointerReleased(int x1, int y1, int x2, int y2) {
    
        stopKeyTask();
        mIgnoreReleased2 = true;
        if (mMapBg.isEnabled())
        {
            mMapBg.pointerReleased(x1, y1, x2, y2);
            openZoom(mMapBg.mMapIdx);
        }
        return true;
    }

    /**
     * Dragging with two fingers.
     */
    public boolean pointerDragged(int x1, int y1, int x2, int y2) {
        // Two-finger drags only update the pinch state in the logo pane and mark the gesture as
        // two-finger.
        if (mClosed)
        {
            return false;
        }
        mIgnoreReleased2 = true;
        mMapBg.pointerDragged(x1, y1, x2, y2);
        return true;
    }
    

    /**
     * Ignored while the reticle is on. A drag further than 2500 by MathUtil.calcDis from the press
     * point stops a pending long-press task and marks the next release as the end of a pan.
     */
    public boolean pointerDragged(int x, int y) {
        
        if (mClosed || mReticle.isEnabled())
        {
            return false;
        }
        mPoiDisplay.setEnabledAnchor(false);
        mMap.pointerDragged(x, y);
        if (mTrack.isEnabled() && mTrack.isEditable() )
        {
            mTrack.pointerDragged(x, y);
        }
        else
        {
            if (  2500 < MathUtil.calcDis(mCanvas.mLastPointerPressedLocationX, mCanvas.mLastPointerPressedLocationY, x, y) )
            {
                if (mKeyTask != null)
                {
                    stopKeyTask();
                }
                mIgnoreReleased = true;
            }
        }
        return false;
    }

    /**
     * Switching off clears the position flag, satellite mode and track index; a rotated map plays
     * the rotation cross animation from its orientation and re-anchors. Switching on succeeds only
     * with a fix inside the map and plays a click. Either way the next release is handled as the
     * end of a pan. While open, track selection always ends.
     */
    public void enableReticle(boolean enable)
    {
        if (!mClosed)
        {
            if (mReticle.isEnabled())
            {
                if (!enable)
                {
                    GuiLayer.mPos.clearFlag(2);
                    mReticle.setEnabled(false);
                    mGui.setSatelliteEnabled(false);
                    mTrack.setCurrentIdx(0);
                                     
                    Map m = mMap;
                    int mode = Compass.getOrientation();
                    if ( mode != 0 ){ // reset...
                        
                        MapSymbols.ROT_CROSS.init(mode, 0, m);  
                        setAnimation(MapSymbols.ROT_CROSS);
                               
                    }
                    m.initAnchor();
                }

                mPreReticleState = mReticle.isEnabled();
            }

            else
            {

                boolean fire = enable && mValidDataExists;

                if (fire)
                {
                    GraphicsEx.click();
                    GuiLayer.mPos.setFlag(2);
                    
                }
                mReticle.setEnabled(fire);
                mGui.setSatelliteEnabled(fire);
                mIgnoreReleased = true;
            }

            mTrack.setSelectable(false);
        }
    }


    
    
    
    
    
    /**
     * Requests an asynchronous tile download for atlas level curMapIdx along track, passing true
     * and 3000 to MapLoader.
     */
    private boolean requestDownloadTileds(MapAtlas atlas, final int curMapIdx, Track track)
    {
        return MapLoader.downloadTrackTiledsAsync(atlas, curMapIdx, track, true, 3000);
    }
    
    
    
    /**
     * Below scale 4 in an atlas, steps the atlas index down by one and reopens at the current
     * location. If incCurrentMapIndex(-1) returns false, the pixel scale doubles instead, for
     * example 1 to 2 to 4, after which zoomIn stops. Atlases with bit value 8 in mType first
     * request tiles for the next index.
     */
    public void zoomIn() throws Exception
    {
        final int scale = getScale();
        if (scale < 4 && mDescBase instanceof MapAtlas)
        {
            
            final MapAtlas a = (MapAtlas) mDescBase;
            final int curMapIdx = a.getCurrentMapIdx();
            Log.println("cur "+curMapIdx);
            
            final ThreadLight cmd = new ThreadLight("Open Zoom Map")
            {
                public void runProtected() throws Exception
                {
                    boolean lastMap = !a.incCurrentMapIndex(-1);
                
                    openMap(true, a.getMapDescriptor(), getLocation(), 1);
                    if (lastMap)
                    {
                        setScale(scale*2);
                        repaint();
                    }
                }
            };
            
            if (curMapIdx > 0)
            {
                if ((a.mType & 8) != 0)
                {                   
                    requestDownloadTileds(a, curMapIdx - 1, getTrack());
                }
            }

            // The command is invoked through run rather than start, unlike openZoom.
            cmd.run();
        }
    }
    
    
    
    
    
    /**
     * Halves the pixel scale first, for example 4 to 2 to 1; only at scale 1 does it step the
     * atlas index up by one. With bit value 8 in mType the step needs no check; otherwise
     * Permissions must allow index curMapIdx + 1.
     */
    public void zoomOut() throws Exception
    {
        if (getScale() > 1)
        {
            setScale(getScale()/2);
            repaint();
        }
        else if (mDescBase instanceof MapAtlas)
        {
            MapAtlas a = ((MapAtlas)mDescBase);
            final int curMapIdx = a.getCurrentMapIdx();
            Log.println("cur2 "+curMapIdx);
            if ((a.mType & 8) != 0)
            {
                a.incCurrentMapIndex(1);
                openMap(true, a.getMapDescriptor(), getLocation(), 1);
            }
            else
            {
                if (Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(curMapIdx + 1, true))
                {
                    a.incCurrentMapIndex(1);
                    openMap(true, a.getMapDescriptor(), getLocation(), 1);
                }
            }
        }
    }
    
    /**
     * idx selects an atlas level. A negative idx means level 0 at pixel scale -idx, so -2 opens
     * level 0 at scale 2, and -8 or lower does nothing. Atlases with bit value 8 in mType request
     * tiles for a non-negative target; others refuse a move to a higher index without permission
     * and hide the pinch logo.
     */
    public void openZoom(final int idx)
    {
        if (mDescBase instanceof MapAtlas)
        {
            final MapAtlas a = (MapAtlas) mDescBase;
            final int curMapIdx = a.getCurrentMapIdx();

            final ThreadLight cmd = new ThreadLight()
            {
                public void runProtected() throws Exception
                {
                    int scale = 1;
                    int selected_map_idx = idx;
                    if (selected_map_idx < 0)
                    {
                        scale = selected_map_idx * -1;
                        selected_map_idx = 0;
                    }

                    if (scale < 8)
                    {
                        setScale(scale);

                        if (mDescBase instanceof MapAtlas)
                        {
                            final MapAtlas a = (MapAtlas) mDescBase;
                            final int curMapIdx = a.getCurrentMapIdx();
                            try
                            {

                                // The index is set before the descriptor is read; if the open
                                // throws, the previous index is restored.
                                a.setCurrentMapIdx(selected_map_idx);
                                final MapDescriptor newZoomMap = a.getMapDescriptor();

                                openMap(true, newZoomMap, getLocation(), scale);

                            }
                            catch (Exception e)
                            {
                                Log.logError(StringHelper.replaceVariables("0128 Öffnen der Karte \"@\" aus Atlas fehlgeschlagen!", new String[] { "zoom_" + curMapIdx }), e);
                                a.setCurrentMapIdx(curMapIdx);
                            }

                        }
                    }
                }
            };
            
            if ((a.mType & 8) != 0)
            {
                if (idx >= 0) {
                    requestDownloadTileds(a, idx, getTrack());
                }
            } else {
                if (curMapIdx < idx && !Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(idx, true))
                {
                    mMapBg.setEnabled(false);
                    mMapBg.setEnabledAnimation(false);
                    repaint();
                    return;
                }
            }
            
            cmd.start();
        }
    }
    
    
    public Track getTrack()
    {
        
        return mTrack == null ? null : mTrack.mTrack;
    }
    
    
    /**
     * The track is always stored, but it is bound to the map and shown in the trace pane only
     * while a map is open.
     */
    public void setTrackRecording(Track track)
    {
        mCurrentlyRecordingTrack = track;
        if (mDesc != null && mTrackDisplay != null)
        {
            if (track != null)
            {
                track.setMapDescriptor(mDesc);
            }
            mTrackDisplay.setTrack(track);
            mTrackDisplay.initAnchor();
        }
    }
 

    
    public void paint(Graphics g)
    {
        onPaint(g);
    }
    
    /**
     * While closed, without a map, or during the logo animation, only the logo pane is drawn. An
     * enabled logo is drawn and re-arms mBgDelay to hide it. Otherwise the map is drawn, and
     * overlays follow only when it has a view. The perspective transform is used only at scale 1
     * with PERSPECTIVE_VIEW on.
     */
    public void onPaint(Graphics g)
    {
        try
        {
            if (mClosed || mMap == null || mMapBg.mHasAnimation)
            {
                // paint always background and logo if active....
                mMapBg.draw(g);
                return;
            }
            if (mMapBg.isEnabled())
            {
                mMapBg.draw(g);
                mMapBg.setCallback(mBgDelay);
            }
            else // or map itself
            {
                Map m = mMap;
                int ax = MapComponentAdapter.getXAnchor();
                int ay = MapComponentAdapter.getYAnchor();
                boolean showPers = GuiMaster.PERSPECTIVE_VIEW && getScale() == 1; 
                if ( showPers )
                {
                    GraphicsEx.drawPerspectiveOn(g);
                }
                if ( !m.draw(g) )
                {
                    if (mMapBg.mAnimation != null)
                    {
                        mMapBg.mAnimation.draw(g);
                    }
                    if ( showPers )
                    {
                        GraphicsEx.drawPerspectiveOff(g);
                        
                    }
                }
                if ( m.hasMapView() )
                {
                    boolean trackPointer = false;
                    boolean reticleEnabled = mReticle.isEnabled();
                    boolean trackEnabled = mTrack.isEnabled();
                    if ( trackEnabled ) 
                    {
                        trackPointer = mTrack.draw(g, false, ax, ay);
                    }
                    // The full trace is drawn only while the reticle is on; otherwise only its
                    // last position.
                    if (mTrackDisplay != null && mTrackDisplay.isEnabled())
                    {
                        if (reticleEnabled)
                        {
                            mTrackDisplay.draw(g, false, ax, ay);
                        }
                        else
                        {
                            mTrackDisplay.drawLastPosition(g, ax, ay);
                        }
                    }
                    // Points of interest are hidden while a track is being edited.
                    if (mPoiDisplay != null  && mPoiDisplay.isEnabled() && !mTrack.isEditable() )
                    {
                        mPoiDisplay.draw(g, ax, ay);
                    }
                    
                    // A track pointer can hide the reticle for this frame through mHideReticle.
                    if ( trackPointer){
                        
                        mTrack.drawPosition(g);
                        if ( mTrack.mHideReticle )
                        {
                            reticleEnabled = false;
                        }
                    }
                    if ( reticleEnabled )
                    {
                        // The cast holds because the constructor always creates a ReticlePane.
                        ReticlePane r =  (ReticlePane)mReticle;
                        if ( showPers ){
                            mReticle.setEnabled(true);
                        }
                        if ( trackEnabled && trackPointer ) 
                        {
                            r.drawTrackView(g);
                        }
                        else
                        {
                            r.draw(g);
                        }
                    }

                    if ( mRect.isEnabled() )
                    {
                        mRect.draw(g);
                    }
                        
                    m.drawBorder(g);
                    
                    if ( showPers ) 
                    {
                        GraphicsEx.drawPerspectiveOff(g);
                        
                    }
                    MapComponentAdapter.mIsShown = true;
                }
                else if ( showPers ) 
                {
                    GraphicsEx.drawPerspectiveOff(g);
                    
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            Log.logErrorNoUi("0061 Map paint failed!", e);
        }   
    }

    /**
     * Schedules itself on mKeyTimer from its constructor, so creating one is enough to start it.
     * FIRE, or a period of 0, runs once after the delay; other keys repeat every period ms.
     */
    private class KeyTask extends TimerTask
    {

        int mKey;
        boolean mRun;
        boolean mKeyboard;

        public KeyTask(int key, int delay, int period, boolean keyboard)
        {
            init(key, delay, period);
            mKeyboard  = keyboard;
        }
        public KeyTask(int key, int delay, int period)
        {
            init(key, delay, period);
            
        }

        private void init(int key, int delay, int period)
        {
            mKey = key;
            if (key == Canvas.FIRE || period == 0)
            {
                mKeyTimer.schedule(this, delay);
            }
            else
            {
                mKeyTimer.schedule(this, delay, period);
            }
        }

        /**
         * mRun records that the task fired. FIRE switches the reticle on when it is off and GPS
         * exists. Other keys switch it off, or in keyboard mode scroll the map with keyAction when
         * the map is open, idle and not animating.
         */
        public void run()
        {
            mRun = true;
            if (mKey == Canvas.FIRE)
            {
                if (!mReticle.isEnabled() && Application.getInstance().hasGPS())
                {
                    enableReticle(true);
                }
            }
            else
            {
                if (mReticle.isEnabled())
                {
                    enableReticle(false);
                }
                else if ( mKeyboard && !mClosed && !mMap.isLoading() && !isAnimationRunning())
                {
                    mMap.keyAction(mKey, -1, 12);
                }
            }
        }
    }
    
    public int getLayerZPosition()
    {
        return 0;
    }
    
    
    
    /**
     * Arrow keys start a repeating keyboard task; a task that is already pending is kept.
     */
    public boolean keyRepeated(int keyCode)
    {
        
        
        int action = getGameAction(keyCode);
        switch (action)
        {
        case Canvas.UP:
            startKeyTask(action);
            break;
        case Canvas.LEFT:
            startKeyTask(action);
            break;
        case Canvas.RIGHT:
            startKeyTask(action);
            break;
        case Canvas.DOWN:
            startKeyTask(action);
            break;
        }
        return true;
    }
    
    
    
    public boolean keyReleased(int keyCode)
    {
        stopKeyTask();
        return true;
    }
    

    /**
     * Without a map the key is not handled. While loading or opening, every key is consumed and
     * ignored. FIRE edits the track or opens a waypoint.
     */
    public boolean keyPressed(int keyCode)
    {
        if (mMap == null)
        {
            return false;
        }
        if (mMap.isLoading() || mDuringOpen)
        {
            return true;
        }
        int key = getGameAction(keyCode);

        if (key == Canvas.FIRE)
        {
            if (isTrackEditable())
            {
                mTrack.keyAction(key, keyCode);
                return true;
            } 
            return showWP();
            
        }
        // An opened track takes the arrows in view mode: they step through its waypoints.
        if (mTrack.isEnabled() && !isTrackEditable() && mTrack.keyAction(key, keyCode) != 0)
        {
            return true;
        }

        // A positive id also refreshes the info pane and switches the reticle off. 0 is consumed
        // without that, and a negative id leaves the key unconsumed.
        int id = mMap.keyAction(key, keyCode);
        if (id > 0)
        {
            mGui.setInfoPaneLocation(getLocation());
            enableReticle(false);
           
        }
        if (id > -1)
		{
            return true;
        }

        return false;
    }
    
    public boolean showWP() // shows waypoint on map if in one
    {
        // FIRE on an opened track opens the document of its current waypoint.
        if (mTrack != null && mTrack.isEnabled() && !isTrackEditable() && mTrack.keyAction(Canvas.FIRE, 0) != 0)
        {
            return true;
        }
        // Otherwise the point pane decides; with no enabled point pane the key is not consumed.
        return mPoiDisplay != null && mPoiDisplay.isEnabled() ? mPoiDisplay.requestShowWaypoint() : false; 
    }
    
    
    public int getScale()
    {
        return mMap != null ? mMap.getScale() : 1;
    }
    
    /**
     * Pushes the scale to the GUI and to every pane. It needs the panes that openMap creates
     * together with the Map, which are null before the first open.
     */
    public void setScale(int scale)
    {
        mGui.setScale(scale);
        mMap.setScale(scale);
        mTrack.setScale(scale);
        mTrackDisplay.setScale(scale);
        mPoiDisplay.setScale(scale);
        mReticle.setScale(scale);
        mRect.setScale(scale);
    }
    
    private ElevationMap mElevation;
    
    
    
    /**
     * Callback given to the logo pane. It hides the logo once its delay or animation ends and
     * repaints.
     */
    Runnable mBgDelay = new Runnable()
    {
        public void run()
        {
            if (mMapBg.isEnabled())
            {
                mMapBg.setEnabled(false);
            }
            repaint();
        }
    };
    
    public int getCurrentTrackPointIdx()
    {
        return mTrack != null ? mTrack.getCurrentIdx() : -1;
    }

    /**
     * Performs a user-level close if still open, then cancels the key timer for good.
     */
    public void finalizes()
    {
        if (!mClosed)
        {
            mClosed = true;
            close();
            repaint();
        }
        if (mKeyTimer != null)
        {
            mKeyTimer.cancel();
            mKeyTask = null;
        }
    }
    
    public void finalize() throws Throwable
    {
        super.finalize();
        finalizes();
    }
    

    /**
     * Background search for another map containing the GPS position. setGpsOutOfMap sets mLocation
     * and mMapInit before start, and clears mMaps when GPS comes back inside.
     */
    private class NextMap extends ThreadLight
    {

        public Coordinate mLocation;
        public MapDescriptorBase[] mMaps;
        public boolean mMapInit;

        public void runProtected() throws Exception
        {
            // The candidate list is loaded when mMapInit is set, which setGpsOutOfMap does before
            // every start.
            if (mMapInit)
            {
                mMaps = MapAtlas.getMaps(3);
                mMapInit = false;
            }
            final MapDescriptorBase newMap = MapAtlas.findNextMap(mDesc, mMap.getLocation(), mMaps);

            // Opens the found map as an internal open only when canOpen(null) returns 0. While
            // another open runs, openMap's lock makes this call return without effect.
            if (mLocation != null && newMap != null && newMap.canOpen(null) == 0)
            {
                open(newMap, mLocation, true);
            }
        }
    }

}
