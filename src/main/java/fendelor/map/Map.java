/*
 * Shows a tiled map as a view that can be scrolled, rotated and scaled. Key presses, pointer drags
 * and set locations all move an anchor, and run() applies it, either at once or after queuing
 * through GuiMaster.callSerially. run() may postpone once to announce loading; setAnchorInt then
 * asks the TiledMap for the TiledView tiles at that anchor while holding the static loading lock
 * SEM. draw() and getTmpImage() paint those tiles in the current Compass orientation, using
 * IGraphicsEx rotation and scaling when the Graphics supports them and drawRegion transforms
 * otherwise, and draw() then adds the cross, end and airway overlays. Three properties are
 * registered with PropertyManagerMe and applied through propertyChanged.
 */
package fendelor.map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.util.AffineTransform;
import fendelor.util.IPropertyListener;
import fendelor.util.Lock;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

public class Map extends MapComponentAdapter implements Runnable,IPropertyListener {
	
	/**
	 * Codes passed to notify(int) by run() and tryOpenNextMap(); notify itself does nothing in
	 * this class.
	 */
	public static final int DRAW=1;
	public static final int DRAW_LOADING_INFO=2;
	public static final int DRAW_NO_LOADING_INFO=3;
	public static final int NEXT_MAP=4;

	public static final String PROPERTY_MAP_ROTATION = "map rotation";
	private static final String PROPERTY_MAP_BLOCKING = "map blocking";
	private static final String PROPERTY_MAP_NEXT = "map next";

	/**
	 * Base key-scroll step; getSkip() grows the step by this amount on fast repeats.
	 */
	public static final int SKIP=2;
	/**
	 * Static, so every Map instance shares it. setAnchorInt takes it while tiles load, and draw()
	 * only paints if it can take it, unless the clip Y is nonzero.
	 */
	private static final Lock SEM = new Lock();
	
	/**
	 * Requested anchor in map pixels. On each axis, setAnchorInt adopts the new value only if the
	 * screen's far edge stays inside the tiled map.
	 */
	public int mIntXAnchor,mIntYAnchor;
	private TiledView[] mTiledViews;
	private boolean mLoading;
	private int mXAirway,mYAirway;
	public boolean mOpenMapMode,mScrollDirection;
	/**
	 * Reused scratch buffers; transform(int,TiledView) returns mXY_f itself, so each call
	 * overwrites the previous result.
	 */
	private int[] mXY=new int[2];
	private float[] mXY_f=new float[2];
	/**
	 * False in animation mode, which turns off the loading postponement, the draw notices and the
	 * next-map check in run().
	 */
	private boolean mNotifyDraw=true;
	private int mLastKey;
	private int mScale=1;
	private TiledMap mTiledMap;
	/**
	 * When true, the airway line is drawn even while its target is on screen.
	 */
	private boolean mAlways;

	private Image mTmpImage=null;
    private int[] mTmpBuffDst =null;
    private int[] mTmpBuffSrc =null;
    
    private long mLastUpdateTime;
    private int mSkip;
    /**
     * When true, setAnchor calls run() on the caller's thread instead of queuing it.
     */
    private boolean mBlockRun;
    /**
     * Set by run() when it postponed an update to show loading info; only then does setAnchorInt
     * wait on SEM before fetching tiles.
     */
    private boolean mToLoad;
    
    /**
     * -1 means no drag start yet; pointerPressed resets both, and the first drag event fills them.
     */
    private int mLastDragStartX=-1;
    private int mLastDragStartY=-1;
    /**
     * While set, setAnchor, keyAction, requestRotation and filtered drags are refused; it is
     * cleared when setAnchorInt finishes, on run() errors, on pointer release and in initSize.
     */
    private boolean mSetAnchorLock;

    /**
     * Rotations about the screen centre, used by transform(int,TiledView) to place regions when
     * the Graphics has no built-in rotation.
     */
    private AffineTransform mTrans90; 
    private AffineTransform mTrans180;
    private AffineTransform mTrans270;
    private boolean mMapNext;
    /**
     * Ensures NEXT_MAP is sent only once per visit to the map edge; run() sets it again once the
     * anchor is away from the edge.
     */
    private boolean mFirstNextMap;

