/*
 * Hosts a stack of layers on one Canvas, kept sorted by z position, and drives full-screen
 * animations over them. Painting walks the layers bottom to top, while key, pointer and gesture
 * events go from the top layer down until one consumes them. A layer that accepts a pointer press
 * captures the following drags, gestures and releases. Starting an animation draws the current
 * screen into the animation's background, and later paints render its frames, suppressing plain
 * repaints and most layer input until it stops. Screen-size changes are only flagged in
 * sizeChanged and applied at the next paint.
 */
package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import onyx.microedition.lcdui.CanvasEx;
import onyx.microedition.lcdui.ILayerPos;

import fendelor.util.Log;

/**
 * Pointer presses are mapped onto a 3x3 grid of screen zones, giving a direction or FIRE gesture
 * as well as the raw press.
 */
public final class LayerCanvas extends Canvas implements CommandListener, Runnable, ILayerPos, Paintable {
	public static final int SOFT_OK = -5;
	/**
	 * Set by sizeChanged; paint then calls initSize before drawing.
	 */
	protected boolean mNewScreenSize;
	protected boolean mInitScreenSize = true;
	protected boolean mMultiPointer;	
	private boolean mIgnorePointer;
	/** строка с имеющимися слоями */
	private Vector mLayers;
	
	protected int mScreenWidth;
	protected int mScreenHeight;
	
	/**
	 * Cached mLayers.size(); dispatch loops use it, so addLayer and removeLayer refresh it after
	 * every change.
	 */
	private int mLayersCount;
	/**
	 * True while an animation is rendering frames; plain repaint and layer key handling are
	 * skipped while it is set.
	 */
	protected boolean mHasAnimation;
	/** анимация, которая не дает обновить дисплей */
	protected Animation mAnimationRunning;
	/** текущая анимация, чтобы можно показать анимацию на паузу */
	private Animation mAnimationCurrent;
	protected boolean mAnimationExclusive;
	/** активный слой */
	public CanvasLayer mCurLayer;
	/**
	 * Layer that accepted the last press; later drags, gestures and releases go only to it,
	 * otherwise they walk the stack.
	 */
	private ICanvasLayer mCurPointerLayer;
	/**
	 * Time of the previous single-pointer press, used to drop presses under 250 ms apart.
	 */
	private long mLastTimeStamp;
	public int mLastPointerPressedLocationX;
	public int mLastPointerPressedLocationY;

	private static Command mBackCommand = GuiMaster.BACK_CMD;
	private static Command mOkCommand = new Command("Ok", Command.OK, 2);

	/**
	 * Bounds of the centre cell of the 3x3 gesture grid, each a third of the screen size.
	 */
	private int mXmin;
	private int mXmax;
	private int mYmin;
	private int mYmax;
	public TouchSpeedCalculator mTouchSpeedCalculator;
	private int instanceId;
	static int instanceCount;
	public boolean hasBg() {
		return (this instanceof CanvasEx) ? ((CanvasEx)this).hasBgLayer() : false;
	}
	/**
	 * Конструктор.
	 */
	public LayerCanvas() {
		setFullScreenMode(GuiMaster.FULL_DISPLAY);
		mLayers = new Vector();
        // getWidth or getHeight can be 0 before the canvas is shown, so the display's best image
        // size is used instead.
        mScreenWidth =  getWidth() > 0 ? getWidth() : GuiMaster.getDefaultDisplay().getDisplay().getBestImageWidth(0);
        mScreenHeight = getHeight() > 0 ? getHeight() : GuiMaster.getDefaultDisplay().getDisplay().getBestImageHeight(0);
        mTouchSpeedCalculator =new  TouchSpeedCalculator(this);
        int w= mScreenWidth / 3;
        int h= mScreenHeight/ 3;
		mXmin= w;
		mXmax= 2*w;
        mYmin= h;
        mYmax= 2*h;
        instanceId = ++instanceCount;
		// Soft commands are only needed when the canvas is not full screen; they are turned into
		// key codes by commandAction.
		if (!GuiMaster.FULL_DISPLAY) {
	         setCommandListener(this);
	         addCommand(mBackCommand);
	         addCommand(mOkCommand);
		}
	}

	private boolean areEventsSuppressedByAnimation() {
		return (mHasAnimation && mAnimationRunning.mSuppressKeyAndMouseEventsWhenRunning);
	}

	public void setAnimation(Object a) {
		setAnimation((Animation)a, false);
	}

