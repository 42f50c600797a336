/*
 * Wraps a Display and keeps its own record of the shown Displayable, which getCurrent returns
 * instead of asking the Display. Plain Displayables are shown directly. A CanvasLayer is shown
 * through its canvas only while GuiMaster.mAnimRefCount is zero or less. Any other view falls back
 * to the shared layer canvas.
 */
package fendelor.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public class DisplayWrapper
{
	public static final int AUTO_CONST_5 = -474475045;


	DisplayWrapper(Display display)
	{
		mDisplay = display;
		mCurrentDisplayable = mDisplay.getCurrent();
	}
	
	/**
	 * Set a Displayable as new Active Display.
	 * @param view Either a CavasLayer or (in J2ME) a Displyable instance.
	 */
	public void setCurrent(Object view)
	{
		// Displayable
		if (view instanceof Displayable) {
			Displayable d = (Displayable) view;
			mDisplay.setCurrent(d);
			mCurrentDisplayable = d;
			return;
		}
		// CanvasLayer, only while no animation is referenced
		if (view instanceof CanvasLayer && GuiMaster.mAnimRefCount <= 0) {
			CanvasLayer cl = (CanvasLayer) view;
			// The layer's repaint in showDisplayable does nothing while the canvas holds an
			// animation that is not set to stop rendering.
			GuiMaster.This.mLayerCanvas.stopAnimation();
			cl.showDisplayable();
			// showDisplayable already shows GuiMaster's layer canvas, so this switches to the
			// layer's own canvas, which can differ.
			mDisplay.setCurrent(cl.getDisplayable());
			mCurrentDisplayable = cl.getDisplayable();
			return;				
		}
		// Otherwise just show the layer canvas itself
		if (mCurrentDisplayable != null) mCurrentDisplayable.setTicker(null);
		mDisplay.setCurrent(GuiMaster.This.mLayerCanvas);
		mCurrentDisplayable = GuiMaster.This.mLayerCanvas;
		return;
	}

	/*
	 * Add the current Layer on top of the given alert.
	 */
	public void setCurrent(Alert alert, CanvasLayer nextDisplayable)
	{
        GuiMaster.This.mLayerCanvas.stopAnimation();
        
        nextDisplayable.showDisplayable();
        mDisplay.setCurrent(alert, nextDisplayable.getDisplayable());
        mCurrentDisplayable = nextDisplayable.getDisplayable();
		}

	public void setCurrent(Alert alert, Displayable nextDisplayable)
    {
        mDisplay.setCurrent(alert, nextDisplayable);
        mCurrentDisplayable = nextDisplayable;
	}
	
	public ICanvasLayer getCurrentLayer ()
	{
		return GuiMaster.This.mLayerCanvas.getTopLayer();
	}

	public Displayable getCurrent ()
	{
		return mCurrentDisplayable;
	}

	public Display getDisplay()
	{
		return mDisplay;
	}

    public void setTicker(String txt)
    {
        // Canvas screens get no ticker here, and a null text removes an existing one.
        if(mCurrentDisplayable != null && !(mCurrentDisplayable instanceof Canvas) )
		{
            if(txt != null)
                mCurrentDisplayable.setTicker(new Ticker(txt));
			else
                mCurrentDisplayable.setTicker(null);
		}
	}


	// attributes
    public Display mDisplay;

    Displayable mCurrentDisplayable;
	
	
}
