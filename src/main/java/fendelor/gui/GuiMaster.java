/*
 * Central GUI hub kept as a shared singleton: it wraps the MIDP Display, owns the layer canvas and
 * the backlight, registers the GUI-related user properties and copies their values into static
 * flags that other code reads. The expected order is setDefaultDisplay, which creates the display
 * wrapper and the backlight, then init, which registers the properties, applies their stored
 * values through propertyChanged, builds the canvas and classifies the screen size. Static helpers
 * post work onto the display's serial queue, drive a reference-counted progress animation on the
 * top canvas layer, and play alert sounds. Static helpers that need instance state reach it
 * through This, which initStatic clears and getInstance recreates.
 */
package fendelor.gui;

import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.map.MapComponentAdapter;
import fendelor.util.BackLight;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

public class GuiMaster implements IPropertyListener {

	/**
	 * Created eagerly; initStatic sets it to null and getInstance then creates a fresh instance,
	 * so helpers that read it directly either check for null or assume it exists.
	 */
	public static GuiMaster This = new GuiMaster();

	public static final int AUTO_CONST_10 = 623405077;

	private static final String PROPERTY_USE_FULL_SCREEN = "FullDisplay";
	private static final String PROPERTY_USE_SIGNAL = "signal";
	public static final String PROPERTY_PERSPECTIVE_VIEW = "perspective";
	public static final String PROPERTY_DISPLAY_DURATION = "display light";
	private static final String PROPERTY_USE_TRANSPARENCY = "transparency";
	public static final String PROPERTY_TRACK_NAVIGATION = "trk.navigation";
	private static final String PROPERTY_CUR_ITEM_BOLD = "men.cur.item.bold";
	public static final String PROPERTY_MIN_ITEM_HEIGHT = "min item height";

	BackLight mBackLight;

	public DisplayWrapper mDefaultDisplay;

	public LayerCanvas mLayerCanvas = null;

	/**
	 * One of the three conditions checked by hasTransformedView.
	 */
	public static boolean PERSPECTIVE_VIEW = false;

	public static boolean isProgressAnimationCanceled() {
		return mProgressAnimationCanceled;
	}
	
	/**
	 * Counts starts made while an animation already exists; the first start is represented by
	 * mAnim itself, so a stop only removes the animation once this count is back at zero.
	 */
	static int mAnimRefCount = 0;
	private static ProgressAnimation mAnim;
	private static boolean mProgressAnimationCanceled;

	/**
	 * Nestable start and stop of a centered progress spinner. Example: start, start, stop, stop
	 * creates mAnim (count 0), raises the count to 1, lowers it to 0, and only the last stop
	 * removes the animation and records whether it was canceled. Every call first clears the
	 * cancel flag, so isProgressAnimationCanceled reports only the result of the final stop.
	 */
	public static void startProgressAnimation(boolean start){
		mProgressAnimationCanceled = false;
		if ( start && mAnim != null){
			mAnimRefCount++;
			return;
		}
		else if (!start && mAnimRefCount > 0 ){
			mAnimRefCount--;
			return;
		}
		
		ICanvasLayer layer = null;
		if (GuiMaster.This.mLayerCanvas != null){
			layer = GuiMaster.This.mLayerCanvas.getTopLayer();
		}
		// Without a canvas or a top layer there is nothing to attach to, so a start creates no
		// animation and a later stop finds mAnim null.
		if ( layer == null ){
			return;
		}
		if ( start ){
			// Brings the layer canvas to the front so the spinner is visible even if another
			// displayable was current.
			GuiMaster.This.mDefaultDisplay.setCurrent(GuiMaster.This.mLayerCanvas);
			// Spinner size is a third of the width, capped at 200: a width of 240 gives 80, while
			// a width of 900 gives 300, which is clamped to 200.
			int size = GuiMaster.This.getWidth() / 3;
			if ( size > 200 ){
				size = 200;
			}
			
			mAnim = new ProgressAnimation(
					GuiMaster.This.getWidth()  / 2,
					GuiMaster.This.getHeight() / 2,
					size,
					true);
			GuiMaster.This.mLayerCanvas.getTopLayer().setAnimation(mAnim);
		}
		else if ( mAnim != null ){
			// Only stops the layer's animation if it is still this spinner, because another
			// animation may have replaced it in the meantime.
			if ( GuiMaster.This.mLayerCanvas.getCurrentAnimation() == mAnim ){
				GuiMaster.This.mLayerCanvas.getTopLayer().stopAnimation();
			}
			// Read before mAnim is cleared, so the cancel state is still available to
			// isProgressAnimationCanceled.
			mProgressAnimationCanceled = mAnim.isCanceled();
			mAnim = null;
		}
	}
	