	/**
	 * Ignored while another animation is already rendering, unless a is null, which clears the
	 * state. The new animation becomes current and, if it has a frame, starts at once.
	 */
	public void setAnimation(final Animation a, final boolean exclusive)  {
		if (!mHasAnimation || a==null) {
			mHasAnimation=false;
			mAnimationRunning=null;
			mAnimationCurrent=a;
			mAnimationExclusive=exclusive;
			if (a != null) {
				mAnimationCurrent.mStopRendering=false;
				tryStartAnimation(a);
			}
		}
	}
	public Animation getCurrentAnimation() {
		return mAnimationCurrent;
	}
	public boolean isAnimationRunning() {
		return mAnimationRunning != null;
	}
	public boolean isAnimationExclusive() {
		return mAnimationExclusive;
	}

	public void stopAnimation() {
		mAnimationExclusive =false;
		if (mAnimationCurrent != null ) mAnimationCurrent.stopRendering();
		if (mAnimationRunning != null) 	mAnimationRunning.stopRendering();
		
	}

	/**
	 * Paints layers from the bottom up, stopping at the first CanvasLayer whose animation is a, so
	 * only the layers beneath it are drawn.
	 */
	private void paintBgLayers(Animation a, Graphics g) {
		int size = mLayers.size();
		for (int i = 0; i < size ; i++) {
			Object o = mLayers.elementAt(i);
			if (o instanceof CanvasLayer) {
				CanvasLayer l = (CanvasLayer)o;
				Animation anim =l.getAnimation(); 
					if (anim == a) {//render to this animation
						break;
					}
					l.paint(g);
			} 
		}
	}
	/**
	 * Walks down from the top to the layer owning a, then paints only the layers above the
	 * animation's layer, bottom up. If no layer owns a, every layer is painted.
	 */
	private void paintFgLayers(Animation a, Graphics g) {
		int size = mLayers.size();
		int first = 0;
		for (int i = size - 1; i>=0 ; i--) {
			Object o = mLayers.elementAt(i);
			if (o instanceof CanvasLayer) {
				CanvasLayer l = (CanvasLayer)o;
				Animation anim =l.getAnimation(); 
					if (anim == a) {//render to this animation
						first = i + 1;
						break;
					}
			}
		}
		for (int i = first; i < size; i++) {
			Object o = mLayers.elementAt(i);
			if (o instanceof CanvasLayer) ((CanvasLayer)o).paint(g);
		}
	}

	/**
	 * Needs a frame to start. The whole canvas and the animation are painted into the animation's
	 * background graphics, then the animation is queued with callSerially to run on the event
	 * thread.
	 */
	private void tryStartAnimation(final Animation a) {
		if (a != null && a.hasFrame()) {
			a.setCanvas(this);
			Graphics gr = a.initBg();  
			if (gr!=null) {
				paint(gr);
				a.paint(gr);
			}
			mAnimationRunning = a;
			mAnimationRunning.mRepaintCounter = 0;
			GuiMaster.callSerially(mAnimationRunning);
		}
	}
	public void commandAction(Command c, Displayable d) {
        if (c==mBackCommand) keyPressed(ICanvasLayer.SOFT2);
        else keyPressed(SOFT_OK);
    }
	
	public int getScreenWidth() {     return mScreenWidth;  }    public int getScreenHeight() {     return mScreenHeight;  }

