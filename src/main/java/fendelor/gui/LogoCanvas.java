/*
 * Splash screen that fills the canvas white, draws a logo image centred and an optional text line
 * below it. On its first paint, and on the first paint after showPostInvoke, it records the top
 * offset and posts itself, so run then calls postInvoke, an empty hook.
 */
package fendelor.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.map.MapComponentAdapter;
import fendelor.util.Icons;

public class LogoCanvas extends Canvas implements Runnable  {
	public static final int MAGIC_VALUE = -124947920;
	private String mImageName;
	private String mTxt;
	private boolean mPostInvoke=true;
	public LogoCanvas(final String txt, final String logo) {
		setFullScreenMode( GuiMaster.FULL_DISPLAY );
		mImageName= logo;
		mTxt=txt;
	}
	
	/**
	 * Blocks the caller on this object's monitor for up to timeout ms; interruptions and other
	 * exceptions are ignored.
	 */
	public void waitFor(int timeout) {
		synchronized (this) {
			try {
				wait(timeout);
			} catch (Exception e) { }
		}
	}

	protected void paint(Graphics g) {
		// Text y when there is no logo.
		int h=32;
		final int wc= getWidth();
		final int hc= getHeight();
		final int x= wc / 2;
		final int y= hc / 2;
		MapComponentAdapter.init( wc, hc );
		final boolean cacheLogo = true;
		final Image img = Icons.getIcon( mImageName, cacheLogo );
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, wc, hc );
		if ( img != null ) {
			g.drawImage( img, x, y, Graphics.HCENTER | Graphics.VCENTER );
			// text goes below the centred logo
			h = y + (img.getHeight()/2) + 38;
		}
		if (mTxt!=null) {
			g.setColor( 0 );
			g.drawString( mTxt, x, h, Graphics.HCENTER | Graphics.TOP );
		}

		if (mPostInvoke) {
			// Cleared first so later repaints do not post again.
			mPostInvoke=false;
			GuiMaster.mTopOffset=mDisplay.getHeight()-hc;
			post(this);
		}
	}

	public void run() {
		postInvoke();
	}

	public void postInvoke() {
	}

	public void showPostInvoke() {
		mPostInvoke=true;
		showNotify();
	}

	protected void keyPressed(int keyCode) {
	}
}
