/*
 * Hosts a native 3D terrain map (a GLMap backed by the "map3d" library) as a canvas layer and
 * implements the app's map interface on top of it. showDisplayable starts init3D, which loads the
 * library in the background and then builds the GLMap on the UI thread. That GLMap's callbacks
 * route elevation tile requests to an ElevationMap and texture tile requests to a TextureMap.
 * open() sets the elevation and atlas descriptors, then waits in the background for the native
 * view before pushing the current track and location into it. Touch, accelerometer and
 * orientation-sensor input are forwarded to the native map. Most native calls are gated by
 * isCreated(), and hiding the layer schedules a full close() ten minutes later unless it is shown
 * again first.
 */
package fendelor.map;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.IGui;
import fendelor.apps.common.IMap;
import fendelor.apps.common.Permissions;
import fendelor.gui.AlertBox;
import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.gui.LayerCanvas;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.AccelerometerListener;
import fendelor.util.AccelerometerManager;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.UITask;
import fendelor.util.VectorNS;

public class MapLayer3D extends CanvasLayer implements IMapLayer, IMap, AccelerometerListener, SensorEventListener {

	/**
	 * Texture tile source, created on the first open() with a MapAtlas; it stays null without one,
	 * which is why every GLMap texture callback checks it.
	 */
	private TextureMap mTex;
	/**
	 * Set once createNewView has built the GLMap, and cleared by cleanGL and close; the native
	 * side may still be unready while this is true.
	 */
	public boolean mHasView;
	private boolean mHasInit3D;
	private float mPreviousX;
	private float mPreviousY;
	private int[] mLastReleasedLocation = new int[2];
	/**
	 * Static, so all instances share it; hL uses it to show the demo hint only on every third
	 * denied check.
	 */
	private static int cnt_msg = 0;
	private IrrlichtEvent mLastEvent = new IrrlichtEvent();
	/**
	 * Holds only value 0 or 1 from setMode(1, value); getMode(1) reports it.
	 */
	private int mAccelMode = 0;
	/**
	 * Index 0 selects atlas zoom 1 and any other index selects zoom 2, both in open() and
	 * openZoom().
	 */
	private int mZoomIdx = 0;
	/**
	 * Remembered so that resume() can re-register the orientation listener after pause() dropped
	 * it.
	 */
	private boolean mCompassMode = false;
	private static final float TOUCH_SCALE_FACTOR = 180.0f / 320;
	private ElevationMap mLoader;
	public boolean mHasReticle;
	protected MapDescriptor mDesc;
	protected MapDescriptorBase mDescBase;
	protected MapDescriptorBase mTexDescBase;
	protected Coordinate mFirstPoint;
	protected Coordinate mCurrentPoint;
	protected GLMap mMap;
	private SensorManager mSensorManager;
	protected int mWidth, mHeight;
	/**
	 * The timer is created only in init3D when mMap is null, and close() cancels and nulls it;
	 * until init3D runs again, hiding schedules no cleanup.
	 */
	private TimerTask mCleanUpTask;
	private Timer mCleanUpTimer;
	
	/**
	 * Last altitude forwarded to the GUI, so repeated native reports of the same value are not
	 * passed on.
	 */
	private int mAlt;
	/**
	 * Reused by every getLocationPixel call, so callers share one array whose values the next call
	 * overwrites.
	 */
	private int[] mXYPos = new int [2];
	private boolean mInitMap = false;
	public float mAccelX = 0;
	public float mAccelY = 0;
	public float mAccelZ = 0;
	public int mAzimuth = 0;
	
	/**
	 * Pixel position computed by mDesc.toXyPoint during the last successful
	 * setLocation(Coordinate).
	 */
	protected int mLocationX, mLocationY, mYHeaderOffset;
	protected Track mTrack;
	private IGui mGui;
	private LayerCanvas mCanvas;

	
	public MapLayer3D(IGui gui) {	
		mGui = gui;
		mCanvas =  GuiMaster.getInstance().mLayerCanvas;
	}
	
	/**
	 * The background step loads the native library only while mMap is null, i.e. on first use or
	 * after close(). The UI step then sizes the view to the layer and adds the layer, and if
	 * createNewView throws, the error is logged without UI.
	 */
	public void init3D() {
			Executor.exec(new UITask() {	
				@Override
				public void init() throws Exception {
					if(mMap == null) {
						mCleanUpTimer = new Timer();
						System.loadLibrary("map3d");
					}

				}
				@Override
				public void show() {
					if(mErr == null) {
						try {
							createNewView(getWidth(), getHeight());
							addThisLayer();
						} catch (Exception ex) {
							mHasInit3D = false;
							Log.logErrorNoUi("createNewView", ex);
						}
					} else {
						Log.logError("Error!", mErr);
					}
				}
			}, 123);
	}
	
