package fendelor.gui;

import javax.microedition.lcdui.Graphics;

/**
 * CavansLayer wraps a LayerCanvas instance.
 * The various method of this class
 * calls the methods with same name and signature in the LayerCanvas class.
 *
 * You should normally not use the LayerCavas class directly, but choose the 
 * CavansLayer class instead.
 *
 * If mClearBackground is set, the canvas is cleared before the layer is painted.
 * The default background color is white. The background color can be changed by setting the
 * public attribute mBackGroundColor.
 * 
 *
 * There is also an public attribute mOffset. It's accessed by calling
 * this.setOffset() and this.getOffset().
 */
public abstract class CanvasLayer implements ICanvasLayer
{

	/**
	 * Create a new Canvas Layer.
	 */
	protected CanvasLayer()
	{
		// The default constructor binds to the shared GuiMaster canvas but does not add the layer
		// to it. It is added later by addThisLayer() or showDisplayable(). Until a painter is set,
		// the canvas itself is the painter.
		mCanvas = GuiMaster.getInstance().mLayerCanvas;
		mPainter = mCanvas;
		
	}

	protected CanvasLayer(LayerCanvas canvas)
	{
		// The contains check keeps the layer from being registered twice on the same canvas.
		mCanvas = canvas;
		// if not already part of a canvas add it.
		if (mCanvas.contains(this) == false) mCanvas.addLayer(this);
		mPainter = mCanvas;
	}