	/**
	 * Ignored when no spinner exists.
	 */
	public static void setProgressAnimationText(String txt){
		if (null != mAnim){
			mAnim.setText(txt);
		}
	}
	
	/**
	 * Returns null while the singleton or its backlight is missing.
	 */
	public static String getId(){
		return This == null || This.mBackLight == null 
		? null 
		: This.mBackLight.getId();
	}
	
	/**
	 * Larger of the canvas height and width, or 0 before init has created the canvas; getHeight
	 * and getWidth follow the same 0 rule.
	 */
	public final int getMaxSize(){
		return This.mLayerCanvas != null 
			? (This.mLayerCanvas.mScreenHeight > This.mLayerCanvas.mScreenWidth
				? This.mLayerCanvas.mScreenHeight
				: This.mLayerCanvas.mScreenWidth)
			: 0;	
	}

	public final int getHeight(){
		return This.mLayerCanvas != null 
			? This.mLayerCanvas.mScreenHeight
			: 0;	
	}

	public final int getWidth(){
		return This.mLayerCanvas != null 
			? This.mLayerCanvas.mScreenWidth
			: 0;	
	}


	/**
	 * True when the map is drawn with a scale above 1, rotated by a nonzero compass orientation,
	 * or in perspective.
	 */
	public static boolean hasTransformedView(){
		return MapComponentAdapter.mScale > 1
		|| Compass.getOrientation() != 0
		|| PERSPECTIVE_VIEW;
	}

	public static Command BACK_CMD = new Command("Zur\u00fcck", Command.BACK, 1);