    public MapDescriptor.Details mDescDetails;
	private Component mDefaultScreen;
	/**
	 * propertyChanged is called for rotation and next-map only. The blocking property is read
	 * directly when the TiledMap is built, because mTiledMap is still null here and the blocking
	 * branch dereferences it.
	 */
	public Map(final MapDescriptor desc,Component defaultScreen) throws Exception {
		super(desc);
        mTrans90=new AffineTransform();
        mTrans90.setToRotation((float)Math.toRadians(90), mWidth/2, mHeight/2);
        mTrans180=new AffineTransform();
        mTrans180.setToRotation((float)Math.toRadians(180), mWidth/2, mHeight/2);
        mTrans270=new AffineTransform();
        mTrans270.setToRotation((float)Math.toRadians(270), mWidth/2, mHeight/2);
		mDesc=desc;
		mDescDetails=mDesc.getDetail();
		int w=mWidth;
		int h=mHeight;
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_ROTATION, "0",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP | PropertyTypeInfo.GRP_DEFAULT, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE, null, new PropertyValidatorChoice(StringTable.mMapCanvas_MapRotationValues), "Drehrichtungen der Karte", this));
		propertyChanged(PROPERTY_MAP_ROTATION);
        String map_blocking_default;
        // Devices with pointer events, and Nokia S60 phones, default to non-blocking image
        // loading.
        if(GuiMaster.This.mLayerCanvas.hasPointerEvents() || PhoneInfo.isVendor(PhoneInfo.VENDOR_NOKIA_S60)) {
        	map_blocking_default="false";
        } else {
            map_blocking_default="true";
        }
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_BLOCKING, map_blocking_default,
				new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, null, null, "Blockierendes Laden von Bildern", this));
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_NEXT, "false",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP, PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE, null, null, "Autom. Kartenwechsel", this));
		propertyChanged(PROPERTY_MAP_NEXT);
        mDefaultScreen=defaultScreen;
        
		// With square tiles, the view becomes a square of the longer screen side. For example, a
		// 240x320 screen gives a 320x320 view, which covers the screen in every orientation.
		if (mDescDetails.mTiledWidth==mDescDetails.mTiledHeight) {
			// quadratische TiledView
			if (h > w) {
				w = h;
			} else {
				h = w;
			}
			mQuatTiled=true;
		}else{
			mQuatTiled=false;
		}
		Compass.setOrientation(0);
		// A buffer is used only if the descriptor has tile columns or rows, and non-blocking
		// loading also needs that buffer.
		final boolean useBuffer = mDescDetails.mTiledColumns!=0 || mDescDetails.mTiledRows!=0;
		mTiledMap=new TiledMap(w,h,useBuffer,!PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_MAP_BLOCKING) && useBuffer,desc);
		// Full-screen scratch image; getTmpImage replaces it whenever the scaled size differs.
		mTmpImage=GraphicsImage.createImage(mWidth, mHeight, false);
	}

	/**
	 * Releases the TiledMap's resources; clear() also calls it.
	 */
	public void finalizes(){
		mTiledMap.finalizes();
	}
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		finalizes();
		if(mTmpImage!= null && mTmpImage.mBitmap!=null){
			if (!mTmpImage.mBitmap.isRecycled() ){
				mTmpImage.recycle();
			}
		}
		mTmpImage=null;
		mTmpBuffSrc=mTmpBuffDst=null;
	}
	public void setMap(final MapDescriptor desc) throws Exception{
		setMap(desc,0);
	}
	/**
	 * clear() resets descriptor, offsets, views, scale and buffers before the new descriptor is
	 * taken. Map sizes are raised to at least the screen size; for example, a 200 px wide map on a
	 * 240 px screen counts as 240. With mHasValidAnchor false, setAnchorInt fetches no tiles until
	 * its x^y test against mCurLocId passes.
	 */
	public synchronized void setMap(final MapDescriptor desc,int orientation) throws Exception{
		mHasValidAnchor=false;
		clear();
		mDesc=desc;
		mDescDetails=mDesc.getDetail();
		mMapHeight=desc.mMapHeight<mHeight?mHeight:desc.mMapHeight;
		mMapWidth=desc.mMapWidth<mWidth?mWidth:desc.mMapWidth;
		if (mDescDetails.mTiledWidth==mDescDetails.mTiledHeight) {
			// quadratische TiledView
			if (mHeight > mWidth) {
				mTiledMap.mViewWidth = mHeight;
			} else {
				mTiledMap.mViewHeight = mWidth;
			}
			mQuatTiled=true;
		}else{
			mQuatTiled=false;
			mTiledMap.mViewWidth=mWidth;
			mTiledMap.mViewHeight=mHeight;
		}
		Compass.setOrientation(orientation);
		final boolean useBuffer = mDescDetails.mTiledColumns!=0 || mDescDetails.mTiledRows!=0;
		mTiledMap.initMap(useBuffer,!PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_MAP_BLOCKING) && useBuffer,desc);
	}
	
	/**
	 * The current location is read before init() resizes everything and is set again afterwards.
	 * mBlockRun is true meanwhile, so any setAnchor this triggers runs run() directly instead of
	 * queuing it.
	 */
	public synchronized void initSize(final int width,final int height) {
		if(mDesc==null)
			return;
		mDescDetails=mDesc.getDetail();
		final int x=getXLocation();
		final int y=getYLocation();
		init(width,height,mDesc);
		if (mDescDetails.mTiledWidth==mDescDetails.mTiledHeight) {
			// quadratische TiledView
			if (mHeight > mWidth) {
				mTiledMap.mViewWidth = mHeight;
				mTiledMap.mViewHeight = mHeight;
			} else {
				mTiledMap.mViewWidth = mWidth;
				mTiledMap.mViewHeight = mWidth;
			}
			mQuatTiled=true;
		}else{
			mQuatTiled=false;
			mTiledMap.mViewWidth=mWidth;
			mTiledMap.mViewHeight=mHeight;
		}
        // A non-square image smaller than the view in either dimension is rejected. The anchor
        // lock is cleared first so that later input is not blocked.
        if(mTiledMap.mImageHeight!=mTiledMap.mImageWidth && (mTiledMap.mImageHeight<mTiledMap.mViewHeight || mTiledMap.mImageWidth<mTiledMap.mViewWidth)) {
        	mSetAnchorLock=false;
        	throw new IllegalArgumentException("Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
        }
		try {
			mBlockRun=true;
			setLocation(x,y);
		} catch (final Exception ex) {
			ex.printStackTrace();
			Log.logError("0057 set map Anchor failed!",ex);
		}finally{
			mBlockRun=false;
			mSetAnchorLock=false;
		}
	}
	/**
	 * The rotation property only changes the Compass mode; the blocking property is passed to the
	 * TiledMap; the next-map property sets the flag that run() checks.
	 */
	public synchronized void propertyChanged(final String name) throws Exception{
		if(name.equals(PROPERTY_MAP_ROTATION)) {
			Compass.setOrientationMode(PropertyManagerMe.getInstance().getPropertyInt(name));
		} else if(name.equals(PROPERTY_MAP_BLOCKING)) {
			mTiledMap.setBlockingMode(PropertyManagerMe.getInstance().getPropertyBool(name));
		} else if(name.equals(PROPERTY_MAP_NEXT)) {
			mMapNext=PropertyManagerMe.getInstance().getPropertyBool(name);
		}
	}

	public boolean setBlockingMode(final boolean b){
		return mTiledMap.setBlockingMode(b);
	}
	public boolean getBlockingMode(){
		return !mTiledMap.mNonBlocking;
	}
	/**
	 * The descriptor point is scaled by the calibration factors and truncated. For example,
	 * p=(100,50) with mXCal 1.5 gives x=150.
	 */
	public void waitForLocation(final Coordinate point)throws Exception{
		final int[] p=mDesc.toXyPoint(point);
		final int x=(int)(p[0]*mDescDetails.mXCal);
		final int y=(int)(p[1]*mDescDetails.mYCal);
		waitForLocation(x,y);
	}
	public void waitForLocation(final Coordinate point,final boolean blocking)throws Exception{
		waitForLocation(point);
		if(blocking){
			mTiledMap.waitForAll();
		}
	}
	public void waitForLocation(final int x,final int y,final boolean blocking)throws Exception{
		waitForLocation(x,y);
		if(blocking){
			mTiledMap.waitForAll();
		}
	}
	/**
	 * Retries setLocation up to 40 times, sleeping 50 ms in between (about 2 s in all), and stops
	 * as soon as it reports success.
	 */
	public void waitForLocation(final int x,final int y)throws Exception{
		for(int i=0;i<40;i++){
			if(setLocation(x,y,true)){
				break;
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Returns the uncalibrated descriptor point, or null without moving if the point or the
	 * descriptor is missing.
	 */
	public int[] setLocation(final Coordinate point)throws Exception{
		int[] xy=null;
		if(point!=null && mDesc!=null){
			xy=mDesc.toXyPoint(point);
			final int x=(int)(xy[0]*mDescDetails.mXCal);
			final int y=(int)(xy[1]*mDescDetails.mYCal);
			setLocation(x,y,false);
		}
		return xy;
	}
	
	public boolean setLocation(final int x,final int y)throws Exception{
		return setLocation(x, y, false);
	}
	public void setAirway(final int x,final int y){
		mXAirway=x;
		mYAirway=y;
	}
	public void setAirway(final int x,final int y,final boolean a){
		mXAirway=x;
		mYAirway=y;
		mAlways=a;
	}
	/**
	 * Predicts, in blocking mode only, whether moving to x,y needs tiles to load; non-blocking
	 * mode always answers false. It uses the same edge and square-offset rules as setAnchorInt: an
	 * axis whose far edge would reach the map size keeps the current anchor, and the square offset
	 * is clamped at 0.
	 */
	public boolean hasToLoad(int x,int y){
		boolean b=false;
		if(!mTiledMap.mNonBlocking){
			int _x=mIntXAnchor;
			int _y=mIntYAnchor;
			final int ex=x+mWidth;
			final int ey=y+mHeight;
			if(ex<mTiledMap.mWidth){
				_x=x;
			}
			if(ey<mTiledMap.mHeight){
				_y=y;
			}
			if(this.mQuatTiled){
				if(mHeight>mWidth){
					if(_x>mOffset){
						_x-=mOffset;
					}else{
						_x=0;
					}
				}else{
					if(_y>mOffset){
						_y-=mOffset;
					}else{
						_y=0;
					}
				}
			}
			b=mTiledMap.hasToLoad((mXOffset+_x), (mYOffset+_y), false);
		}
		return b;
	}
	/**
	 * Animation mode makes setAnchor run synchronously and silences draw notices.
	 */
	public void setAnimationMode(boolean mode){
		if(mode){
			mBlockRun=mode;
			mNotifyDraw=false;
		}else{
			mBlockRun=mode;
			mNotifyDraw=true;
		}
	}
	/**
	 * Returns false and ignores the request while an update is pending; otherwise it stores the
	 * anchor, locks further requests and queues run(), or calls it directly when mBlockRun is set.
	 */
	public boolean setAnchor(final int x,final int y) {
		boolean b=false;
		if(!mSetAnchorLock){
			b=true;
			mSetAnchorLock=true;
			mIntXAnchor=x;
			mIntYAnchor=y;
			if(!mBlockRun){
				GuiMaster.callSerially(this);
			}else{
				run();
			}
		}
		return b;
	}
	/**
	 * Fetches tiles for the stored anchor and passes it to the superclass. The finally block
	 * releases SEM, ends loading and unlocks new anchors in every path.
	 */
	private void setAnchorInt(int x,int y) throws Exception {
		try{
			synchronized(this) {
				// Tiles are fetched only once an anchor is valid, or once x^y equals mCurLocId,
				// which makes it valid from then on.
				if(mHasValidAnchor || (x^y)==mCurLocId){
					mHasValidAnchor=true;
					final int ex=x+mWidth;
					final int ey=y+mHeight;
					if(ex<mTiledMap.mWidth){
						mIntXAnchor=x;
					}
					if(ey<mTiledMap.mHeight){
						mIntYAnchor=y;
					}
					// For square tiles, the fetch origin moves back by mOffset on the axis where
					// the square is wider than the screen. When mNavYOffset is 0 and the map
					// offset on that axis is negative, it is pinned to 0.
					if(this.mQuatTiled){
						if(mHeight>mWidth){
							x=mIntXAnchor-mOffset;
							if(mNavYOffset == 0 && mXOffset<0)
								x = 0;
							y=mIntYAnchor;
						}else{
							y=mIntYAnchor-mOffset;
							if(mNavYOffset == 0 && mYOffset<0)
								y = 0;
							x=mIntXAnchor;
						}
					}else{
						x=mIntXAnchor;
						y=mIntYAnchor;
					}
					// Only after run() flagged a load, and only if tiles are really missing, does
					// this wait for SEM, which keeps draw() from painting during the load;
					// clearing the views makes getViews start a fresh array.
					if(mToLoad && mTiledMap.hasToLoad((mXOffset+x), (mYOffset+y), true)){
						SEM.waitForLoadingLock(this);
						mLoading=true;
						mTiledViews=null;
					}
					mTiledViews=mTiledMap.getViews((mXOffset+x), (mYOffset+y),mTiledViews);
					mLoading=false;
				}
				// Runs even when no tiles were fetched, so the superclass anchor always follows
				// the request.
				super.setAnchor(mIntXAnchor, mIntYAnchor);
			}
		}catch(final Exception ex){
			throw ex;
		}finally{
			SEM.relaseLoadingLock(this);
			mLoading=false;
			mSetAnchorLock=false;
		}
	}
	/**
	 * Resets offsets, views, descriptor, scale and image buffers and frees the tiled map; setMap
	 * relies on this before loading a new descriptor.
	 */
	public synchronized void clear(){
		mXOffset=0;
		mYOffset=0;
		mTiledViews = null;
		mDescDetails=null;
		mDesc=null;
		if(mTiledMap!=null){
			mTiledMap.finalizes();
		}
		Application.gc();
		setScale(1);
		clearBuffers();
	}
	
	public synchronized boolean hasMapView(){
		return mTiledViews != null;
	}
	/**
	 * Empty hook; run() and tryOpenNextMap() report DRAW, DRAW_LOADING_INFO, DRAW_NO_LOADING_INFO
	 * and NEXT_MAP through it.
	 */
	public void notify(final int info) {
	}
	public boolean isMapLoading(){
		return mTiledMap.isLoading();
	}
	public boolean isBlockingMode(){
		return !mTiledMap.mNonBlocking;
	}
	
	public boolean isLoading(){
		return mLoading;
	}
	public boolean isSingle(){
		return mTiledMap.isSingle();
	}
	/**
	 * Uses the accelerating step from getSkip(), so held or repeated keys scroll faster.
	 */
	public int keyAction(final int key,final int key_code){
		return keyAction(key,key_code, getSkip());
	}
	/**
	 * When filtered, moves of up to 16 px from the last start point are ignored, as are moves
	 * during a pending update or a load. Otherwise the movement is mapped by orientation, divided
	 * by scale and clamped to ±50. For example, at orientation 0 and scale 2, a 140 px drag to the
	 * right moves the location by -70/2 = -35.
	 */
	private boolean pointerDragged(final int x,final int y,final boolean filter){
		if(mLastDragStartX<0){
			mLastDragStartX=x;
		}
		if(mLastDragStartY<0){
			mLastDragStartY=y;
		}
		boolean b=false;
		if(!filter || (!mSetAnchorLock && !mLoading && 16<MathUtil.calcDis(mLastDragStartX,mLastDragStartY,x , y))){
			b=true;
			int xp=getXLocation();
			int yp=getYLocation();
			int dx=0,dy=0;
			switch(Compass.getOrientation()){
				case 0:
					dx=(x-mLastDragStartX)*-1;
					dy=(y-mLastDragStartY)*-1;
				break;
				case 3:
					dx=(x-mLastDragStartX)*1;
					dy=(y-mLastDragStartY)*1;
				break;
				case 5:
					dy=(x-mLastDragStartX)*1;
					dx=(y-mLastDragStartY)*-1;
				break;
				case 6:
					dx=(y-mLastDragStartY)*1;
					dy=(x-mLastDragStartX)*-1;
				break;
			}
			final int s = getScale();
			dx/=s;
			dy/=s;
			if(dx>50){
				dx=50;
			}else if(dx<-50){
				dx=-50;
			}
			if(dy>50){
				dy=50;
			}else if(dy<-50){
				dy=-50;
			}
			xp+=dx;
			yp+=dy;
			mLastDragStartX=x;
			mLastDragStartY=y;
			// Failures to move are ignored, so a bad drag step leaves the location unchanged.
			try {
				setLocation(xp,yp);
			} catch (final Exception e) {
			}
		}
		return b;
	}
	@Override
	public boolean pointerDragged(final int x, final int y) {
		return pointerDragged(x, y, true);
	}

	/**
	 * Unlocks anchor updates and applies the final movement without the distance filter.
	 */
	@Override
	public boolean pointerReleased(final int x, final int y) {
		mSetAnchorLock=false;
		return pointerDragged(x, y, false);
	}
	
	@Override
	public boolean pointerPressed(final int x,final int y) {
		mLastDragStartX=-1;
		mLastDragStartY=-1;
		return true;
	}
	
	/**
	 * Acts only on fast repeats, when getSkip() exceeds SKIP; note that getSkip() also advances
	 * the acceleration. The last arrow picks the target orientation (UP 0, LEFT 6, RIGHT 5, DOWN
	 * 3), and the change is animated through ROT_CROSS.
	 */
	public void requestRotation() {
		if(!mSetAnchorLock){
			final int orientation = Compass.getOrientation();
			if(getSkip()>SKIP) {
				switch (mLastKey) {
					case Canvas.UP:	if(orientation!=0) { MapSymbols.ROT_CROSS.init(orientation, 0, this); setAnimation(MapSymbols.ROT_CROSS); } break;
					case Canvas.LEFT:	if(orientation!=6) { MapSymbols.ROT_CROSS.init(orientation, 6, this); setAnimation(MapSymbols.ROT_CROSS); } break;
					case Canvas.RIGHT:	if(orientation!=5) { MapSymbols.ROT_CROSS.init(orientation, 5, this); setAnimation(MapSymbols.ROT_CROSS); } break;
					case Canvas.DOWN:	if(orientation!=3) { MapSymbols.ROT_CROSS.init(orientation, 3, this); setAnimation(MapSymbols.ROT_CROSS); } break;
				}
			}
		}
	}
	/**
	 * Returns -1 when locked or when skip is -1, 0 for non-arrow keys (which also reset mLastKey
	 * to -1), and 1 after moving. Arrows are remapped by orientation so they scroll in screen
	 * direction. For example, at orientation 5, UP becomes LEFT, so x decreases by skip.
	 */
	public int keyAction(int key,final int keyCode, final int skip) {
		int b=-1;
		if(!mSetAnchorLock){
			mLastKey=key;
			if(skip!=-1){
				final int orientation = Compass.getOrientation();
				int x=getXLocation();
				int y=getYLocation();	
				mLastKey=key;
				// Taste an die Kartenausrichtung anpassen
		        switch(key){
			        case Canvas.UP:
			        	switch(orientation){
			        		case 3:key=Canvas.DOWN;break;
			        		case 5:key=Canvas.LEFT;break;
			        		case 6:key=Canvas.RIGHT;break;
			        	}
			        	mScrollDirection=true;
		        	break;
			        case Canvas.LEFT:
			        	switch(orientation){
			        		case 3:key=Canvas.RIGHT;break;
			        		case 5:key=Canvas.DOWN;break;
			        		case 6:key=Canvas.UP;break;
			        	}
			        	mScrollDirection=true;
		        	break;
			        case Canvas.RIGHT:
			        	switch(orientation){
			        		case 3:key=Canvas.LEFT;break;
			        		case 5:key=Canvas.UP;break;
			        		case 6:key=Canvas.DOWN;break;
			        	}
			        	mScrollDirection=true;
		        	break;
			        case Canvas.DOWN:
			        	switch(orientation){
			        		case 3:key=Canvas.UP;break;
			        		case 5:key=Canvas.RIGHT;break;
			        		case 6:key=Canvas.LEFT;break;
			        	}
			        	mScrollDirection=true;
		        	break;
		        	default: mLastKey=-1; return 0;
		        }
		        switch(key){
		        	case Canvas.UP:y-=skip;break;
		        	case Canvas.LEFT:x-=skip;break;
		        	case Canvas.RIGHT:x+=skip;break;
		        	case Canvas.DOWN:y+=skip;break;
		        	default:return 0;
		        }
				try {
					setLocation(x,y);
				} catch (final Exception e) {
				}
		        b=1;
			}
		}
        return b;
	}
	public void update() {
		run();
	}

	/**
	 * Works in two passes when tiles must load. The first pass sets mToLoad, announces loading and
	 * queues itself; the second calls setAnchorInt, which then waits on SEM, and reports
	 * DRAW_NO_LOADING_INFO instead of DRAW.
	 */
	public void run() {
		try{
			if(mNotifyDraw && !mToLoad && hasToLoad(mIntXAnchor, mIntYAnchor)){
				mToLoad=true;
				notify(DRAW_LOADING_INFO);
				GuiMaster.callSerially(this);
			}else{
				setAnchorInt(mIntXAnchor, mIntYAnchor);
				mSetAnchorLock=false;
				if(mNotifyDraw){
					if(mToLoad){
						notify(DRAW_NO_LOADING_INFO);
					}else{
						notify(DRAW);
					}
				}
				mToLoad=false;
			}
			// An anchor at or below 0, or at a map end, asks once for the next map if that
			// property is on.
			if(mNotifyDraw && mMapNext && (mXEnd || mYEnd || mIntXAnchor<=0 || mIntYAnchor<=0)){
				tryOpenNextMap();
			}else{
				mFirstNextMap=true;
			}
		}catch(final Exception ex){
			mSetAnchorLock=false;
			Log.logError("0057 set map Anchor failed!",ex);
		}
	}
	/**
	 * mFirstNextMap limits this to one NEXT_MAP per edge visit.
	 */
	public void tryOpenNextMap(){
		if(mFirstNextMap && mMapNext){
			notify(NEXT_MAP);
			mFirstNextMap=false;
		}
	}
	/**
	 * Returns null when the anchor is still at 0,0 or no descriptor is loaded.
	 */
	public Coordinate getLocation(){
		Coordinate point=null;
		if((mXAnchor!=0 || mYAnchor!=0) && mDesc!=null){
			point=mDesc.toCoordinate(getXLocation(), getYLocation());
		}
		return point;
	}
	public String getTxt(){
		String s=GuiLayer.APE_MAP_STR;
		final Coordinate c=getLocation();
		if(c !=null){
			s=c.toString();
		}
		return s;
	}

	/**
	 * Renders the tiles into an offscreen image of screen size divided by scale. For example,
	 * 240x320 at scale 2 gives 120x160, translated by (-60,-80) so the screen centre lands in it.
	 * With existsCheck, null is returned while views exist and tiles are still loading. A passed
	 * img is drawn into; otherwise the shared mTmpImage is reused.
	 */
	public synchronized Image getTmpImage(int scale,boolean existsCheck,Image img,boolean noTrans){
		Image image = null;
		int orientation = Compass.getOrientation();
		final int width=mWidth/scale;
		final int height=mHeight/scale;
		boolean needRestore=false;
		IGraphicsEx gex=null;
		final int shift_x=(mWidth-width)/2;
		final int shift_y=(mHeight-height)/2;
		final TiledView[] views=mTiledViews;
		if(!existsCheck || views==null || !mTiledMap.hasToLoad()){
			if(img==null){
				if(mTmpImage==null || mTmpImage.getWidth()!=width || mTmpImage.getHeight()!=height){
					mTmpImage=GraphicsImage.createImage(width, height, false);
				}
				img=mTmpImage;
			}
			final Graphics g=img.getGraphics();
			final int c = g.getColor();
			final boolean showPers = GuiMaster.PERSPECTIVE_VIEW && getScale()==1;
			if(showPers) {
				GraphicsEx.drawPerspectiveOn(g);
			}
			// IGraphicsEx rotates the whole canvas, so orientation is reset to 0 and tiles are
			// drawn unrotated.
			if(!noTrans && g instanceof IGraphicsEx){
				gex=(IGraphicsEx)g;
				if(orientation!=0) {
					gex.saveState();
					gex.setRotationCentered(Compass.getOrientationOffset(orientation));
					orientation=0;
					needRestore=true;
				}
			}
			if(views!=null){
				// When mSize is 0, views are repositioned for rotation or square tiles and drawn
				// as regions, using orientation as the drawRegion transform (a MIDP Sprite value,
				// where 3, 5 and 6 are 180, 90 and 270 degrees). Otherwise each view image is
				// drawn whole.
				if(mTiledMap.mSize==0 && (orientation!=0 || mQuatTiled)){
					TiledView.transform(views, mWidth, mHeight, mOffset,orientation, mQuatTiled);
				}
				final int size=views.length;
				for(int i=0;i<size;i++){
					final TiledView v=views[i];
					if(v==null){
						continue;
					}
					if(scale!=1){
						// Sets the absolute translation to -shift, whatever earlier translation is
						// in place.
						g.translate(-shift_x-g.getTranslateX(), -shift_y-g.getTranslateY());
					}
					if(v.mImage!=null){
						if(mTiledMap.mSize!=0){
							g.drawImage(v.mImage, v.mXPosition, v.mYPosition, 0);
						}else{
							g.drawRegion(v.mImage, v.mX, v.mY, v.mWidth, v.mHeight, orientation, v.mXPosition, v.mYPosition,0);
						}
					}else{
						drawCleanArea(g, v ,orientation);
						g.setColor(c);		
					}
				}
			}
			if(gex!=null && needRestore){
				gex.setFilterBitmap(false);
				gex.restoreState();
			}else if(showPers) {
				GraphicsEx.drawPerspectiveOff(g);
			}
			image=img;
		}
		return image;
	}
	/**
	 * Presses more than 1 s apart reset the step to SKIP; faster ones add SKIP up to 32, giving 2,
	 * 4, 6 … 32. While loading, the timestamp is not updated, so the next press may start at SKIP
	 * again.
	 */
	private int getSkip(){
		final long stamp_ms=System.currentTimeMillis();
		if(stamp_ms-mLastUpdateTime>1000){
			mSkip=SKIP;
		}else if(mSkip<32){
			mSkip+=SKIP;
		}
		if(!isLoading()){
			mLastUpdateTime=stamp_ms;
		}
		return mSkip;
	}
    /**
     * draw() calls this at scale 1, so the scaled-path buffers are freed when they are not needed.
     */
    private synchronized void clearBuffers(){
        if(mTmpImage!=null){
        	mTmpImage=null;
        	mTmpBuffSrc=mTmpBuffDst=null;
    	}
    }
	/**
	 * Without IGraphicsEx, scales by pixel repetition: each source pixel is written scale times
	 * into a row buffer, and each row is drawn scale times. For example, at scale 2 a 120 px row
	 * becomes 240 px, drawn at rows 2r and 2r+1.
	 */
	private void drawScaled(final Graphics g,final int scale) {
		Image src_image=this.getTmpImage(scale, false, null, true);
		if(src_image!=null) {
	        if(g instanceof IGraphicsEx){
	            IGraphicsEx gex = (IGraphicsEx)g;
	            gex.drawImageScaled(src_image,0,0,mWidth,mHeight,true);
	        }else {
				final int cols=src_image.getWidth();
				final int cols_dst=cols*scale;
				final int rows=src_image.getHeight();
				final int line_width=cols*scale;
	            if(mTmpBuffDst ==null || mTmpBuffDst.length!=line_width || mTmpBuffSrc.length!=cols){
	                mTmpBuffSrc=new int[cols];
	                mTmpBuffDst=new int[line_width];
	            }
				int col_dst,row_dst;
	            row_dst=0;
				for(int row=0;row<rows;row++){
					col_dst=0;
	                src_image.getRGB(mTmpBuffSrc,0,cols,0,row,cols,1);
	                for(int col=0;col<cols;col++){
						final int rgba=mTmpBuffSrc[col];
						for(int i=0;i<scale;i++){
	                        mTmpBuffDst[col_dst+i]=rgba;
						}
						col_dst+=scale;
					}
					for(int i=0;i<scale;i++){
	                    g.drawRGB(mTmpBuffDst,0,cols_dst,0,row_dst+i, cols_dst, 1, false);
					}
					row_dst+=scale;
				}
	        }
		}
	}
	/**
	 * With non-square tiles at 90 or 270 degrees, bands mOffset wide on the shorter screen axis
	 * are painted white.
	 */
	public void drawBorder(final Graphics g) throws Exception{
		final int orientation = Compass.getOrientation();
		if(!mQuatTiled && (orientation==6 || orientation==5)){
			g.setColor(0xffffff);
			if(mWidth<mHeight){
				g.fillRect(0, 0, mWidth, mOffset);
				g.fillRect(0, mHeight-mOffset-1, mWidth, mHeight);
			}else{
				g.fillRect(0, 0, mOffset, mHeight);
				g.fillRect(mWidth-mOffset, 0, mWidth, mHeight);
			}
		}
	}
	/**
	 * Placeholder for a tile without an image: a light grey fill with a grid whose spacing is 1/25
	 * of the longer screen side, e.g. 12 px on a 320 px screen. Width and height are swapped for
	 * 90 and 270 degrees.
	 */
	private void drawCleanArea(final Graphics g,final TiledView view,final int orientation) {
		int h=view.mHeight;
		int w=view.mWidth;
		if(orientation==5 || orientation==6){
			h=view.mWidth;
			w=view.mHeight;
		}
		g.setColor(0xFFDDDDDD);
		g.fillRect(view.mXPosition, view.mYPosition, w, h);

		g.setColor(0xFFB0B0B0);
		final int d;
		if(mHeight>mWidth){
			d=mHeight/25;
		}else{
			d=mWidth/25;
		}
		
		final int e=h+view.mYPosition-d/2;
		for(int y=view.mYPosition;y<e;y+=d) {
			g.drawLine(view.mXPosition, y, w+view.mXPosition, y);
		}
		final int f=w+view.mXPosition-d/2;
		for(int x=view.mXPosition;x<f;x+=d) {
			g.drawLine(x, view.mYPosition, x, h+view.mYPosition);
		}
	}
	public Object getSEM() {
		return SEM.lockOwner;
	}
	/**
	 * Rotates the view's top-left corner about the screen centre, then subtracts the tile size
	 * where needed so the result is the top-left of the rotated region. It returns the shared
	 * mXY_f array.
	 */
	public float[] transform(int orientation,TiledView view) {
		mXY_f[0]=view.mXPosition;
		mXY_f[1]=view.mYPosition;
		switch(orientation) {
			case 3:
				mTrans180.transform(mXY_f, 0, mXY_f, 0, 1);
				mXY_f[0]-=view.mWidth;
				mXY_f[1]-=view.mHeight;
			break;
			case 5:
				mTrans90.transform(mXY_f, 0, mXY_f, 0, 1);
				mXY_f[0]-=view.mWidth;
			break;
			case 6:
				mTrans270.transform(mXY_f, 0, mXY_f, 0, 1);
				mXY_f[1]-=view.mHeight;
			break;
			default:
		}
		return mXY_f;
	}
	/**
	 * Paints only if SEM is free for g or the clip Y is nonzero, and returns false otherwise. In
	 * open-map mode it also returns false until every view has its image.
	 */
	public boolean draw(final Graphics g) throws Exception {
		boolean b=false;
		if(SEM.getLoadingLock(g) || g.getClipY()!=0){
		b=true;
		int orientation = Compass.getOrientation();
		int scale = getScale();
		boolean needRestore=false;
		IGraphicsEx gex=null;
		TiledView[] views=null;
		final int c = g.getColor();
		boolean hasViews=false;
		try{
			views=mTiledViews;
			if(views!=null){
				hasViews=true;
				if(hasViews && mOpenMapMode){
					for(int i=0;i<views.length;i++){
						final TiledView view = views[i];
						if(view!=null){
							if(view.mImage==null){
								return false;	
							}
						}else{
							return false;
						}
					}
					mOpenMapMode=false;
				}
				// Rotation and scale are handed to IGraphicsEx, and the local orientation and
				// scale become neutral, so drawScaled is skipped.
				if (g instanceof IGraphicsEx) {
					gex=(IGraphicsEx)g;
					if(orientation!=0) {
						gex.saveState();
						gex.setRotationCentered(Compass.getOrientationOffset(orientation));
						orientation=0;
						needRestore=true;
					}
					if(scale>1) {
						if(!needRestore){
							gex.saveState();
							needRestore=true;
						}
						gex.setScaleCentered(scale);
						gex.setFilterBitmap(true);
						scale=1;
					}
				}
				if(mTiledMap.mSize==0 && (orientation!=0 || mQuatTiled)){
					TiledView.transform(views, mWidth, mHeight, mOffset,orientation, mQuatTiled);
				}
				if(scale==1){
					clearBuffers();
					for(int i=0,size=views.length;i<size;i++){
						final TiledView v=views[i];
						if(v!=null && v.mWidth>0 && v.mHeight>0){
							if(v.mImage!=null){
								if(mTiledMap.mSize!=0){
									// With IGraphicsEx the canvas is already rotated; otherwise
									// the position is rotated by transform() and drawRegion
									// rotates the tile image.
									if(gex!=null){
										g.drawImage(v.mImage, v.mXPosition, v.mYPosition, 0);
									}else{
										mXY_f=transform(orientation, v);
										g.drawRegion(v.mImage, v.mX, v.mY, v.mWidth, v.mHeight, orientation, (int)mXY_f[0], (int)mXY_f[1],0);
									}
								}else{
									g.drawRegion(v.mImage, v.mX, v.mY, v.mWidth, v.mHeight, orientation, v.mXPosition, v.mYPosition,0);
								}
							}else{
								drawCleanArea(g, v ,orientation);
								g.setColor(c);
							}
						}
					}
				}else{
					drawScaled(g,scale);
				}
				if(gex!=null && needRestore){
					gex.setFilterBitmap(false);
					gex.restoreState();
				}
			}
		}catch(final Exception ex){
			ex.printStackTrace();
			// Logs each view's geometry, then rethrows; finally still restores the colour and
			// releases SEM.
			for(int i=0;i<views.length;i++){
				if(views[i]!=null)
				Log.println("Err> "+i+" sc "+getScale()+"or "+orientation+"img "+(views[i].mImage)+" "+views[i].mAnchor+" mX:"+views[i].mX+" mY:"+views[i].mY+" mXa:"+views[i].mXPosition+" mYa:"+views[i].mYPosition+" W:"+views[i].mWidth+" H:"+views[i].mHeight);
			}
			throw ex;
		}finally{
			g.setColor(c);
			SEM.relaseLoadingLock(g);
		}
		if(hasViews){
			// Overlays are drawn only for a full-width clip. The cross centre moves by the map
			// offset when mNavYOffset is set; orientation is 0 here after IGraphicsEx rotation.
			if(g.getClipX()==0){
				int cx=mXCenter;
				int cy=mYCenter;
				if(mNavYOffset != 0) {
					switch(orientation) {
						case 0:{ cx=mXCenter; cy=mYCenter-mYOffset; } break;
						case 3:{ cx=mXCenter;cy=mYCenter+mYOffset; } break;
						case 5:{ cx=mXCenter;cy=mYCenter-mXOffset; } break;
						case 6:{ cx=mXCenter;cy=mYCenter+mXOffset; } break;
					}
				}
				if(!mTiledMap.isSingle()){
					if(mScrollDirection){
						MapSymbols.drawCross(g, cx, cy, mLastKey);
					}else{
						MapSymbols.drawCross(g, cx, cy, 0);
					}
				}
				g.setColor(0xFF0000FF);
				// Marks the map end with a blue line through the centre and the text "Ende".
				if(mXEnd||mYEnd){
					if(mXEnd){
						g.drawLine(cx, 0, cx, mHeight);
					}else{
						g.drawLine(0, cy, mWidth, cy);
					}
					g.drawString("Ende",cx+7, cy+7, Graphics.LEFT|Graphics.TOP);
				}
				// The airway target is made relative to the anchor and drawn as a line from the
				// centre when it is off screen, or always when mAlways is set.
				if(mXAirway>0&&mYAirway>0){
					int xa=mXAirway-getXAnchor();
					int ya=mYAirway-getYAnchor();
					if(xa<0||xa>mWidth||ya<0||ya>mHeight||mAlways){
						g.setColor(MapSymbols.TRACE_COLOR_REFERENCE[0]);
						mXY[0]=xa;
						mXY[1]=ya;
						transform(mXY);
						MapSymbols.drawLine(g,cx, cy,mXY[0], mXY[1],MapSymbols.TRACK_PEN_SIZE);
					}
				}
			}
		}else{
			// With no tiles, the default screen is drawn with enabled forced to true and then
			// restored, or the view is filled black if there is none.
			if(mDefaultScreen!=null){
				final boolean en=mDefaultScreen.isEnabled();
				mDefaultScreen.setEnabled(true);
				mDefaultScreen.draw(g);
				mDefaultScreen.setEnabled(en);
			}else{
				g.setColor(0x000000);
				g.fillRect(0, 0, mTiledMap.mViewWidth, mTiledMap.mViewHeight);
			}
		}
		g.setColor(c);
		}
		return b;
	}
	public String toString() {
		return "Map";
	}
	@Override
	public boolean useMapAnchor() {
		return true;
	}

}