	/**
	 * Set a custom Painter to the layer. By calling this method the layer will not repaint itself
	 * when the "repaint" methods are called. Instead the given painter will do this.
	 * @param painter
	 */
	public void setPainter(Paintable painter)
  {
    // From now on repaint requests, isShown() and isAnimationRunning() go to this painter instead
    // of the canvas. Passing null makes those calls throw a NullPointerException.
    mPainter = painter;

  }
	/**
	 * Test if a CanvasLayer is currently visible.
	 * 
	 * @return true if the canvas is visible and contains this layer. false otherwise.
	 */
	public boolean isVisible()
	{
		// Both tests are needed: the canvas can hold this layer while another displayable is
		// current, or it can be visible while showing other layers only.
		return mCanvas.isVisible() && mCanvas.contains(this);
	}
	/**
	 * Add this CanvasLayer to the canvas, show the canvas and repaint.
	 * 
	 */
	public void showDisplayable()
  {
      // The layer is added before the canvas is made current, so it is part of the first paint.
      // The canvas shown is the shared GuiMaster canvas, not necessarily mCanvas.
      addThisLayer();
      GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getInstance().mLayerCanvas);
      repaint();
   }


	public void hideDisplayable()
  {
    // Repaint only when something was removed, so hiding a layer that is not shown costs nothing.
    if (mCanvas.contains(this))
    {
       mCanvas.removeLayer(this);
       repaint();
    }
  }

  /**
   * Indicate if the layer background is set but an other layer.
   * @return true if the the background of the component is already painted.
   */
  public boolean hasBg()
  {
    return mCanvas.hasBg();
  }

  /**
   * Test if this layer is the top layer and has hence the focus.
   */
	public boolean isTop()
  {
     // Reference comparison: only the exact top layer counts as focused.
     return mCanvas.getTopLayer() == this;
  }


  /**
	 * Remove this CanvasLayer from the current view.
	 */
	public void remove()
	{
		// Removes from the shared GuiMaster canvas rather than mCanvas. For a layer built with
		// another canvas this differs from removeThisLayer().
		GuiMaster.getInstance().mLayerCanvas.removeLayer(this);
	}

	/**
	 * This method is used to respond to a key pressed event
	 * 
	 * @param keyCode The code of the key pressed.
	 * @return True if sub events shall be called.
	 * 
	 */
	public boolean keyPressed(int keyCode)
	{
		// Key press defaults to false, while repeat and release default to true. A subclass
		// overriding one of them should check the defaults of the others.
		return false;
	}

	/**
	 * This method is used to respond to a key repeated event
	 * 
	 * @param keyCode
	 * @return True if sub events shall be called.
	 */
	public boolean keyRepeated(int keyCode)
	{
		return true;
	}

	/**
	 * This method is used to respond to a key released event
	 * 
	 * @param keyCode
	 * @return True if sub events shall be called.
	 */
	public boolean keyReleased(int keyCode)
	{
		return true;
	}

	public boolean pointerGesture (int gesture_type)
	{
		return false;
	}

    /**
     * This method is called just before the view is displayed.
     * It's used to intialize the variables size to the needed size.
     * They are those width and height which are visible by the
     * height and width methods.
     */
	public void initSize()
	{
	}

    /**
     * Test if a new screen size is applied since the last call.
     * @return True if the size changes.
     */
	public boolean isNewScreenSize()
	{
		return mCanvas.mNewScreenSize;
	}

	/**
	 * Gets the height of the canvas (or the height of the virtual screen when the canvas is
	 * used offline).
	 * 
	 * @return The height of the canvas in pixels.
	 */
	public int getHeight()
	{
		return mCanvas.mScreenHeight;
	}

	/**
	 * Gets the width of the canvas (or the width of the virtual screen when the canvas is
	 * used offline).
	 * 
	 * @return The width of the canvas in pixels.
	 */
	public int getWidth()
	{
		return mCanvas.mScreenWidth;
	}

	/**
	 * Requests a repaint for the specified region of the Canvas.
	 * 
	 * @param x - The left edge of the region to repaint.
	 * @param y - The upper edge of the region to repaint.
	 * @param width - The width of the region to repaint.
	 * @param height - The height of the region to repaint.
	 */
	public void repaint(int x, int y, int width, int height)
	{
         // While an animation is rendering, repaint requests are dropped so they don't draw over
         // it. A repaint that does go through clears this layer's animation reference.
         if ((mCanvas.mAnimationRunning == null) || mCanvas.mAnimationRunning.mStopRendering)
         {
            mPainter.repaint(x, y, width, height);
            mAnimation = null;
         }
	}

	/**
	 * Requests a repaint for the entire Canvas.
	 */
	public void repaint()
	{
         if ((mCanvas.mAnimationRunning == null) || mCanvas.mAnimationRunning.mStopRendering)
         {
            mPainter.repaint();
            mAnimation = null;
         }
	}

	/**
	 * A more efficient repaint for low delay graphic actions like scrolling
	 */
	public void repaintSerially()
	{
         // Unlike repaint(), this keeps mAnimation set.
         if ((mCanvas.mAnimationRunning == null) || mCanvas.mAnimationRunning.mStopRendering)
         {
            mPainter.repaintSerially();
         }
	}

	/**
	 * Forces any pending repaint requests to be serviced immediately.
	 */
	public void serviceRepaints()
	{
         if ((mCanvas.mAnimationRunning == null) || mCanvas.mAnimationRunning.mStopRendering)
         {
            mPainter.serviceRepaints();
         }
	}

	/**
	 * Turns full-screen mode on or off for this Canvas.
	 * 
	 * @param mode - If true, turns on full-screen mode for this Canvas, if false, turns it off.
	 */
	public void setFullScreenMode(boolean mode)
	{
		mCanvas.setFullScreenMode(mode);
	}

	public boolean pointerPressed (int x, int y)
	{
		return false;
	}

	public boolean pointerReleased (int x, int y)
	{
		return false;
	}

	public boolean pointerDragged (int x, int y)
	{
		return false;
	}

	/**
	 * Responds to a multi touch pointer pressed event.
	 * @param x1
	 * @param y1
   * @return True if sub events shall be called.
   */
  public boolean pointerPressed(int x1, int y1, int x2, int y2)
  {
    return false;
  }

    public boolean pointerReleased (int x1, int y1, int x2, int y2)
	{
		return false;
	}

	public boolean pointerDragged (int x1, int y1, int x2, int y2)
	{
		return false;
	}
	
	/** Test if the painter of this layer is shown.
	 * 
	 * @return True if the painter is shown
	 */
	public boolean isShown()
	{
		return mPainter.isShown();
	}

	public void setDisplayable (LayerCanvas dis)
	{
		mCanvas = dis;
	}

	public LayerCanvas getDisplayable()
	{
		return mCanvas;
	}

	public boolean isAnimationRunning()
	{
		return mPainter.isAnimationRunning();
	}
	/**
	 * Start the given animation as animation painting the canvas layer.
	 * When called this canvas should paint from now on the animation.
	 *
	 */
	public void setAnimation (Object animation)
	{
		// Nothing is stored without a painter. A non-Animation argument throws ClassCastException
		// before the canvas is touched.
		if (mPainter != null)
		{
              mAnimation = (Animation)animation;
			  mCanvas.setAnimation(animation);
		}
	}

	public Animation getAnimation()
	{
		return mAnimation;
	}
	/**
	 * Stop the (eventually running) animation on the underlying LayerCanvas.
	 *
	 */
	public void stopAnimation()
	{
		mCanvas.stopAnimation();
	}

	/**
	 * Start the animation inside this canvas.
	 */
	public void startAnimation()
	{
	}
    public Object getNativeLayer()
    {
        return null;
    }

	public final boolean hasPointerEvents()
	{
		return mCanvas.hasPointerEvents();
	}

    public final boolean hasPointerMotionEvents()
    {
    	return mCanvas.hasPointerMotionEvents();
    }

    public final boolean hasRepeatEvents()
    {
        return mCanvas.hasRepeatEvents();
    }

	
    public final int getKeyCode(int gameAction)
    {
        return mCanvas.getKeyCode(gameAction);
    }
    
    public final String getKeyName(int keyCode)
    {

        return mCanvas.getKeyName(keyCode);
    }

    public final int getGameAction(int keyCode)
    {
        return mCanvas.getGameAction(keyCode);
    }
	
	public int getOffset()
	{
		return mOffset;
	}
	
	public void setOffset(int offset)
	{
		mOffset = offset;
	}

  public int getLayerZPosition()
  {
     // Every layer reports z position 2 unless a subclass overrides this.
     return 2;
  }

  public void addThisLayer ()
	{
		mCanvas.addLayer (this);
	}

    public void removeThisLayer ()
	{
		mCanvas.removeLayer (this);
	}

      
    public float pointerXSpeed() {
		return mCanvas.mTouchSpeedCalculator.pointerXSpeed();
	}
	public float pointerYSpeed() {
		return mCanvas.mTouchSpeedCalculator.pointerYSpeed();
	}

    /**
     * Only clears the background. Subclasses call this first and then draw on top. The fill covers
     * the whole canvas size, whatever the clip is.
     */
    public void paint(Graphics g)
    {
        if(mClearBackground)
        {
            g.setColor(mBackGroundColor);
            g.fillRect (0, 0, getWidth(), getHeight());
        }
    }
    
	public boolean contains (CanvasLayer l)
	{
		return mCanvas.contains (l);
	}
	
    /** The canvas this layer belongs to. */
	protected LayerCanvas mCanvas;

    /**
     * 0xRRGGBB value; 0xFFFFFF is white.
     */
    public int mBackGroundColor = 0xFFFFFF;
    /** Should be cleared the backgound for drawing, if true. */
    public boolean mClearBackground;
	private Animation mAnimation;

    protected Paintable mPainter;
	public int mOffset;
}