	@Override
	public Object getNativeLayer() {
		return mMap;
	}
	
	/**
	 * Unlike close(), this keeps the mMap reference and does not wait for native destruction.
	 */
	public void cleanGL() {
		mHasView = false;
		mMap.close();
	}
	
	/**
	 * If a view exists but the native side has not reported creation yet, nothing is started.
	 * Cancelling the pending cleanup lets a layer hidden for less than ten minutes keep its GL
	 * state.
	 */
	@Override
	public void showDisplayable() {
		if(isCreated())
			resume();
		else if(!mHasView)
			init3D();
		
		if(mCleanUpTask != null)
			mCleanUpTask.cancel();
	}
	
	/**
	 * The delay is 10 * 60 * 1000 = 600000 ms, i.e. ten minutes. If this runs after close(), the
	 * timer is null and no cleanup is scheduled.
	 */
	@Override
	public void hideDisplayable() {
		pause();
		mCleanUpTask = new TimerTask() {
			@Override
			public void run() {
				close();
			}
		};
		if(mCleanUpTimer != null)
			mCleanUpTimer.schedule(mCleanUpTask, 10 * 60 * 1000);
	}
	
	/**
	 * Three cases: an already created map is resumed; a view that exists but is not yet created
	 * only gets its size updated; otherwise a new GLMap is built.
	 */
	public void createNewView(int w, int h) {
		mWidth = w;
		mHeight = h;
		
		if(isCreated()) {
			mMap.resume();
		} else if(!mHasView) {
			final MapLayer3D layer = this;
			
			mMap = new GLMap(this) {
				@Override
				public void breakTile(String fn) {
					layer.breakTile(fn);
				}
				
				@Override
				public String requestTile(int x, int y, long context) {
					return layer.requestTile(x, y, context);
				}
				
				// Native texture levels are relative, so z is offset by mBestDescLevel before
				// reaching the TextureMap; requestTexTile uses the same offset.
				@Override
				public void breakTexTile(int x, int y, int z) {
					if(mTex != null)
					mTex.breakTile(x, y, z + mMap.mBestDescLevel);
				}
				
				@Override
				public void requestTexTile(int x, int y, int z) {
					if(mTex != null)
					mTex.requestTile(x, y, z + mMap.mBestDescLevel);
				}

				@Override
				public TextureMap.MapTile removeLastTile() {
					return mTex != null ? mTex.removeLastTile() : null;
				}

				@Override
				public float [] toCoordinate(int x, int y, int z) {
					if(mTex != null) {
						Coordinate c = mTex.toCoordinate(x, y, mMap.mBestDescLevel);
						if (c != null)
							return new float [] { (float)c.getLatitude(), (float)c.getLongitude() };
					}
					return null;
				}

				@Override
				public int [] toPixel(float lat, float lon, int z) {
					return mTex != null ?  mTex.toPixel(lat, lon, mMap.mBestDescLevel) : null;
				}
				
				@Override
				public boolean hL(int license_id) {
					return layer.hL(license_id);
				}
				
				@Override
				public void setAltitudeTxt(int alt) {
					if(mAlt != alt){
						setAlt(alt);
						mAlt = alt;
					}
				}
				
				@Override
				public void dbgLog(String strlog) { Log.println(strlog); }

				@Override
				public byte[] getIcon(String name) {
					byte[] iconBytes = null;
					try { iconBytes = Icons.getIconBytes(name, true); } 
					catch (Exception ex) { Log.logErrorNoUi("load byte icon faild", ex); }
					return iconBytes;
				}
			};
						
			// Sensor setup runs only once per layer; accelerometer listening starts only on
			// supported devices, while the sensor manager is kept for the compass.
			if(mSensorManager == null) {
				if (AccelerometerManager.isSupported(MIDlet.getContext()))
					AccelerometerManager.startListening(this, MIDlet.getContext());
				mSensorManager = (SensorManager)(MIDlet.getContext().getSystemService(MIDlet.getContext().SENSOR_SERVICE));
			}
			
			mHasView = true;
		}
	}
	
