/*
 * Draws a statistic panel across the lower part of a canvas layer, built from a background,
 * control buttons, a swipeable statistic view and a page-number display. The constructor registers
 * it with the statistic provider; each value-change notification can advance the page
 * automatically, governed by the slide time and swapping flag in StatisticGeneralSettings.
 * initSize picks font size, panel top and short names from width and orientation, then places the
 * other items using frames the background computes, so the background is always laid out first.
 * Pointer input goes to the statistic view and the buttons, and a released button reaches
 * subclasses through onMenuItemSelected. Nothing draws or takes hits while disabled.
 */
package fendelor.statistic.gui;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.CanvasLayer;
import fendelor.gui.Component;
import fendelor.statistic.IStatisticListener;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.gui.renderitems.Background;
import fendelor.statistic.gui.renderitems.ControlButtons;
import fendelor.statistic.gui.renderitems.PageNumberDisplay;
import fendelor.statistic.gui.renderitems.StatisticValueImg;
import fendelor.util.Icons;

abstract public class StatisticOverlay2 implements Component, IStatisticOverlay, IStatisticListener {
	public static final int BUTTON_IDX_PROPERTY = 1;
	public static final int BUTTON_IDX_CONTROL = 2;
	private static final int DEFAULT_OFFSET = 50;
	private static int INTERRUPT = 1000;

	private Background mBackground = null;
	private ControlButtons mControlButtons = null;
	private StatisticValueImg mStatisticItem = null;
	private PageNumberDisplay mPageNumberDisp = null;

	private CanvasLayer mCanvasLayer = null;
	private IStatisticProvider mStatisticProvider = null;

	private Timer mTimer = null;
	private int mWidth;
	private int mHeight;
	
	
	/**
	 * The COCKPIT_SIZE values are per mille of the height at which the panel starts; 650 on a
	 * height of 800 gives 800 * 650 / 1000 = 520.
	 */
	private static final int SCALE=1000;
	private static final int COCKPIT_SIZE_NORMAL=650;
	private static final int COCKPIT_SIZE_SMALL=675;
	private static final int COCKPIT_SIZE_SMALLER=700;
	private static final int COCKPIT_SIZE_TINY=725;

	private static final int FONT_SIZE_TINY=8;
	private static final int FONT_SIZE_SMALLER=10;
	private static final int FONT_SIZE_SMALL=12;
	private static final int FONT_SIZE_NORMAL=15;
	private static final int FONT_SIZE_HUGE=18;
	private static final int FONT_SIZE_HUGER=25;
	private static final int FONT_SIZE_HUGEST=30;

	/**
	 * Time of the last automatic swap; starting at 0 lets the first notification with a positive
	 * slide time swap at once.
	 */
	private long mHoldTime = 0;
	private int mOverlayOffset = 0;
	private boolean mEnabled = false;

	public StatisticOverlay2(CanvasLayer _layer) {
		mStatisticProvider = StatisticProvider.getInstance();
		mStatisticProvider.addListener(this);

		mCanvasLayer = _layer;

		mBackground = new Background();
		mControlButtons = new ControlButtons();
		mStatisticItem = new StatisticValueImg(mCanvasLayer);
		mPageNumberDisp = new PageNumberDisplay(mCanvasLayer);

		mOverlayOffset = DEFAULT_OFFSET;

		// mWidth and mHeight start at 0, so this first call lays everything out unless the layer
		// is 0 by 0.
		initSize(_layer.getWidth(), _layer.getHeight());
	}

	/**
	 * Update has not to be called in this type of overlay.
	 * 
	 * @see fendelor.gui.Component#update()
	 */
	public void update() {
	}

	/**
	 * Background draws first so the other items paint over it; returns whether anything was drawn.
	 */
	public boolean draw(Graphics g) throws Exception {
		if (mEnabled) {
			mBackground.draw(g);

			mControlButtons.draw(g);
			mStatisticItem.draw(g);
			mPageNumberDisp.draw(g);
		}
		return mEnabled;
	}

	public void start() {
		mStatisticItem.mChanged = true;
		mCanvasLayer.repaint();
	}

	public void stop() {
	}

	public void process() {
		// Auto swap happens only when enabled, not held by the user, swapping is switched on and
		// no animation is running.
		if (mEnabled && !mStatisticItem.isHolding() && StatisticGeneralSettings.getInstance().mSwapping && !mStatisticItem.isAnimated()) {
			mStatisticItem.swap();
		}
	}

	public boolean contains(int _x, int _y) {
		return (mEnabled ? mBackground.contains(_x, _y) : false);
	}