	/**
	 * Recomputes the gesture grid, e.g. 240x320 gives x zones split at 80 and 160 and y zones at
	 * 106 and 212, then resizes each layer. The finally clears the flag even if a layer throws, so
	 * a failing size is not retried on every paint.
	 */
	public void initSize() {
		int w= mScreenWidth / 3;
        int h= mScreenHeight/ 3;
		mXmin= w;
		mXmax= 2*w;
        mYmin= h;
        mYmax= 2*h;

		try {
			for ( int i = 0; i < mLayers.size(); i++ ) {
				((ICanvasLayer)mLayers.elementAt( i )).initSize();
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} finally {
			mNewScreenSize = false;
		}
	}
	public void run() { repaint();  } public void repaintSerially() {  GuiMaster.callSerially(this);  }

	protected void keyPressed(int k) {
		try {
			// Without an animation, layers from the top down get the key; with one, the current
			// animation gets the game action of the key instead.
			if (!mHasAnimation && mLayers != null) {
			for (int i = mLayersCount-1; i >= 0; --i) {
				ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
				if (l != null && l.keyPressed(k)) break;
			}
			} else if (mAnimationCurrent != null) {
				mAnimationCurrent.keyCodePressed( getGameAction( k ) );
			}
			// Any key press restores full backlight unless its level is -1.
			if (  GuiMaster.This!=null && GuiMaster.This.mBackLight!=null && GuiMaster.This.mBackLight.getLevel()!=-1)
				GuiMaster.This.mBackLight.setFullLevelTime(2);
		} catch ( Throwable ex ) {
			Log.logErrorNoUi("key err",ex);
		}
	}
    protected void keyRepeated(int k) {
    	if (mHasAnimation || mLayers == null) return;
    	for (int i = mLayersCount-1; i >= 0; --i)	{
    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
    		if (l.keyRepeated(k)) break;
		}
	}
    protected void keyReleased(int k) { 
    	if (mHasAnimation || mLayers == null) return;
    	for (int i=mLayersCount-1; i>=0; --i)	{
    		ICanvasLayer l=(ICanvasLayer)mLayers.elementAt(i);
    		if (l.keyReleased(k)) break;
    	}
    }
    
	/**
	 * Single-pointer gestures only. With an animation, a gesture the animation consumes sets
	 * mIgnorePointer so the matching release is not passed on.
	 */
	protected void pointerGesture(int gesture) {
		if (mMultiPointer) return;
		if (!mHasAnimation && mLayers != null) {
			if (mCurPointerLayer == null ) {
				for (int i = mLayersCount-1; i >= 0; --i)	{
		    		ICanvasLayer l=(ICanvasLayer)mLayers.elementAt(i);
		    		if (l.pointerGesture(gesture)) 
		    			break;
		    	}
			} else {
				mCurPointerLayer.pointerGesture(gesture);
			}
		} else if (mAnimationCurrent != null && mAnimationCurrent.keyCodePressed( gesture) ) {
			mIgnorePointer=true;
		}
	}

	/**
	 * Two-pointer press; mMultiPointer stays set until a release, and the single-pointer handlers
	 * skip their work meanwhile. Layers get the press if no animation is running; otherwise the
	 * running animation does.
	 */
	protected void pointerPressed(final int x1, final int y1, final int x2, final int y2) {
		mMultiPointer=true;
		mCurPointerLayer = null;
    	if (mLayers == null) return;
    	if (!mHasAnimation) {
    		for (int i = mLayersCount-1; i >= 0; --i) {
	    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
	    		if (l.pointerPressed(x1, y1, x2, y2)) {
	    			mCurPointerLayer = l;
	    			return;
	    		}
	    	}
    	} else if (mAnimationRunning == null) {
    		for (int i = mLayersCount-1; i >= 0; --i) 	{
	    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
	    		if (l.pointerPressed(x1, y1, x2, y2)) {
	    			mCurPointerLayer = l;
	    			return;
	    		}
	    	}
    	} else {
    		mAnimationRunning.pointerPressed(x1, y1, x2, y2);
    	}
	}
	
	protected void pointerPressed(int x, int y) {
		mTouchSpeedCalculator.pointerPressed( x, y );
		if (mMultiPointer) return;
		long curTime = System.currentTimeMillis();
		// A press within 250 ms of the previous one is recorded but not dispatched, and its
		// release is skipped too.
		mIgnorePointer=(curTime - mLastTimeStamp < 250);
		mLastTimeStamp=curTime;

		mCurPointerLayer = null;
    	if (mLayers == null) return;
		mLastPointerPressedLocationX = x; 
		mLastPointerPressedLocationY = y;

		if (mIgnorePointer) return;
    	int c=0;
    	if (!mHasAnimation) {
    		for (int i = mLayersCount-1; i >= 0; --i) {
	    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
	    		if (l.pointerPressed(x, y)) {
	    			mCurPointerLayer = l;
	    			break;
	    		}
	    	}

    	} else if (mAnimationRunning != null) {
    		mAnimationRunning.pointerPressed(x, y);
    	}
    	if (  GuiMaster.This!=null && GuiMaster.This.mBackLight!=null && GuiMaster.This.mBackLight.getLevel()!=-1)
			GuiMaster.This.mBackLight.setFullLevelTime(2);
    	// screen split into a 3x3 grid: edge zones give a direction, the centre a plain gesture
    	if (x < mXmin) c=LEFT;
    	else if (x > mXmax) c=RIGHT;
    	if (c==0) {
    		if (y < mYmin) c=UP;
    		else if (y > mYmax) c=DOWN;
    	} else {
    		// Corner cells give no gesture. With the 240x320 grid, (30,150) gives LEFT, (120,20)
    		// gives UP, (120,150) gives FIRE and (30,20) returns here.
    		if (y < mYmin || y > mYmax) return;
    	}
    	
    	if (c!=0) {
    		pointerGesture( c );
    	} else {
    		pointerGesture( FIRE );
    	}
	 }
	
	protected void pointerReleased(int x1, int y1, int x2, int y2) {
		if (mCurPointerLayer==null) {
			for (int i = mLayersCount-1; i >= 0; --i) {
	    		ICanvasLayer l=(ICanvasLayer)mLayers.elementAt(i);
	    		if (l.pointerReleased(x1, y1, x2, y2)) break;
	    	}
		} else {
			mCurPointerLayer.pointerReleased(x1, y1, x2, y2);
		}
		if (mHasAnimation && mAnimationRunning!=null) {
			mAnimationRunning.pointerReleased(x1, y1, x2, y2);
		}
		if (mMultiPointer){
			mMultiPointer=false;
		}
	
	}
	/**
	 * In two-pointer mode the release is forwarded with -1,-1 for the second pointer and ends the
	 * mode.
	 */
	protected void pointerReleased(int x, int y) {
		mTouchSpeedCalculator.pointerReleased( x, y );
		if (mMultiPointer) {
			pointerReleased(x,y,-1,-1);
			mMultiPointer=false;
			return;
		}
		if (!mIgnorePointer) {
			if (mCurPointerLayer==null) {
				for (int i = mLayersCount-1; i >= 0; --i) {
		    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
		    		if (l.pointerReleased(x, y)) break;
		    	}
			} else {
				mCurPointerLayer.pointerReleased(x, y);
			}
			if (mHasAnimation && mAnimationRunning!=null) {
				mAnimationRunning.pointerReleased(x, y);
			}
		}
		// Cleared on every release so the next press starts fresh.
		mIgnorePointer=false;
	}
	
	protected void pointerDragged(int x1, int y1, int x2, int y2) {
		if (mCurPointerLayer==null) {
			for (int i = mLayersCount-1; i >= 0; --i) {
	    		ICanvasLayer l = (ICanvasLayer)mLayers.elementAt(i);
	    		if (l.pointerDragged(x1, y1, x2, y2)) return;
	    	}
			return;
		} 
		mCurPointerLayer.pointerDragged(x1, y1, x2, y2);
	}
	
	protected void pointerDragged(final int x, final int y) {
		mTouchSpeedCalculator.pointerDragged( x, y );
		if (mMultiPointer) return;
		// A live animation that asks for drags takes them; otherwise the captured layer or the
		// layer stack does.
		if (mHasAnimation && mAnimationRunning != null && mAnimationRunning.isAlive() 
			&& mAnimationRunning.needDragged())  {
				mAnimationRunning.pointerDragged(x, y);
			} else {
				if (mCurPointerLayer==null) {
					for (int i = mLayersCount-1; i >=0; --i) {
			    		ICanvasLayer l=(ICanvasLayer)mLayers.elementAt(i);
			    		if (l.pointerDragged(x, y)) break; 
			    	}
					return;
				} 
				mCurPointerLayer.pointerDragged(x, y);
		}
	}

	public void sizeChanged(final int w, final int h) {
		// Accepts only orientation-like changes: e.g. 240x320 to 320x240 has width grown and
		// height shrunk, so it counts, while 240x320 to 240x300 (height change under 200) is
		// ignored. The first call is always accepted.
		boolean ori=(mScreenWidth==w && h>mScreenHeight || mScreenWidth<w && h==mScreenHeight
				|| (mScreenWidth<w && mScreenHeight>h) 
				|| (mScreenWidth>w && mScreenHeight<h)
				|| (mScreenWidth==w  && Math.abs(mScreenHeight-h)>200) 
		) ;
        if (mInitScreenSize || ori) {
			mInitScreenSize=false;
			mNewScreenSize = true;
			mScreenWidth =  w;
			mScreenHeight = h;
			repaint();
		}
	}
	/**
	 * Plain repaints are dropped while an animation renders; the animation uses repaintAnim.
	 */
	public final void repaint() { 			if (!mHasAnimation) super.repaint();     }    
	public final void repaintAnim() { 		super.repaint();     }
	public void onPaint(Graphics g) {
		paint(g);
	}
	protected void paint(Graphics g) {
		
		if (mNewScreenSize) {
			// On a size failure nothing is drawn this time.
			try { initSize(); } catch (IllegalArgumentException iae) { return; }
		}
		if (!mHasAnimation ) {
			for (int i=0; i< mLayersCount; ++i) {
				Object l = mLayers.elementAt(i);
				if (l instanceof CanvasLayer) {
					((CanvasLayer)l).paint(g);        	
				}
			}
		}
		final Animation animation = mAnimationRunning;
		if (animation!=null)  {
			int clip_h = animation.getClipH();
        	int clip_w = animation.getClipW();
        	int clip_y = animation.getClipY();
            
            int clip_wg=g.getClipWidth();
            int clip_hg=g.getClipHeight();
            int clip_yg=g.getClipY();

			// When the animation's clip differs from the graphics clip, the layers are repainted
			// first so the area outside the animation frame is refreshed, unless the animation
			// forces full repaints.
			if (!(animation.mForceFullRepaint) && clip_h > 0 && clip_w > 0	&&  
				(clip_y != clip_yg || clip_h != clip_hg || clip_w != clip_wg	)
				) {
					for (int i = 0; i < mLayersCount; i++) {
						Object l = mLayers.elementAt(i);
						if (l instanceof CanvasLayer) {
							CanvasLayer layer = (CanvasLayer) l;
							layer.paint(g);
						}
					}
			}
			if ( animation.isAlive()) {
				Runnable r;
				// Rendering continues while frames remain; the last pass releases the animation
				// and clears mAnimationRunning. A Runnable returned by render or release is queued
				// serially.
				if ( animation.hasFrame()) {
					mHasAnimation = true;
					r=animation.render( g );
					if (animation.mHasFg)
						 paintFgLayers(animation, g);
				} else {
			    	mHasAnimation = false;
			    	r = animation.release(g);
			    	if (animation.mHasFg)
			    		 paintFgLayers(animation, g);
			    	mAnimationRunning=null;
			    }
				if (r != null) GuiMaster.callSerially(r);
			} else {
			    // A dead animation that was rendering leaves its last frame, so all layers are
			    // repainted before the state is reset.
			    if ( mHasAnimation ) {
			        for (int i = 0; i< mLayersCount; ++i) {
			        	final Object object = mLayers.elementAt(i);
						if ( object instanceof CanvasLayer) {
			        		CanvasLayer layer=(CanvasLayer)object;
			        		layer.paint(g);
			        	}
			        }
			    }
			    mHasAnimation = false;
			    mAnimationExclusive = false;
			    mAnimationRunning=null;
			}
		}
	}
	public boolean contains(ICanvasLayer layer) {
		return mLayers!=null ? mLayers.contains(layer) : false;
	}
	/**
	 * Inserted before the first layer with a higher z, so equal z values keep adding order: z's
	 * 0,1,3 plus a new 1 give 0,1,1,3. A duplicate is not reinserted, but its native layer is
	 * still handed on.
	 */
	public void addLayer(ICanvasLayer layer) {
		if (!mLayers.contains(layer)) {
			boolean noFound=true;
			final int z = layer.getLayerZPosition();
			for (int i=0; noFound && i< mLayersCount; ++i) {
				ICanvasLayer canvasLayer = (ICanvasLayer)mLayers.elementAt(i);
				if (canvasLayer.getLayerZPosition()>z) {
					mLayers.insertElementAt(layer, i);
					noFound=false;
				}
			}
			if (noFound) mLayers.addElement(layer);
			mLayersCount=mLayers.size();
			if (layer instanceof CanvasLayer) {
				((CanvasLayer)layer).setDisplayable(this); 
			}
		} 
		final Object nativeLayer = layer.getNativeLayer();
		if ( nativeLayer != null && this instanceof CanvasEx) {
			((CanvasEx) this).addLayer( nativeLayer );
		}
	}
	
	public void removeLayer(final ICanvasLayer layer) {
		mLayers.removeElement(layer);		
		final Object nativeLayer = layer.getNativeLayer();
		if ( nativeLayer != null && this instanceof CanvasEx ) {
			( (CanvasEx) this ).removeLayer( nativeLayer );
		}
		mLayersCount=mLayers.size();
	}
	
    /**
     * Vector.lastElement throws NoSuchElementException when no layers are left.
     */
    public ICanvasLayer getTopLayer() { return mLayers!=null ? (ICanvasLayer)mLayers.lastElement() :null; }
 
    public void finalizes() {
    	if (mLayers!=null) {
    		mLayers.removeAllElements();
    		mLayersCount=0;
    	}
    }

	public boolean isVisible() {
		return GuiMaster.getDefaultDisplay().getCurrent()==this;
	}
	public String toString() {
		return "i="+instanceId;
	}

	
	protected void finalize() throws Throwable {
		super.finalize();
		finalizes();
	}
	
	public int getLayerZPosition() {
		return 1;	
	}
}