	@Override
	public void enableReticle(boolean enable) {
		mHasReticle = enable;
		
		// Enabling re-applies the current point, and disabling clears flag 2 on GuiLayer.mPos, as
		// a pointer release also does.
		if(enable) setLocation(mCurrentPoint);
		else GuiLayer.mPos.clearFlag(2);
	}
	
	@Override
	public boolean isReticleEnabled() {
		return mHasReticle;
	}
	
	@Override
	public boolean hasValidLocation() {
		return true;
	}
	
	@Override
	public boolean hasRect() {
		return false;
	}
	
	@Override
	public void enableRect(boolean enable) {}
	
	@Override
	public MapDescriptorBase[] getOpenedMaps() {
		// Always two entries; the second is null until an atlas has been opened.
		return new MapDescriptorBase[] { mDesc, mTexDescBase };
	}
	
	@Override
	public Coordinate[] getRectLocation() {
		return null;
	}
	
	@Override
	public int getAltitude(Coordinate c) {
		try{
			if(mLoader != null) 
				return mLoader.getAltitude(c);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public Coordinate getLocation() {
		if(mDesc != null && mMap != null) {
			Coordinate c = new Coordinate(mMap.nativeGetLocationLat(), mMap.nativeGetLocationLon(), 0.0f);
			if(c != null && c.isValid()) 
				mCurrentPoint = c;
		}
		
		return mCurrentPoint;
	}
	
	@Override
	public int[] setLocation(Coordinate point) {
		try {
			if (mDesc != null) {
				if (point != null) {
					if (mFirstPoint == null)
						mFirstPoint = point;
					mCurrentPoint = point;
					int[] is = mDesc.toXyPoint(point);
					if(isCreated())
						mMap.nativeSetLocationLatLon((float)point.getLatitude(), (float)point.getLongitude());
					mLocationX = is[0];
					mLocationY = is[1];
					return is;
				} else {
					Coordinate location = getLocation();
					if (location != null)
						setLocation(location);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true even when the map is not open and nothing was set.
	 */
	public boolean setLocation(int x, int y) throws Exception {
		if(isOpen())
			mMap.nativeSetLocation(x, y);

		return true;
	}

	@Override
	public int[] getLocationPixel() {
		mXYPos[0] = getXLocation();
		mXYPos[1] = getYLocation();
		
		return mXYPos;
	}
	
	public int getXLocation() {
		return isOpen() ? mMap.nativeGetXLocation() : 0;
	}
	
	public int getYLocation() {
		return isOpen() ? mMap.nativeGetYLocation() : 0;
	}
	
	@Override
	public void setAirway(TrackPoint tp, boolean a) {}
	
	@Override
	public void setScale(int scale) {}

	public void setAlt(int alt) {
		mGui.setScale(alt);
	}
	
	@Override
	public int getScale() {
		// Native camera height, or 1 while the map is not open.
		return (isOpen() ? mMap.nativeGetCameraHeight() : 1);
	}
	
	@Override
	public void setMode(int mode, int value) {
		if(mMap != null) {
			if(mode == 1) {
				if(value == 0 || value == 1) 
					mAccelMode = value;
				
				if(!hL(0)) {
					AlertBox.showInfo2("3D-DEMO:", "Der Peakfinder ist in der Demo deaktiviert. Zum Freischalten können Sie eine Lizenz für die 3D Map im Shop erwerben.");
					return;
				} else { 
					mCompassMode = value == 2;
					setCompass(mCompassMode);
				}	
			}
			
			mMap.nativeSetMode(mode, value);
		}
	}

	@Override
	public int getMode(int mode) {
		// Only mode 1 is tracked here; every other mode reports -1.
		return mode != 1 ? -1 : mAccelMode;
	}

	@Override
	public void setTrackEditable(boolean e) {}
	
	@Override
	public Track getTrack() {
		return mTrack;
	}

	@Override
	public boolean isTrackEditable() {
		return false;
	}

	@Override
	public int getCurrentTrackPointIdx() {
		return 1;
	}

	@Override
	public boolean isOpen() {
		return isCreated();
	}

	@Override
	public boolean open(MapDescriptorBase desc, Coordinate point) throws Exception {
		return open(desc, null, point);
	}
	
	@Override
	public boolean open(MapDescriptorBase elevationDesc, MapDescriptorBase texDesc, Coordinate point) throws Exception {		
		mDescBase = elevationDesc;
		MapDescriptor d = mDescBase.getMapDescriptor();
		
		if (point != null && d.containsLocation(point))
			mCurrentPoint = point;
		
		if(mDesc != d) {
			mDesc = d;
			if(mLoader == null) {
				mLoader =  new ElevationMap(d) {
					@Override
					public void notifyTile(String [] fn) {
						try {
							if(fn != null)
								if(isOpen())
									mMap.nativeNotifyTile(fn[0], fn[1]);
						} catch (Exception ex) { ex.printStackTrace(); }
					}
				};
			} else
				mLoader.init(d);
		}
		
		// The atlas is reloaded only for a different MapAtlas. Pending texture and elevation tiles
		// are dropped first, then the native atlas is re-initialised at the zoom matching
		// mZoomIdx.
		if(texDesc != null && texDesc instanceof MapAtlas && mTexDescBase != texDesc) {
			mTexDescBase = texDesc;
			MapAtlas atlas = (MapAtlas) mTexDescBase;
			if(mTex == null) {
				mTex = new TextureMap(atlas);
			} else {
				mTex.breakAll();
				mLoader.breakAll();
				mTex.init(atlas);
				int zoom = ( mZoomIdx == 0 ? 1 : 2 );
				if(mMap != null) mMap.initAtlas(atlas, zoom);
			}
		}
		
		// The view is built asynchronously, so this task polls up to 200 times at 100 ms (about 20
		// s) before pushing the track and location. On timeout the error is only printed, and
		// open() itself has already returned true.
		Executor.exec(new UITask() {	
			@Override
			public void init() throws Exception {
				int i, tOut = 200;		
				
				// wait until the GL view has been created
				for(i = 0; i < tOut && (!mHasView || mMap == null || !mMap.mCreated); i++)
					Thread.sleep(100);
				if(i >= tOut) throw new Exception("Init 3D Timeout!");
			}
			@Override
			public void show() {
				if(mErr == null) { 
					try {
						if(getTrack() != null)
							setTrack(getTrack());
						setLocation(mCurrentPoint);
					} catch (Exception ex) { ex.printStackTrace(); }
				} else {
					mErr.printStackTrace();
				}
			}
		});
		
		return true;
	}

	@Override
	public boolean openMap(boolean internal, MapDescriptorBase dc, Coordinate point, int dscale) throws Exception {
		return open(dc, point);
	}
	
	/**
	 * Allocates two bytes per pixel; a 256 x 256 image needs 131072 bytes. The pixels are copied
	 * as shorts into a direct buffer for the native map.
	 */
	private void notifyImageTile(Image img){
		if(isOpen()) {
			ByteBuffer bb_img = ByteBuffer.allocateDirect(img.getWidth() * img.getHeight() * 2);
			ShortBuffer bufferAsShort = bb_img.asShortBuffer();
			img.mBitmap.copyPixelsToBuffer(bufferAsShort);
			mMap.nativeNotifyImageTile(bufferAsShort);
		}
	}

	@Override
	public MapDescriptor getOpenedMapZoom() {
		return mDesc;
	}

	@Override
	public MapDescriptorBase getOpenedMap() {
		return mDescBase;
	}
	
	@Override
	public void close() {	
		int count = 0;
		
		setCompass(false);
		
		if(mLoader != null) mLoader.breakAll();
		if(mTex != null) mTex.breakAll();
		if(mCleanUpTimer != null) { mCleanUpTimer.cancel(); mCleanUpTimer = null; }
		
		if (mMap != null) {
			if (AccelerometerManager.isSupported(MIDlet.getContext()))
				AccelerometerManager.stopListening();
			mMap.close();
			// close() waits for the native side to report mDestroyed, at most about 5 s, before
			// mMap is cleared.
			do {
				try {
					Thread.currentThread().sleep(100);
					// An interrupted sleep does not advance the counter, so only completed sleeps
					// count toward the limit.
					if(++count > 50) 
						break;
				} catch (InterruptedException e) {
					e.printStackTrace(); 
				}
			} while(!mMap.mDestroyed);
		}
		
		mHasView = false;
		mMap = null;
	}

	public void setCompass(boolean en) {
		// Registers the orientation sensor at game rate; without a sensor manager both branches do
		// nothing.
		if(en) {
			if(mSensorManager != null)
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		} else {
			if(mSensorManager != null)
				mSensorManager.unregisterListener(this);
		}
	}
	
	public boolean isLoading() {
		// Requires a prior open(), because mLoader is created there.
		return mLoader.hasToLoad();
	}

	public void initSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	@Override
	public void zoomOut() throws Exception {
		if(isOpen()) {
			mMap.nativeScale(-1);
			setScale(mMap.nativeGetCameraHeight());
		}
	}

	@Override
	public void zoomIn() throws Exception {
		if(isOpen()) {
			mMap.nativeScale(1);
			setScale(mMap.nativeGetCameraHeight());
		}
	}

	@Override
	public int getCurrentMapIdx() {
		return 1;
	}

	@Override
	public void close(boolean closeTrackE) {}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public void finalizes() {
		if(mMap != null)
			close();
	}

	@Override
	public void openZoom(int idx) {
		if(mZoomIdx != idx) {
			Track current_track = getTrack();
			Coordinate current_loc = getLocation();
			MapAtlas atlas = (MapAtlas) mTexDescBase;
			int zoom = ( idx == 0 ? 1 : 2 );
			
			if(mTex != null) mTex.breakAll();
			mLoader.breakAll();
			
			if(mMap != null) mMap.initAtlas(atlas, zoom);
			if(current_track != null)
				setTrack(current_track);
			else
				setLocation(current_loc);
			
			mZoomIdx = idx;
		}
	}

	@Override
	public void saveTrack(boolean save) {}

	@Override
	public void editTrack(Track track) {}

	@Override
	public void setTrack(Track track) {
		if (track != null) { 
			track.setMapDescriptor(mDesc);
			
			if(!isCreated()) {
				mTrack = track;
				try { mCurrentPoint = track.getTrackPoint(0); } 
				catch (Exception e) { e.printStackTrace(); }
			} else {
				try {
					if(mCurrentPoint == null)
						mCurrentPoint = track.getTrackPoint(0);
					mTrack = track;
					openTrack(track);
					setLocation(mCurrentPoint);
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			mFirstPoint = mCurrentPoint;
		} else {
			if (isCreated())
				mMap.nativeCloseTrack();
			mTrack = null;
		}
	}

	public boolean isCreated() {
		return mHasView && mMap != null && mMap.mCreated;
	}
	
	@Override
	public void setTrackRecording(Track track) {}
	
	/**
	 * Track points are flattened to {lat0, lon0, lat1, lon1, ...}, so 3 points give 6 floats.
	 * Waypoints use the same layout, plus a text array where entry i belongs to coordinates 2i and
	 * 2i+1.
	 */
	protected void openTrack(Track track) {
		if (!hL(0)) {
			AlertBox.showInfo2("3D-DEMO:", "Tracks sind in der Demo deaktiviert. Zum Freischalten können Sie eine Lizenz für die 3D Map im Shop erwerben.");
			return;
		}
		
		if (isCreated() && track != null) {
			VectorNS points;
			TrackPoint tp;
			int size, i, idx;
			
			points = track.getTrackPoints();
			size = points.size();
			float[] latLonTrack = new float[size * 2];
	
			for (i = 0, idx = 0; i < size; i++, idx += 2) {
				tp = (TrackPoint) points.elementAt(i);
				latLonTrack[idx] = (float)tp.getLatitude();
				latLonTrack[idx + 1] = (float)tp.getLongitude();
			}
			
			points = track.getWayPoints();
			size = points.size();
			float[] latLonWp = new float[size * 2];
			String[] txtWp = new String[size];
			
			for (i = 0, idx = 0; i < size; i++, idx += 2) {
				tp = (TrackPoint) points.elementAt(i);
				latLonWp[idx] = (float)tp.getLatitude();
				latLonWp[idx + 1] = (float)tp.getLongitude();
				txtWp[i] = tp.getMetaInfoText();
			}
			
			mMap.nativeSetTrack(latLonTrack, latLonWp, txtWp);
		}
	}

	public void breakTile(String fn) {
		mLoader.breakTile(fn);
	}
	
	/**
	 * The context argument is unused; the grid x, y is turned into a loader file path and
	 * requested by that path.
	 */
	public String requestTile(int x, int y, long context) {
		String fn = mLoader.getTilePath(x, y);
		return mLoader.requestTile(fn);
	}
	
	/**
	 * license_id is ignored. Without the 3D permission, the hint appears while the counter is 0,
	 * 3, 6, ..., i.e. on the 1st, 4th, 7th denied call.
	 */
	public boolean hL(int license_id) {
		if(Permissions.getPERMISSION_MAP_3D()) {
			return true;
		} else {
			if(cnt_msg % 3 == 0)
				AlertBox.showInfo2("3D-DEMO:", "Der 3D-HotButton kann in den Einstellungen(Karten) auf eine perspektivische Darstellung gesetzt werden.");
			cnt_msg++;
			return false;
		}
	}
	
	/**
	 * Pending texture tiles are dropped while paused, and the compass is switched off even when no
	 * view exists.
	 */
	public void pause() {
		if(mHasView && mMap != null) {
			mMap.pause();
			if(mTex != null) mTex.breakAll();
		}
		
		setCompass(false);
	}
	
	public void resume() {
		setCompass(mCompassMode);
		if(mHasView && mMap != null)
			mMap.resume();
	}
	
	@Override
	public int getPriority() {
		return 0;
	}
	
	@Override
	public void locationUpdated(LocationProvider provider, ILocation gps_information) {
		if(provider != null) {
			Coordinate point = null;
			int providerState = provider.getState();
			
			if (gps_information != null)
				point = gps_information.getLocation();
			
			switch(providerState) {
				case LocationProvider.AVAILABLE:
					if(point != null)
						mCurrentPoint = point;	
				break;	
				default:
				break;
			}
		}
	}

	@Override
	public void setAirway(int x, int y, boolean a) {}

	@Override
	public void repaintApp() {}

	@Override
	public boolean pointerPressed(int x1, int y1) {
		if(isCreated())
			mMap.nativeSetTouch(x1, y1, -1, -1, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_DOWN);
		
		return true;
	}

	@Override
	public boolean pointerReleased(int x1, int y1) {
		if(isCreated())
			mMap.nativeSetTouch(x1, y1, -1, -1, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_UP);
		GuiLayer.mPos.clearFlag(2);
		
		return true;
	}

	@Override
	public boolean pointerDragged(int x1, int y1) {
		if(isCreated()) 
			mMap.nativeSetTouch(x1, y1, -1, -1, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_MOVE);
		
		return true;
	}
	
	@Override
	public boolean pointerPressed(int x1, int y1, int x2, int y2) {
		boolean b = false;
		
		if(isCreated()) {
			mMap.nativeSetTouch(x1, y1, x2, y2, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_DOWN);
			b = true;
		}
		
		return b;
	}

	@Override
	public boolean pointerReleased(int x1, int y1, int x2, int y2) {
		boolean b = true;
		
		if(isCreated()) 
			mMap.nativeSetTouch(x1, y1, x2, y2, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_UP);
		else
			b = false;
		
		return b;
	}

	@Override
	public boolean pointerDragged(int x1, int y1, int x2, int y2) {
		boolean b;
		
		if(isCreated()) {
			mMap.nativeSetTouch(x1, y1, x2, y2, pointerXSpeed(), pointerYSpeed(), MotionEvent.ACTION_MOVE);
			b = true;
		} else
			b = false;
		
		return b;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.values != null) {
			int rot = (int) event.values[0] + AccelerometerManager.getRotation() * 90;
			if(rot >= 360) rot -= 360;
			if(mHasView && mMap != null)
				mMap.mAzimuth = rot;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		if(mMap != null) {
			mMap.mAccelX = -x / 5;
			mMap.mAccelY = -y / 5;
			mMap.mAccelZ = z / 5;
		}
	}

	@Override
	public void onShake(float force) {}

	@Override
	public void paint(Graphics g) {
		if(!isCreated()) {
			int x, y;
			
			x = getWidth() / 2;
			y = getHeight() / 2;
			
			Font f = g.getFont();
			
			Image logo = Icons.getIcon("l_logo.png");
			g.drawImage(logo, x, y, 3);
			
			int textY = logo.getHeight()/2 + y+16;
			g.setFont(GuiMaster.FONT_LARGE);	
			g.setColor(0x64CA);
			g.drawString("3D", x, textY, 17);
			
			
			g.setFont(f);
		}
	}

	@Override
	public boolean isShown() {
		// Without a view or a map this reports not shown, and the native map is not queried.
		return mHasView && mMap != null ? mMap.isShown() : false;
	}

	@Override
	public String toString(){
		return "Map3D";
	}

    @Override
    public boolean showWP() {
        return false;
    }

	@Override
	public int getLayerZPosition() {
		return 0;
	}
}
