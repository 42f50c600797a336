/*
 * Draws a translucent header panel over the map with two text slots, a GPS quality icon, an
 * optional coordinate readout and, on pointer devices, a row of overlay buttons under the panel.
 * Text arrives through setText, which picks a slot and hands the string to formatLines.
 * formatLines chooses a font, wraps long text by pixel width and records each slot's height in
 * mSlotHeight. draw later reads those arrays to size the panel and to place the buttons.
 * stateUpdated supplies the quality level and coordinate that draw and drawLevel show.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.IinfoPane;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.ICanvasLayer;
import fendelor.gui.TransparentRectangle;
import fendelor.gui.WmMenuList;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.util.Format;
import fendelor.util.IPropertyListener;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringTokenizer;

public class InfoPane implements Component,IinfoPane,IPropertyListener {

	/**
	 * Slot number taken by a negative setText slot, or 0 when none is taken; while set, a later
	 * non-negative call with that same number returns before anything is stored.
	 */
	private int mClaimedSlot;

	private boolean mPosInfo;
	public final static String PROPERTY_POSITION_ON_TOP="pos_on_top";

	public static final int MAX_LINES=16;
	private final static String map_level="map_level.png";
	private final static String sat_level_0="sat_level_0.png";
	private final static String sat_level_0_rec="sat_level_0_rec.png";
	private final static String sat_level_1="sat_level_1.png";
	private final static String sat_level_1_rec="sat_level_1_rec.png";
	private final static String sat_level_2="sat_level_2.png";
	private final static String sat_level_2_rec="sat_level_2_rec.png";
	private final static String sat_level_3="sat_level_3.png";
	private final static String sat_level_3_rec="sat_level_3_rec.png";
	private final static String sat_level_4="sat_level_4.png";
	private final static String sat_level_4_rec="sat_level_4_rec.png";
	protected int mXOff;
	protected int mYOff;
	public static final Font FONT_SMALL = GuiMaster.FONT_SMALL;
	public static final Font FONT_MEDIUM = GuiMaster.FONT_MEDIUM;
	public static final Font FONT_LARGE = GuiMaster.FONT_LARGE;
	private int mWidth;
	private int mHeight;
	protected int mX;
	protected int mY;
	private boolean mEnabled;

	/**
	 * Width of 'o' in the small and medium fonts, used as an average character width to estimate
	 * how many characters fit across the pane, e.g. 240 px / 6 px = 40.
	 */
	private int mWS = FONT_SMALL.charWidth('o');
	private int mWM = FONT_MEDIUM.charWidth('o');
	private TransparentRectangle mPanel=new TransparentRectangle(false,GuiMaster.ALPHA_SUPPORT);
	/**
	 * Slot 0 single-line text is written into this same one-element array each time instead of a
	 * new array.
	 */
	private String[]  mFirstLine=new String[1];
	private WmMenuList mOverlayButtons=null;

	/**
	 * Entry 0 is the centered header line(s); entry 1 is drawn left-aligned inside a framed box
	 * below it, and its presence switches draw to the multi-line layout.
	 */
	private String[][]  mSlotLines=new  String[2][];
	private Font[] mSlotLinesFont={FONT_MEDIUM,FONT_MEDIUM};
	private int[] mSlotHeight={0,0};


	private int mStrMaxLenS;
	private int mStrMaxLenM;
	private int mLevel;
	private int mIconHeight;
	private boolean mPressed;
	private Image mHotIcon;
	/**
	 * InfoPane
	 * @param parent
	 */
	public InfoPane(ICanvasLayer parent) {
		// Character capacities are computed once from the initial width; later initSize calls do
		// not recompute them.
		initSize(parent.getWidth(),parent.getHeight());
		mStrMaxLenS=mWidth/mWS;
		mStrMaxLenM=mWidth/mWM;
		mLevel=-1;
		// Slot 0 starts at the level icon's height so the icon fits before any text is set.
		mIconHeight=Icons.getIcon(map_level).getHeight();
		mHotIcon=Icons.getIcon("hot_menu.png");
		mSlotHeight[0]=mIconHeight;
		try {
			// Registers the boolean property with default "false" and this object as listener,
			// then reads it at once so mPosInfo matches the stored value from the start.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_POSITION_ON_TOP, "false",
					new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI,
							PropertyTypeInfo.TYPE_BOOLEAN, 
							PropertyTypeInfo.FLAG_NO_DELETE,
							 "Positionsinfo in Kopfzeile", 
							 null,"Positionsinfo in Kopfzeile", this));
			propertyChanged(PROPERTY_POSITION_ON_TOP);
		}catch(Exception e){
			Log.logError("InfoPane init err",e);
		}
			
		// Overlay buttons exist only when the canvas takes pointer events; without them addButton
		// returns null and no buttons are drawn.
		if (GuiMaster.getInstance().mLayerCanvas.hasPointerEvents()){
			mOverlayButtons=new WmMenuList();
			mOverlayButtons.mNoSelectedItem=true;
		}
		mPanel.setColor(0xc0e0e0e0);
	}

	public void setEnabled(boolean en){
		mEnabled=en;
		// Clearing mTxt makes the next setText with the same string and slot pass the change check
		// instead of being skipped.
		mTxt=null;
	}
	public boolean isEnabled(){
		return mEnabled;
	}

	public void update() {
	}


	public void initSize(int width, int height) {
		mHeight=height;
		mWidth=width;
	}

	
	
	public void propertyChanged(String name) throws Exception {
		mPosInfo=PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_POSITION_ON_TOP);
	}

	private String mTxt;
	private int mSlotNr;

	public boolean useMapAnchor() {
		return false;
	}	
	public void setText(String txt) {
		setText(txt,0);
	}

	/**
	 * Skips work only when both slot and string reference match the last call. Trace:
	 * setText("A",-1) stores claim 1 and formats into slot 1; setText("B",1) then returns early;
	 * setText(null,-1) resets the claim to 0 and clears slot 1.
	 */
	public void setText(String txt,int slot_nr) {
		if ( slot_nr !=mSlotNr ||  txt!=mTxt ){
			mSlotNr=slot_nr;
			mTxt=txt;
			// a negative slot number claims that slot; while claimed, other slots are ignored
			if ( slot_nr < 0 ) {
				slot_nr = slot_nr * -1;
				if ( txt != null && txt != "" )
					mClaimedSlot = slot_nr;
				else
					mClaimedSlot = 0;
			}
			else if ( mClaimedSlot != 0 ) {
				if ( mClaimedSlot == slot_nr )
					return;
			}
			// Folds any slot number into the two entries, e.g. 3 becomes 1 and 2 becomes 0.
			slot_nr=slot_nr%mSlotLines.length;
			try {
				// Compared by reference; this marker empties the slot so draw falls back to the
				// logo or coordinate for slot 0.
				if ( GuiLayer.APE_MAP_STR == txt) {
					mSlotLines[slot_nr]=null;
				}
				else {
					formatLines(txt, slot_nr);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	  /**
	   * slot_nr must be 0 or 1; other values index past the array.
	   */
	  public boolean hasText(int slot_nr){
		  return mSlotLines[slot_nr]!=null;
	  }
	  public void setText(Object txtObj,Format format){
			if (format != null )
				setText(txtObj,format,0);
		}
	/**
	 * With a null format nothing is changed.
	 */
	public void setText(Object txtObj,Format format,int slot_nr){
		if ( format != null ) {
			String str = format.parseObject(txtObj);
			setText(str, slot_nr);
		}
	}
	/**
	 * Stores the coordinate draw shows when position info is on; always returns null.
	 */
	public int[] setLocation(Coordinate point) {
		mCoordinate=point;
		return null;
	}
	/**
	 * Items are resized after each addition so the row keeps a uniform size.
	 */
	public Object addButton(String text, String iconName,IMenuCallback callback, Object context) {
		Object o;
		if (mOverlayButtons!=null){
			o=mOverlayButtons.addMenuItem(text, iconName, callback, context);
			mOverlayButtons.doItemAutoSize();
			mHasButton=true;
		}
		else
			o=null;
		return o;
	}
	/**
	 * Updates mHasButton from the remaining item count; the return value is false on every path.
	 */
	public boolean removeButton(Object item) {
		if (mOverlayButtons!=null){
			mOverlayButtons.removeMenuItem(item);
			mHasButton=mOverlayButtons.size() > 0;
		}
		else
			mHasButton=false;
		
		return false;
	}

	public boolean removeAllButtons(){
		if (mOverlayButtons!=null)
			mOverlayButtons.removeAll();
		mHasButton=false;
		return true;
	}
	private ILocation mLocation;
	private Coordinate mCoordinate;

	public ILocation getSatelliteLocation(){
		return mLocation;
	}
	private boolean mSatellite;
	private boolean mHasButton;
	public void setSatelliteEnabled(boolean en){
		mSatellite=en;
		if (en)
			LocationProvider.fireLocation();
	}
	public boolean isSatelliteEnabled(){
		return mSatellite;
	}
	private boolean mRecording;
	public void setRecordingEnabled(boolean en){
		mRecording=en;
	}
	/**
	 * Hit area is a square at the origin with side 1.5 times slot 0's height, e.g. 20 px gives
	 * 0..30 on both axes.
	 */
	public boolean contains (int x,int y){
		int h=mSlotHeight[0];
		h=h+(h/2);
		return x>=0 && x<= h && y>=0 && y<= h;
	}
	/**
	 * A valid fix sets the level; the location is kept only for level above 0, and the coordinate
	 * follows the fix only while satellite display is on. Any other case gives level -1 for
	 * OUT_OF_SERVICE or 0 otherwise, and level 0 makes the single-slot layout show the searching
	 * text.
	 */
	public void stateUpdated(int state, ILocation gps_information) {
		if (state==LocationProvider.AVAILABLE && 
				gps_information!=null){
			Coordinate c=gps_information.getLocation();
			if (c.isValid()){
				mLevel=gps_information.getQualityLevel();
				mLocation=(mLevel<=0?null:gps_information);
				if (mSatellite)
					mCoordinate=c;
				return;
			}
		}
		mLocation=null;
		mLevel=(state==LocationProvider.OUT_OF_SERVICE?-1:0);
	}
	/**
	 * Satellite display off forces level -1, which picks the map icon. Levels 1 to 4 pick their
	 * own icon, and 0 or above 4 picks the level 0 icon, with the _rec set used while recording.
	 * The icon is vertically centered at half of slot 0's height plus 4, matching the panel's top
	 * offset.
	 */
	public void drawLevel(Graphics g,int level){
		if (!mSatellite)
			level=-1;
		Image img;
		if (mRecording){
			if (level>=0)
				switch (level) {
				case 1:
					img=Icons.getIcon(sat_level_1_rec);
					break;
				case 2:
					img=Icons.getIcon(sat_level_2_rec);
					break;
				case 3:
					img=Icons.getIcon(sat_level_3_rec);
					break;
				case 4:
					img=Icons.getIcon(sat_level_4_rec);
					break;
				default:
					img=Icons.getIcon(sat_level_0_rec);
					break;
				}
			else
				img=Icons.getIcon(map_level);
		}
		else{
			if (level>=0)
				switch (level) {
				case 1:
					img=Icons.getIcon(sat_level_1);
					break;
				case 2:
					img=Icons.getIcon(sat_level_2);
					break;
				case 3:
					img=Icons.getIcon(sat_level_3);
					break;
				case 4:
					img=Icons.getIcon(sat_level_4);
					break;
				default:
					img=Icons.getIcon(sat_level_0);
					break;
				}
			else
				img=Icons.getIcon(map_level);
		}
		if (img!=null){
			int hi=(mSlotHeight[0]/2)+4;
			g.drawImage(img,3,hi,Graphics.VCENTER|Graphics.LEFT);
		}
	}
	
	private boolean isMapCanvasActive(){
		return (GuiMaster.This!=null 
		&& GuiMaster.This.mLayerCanvas!=null
		&& Application.getInstance()!=null);
	}
	
	/**
	 * Synchronized like formatLines, so text cannot be rewrapped while the arrays are read here.
	 * The layout depends on whether slot 1 holds text.
	 */
	public synchronized boolean draw(Graphics g) throws Exception {
		String str=this.mSlotLines[0]==null?null:this.mSlotLines[0][0];
		int h=mSlotHeight[0];
		int hi=(h/2)+4;
		if (mSlotLines[1]==null){
			mPanel.draw(g, 3, 3, 
							mWidth -6,
							h+3);
			Font f=mSlotLinesFont[0];
			g.setColor(GuiMaster.MENU_COLOR);
			g.setFont(f);
			if (mLevel==0)
				g.drawString("Suche nach Satelliten...", mWidth/2, 7, g.TOP | g.HCENTER);
			else
				if (str!=null)
					g.drawString(str, mWidth/2, 7, g.TOP | g.HCENTER);
				else{
					if (mPosInfo && mCoordinate!=null){
						g.setFont(FONT_SMALL);
						if (GuiMaster.TOUCH_SUPPORT)
							g.drawString(mCoordinate.toStringWithAlt(), mWidth/2, 7, g.TOP | g.HCENTER);
						else
							g.drawString(mCoordinate.toStringWithAlt(),  mWidth-4,7,Graphics.TOP|Graphics.RIGHT);
					}
					else
						g.drawImage(Icons.getIcon("apemap.png"), mWidth/2, hi, Graphics.HCENTER | Graphics.VCENTER);
				}
			// In single-slot mode the button row is placed from the hot icon's height rather than
			// the text height.
			h=mHotIcon.getHeight()+1;
			drawLevel(g,mLevel);
		}
		else{
			//multiline	
			h=0;
			for (int i=0;i<mSlotLines.length;i++)
				h+=mSlotHeight[i];
			// The frame around slot 1 is drawn only if its first line exists, and the panel grows
			// 2 px to enclose it.
			if (mSlotLines[1]!=null && mSlotLines[1][0]!=null){
				mPanel.draw(g, 3, 3, 
						mWidth -6,
						h+5);
				g.setColor(GuiMaster.MENU_COLOR_BRIGHT);
				g.drawRoundRect(3, mSlotHeight[0]+6, mWidth-7,mSlotHeight[1]+4, 9, 9);
				g.setColor(GuiMaster.MENU_COLOR);
				g.drawRoundRect(4, mSlotHeight[0]+7, mWidth-9,mSlotHeight[1]+2, 7, 7);
			}
			else{
				mPanel.draw(g, 3, 3, 
						mWidth -6,
						h+3);
			}
			h=0;
			// Wrapped arrays can be longer than the lines filled, so a null entry ends that slot.
			// After slot 0, h is reset to its recorded height, which may exceed its font lines
			// when the icon is taller, so slot 1 starts below it.
			for (int i=0;i<mSlotLines.length;i++){
				if (mSlotLines[i]!=null){
					for (int j=0;j<mSlotLines[i].length;j++){
						String str1=mSlotLines[i][j];
						if (str1==null) break;
						Font f=mSlotLinesFont[i];
						g.setColor(GuiMaster.MENU_COLOR);
						g.setFont(f);
						if (i==0){
							if (str1!=null)
								g.drawString(str1.trim(), mWidth/2, h+7, g.TOP | g.HCENTER);
							h+=f.getHeight();
						}
						else{
							g.drawString(str1.trim(), 7, h+7, g.TOP | g.LEFT);
							h+=f.getHeight();
						}
					}
					if (i==0)
						h=mSlotHeight[0];
				}
				else{
					// With slot 0 empty in multi-line mode, the coordinate or logo fills it and h
					// still advances by its height.
					if (i==0){
						if (mPosInfo && mCoordinate!=null){
							g.setFont(FONT_SMALL);
							if (GuiMaster.TOUCH_SUPPORT)
								g.drawString(mCoordinate.toStringWithAlt(), mWidth/2, 7, g.TOP | g.HCENTER);
							else
								g.drawString(mCoordinate.toStringWithAlt(),  mWidth-4,7,Graphics.TOP|Graphics.RIGHT);
						}
						else
							g.drawImage(Icons.getIcon("apemap.png"), mWidth/2, hi, Graphics.HCENTER | Graphics.VCENTER);
						h+=mSlotHeight[i];
					}
				}
			}
			drawLevel(g,mLevel);
			h+=4;
		}
		// 7 px below the panel content gives the top of the button row.
		h+=7;
		int posy=h;
		
		if (GuiMaster.TOUCH_SUPPORT) {			
			g.drawImage(mHotIcon,mWidth - 6, hi, Graphics.RIGHT|Graphics.VCENTER);
		}
		
		// The button border is the larger screen dimension divided by 50, e.g. 320x240 gives 6,
		// and the row is drawn at posy+6.
		if (mHasButton && mOverlayButtons!=null && isMapCanvasActive()){
			int i;
			if (mWidth>mHeight)
				i=mWidth/50;
			else
				i=mHeight/50;
			mOverlayButtons.setBorder(i);
			mOverlayButtons.draw(i, posy+i, g);
		}
		return true;
	}

	public int keyAction(int key, int key_code) {

		return 0;
	}


	/**
	 * Text shorter than the small-font capacity stays on one line. It gets the medium font when it
	 * fits the medium capacity, except that slot 0 already in the small font keeps it. Otherwise
	 * it gets the small font.
	 */
	private  synchronized void formatLines(String txt,int slot_nr) {
		boolean trySingleLine=true;
		if (txt!=null){
			int len=txt.length();
			if (len>=mStrMaxLenS)
				trySingleLine=false; // mehr als eine zeile
			if (trySingleLine){
				String[] l;
				if (slot_nr==0)
					l=mFirstLine;
				else
					l=new String[1];
				l[0]= txt.replace('_',' ');
				mSlotLines[slot_nr]=l;
				if (len<=mStrMaxLenM){
					if (slot_nr==0 && mSlotLinesFont[slot_nr]==FONT_SMALL)
						return;
					mSlotLinesFont[slot_nr]=FONT_MEDIUM;
					mSlotHeight[slot_nr]= FONT_MEDIUM.getHeight();
					return;
				}
				if (len<=mStrMaxLenS){
					mSlotLinesFont[slot_nr]=FONT_SMALL;
					mSlotHeight[slot_nr]=FONT_SMALL.getHeight();
					return;
				}
				mSlotLines[slot_nr]=null;
				mSlotHeight[slot_nr]=0;
				return;
			}
			else{
				int i=0;
				int h;
				// More than six estimated medium lines switches to the small font; the line array
				// is only an estimate and is doubled below when filled.
				if (len/mStrMaxLenM>6){
					mSlotLinesFont[slot_nr]=FONT_SMALL;
					mSlotLines[slot_nr]=new String[len/mStrMaxLenS+1];
					h= FONT_SMALL.getHeight();
				}
				else{
					mSlotLinesFont[slot_nr]=FONT_MEDIUM;
					mSlotLines[slot_nr]=new String[len/mStrMaxLenM+1];
					h= FONT_MEDIUM.getHeight();
				}
				StringTokenizer st=new StringTokenizer(txt.trim()," -,\n",true);
				StringBuffer line=new StringBuffer();
				mSlotHeight[slot_nr]=0;
				len=0;
				int max=mWidth-16;
				while(st.hasMoreTokens()){
					String token=st.nextToken();
					int l=mSlotLinesFont[slot_nr].stringWidth(token);
					len+=l;
					if (len>max){
						mSlotLines[slot_nr][i]=line.toString().replace('_',' ');
						mSlotHeight[slot_nr]+=h;
						line=new StringBuffer();
						len=l;
						i++;
						if (i==mSlotLines[slot_nr].length){
							String[] grown=new String[i*2];
							System.arraycopy(mSlotLines[slot_nr], 0, grown, 0, i);
							mSlotLines[slot_nr]=grown;
						}
					}
					line.append(token);
				}
				if (line.length()>0){
					mSlotLines[slot_nr][i]=line.toString().replace('_',' ');
					mSlotHeight[slot_nr]+=h;
				}
			}
		}
		else{
			mSlotLines[slot_nr]=null;
			mSlotHeight[slot_nr]=0;
		}
		// On the wrapped and null paths slot 0 is kept at least as tall as the level icon; the
		// single-line returns above skip this.
		if (mIconHeight>mSlotHeight[0])
			mSlotHeight[0]=mIconHeight;
	}
	public String toString() {
		return "infoPane";
	}
	public void pointerPressed(int x1, int y1, int x2, int y2) {
	}
	public  void pointerReleased(int x1, int y1, int x2, int y2) {
	}
	public  void pointerDragged(int x1, int y1, int x2, int y2) {
		
	}

	/**
	 * A press is forwarded to the buttons' release handler, so a button fires on touch down and
	 * clicks. The result stays in mPressed for pointerDragged until release clears it.
	 */
	public boolean pointerPressed(int x,int y){
		if (mHasButton && 
				isMapCanvasActive() && 
				mOverlayButtons!=null){
			mPressed=mOverlayButtons.pointerReleased(x, y);
			if (mPressed)
				GraphicsEx.click();
		}
		else
			mPressed=false;
		return mPressed;
	}
	public boolean pointerReleased(int x,int y){
		mPressed=false;
		return mPressed;
	}
	public boolean pointerDragged(int x,int y){
		return mPressed;
	}
	public String getTxt() {
		return null;
	}
	
}