	/** 
	 * Adopt component sizes to the given dimensions.
	 * 
	 * @see fendelor.gui.Component#initSize(int, int)
	 * 
	 * @param width
	 * @param height
	 */
	public void initSize(int width, int height) {

		// Only re-layout when the dimensions change, e.g. landscape <-> portrait
		if ((mWidth != width) || (mHeight != height)) {

			mWidth = width;
			mHeight = height;

			mStatisticItem.mChanged = true;
			// 1 = portrait, 2 = landscape
			int viewMode = (width < height) ? 1 : 2;

			int fontSize;
			int startsize;
			boolean shortNameEnabled;
			
			if (viewMode==1){
				// For example a 360 by 640 portrait screen falls into the second tier: font 15,
				// panel starting at 675 per mille.
				if (width>450){
					fontSize=FONT_SIZE_NORMAL;
					startsize=COCKPIT_SIZE_TINY;
					shortNameEnabled=false;
				}else if (width > 350){
					fontSize=FONT_SIZE_NORMAL;
					startsize=COCKPIT_SIZE_SMALL;
					shortNameEnabled=false;
				}else if (width > 250){
					fontSize=FONT_SIZE_SMALLER;
					startsize=COCKPIT_SIZE_SMALL;
					shortNameEnabled=false;
				}else {
					fontSize=FONT_SIZE_TINY;
					startsize=COCKPIT_SIZE_NORMAL;
					shortNameEnabled=true;
				}
			} else { //Landscape
				// For example 640 by 360 landscape: font 12 and panel top 360 * 675 / 1000 = 243
				// in integer arithmetic.
				if (width>=800){
					fontSize=FONT_SIZE_NORMAL;
					startsize=COCKPIT_SIZE_SMALLER;
					shortNameEnabled=false;
				} else if (width>=600){
					fontSize=FONT_SIZE_SMALL;
					startsize=COCKPIT_SIZE_SMALL;
					shortNameEnabled=false;
				} else if (width>=400){
					fontSize=FONT_SIZE_SMALLER;
					startsize=COCKPIT_SIZE_NORMAL;
					shortNameEnabled=false;
				}else {
					fontSize=FONT_SIZE_TINY;
					startsize=COCKPIT_SIZE_NORMAL;
					shortNameEnabled=true;
				}
			}
			
			
			mBackground.setFrame(0, height*startsize/SCALE, width, height);
			mBackground.setButtonSize(Icons.getIcon("statistic_start.png").getWidth());
			mBackground.setMoveable(false);
			mBackground.setBGColour(0xC0E0E0E0);

			// The other items take their frames from the background, so they must be set after
			// mBackground.setFrame.
			mControlButtons.setFrame(mBackground.getControlFramePosition());
			mControlButtons.setStartButton(Icons.getIcon("statistic_start.png"));
			mControlButtons.setStopButton(Icons.getIcon("statistic_stop.png"));
			mControlButtons.setPropertyButton(Icons.getIcon("e_prop.png"));
			mControlButtons.setMoveable(false);

			mStatisticItem.setFrame(mBackground.getStatisticImageFramePosition());
			mStatisticItem.setViewMode(viewMode);
			mStatisticItem.setBGColour(0xFFFFFF);
			mStatisticItem.setMoveable(true);
			mStatisticItem.setShortName(shortNameEnabled);

			mStatisticItem.setFontSize(fontSize);
			mStatisticItem.registerObserver(mPageNumberDisp);
			
			mPageNumberDisp.setFrame(mBackground.getPageNumberFramePosition());
			mPageNumberDisp.setMoveable(false);
			mPageNumberDisp.setActivePageColor(0x454545);
			mPageNumberDisp.setInactivePageColor(0xFFFFFF);
		}
	}

	/**
	 * @see fendelor.gui.Component#getTxt()
	 */
	public String getTxt() {
		return "StatisticOverlay";
	}

	public void pointerPressed(int x1, int y1, int x2, int y2) {
	}

	public void pointerDragged(int x1, int y1, int x2, int y2) {
	}

	public void pointerReleased(int x1, int y1, int x2, int y2) {
	}

	public int keyAction(int key, int key_code) {
		return 0;
	}

	/**
	 *   U S E R   I N P U T   methods for detecting               * 
	 *   swiping left and right                                    *
	 */
	public boolean pointerPressed(int x, int y) {
		// The statistic view gets first claim; if it takes the press, the buttons are not asked.
		return mStatisticItem.pointerPressed(x, y) || mControlButtons.pointerPressed(x, y);
	}

	public boolean pointerDragged(int x, int y) {

		return mStatisticItem.pointerDragged(x, y);
	}

	public boolean pointerReleased(int x, int y) {

		mStatisticItem.mChanged = true;
		// The statistic view always sees the release, even when a button then handles it.
		mStatisticItem.pointerReleased(x, y);
		if (mControlButtons.pointerReleased(x, y)) {

			// The result of onMenuItemSelected is not used.
			onMenuItemSelected(mControlButtons.getButtonIdx());
			mCanvasLayer.repaint();
			return true;
		}

		return false;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean _en) {
		mEnabled = _en;
		mStatisticItem.mChanged = true;
		mBackground.setEnabled(_en);
		mControlButtons.setEnabled(_en);
		mStatisticItem.setEnabled(_en);
	}

	public void setOffset(int _offset_y) {
		// The offset becomes a negative size, e.g. offset 10 gives -25; the frames are fetched
		// again because they derive from the background.
		mBackground.setMenuButtonSize(( _offset_y + 15) * -1);
		mControlButtons.setFrame(mBackground.getControlFramePosition());
		mStatisticItem.setFrame(mBackground.getStatisticImageFramePosition());
		mPageNumberDisp.setFrame(mBackground.getPageNumberFramePosition());
	}

	public void valueChange() {
		mStatisticItem.mChanged = true;
		mStatisticItem.createTable();
	}

	public void valuePaint() {
		mStatisticItem.mChanged = true;
		mStatisticItem.repaint();
	}

	public void notifyStatisticValueChange() {
		mStatisticItem.mChanged = true;
		long t = System.currentTimeMillis();
		long st = StatisticGeneralSettings.getInstance().mSlideTime;
		// With a slide time of 15000 and a last swap at 100000, the next swap comes on the first
		// notification after 115000; at exactly 115000 it does not. A slide time of 0 turns this
		// off.
		if ((st > 0) && ((mHoldTime + st) < t)) {
			// The hold time is reset before process, so even when process declines to swap, the
			// next try waits a full interval.
			mHoldTime = t;
			process();
		}
	}

	public IStatisticProvider getProvider() {
		return mStatisticProvider;
	}

	/**
	 * Receives the index reported by the control buttons after a release.
	 */
	public abstract int onMenuItemSelected(int buttonIdx);
}