	public static final Font FONT_SMALL								= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN	,	Font.SIZE_SMALL);
	public static final Font FONT_SMALL_BOLD						= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD	,	Font.SIZE_SMALL);
	public static final Font FONT_SMALL_UNDERLINED					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED	,	Font.SIZE_SMALL);

	public static final Font FONT_MEDIUM							= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN	,	Font.SIZE_MEDIUM);
	public static final Font FONT_MEDIUM_BOLD						= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD	,	Font.SIZE_MEDIUM); 
	public static final Font FONT_MEDIUM_UNDERLINED					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED	,	Font.SIZE_MEDIUM);

	public static final Font FONT_LARGE								= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN	,	Font.SIZE_LARGE);
	public static final Font FONT_LARGE_BOLD						= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD	,	Font.SIZE_LARGE);
	public static final Font FONT_LARGE_UNDERLINED					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED	,	Font.SIZE_LARGE);

	public static boolean DIALOG_ICONS = false;
	
	public static int mTopOffset;
	public static int mDisplaySize;

	public static boolean TOUCH_SUPPORT = false;
	public static int TRACK_PEN_SIZE = 3;
	/**
	 * One-element arrays, so any code holding the array sees later changes to its element.
	 */
	public static int[] TRACK_COLOR_REFERENCE = new int[]{-1594875664};
	public static int[] TRACE_COLOR_REFERENCE = new int[]{-1594875664};
	public static int MENU_COLOR = 342120;
	public static int MENU_COLOR_BRIGHT = 427714;

	
	/**
	 * Filled in by init through getFontBold and null until then.
	 */
	public static Font FONT_ITEM_SMALL_BOLD;
	public static Font FONT_ITEM_MEDIUM_BOLD;
	public static Font FONT_ITEM_LARGE_BOLD;

	public static boolean ALPHA_SUPPORT = false;

	private static long mLastUpdateTime = 0L;

	/**
	 * Hold the stored full-screen and GPS-signal settings; propertyChanged updates them.
	 */
	public static boolean FULL_DISPLAY = false;
	public static boolean SIGNAL_DISPLAY = true;

	/**
	 * Returns the plain font only when the bold-item property reads false; if reading the property
	 * throws, the exception is swallowed and the bold font is used. Because that property requires
	 * a restart, init computes these fonts once.
	 */
	private static Font getFontBold(int fontSize){
		try {
			if (!PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_CUR_ITEM_BOLD)){
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			}
		}
		catch (Exception ignored) {
		}
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
	}


	/**
	 * Expects setDefaultDisplay to have run so that mBackLight is set; any exception is logged and
	 * the remaining steps are skipped, leaving the later properties unregistered and the canvas
	 * unbuilt.
	 */
	public void init(){
		try {
			// When the backlight reports level -1, the duration property is a boolean with the
			// phone's default; otherwise it is an integer choice over the StringTable level list
			// with default "0", which propertyChanged maps to no light.
			if ( mBackLight.getLevel() == -1 ){
				PropertyTypeInfo prop_type_display_duration = new PropertyTypeInfo(
						PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_DEFAULT
						, PropertyTypeInfo.TYPE_BOOLEAN
						, PropertyTypeInfo.FLAG_NO_DELETE
						, "Bildschirm nicht ausschalten"
						, null
						, "Beleuchtung"
						, this /* Listener */ );
				PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_DISPLAY_DURATION
						, PhoneInfo.getPhone().PropertyDisplayDurationDefault
						, prop_type_display_duration);
			}
			else {
				PropertyTypeInfo prop_type_display_duration = new PropertyTypeInfo(
						PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_DEFAULT
						, PropertyTypeInfo.TYPE_INTEGER
						, PropertyTypeInfo.FLAG_NO_DELETE
						, "Bildschirm nicht ausschalten"
						, new PropertyValidatorChoice(StringTable.mPropDisplayLightLevels)
						, "Beleuchtung"
						, this /* Listener */ );
				PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_DISPLAY_DURATION
						, "0"
						, prop_type_display_duration);
			}
			// Each propertyChanged call made right after a registration applies the value already
			// stored, so the device starts in the saved state.
			propertyChanged(PROPERTY_DISPLAY_DURATION);

			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_CUR_ITEM_BOLD, "true",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI,  PropertyTypeInfo.TYPE_BOOLEAN, PropertyTypeInfo.FLAG_NO_DELETE | PropertyTypeInfo.FLAG_REQUIRES_RESTART
							, "Akt.Menu-Element Fett" , null, "Akt.Menu-Element Fett"));
			
			FONT_ITEM_SMALL_BOLD	= getFontBold(Font.SIZE_SMALL); 
			FONT_ITEM_MEDIUM_BOLD	= getFontBold(Font.SIZE_MEDIUM); 
			FONT_ITEM_LARGE_BOLD	= getFontBold(Font.SIZE_LARGE); 

			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_USE_TRANSPARENCY, "true",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI
							, PropertyTypeInfo.TYPE_BOOLEAN
							, PropertyTypeInfo.FLAG_NO_DELETE
							, "Wenn eingeschaltet werden Men\u00fceintr\u00e4ge mit halb-transparentem Hintergrund gezeichnet.\n"
							+ "Das ist jedoch bei geringf\u00fcgig langsamer und ben\u00f6tigt etwas mehr Speicher."
							, null
							, "Transparenz"
							, this /* Listener */ ));

			propertyChanged(PROPERTY_USE_TRANSPARENCY);

			// Registers EXIT_REQUESTED as its listener rather than this; the direct call below
			// reads the stored value into FULL_DISPLAY.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_USE_FULL_SCREEN, "false",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI
							, PropertyTypeInfo.TYPE_BOOLEAN
							, PropertyTypeInfo.FLAG_NO_DELETE
							, "Ganzer Display"
							, null
							, "Ganzer Display"
							, PropertyManagerMe.EXIT_REQUESTED/* Listener */ ));
			propertyChanged(PROPERTY_USE_FULL_SCREEN);

			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_USE_SIGNAL, "true",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_GPS
							, PropertyTypeInfo.TYPE_BOOLEAN
							, PropertyTypeInfo.FLAG_NO_DELETE
							, "GPS signalisieren"
							, null
							, "GPS signalisieren"
							, this ));

			// Stored as an index into the three options, with the default 0 selecting the first.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_TRACK_NAVIGATION, "0",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK
							, PropertyTypeInfo.TYPE_INTEGER
							, PropertyTypeInfo.FLAG_NO_DELETE
							, "Track Navigationspfeil"
							, new PropertyValidatorChoice(new String[]{"Ein", "Ein(mit Fadenkreuz)", "Aus"})
							, "Track Navigationspfeil"
							, PropertyManagerMe.EXIT_REQUESTED ));

			propertyChanged(PROPERTY_USE_SIGNAL);

			// getWidth and getHeight return 0 until this canvas exists, so the screen
			// classification below has to come after it.
			mLayerCanvas = new LayerCanvas();

			TOUCH_SUPPORT = mLayerCanvas.hasPointerEvents();
			// The perspective option is offered only on devices that report pointer events.
			if ( TOUCH_SUPPORT ){
				PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_PERSPECTIVE_VIEW, "false",
						new PropertyTypeInfo(PropertyTypeInfo.GRP_MAP | PropertyTypeInfo.GRP_DEFAULT
								, PropertyTypeInfo.TYPE_BOOLEAN
								, PropertyTypeInfo.FLAG_NO_DELETE
								, "Perspektivische Darstellung"
								, null
								, "Perspektivische Darstellung"
								, this /* Listener */ ));
				propertyChanged(PROPERTY_PERSPECTIVE_VIEW);
			}
			
			// Screen class is 1 when both sides are at most 220, 2 when both are at most 400, and
			// 3 otherwise. Example: 176x220 gives 1, 240x320 gives 2 and 480x800 gives 3.
			if ( 400 >= getHeight()
				&& 400 >= getWidth() ){
				if ( 220 >= getHeight() 
					 && 220 >= getWidth() ){
					mDisplaySize = 1;
				} else {
					mDisplaySize = 2;
				}
			}
			else {
				mDisplaySize = 3;
			}
		}
		catch (Exception exc){
			Log.logError("GuiMaster init Error", exc);
		}
		
	}

	public static void repaint() {
		if (This != null && This.mLayerCanvas != null){
			This.mLayerCanvas.repaint();
		}
	}

	/**
	 * Tears down the singleton by finalizing its canvas and clearing This; the helpers that check
	 * This do nothing until getInstance creates a new instance.
	 */
	public static void initStatic() {
		if (This != null && This.mLayerCanvas != null ){
			This.mLayerCanvas.finalizes();
		}
		This = null;
	}

	public static GuiMaster getInstance() {
		if ( This == null ){
			This = new GuiMaster();
		}
		return This;
	}

	/**
	 * Queues the runnable on the display's serial event thread and silently drops it when This is
	 * null; it needs setDefaultDisplay to have run.
	 */
	public static void callSerially(Runnable call){
		if (This != null){
			This.mDefaultDisplay.mDisplay.callSerially(call);
		}
	}

	public static void callSeriallyDelayed(final Runnable call, final int delay_ms){
		if (This != null){
			This.callSeriallyDelayedMember(call, delay_ms);
		}
	}

	/**
	 * A zero or negative delay queues the call at once. Otherwise a TimerTask is handed to
	 * Executor together with the delay, and when it fires it goes through the static callSerially,
	 * so the call is dropped if the singleton was cleared in between.
	 */
	private void callSeriallyDelayedMember(final Runnable call, int delay_ms){
			if ( delay_ms <= 0 ){
				mDefaultDisplay.mDisplay.callSerially(call);
			} else {
				TimerTask task = new TimerTask() 
				{
					@Override
					public void run(){
						GuiMaster.callSerially(call);
					}
				};
				Executor.exec(task,0,
				delay_ms);			
			}
		}


	/**
	 * Always hands the call to Executor first instead of queuing it directly from the caller; from
	 * there it reaches the display's serial queue as in callSerially.
	 */
	public static void callSeriallyEnforceQueuing(final Runnable call){
		Runnable exe = new Runnable(){

			@Override
			public void run() {
				GuiMaster.callSerially(call);				
			}};
		Executor.exec(exe);
	}
	
	/**
	 * Creates the singleton if needed, wraps the display and obtains the backlight. A backlight
	 * failure is only logged, leaving mBackLight as it was. ALPHA_SUPPORT is derived from the
	 * backlight's light mode, and DIALOG_ICONS is only ever switched on here, never off.
	 */
	public static void setDefaultDisplay(Display display){
		getInstance().mDefaultDisplay = new DisplayWrapper(display);
		try {
			This.mBackLight = BackLight.getInstance(This.mDefaultDisplay.getDisplay());
		}
		catch (Exception exc)
		{
			Log.logErrorNoUi(" BackLight:", exc);
		}
		ALPHA_SUPPORT = BackLight.LightMode == 1 || BackLight.LightMode == 3;
		if ( PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DIALOG_ICONS) ){
			DIALOG_ICONS = true;
		}
	}
	
	/**
	 * Binds lazily to the running MIDlet's display the first time it is called; returns null when
	 * no display is set and the application is not a MIDlet.
	 */
	public static DisplayWrapper getDefaultDisplay(){
		GuiMaster m = getInstance();
		if ( m.mDefaultDisplay == null && Application.getInstance() instanceof MIDlet )
		{
			setDefaultDisplay( Display.getDisplay((MIDlet)Application.getInstance()) );
		}
		return m.mDefaultDisplay;
	}
	
	public static void setLayerCanvasDisplay(){
		getDefaultDisplay().setCurrent(getInstance().mLayerCanvas);
	}

	public static Displayable getLayerCanvasDisplay(){
		return getInstance().mLayerCanvas;
	}

	public GuiMaster() {
	}

	/**
	 * Acts on the singleton's backlight rather than on the receiver.
	 */
	public void enableBackLight() {
		This.mBackLight.light();
	}

	/**
	 * Reapplies the stored duration setting; errors are logged without UI.
	 */
	public void backLightDefault(){
		try
		{
			propertyChanged(PROPERTY_DISPLAY_DURATION);
		}
		catch (Exception exc)
		{
			Log.logErrorNoUi("backLightDefault() " + exc);
		}
	}

	public static final int DEFAULT_COLOR = 0xC0E0E0E0;

	@Override
	public void propertyChanged(String name) throws Exception {
		if ( name.equals(PROPERTY_DISPLAY_DURATION) ){
			String val = PropertyManagerMe.getInstance().getProperty(name);
			if ("false".equals(val) || "0".equals(val)){
				This.mBackLight.noLight();
			}
			else {
				if ( "1".equals(val) ){
					This.mBackLight.setLevel(10);
				}
				else if ( "2".equals(val) ){
					This.mBackLight.setLevel(30);
				}
				else if ( "3".equals(val) ){
					This.mBackLight.setLevel(50);
				}
				else if ( "4".equals(val) ){
					This.mBackLight.setLevel(70); 
				}
				else {
					This.mBackLight.setLevel(100);
				}
				This.mBackLight.light();
			}				
		}
		else if ( PROPERTY_USE_TRANSPARENCY.equals(name) ){
			TransparentRectangle.setUseTransparency(PropertyManagerMe.getInstance().getPropertyBool(name));
		}
		else if ( PROPERTY_USE_FULL_SCREEN.equals(name) ){
			FULL_DISPLAY = "true".equals(PropertyManagerMe.getInstance().getProperty(name));
		}
		else if ( PROPERTY_USE_SIGNAL.equals(name) ){
			SIGNAL_DISPLAY = "true".equals(PropertyManagerMe.getInstance().getProperty(name));
		}
	}

	/**
	 * Passes a top offset of 0 in full-display mode and mTopOffset otherwise.
	 */
	public void initPerspective(){
	    if ( FULL_DISPLAY ){
	    	GraphicsEx.initPerspective(mLayerCanvas.getScreenWidth(), mLayerCanvas.getScreenHeight(), 0);
	    }
	    else {
	    	GraphicsEx.initPerspective(mLayerCanvas.getScreenWidth(), mLayerCanvas.getScreenHeight(), mTopOffset);
	    }
	}

	/**
	 * Compares with the time of the previous call and always stores the current time. Calls at
	 * 1000 ms and 1300 ms are 300 ms apart, which is under 500, so the result is true. The first
	 * call measures from 0 and returns false on any real clock.
	 */
	public static boolean isDoubleClick() {
		long stamp_ms = System.currentTimeMillis();
		long duration_ms = stamp_ms - mLastUpdateTime;
		mLastUpdateTime = stamp_ms;
		return duration_ms < 500L;
	}

	public static void light() {
		GuiMaster.This.mBackLight.light();
	}

	public static void noLight() {
		GuiMaster.This.mBackLight.noLight();
	}


	/**
	 * Info alert with vibration.
	 */
	public static void soundInfo(){
		soundInfo(AlertType.INFO, true /*vibrate*/);
	}
	
	/**
	 * Does nothing while GPS signaling is off; otherwise it plays the alert's sound and, if asked,
	 * vibrates for 1000 ms.
	 */
	public static void soundInfo(AlertType tp, boolean vibrate ){
		
			if (GuiMaster.SIGNAL_DISPLAY){
				tp.playSound(GuiMaster.This.mDefaultDisplay.mDisplay);
				if ( vibrate ){
					GuiMaster.getInstance().mDefaultDisplay.mDisplay.vibrate(1000);
				}
			}
	}
	
}
