/*
 * Turns a map split into fixed-size tile images into drawable TiledView pieces for a viewport,
 * loading tiles from local files or remote URLs into a small slot cache. initMap picks one of two
 * layouts: when one tile covers the whole view, getViews returns one to four partial views around
 * a central tile; otherwise it returns a grid of whole tiles. Missing tiles are either loaded on
 * the calling thread or queued to the Loader, which runs through Executor and loads local files
 * before remote ones. In non-blocking mode the Cache fills registered views once their images
 * arrive and requests a repaint.
 */
package fendelor.map;

import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.gui.GuiMaster;
import fendelor.io.FileDB;
import fendelor.io.FileInputStream;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.InvalidFileVersionException;
import fendelor.io.PatchInputStream;
import fendelor.io.SealDecryptStream;
import fendelor.location.Compass;
import fendelor.util.Executor;
import fendelor.util.ImageUtil;
import fendelor.util.Log;

public class TiledMap {
	/**
	 * Task id passed to Executor.exec when the Loader is started.
	 */
	public static final int TASK_ID = 17;
	/**
	 * Index source for the PRELOAD ring: loadImage writes at counter%8, and print decrements it
	 * before logging.
	 */
	public static int counter = 0;
	/**
	 * Ring of the last eight tile file names handed to FileDB, written by loadImage and dumped by
	 * print.
	 */
	public static String PRELOAD[] = new String[8];
	/**
	 * Bild bei Fehler
	 */
	private Image mDefautImage;
	/**
	 * Shared placeholder for tiles that fail to decode, or are missing on larger maps; created
	 * lazily at tile size, and skipped when Cache recycles images, except in Cache.clear.
	 */
	private Image mDefautImage2;
	
	private int mDelimiter1;
	private int mDelimiter2;
	/**
	 * Pfad
	 */
	private String mMapPath;
	// Descriptoren
	private MapDescriptor mDesc;
	/**
	 * Dateimodus: 1 bei .bk, 2 bei .pk, sonst 16
	 */
	private int mFileMode; 
	/**
	 * Version passed to FileDB.getFile, copied from the descriptor details in initMap.
	 */
	private int mMapVersion = 0;
	/**
	 * Liste zu laden
	 */
	private Loader mLoader;
	
	/**
	 * Imagecache
	 */
	public Cache mImageCache;
	/**
	 * Letze Position
	 */
	public int mLastX;
	/**
	 * Last requested position, stored by hasToLoadView and the grid getViews so that hasToLoad()
	 * can recheck it.
	 */
	public int mLastY;
	int co = 0;
	/**
	 * Ansichtsgröße
	 */
	public int mViewWidth;
	public int mViewHeight;
	/**
	 * Ansicht in Tiles
	 */
	public int[]mRowView;
	/**
	 * Column and row indices filled by setViewMatrix, with -1 marking unused entries; length 3 in
	 * single-tile mode and mSize+1 in grid mode.
	 */
	public int[]mColView;
	/**
	 * When true, getImage never loads and returns only cached images, leaving nulls for the Cache
	 * to fill later.
	 */
	protected boolean mNonBlocking;
	
	/**
	 * Map extent in pixels including one tile of padding on each side, or the view size when the
	 * map is smaller than the view.
	 */
	public int mWidth;
	public int mHeight;
	
	public int mImageHeight;
	public int mImageWidth;
	/**
	 * Descriptor column and row counts plus two: neighbor tiles are only used below these, and
	 * loadImage uses them to decide whether a missing tile gets the placeholder.
	 */
	private int mMaxColSize;
	private int mMaxRowSize;
	/**
	 * Präfix der Karte
	 */
	private String mPrefix;
	/**
	 * Anzahl der für die Ansicht verwendeten Bilder
	 */
	protected int mSize;
	/**
	 * Zusätzlicher Ladepuffer 0 default
	 */
	private int mBuffer;
	
	private TiledMap(){

	}
	
	/**
	 * The view size is stored first because initMap derives cache, loader and buffer sizes from
	 * it.
	 */
	public TiledMap(
			int viewWidth,
			int viewHeight,
			boolean useBuffer,
			boolean nonBlocking,
			MapDescriptor desc) throws Exception 
	{
		this();
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		initMap(useBuffer,nonBlocking,desc);
	}
 
	/**
	 * Reads the descriptor details and sizes everything else from them. A path containing .bk is
	 * cut before the extension, so maps/a.bk becomes the directory maps/a/. Cache and Loader are
	 * rebuilt for the chosen layout. Throws IllegalArgumentException when tiles are smaller than
	 * the view and taller than wide.
	 */
	void initMap(boolean useBuffer, boolean nonBlocking, MapDescriptor desc) throws Exception {
		// Wenn nichtblockierend wird Bild nur einmal genutzt
		if (nonBlocking) {
			mDefautImage = null;
			mDefautImage2 = null;
		}
		mNonBlocking = nonBlocking;
		// Bilder
		MapDescriptor.Details details = desc.getDetail();
		String map_prefix = details.mMapPrefix;
		String map_path = desc.mMapPath+details.mMapPath;
		int tiledDelimiter = details.mTiledDelimiter;
		int img_w = details.mTiledWidth;
		int img_h = details.mTiledHeight;
		// Abmessungen der Karte
		// letzte Tiles nicht mehr zeichnen
		int maxCol = details.mTiledColumns + 2;
		int maxRow = details.mTiledRows + 2;
		mImageHeight = img_h;
		mImageWidth = img_w;
		
		// The old cache and queue are emptied before being replaced, so their images are recycled
		// and no queued tile carries over into the new map.
		if (mImageCache!=null) mImageCache.clear();
		if (mLoader!=null) mLoader.clear();
		int pos = map_path.indexOf(".bk");
		if (pos!=-1)  {
			mFileMode = 1;
			mMapPath = map_path.substring(0,pos);
		} else 
		{
			// prüfen, ob .pk
			pos = map_path.indexOf(".pk");
			if (pos!=-1)  {
				mFileMode = 2;
				mMapPath = map_path;
			} else 
			{
				mFileMode = 16;
				mMapPath = map_path;
			}
		}
		// A trailing slash is guaranteed so file names can be appended directly.
		mMapPath = mMapPath.endsWith("/") ? mMapPath : mMapPath+"/";
		// The underscore test looks at the full tile path, not the prefix: the prefix gets an
		// underscore unless that path ends with one.
		mPrefix = map_path.endsWith("_") ? map_prefix : map_prefix+"_";
		
		mDesc = desc;
		mMapVersion = mDesc.getDetail().mMapVersion;
		mDefautImage = null;
		mDefautImage2 = null;
		mDelimiter1 = tiledDelimiter*5;
		mDelimiter2 = tiledDelimiter;
		
		Application.gc();
		mMaxColSize = maxCol;
		mMaxRowSize = maxRow;
		// Resetting both break flags lets a new Loader run after finalizes stopped the previous
		// one.
		mBreakAll = false;
		HttpConnectionEx.mBreak = false;
 		// Single-tile layout: one tile is at least as large as the view, so at most a 2x2 block is
 		// visible; with border 2 the 9-slot cache keeps only tiles within one column and row of
 		// the last loaded tile.
 		if (mImageHeight>=mViewHeight &&
			mImageWidth>=mViewWidth) {
			// Clear für SingleMap
			mImageCache = new Cache(3*3,2,2);
			mLoader = new Loader(4);
			mRowView = new int[3];
			mColView = new int[3];
			mSize = 0;
		} else {
			// The tile count follows the tile height, which covers the columns too only when
			// tiles are not taller than wide.
			if (mImageHeight <= mImageWidth) {
				int x = (mViewHeight>mViewWidth) ? mViewHeight : mViewWidth; 
				mSize = x;
				int colSize = 0; 
				int rowSize = 0;
				//  Anzahl der im Sichtfeld darzustellenden Tiles ermitteln
				mSize = (mSize % mImageHeight != 0) ? (mSize/mImageHeight+1) : mSize/mImageHeight;
				mSize += 1;
				colSize = (Map.mWidth % mImageWidth != 0) ? ((Map.mWidth/mImageWidth+1)) : (Map.mWidth/mImageWidth);
				rowSize = (Map.mHeight % mImageHeight != 0) ? ((Map.mHeight/mImageHeight+1)) : (Map.mHeight/mImageHeight);
				mRowView=new int[mSize+1];
				mColView=new int[mSize+1];
				// Neugewichten des Caches
				mImageCache = new Cache((mSize+1)*(mSize+1), mSize,  mSize);
				// From here on mSize counts views, the square of the side count; it sizes the view
				// array in the grid getViews and the Loader queue, which is kept only if it
				// already has that size.
				mSize *= mSize;
				// LoadList incl. Flag ob aktiv
				if (mLoader==null || 
					mLoader.size()!=mSize)
					mLoader = new Loader(mSize);
			} else {
				throw new IllegalArgumentException
					("Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
			}
		}
		// Cache für sich darstellenden Images
		mImageCache.setNotifyTileds(nonBlocking);
		// Puffergröße ermitteln
		if (useBuffer) {
			int d1 = (img_h>mViewHeight)
					 ? (img_h-mViewHeight)/2
					 : (img_h*2-mViewHeight)/2;
			int d2 = (img_w>mViewWidth)
					 ? (img_w-mViewWidth)/2
					 : (img_w*2-mViewWidth)/2;
			mBuffer = (d1+d2)/3; 
			if (mBuffer>d1) mBuffer = d1;
			if (mBuffer>d2) mBuffer = d2;
		}
		 
		// One tile of padding is added on each side, matching the one-tile shift applied to
		// positions before they are turned into indices.
		mWidth = desc.mMapWidth < mViewWidth ? mViewWidth : desc.mMapWidth+img_w*2; 
		mHeight = desc.mMapHeight < mViewHeight ? mViewHeight : desc.mMapHeight+img_h*2; 
	}

	/**
	 * Stops background loading: Loader.run leaves its remote pass while mBreakAll is set, and
	 * HttpConnectionEx.mBreak is raised with it; initMap clears both again.
	 */
	public void finalizes() {
		if (mImageCache!=null) mImageCache.clear();
		if (mLoader!=null) {
			mLoader.clear();
			mBreakAll = true;
			HttpConnectionEx.mBreak = true;
		}
		This = null;
	}
	/**
	 * Runs the same teardown when the object is garbage-collected.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		finalizes();
	}
	/**
	 * Wird gerade ein Tile geladen (Ladeliste)
	 */
	public boolean isLoading() {
		// Loader.isEmpty only reports that no run is active, so this is true while a run is active
		// or any loadImage call holds a stream.
		return (mLoader.isEmpty()==false || loading==true);
	}
	/**
	 * Ist nur ein Tile darzustellen, muss nur dies geladen sein
	 * @return true, wenn nur ein Tile dargestellt wird
	 */
	public boolean isSingle() {
		// True only when both stored bounds are zero; initMap sets them to the descriptor counts
		// plus two.
		return (mMaxColSize==0 && mMaxRowSize==0);
	}
	/**
	 * Blockiere solange bis Tiles geladen NEIN!
	 * wenn nicht blockieree Backups angezeigt werden
	 * @param block Blockieren?
	 * @return Bisheriger Wert
	 */
	public boolean setBlockingMode(boolean block) {
		// Switching modes replaces the Cache's notify list, so views registered for later filling
		// are dropped.
		boolean old = mNonBlocking;
		mNonBlocking = !block;
		if (block) mDefautImage = null;
		mImageCache.setNotifyTileds(mNonBlocking);
		return old;
	}
	/**
	 * True wenn "aktuelle" Ansicht noch nicht geladen wurde
	 */
	public boolean hasToLoad() 
	{
		// Grid mode checks the tiles covering the last position; single-tile mode checks every
		// column and row pair left in the view matrices by the last setViewMatrix call.
		if (mSize!=0) 
		{
			return hasToLoadView(mLastX, mLastY);
		} else {
			for (int c=0; c<mColView.length; c++) { 
				int col = mColView[c];
				if (col==-1) continue;
				for (int r=0; r<mRowView.length; r++) {
					int row = mRowView[r];
					if (row==-1) continue;
					if (mImageCache.contains(col, row)==false)
						return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Always false in non-blocking mode, since the Cache fills views later. In single-tile mode it
	 * checks either the whole view matrix (neighbor) or the central tile plus the up to three
	 * neighbors the view spills into.
	 */
	public boolean hasToLoad(int x, int y, boolean neighbor) {
		if (mNonBlocking)
			return false;
		if (mSize!=0) 
		{
			return hasToLoadView(x, y);
		} else {
			x+=mImageWidth;
			y+=mImageHeight;
			// Zu betrachtende Grafiken
			if (neighbor) {
				setViewMatrix(x, y, 0);
				return hasToLoad();
			} else {
				// Zentrale Karte
				int col = x/mImageWidth;
				int row = y/mImageHeight;
				// nicht überschreiten
				if (x<0 || y<0 || x>=mWidth || y>=mHeight)
					return false;
				// aw and ah are how far the view reaches from the tile's left and top edges;
				// beyond the tile size the next column or row is needed. Example: 512-pixel tiles,
				// a 240-pixel-wide view, shifted x 912: column 1, offset 400, aw 640 > 512, so
				// column 2 is checked too if below mMaxColSize.
				int aw = ((x%mImageWidth)+mViewWidth);
				int ah = ((y%mImageHeight)+mViewHeight);
				boolean xn = (aw>mImageWidth && col<mMaxColSize);
				boolean yn = (ah>mImageHeight && row<mMaxRowSize);
				if (mImageCache.contains(col, row)==false ||
					(xn && mImageCache.contains(col+1, row)==false) ||
					(yn && mImageCache.contains(col, row+1)==false) ||
					(xn && yn && mImageCache.contains(col+1, row+1)==false)) {
					return true;
				}
				return false;				
			}
		}
	}
	/**
	 * Sichtfeldmatrix 
	 * @param x
	 * @param y
	 * @param buffer
	 */
	private void setViewMatrix(final int x, final int y, int buffer) {
		// The rectangle from (x,y) over the view size, grown by buffer on every side, is sampled
		// every quarter tile; each new column or row is appended once and the index at the far
		// edge last, so the arrays hold ascending distinct indices followed by -1.
		int sx = x;
		int sy = y; 
		int ex = x+mViewWidth;
		int ey = y+mViewHeight;
		// Schrittweite: ein Viertel der Tilegröße
		final int dx = mImageWidth/4;
		final int dy = mImageHeight/4;
		// For a square view the adapter offset trims one axis: the horizontal one when the compass
		// orientation test and the adapter's width-below-height test agree, otherwise the vertical
		// one.
		if (mViewWidth==mViewHeight)
		{
			int ori = Compass.getOrientation();
			boolean or1 = (ori == 0 || ori == 3);
			boolean or2 = MapComponentAdapter.mWidth < MapComponentAdapter.mHeight;
			if ((or1 && or2) || (!or1 && !or2)) 
			{
				sx += MapComponentAdapter.mOffset; 
				ex -= MapComponentAdapter.mOffset; 
			} else 
			{
				sy += MapComponentAdapter.mOffset; 
				ey -= MapComponentAdapter.mOffset; 
			}
		}
		
		sx-=buffer;
		ex+=buffer;
		sy-=buffer;
		ey+=buffer;
		
		// LeerBelegung
		for (int k = 0; k < mColView.length; k++) {
			mColView[k]= -1;
			mRowView[k]= -1;
		}
		// Sichtfeld ermitteln
		int lastCol = -1;
		int lastRow = -1;
		int count = 0;
		// Example: 256-pixel tiles, view width 240, x 300: samples 300, 364, 428 and 492 all give
		// column 1, then the edge 540 adds column 2, leaving [1, 2, -1].
		for (int ix=sx;ix<ex;ix+=dx) 
		{
			int col = ix/mImageWidth; 
			if (col!=lastCol)
				mColView[count++] = col;
			lastCol = col;
		}
		int col = ex/mImageWidth;
		
		// The far edge is checked separately because sampling stops before ex; lastCol still holds
		// the last sampled column.
		if (col!=lastCol) {
			mColView[count] = col;
		}
		count = 0;
		for (int iy=sy;iy<ey;iy+=dy) {
			int row = iy/mImageHeight;
			if (row!=lastRow)
				mRowView[count++] = row;
			lastRow = row;
		}
		int row = ey/mImageHeight;
		if (row!=lastRow) {
			mRowView[count] = row;
		}
	}

	/**
	 * Queues every uncached tile in the buffered view area and starts the Loader; with no buffer
	 * or nothing to load it only calls finish, which wakes threads waiting on the Loader.
	 * Loader.add may block while its queue is full.
	 */
	private void prepareImages(int x, int y) {
		if (mLoader==null) return;
		int count = 0;
		if (mBuffer>0) {
			setViewMatrix(x, y, mBuffer);
			mLoader.clear();
// Vorbereiten der umliegenden Bilder
			for (int c=0; c<mColView.length; c++) { 
				int col = mColView[c];
				if (col==-1) continue;
				for (int r=0; r<mRowView.length; r++) {
					int row = mRowView[r];
					if (row==-1) continue;
					if (mImageCache.contains(col, row)==false) {
						count+=mLoader.add(col, row);
					}
				}
			}
			if (count!=0) {
				mLoader.start();
				return;
			}
		}
		mLoader.finish();
	}
	
	/**
	 * Single-tile mode returns one to four views: index 0 is the central tile, then the right one,
	 * then the one below, then the diagonal one, each with source offset (mX, mY), size and screen
	 * position so together they cover the view. Returns null when the shifted position lies
	 * outside the padded map; tv is reused only when its length matches.
	 */
	public TiledView[] getViews(final int x, final int y, final TiledView[] tv) throws Exception {
		if (mSize!=0) 
		{
			return getViews(x, y, tv, false);
		} else {
// Zentrale Karte
			if (mImageHeight < mViewHeight ||
				mImageWidth < mViewWidth)
				throw new Exception
					("Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
			int x1 = x+mImageWidth;
			int y1 = y+mImageHeight;
			TiledView[] views = null;
			// Zentrale Karte
			int col = x1/mImageWidth;
			int row = y1/mImageHeight;
			// nicht überschreiten
			if (x1<0 || y1<0 || x1>=mWidth+mImageWidth || y1>=mHeight+mImageHeight)
				return null;
			int aw = ((x1%mImageWidth)+mViewWidth);
			int ah = ((y1%mImageHeight)+mViewHeight);
			boolean xn = (aw>mImageWidth && col<mMaxColSize);
			boolean yn = (ah>mImageHeight && row<mMaxRowSize);
			int size = 1;
			int c;
			int r;
			if (xn || yn) {
				// Two views when the view spills past one edge, four when it spills past both.
				size = yn ? (xn ? 4 : 2) : 2;
			}
			if (tv==null || tv.length!=size) {
				views = new TiledView[size]; 
			} else {
				views = tv;
			}
			TiledView vi;
			TiledView vs;
// View 1
			size = 0;	
			c = col;
			r = row;
			// An existing view is reused only if it already shows this column and row; otherwise a
			// new view with its image from getImage replaces it.
			if (views[size]==null || views[size].hasCR(c, r)==false) {
				vi = new TiledView(getImage(c, r),c,r);
				views[size] = vi;
			} else {
				vi = views[size];
			}
			// soll nicht rausgehen
			vi.mX = x1%mImageWidth;
			vi.mY = y1%mImageHeight;
			// When a right or lower neighbor follows, the central piece stops at the tile edge and
			// the neighbor takes the remainder aw%mImageWidth or ah%mImageHeight.
			vi.mWidth = xn ? mImageWidth-views[0].mX : mViewWidth;
			vi.mHeight = yn ? mImageHeight-views[0].mY : mViewHeight;
			vi.mAnchor = 0;
			vi.mXPosition = 0;
			vi.mYPosition = 0;
			vs = vi;
			// Only views whose image is null or mutable are registered, so the Cache can set the
			// image once the tile is loaded.
			if (vi.mImage==null || vi.mImage.isMutable()==true) {
				// Bild in Cache geben (wird eventuell später gesetzt)
				mImageCache.add(vi);
			} 
			// Preloading runs once per call, around the central position, after its own image has
			// been fetched.
			prepareImages(x1, y1);
			
			size++;
// Rechte Karte
			if (xn) {
				c = col+1;
				r = row;
				if (views[size]==null || views[size].hasCR(c, r)==false) {
					vi = new TiledView(getImage(c, r),c,r);
					views[size] = vi;
				} else {
					vi = views[size];
				}
				// soll nicht rausgehen
				vi.mX = 0;
				vi.mY = vs.mY;
				vi.mWidth = aw%mImageWidth;
				vi.mHeight = vs.mHeight;
				vi.mAnchor = 1;
				vi.mXPosition = vs.mWidth;
				vi.mYPosition = 0;
				if (vi.mImage==null || vi.mImage.isMutable()==true)
					mImageCache.add(vi);
				size++;
			}
// Untere Karte
			if (yn) {
				c = col;
				r = row+1;
				if (views[size]==null || views[size].hasCR(c, r)==false) {
					vi = new TiledView(getImage(c, r),c,r);
					views[size] = vi;
				} else {
					vi = views[size];
				}
				// soll nicht rausgehen
				vi.mX = vs.mX;
				vi.mY = 0;
				vi.mWidth = vs.mWidth;
				vi.mHeight = ah%mImageHeight;
				vi.mAnchor = 2;
				vi.mXPosition = 0;
				vi.mYPosition = vs.mHeight;

				if (vi.mImage==null || vi.mImage.isMutable()==true)
					mImageCache.add(vi);
				size++;
			}
			if (xn && yn) {
				c = col+1;
				r = row+1;
				if (views[size]==null || views[size].hasCR(c, r)==false) {
					vi = new TiledView(getImage(c, r),c,r);
					views[size] = vi;
				} else {
					vi = views[size];
				}
				// soll nicht rausgehen
				vi.mX = 0;
				vi.mY = 0;
				vi.mWidth = aw%mImageWidth;
				vi.mHeight = ah%mImageHeight;
				vi.mAnchor = 3;
				vi.mXPosition = vs.mWidth;
				vi.mYPosition = vs.mHeight;
				if (vi.mImage==null || vi.mImage.isMutable()==true)
					mImageCache.add(vi);
				size++;
			}
			return views;
		}
	}
	
	/**
	 * Grid-mode check: walks the same tile steps as the grid getViews and returns true at the
	 * first tile not cached; sx is minus the position's offset inside its tile. Example: 256-pixel
	 * tiles, view width 240, x 100 shifted to 356: sx -100 gives column 1, 156 gives column 2, 412
	 * ends the loop.
	 */
	private boolean hasToLoadView(int x, int y) {
		mLastX = x;
		mLastY = y;
		x+=mImageWidth;
		y+=mImageHeight;
		int sx = (x/mImageWidth)*mImageWidth-x;
		int sy = (y/mImageHeight)*mImageHeight-y;
		// Ende relativ zur Position
		int ex = mViewWidth;
		int ey = mViewHeight;
		// logischer Index
		int cCount = 0;
		int rCount = 0;
		for (int ix=sx;ix<ex;ix+=mImageWidth) {
			int col = (x+ix)/mImageWidth;
			int iy=sy;
			rCount = 0;
			for (; iy<ey; iy+=mImageHeight) {
				int row = (y+iy)/mImageHeight;
				if (!mImageCache.contains(col, row)) {
					return true;
				}
				rCount++;
			}
			cCount++;
		}
// Benötigte Caches ermittelt, es fehlt keiner
		return false;
	}	

	/**
	 * Grid mode: fills one view per tile the view touches, column by column, each placed relative
	 * to the view and moved back by Map.mOffset on the shorter Map axis; unused trailing entries
	 * become null. The Loader queue is replaced by the tiles whose image is null or mutable and
	 * started, or finished when there are none.
	 */
	public TiledView[] getViews(int x, int y, TiledView[] tv, boolean neighbor) throws Exception {
		mLastX = x;
		mLastY = y;
		// Bilder darstellen für Map
		int ix;
		int iy;
		// für einfachere Berechnungen verwendet
		int xAdd = 0;
		int yAdd = 0;
		// Position in Viewposition ein
		if (Map.mWidth < Map.mHeight) 
			xAdd = Map.mOffset;
		else
			yAdd = Map.mOffset;
		x+=mImageWidth;
		y+=mImageHeight;
		TiledView[] views;
		int sx = (x/mImageWidth)*mImageWidth-x;
		int sy = (y/mImageHeight)*mImageHeight-y;
		// Ende relativ zur Position
		int ex = mViewWidth;
		int ey = mViewHeight;
		int index=0;
		int ccount = 0;
		// The array holds mSize views, so reuse needs exactly that length.
		if (tv==null || tv.length!=mSize) {
			views = new TiledView[mSize]; 
		} else {
			views = tv;
		}
		TiledView vi;
		mLoader.clear(); 
// Darstellung der Map, Neuladen von Bildern 
		for (ix=sx;ix<ex;ix+=mImageWidth) {
			int col = (x+ix)/mImageWidth;
			for (iy=sy;iy<ey;iy+=mImageHeight) {
				int row = (y+iy)/mImageHeight;
				vi = views[index];
				if (vi==null) {
					vi = new TiledView();
					views[index] = vi;
				}
				vi.mCol = col;
				vi.mRow = row;
				vi.mXPosition = ix-xAdd;
				vi.mYPosition = iy-yAdd;
				vi.mWidth = mImageWidth;
				vi.mHeight = mImageHeight;
				vi.mImage = getImage(col, row);
				if (vi.mImage==null || vi.mImage.isMutable()==true) {
					// Bild in Cache geben (wird eventuell später gesetzt)
					mImageCache.add(vi);
					ccount += mLoader.add(vi.mCol, vi.mRow);
				} 
				index++;
			}
		}
		for (int i=0; i<mSize; i++) {
			if (i>=index)
				views[i]=null;
		}
		if (ccount!=0)
			mLoader.start();
		else
			mLoader.finish();
		return views;
	}	
		
	/**
	 * Dekodiere Inputstream
	 * @param desc
	 * @return jenachdem
	 */
	private FileInputStream getDecryptStream(MapDescriptor desc) {
		// Picks the input filter from the descriptor's encryption mode: modes 0 and 5 give a
		// PatchInputStream with the descriptor's patch mode, 1, 3 and 4 a SealDecryptStream with
		// that mode and the content ids, any other mode null.
		MapDescriptor.Details desc_details = desc.getDetail();
		int decrypt_mode = desc_details.mEncryptionMode;
		FileInputStream stream = null;
		switch (decrypt_mode) {
		case 0:
			stream = new PatchInputStream(desc.getPatchMode());
			break;
		case 1:
			stream = new SealDecryptStream(1, desc_details.mContentId, desc_details.mContentKeyId);
			break;
		case 3:
			stream = new SealDecryptStream(3, desc_details.mContentId, desc_details.mContentKeyId);
			break;
		case 4:
			stream = new SealDecryptStream(4, desc_details.mContentId, desc_details.mContentKeyId);
			break;
		case 5:
			stream = new PatchInputStream(desc.getPatchMode());
			break;
		default:
			stream = null;
			break;
		}
		return stream;
	}	
	/**
	 * Logs up to eight PRELOAD slots, stepping down from counter after decrementing it; Java's %
	 * keeps the sign, so slots computed from negative values are skipped.
	 */
	public static void print() {
		counter--;
		for (int i=counter; i>counter-8; i--) {
			int z = i%8;
			if (z>=0) {
				Log.println("- "+z);
				Log.println("r "+PRELOAD[z]);
			}
		}		
	}
	/**
	 * Set while loadImage holds a stream open; read by isLoading.
	 */
	private boolean loading;
	/**
	 * Lade das Image in Cache je nach Verfügbarkeit
	 * @param col
	 * @param row
	 * @throws Exception 
	 */
	private synchronized Image loadImage(int col, int row, boolean localOnly) throws Exception {
		// Indices carry the padding tile, so only col and row above zero map to files, named with
		// col-1 and row-1. With localOnly a tile missing locally yields null and stays uncached,
		// so Loader.run retries it remotely. A stale file version triggers a GUI reload and the
		// tile is handled as missing. Synchronized on the map, so blocking callers wait while the
		// Loader loads.
		Image image = null;
		if (mImageCache.contains(col, row)==false && col > 0 && row > 0) {
			String fileName = mDesc.getDetail().getImageName(mMapPath,col-1,row-1);
			String remoteName = mDesc.getDetail().getImageRemoteUrl(col-1,row-1);
			if (localOnly && !FileIo.exists(fileName)) {
				return null;
			}
			PRELOAD[counter%8] = fileName;
			FileInputStream in = null;	
			try {
				in = FileDB.getFile(fileName,
						            remoteName,
					                getDecryptStream(mDesc),
					                mFileMode,
					                mMapVersion);
			} catch (InvalidFileVersionException ex) {
				Application.getInstance().reloadNetMapsGui(true);
			}
			
			try {
				loading = true;
				// Alle Bilder die nicht angrenzen entfallen 
				mImageCache.removeNeighbour(col, row);
				if (in!=null && in.isEmpty()==false) {
					try {
						image = ImageUtil.getImage(in);
					} catch (Exception ex) 
					{
						Log.logError("load Image Error!", ex);
						// Fehlerbild erzeugen und weiterverwenden
						if (mDefautImage2==null) {
							mDefautImage2=ImageUtil.defaultImage(mImageWidth, mImageHeight);
						}
						image = mDefautImage2;
					}
				} else {
// Nur für Kartenmodus > [2x2]
					if (mMaxColSize>2 && mMaxRowSize>2) {
						// Große Karten -> Fehlerbild, sonst einfach weiter
						if (mDefautImage2==null) {
							mDefautImage2=ImageUtil.defaultImage(mImageWidth, mImageHeight);
						}
						image = mDefautImage2;
					}
				}
				mImageCache.add(col, row, image);
			} catch (Exception e) 
			{
				e.printStackTrace();
				Log.logErrorNoUi("load Image Err", e);
				throw e;
			} finally {
				// The stream is closed and the flag cleared also when loading throws.
				if (in!=null)
					in.close();
				loading = false;
			}
		} else
			image = mImageCache.get(col, row);
		return image;
	}
	
	/**
	 * Suppresses repaints from Cache.add while waiting up to two seconds for the Loader to finish.
	 */
	public void waitForAll() {
		mImageCache.mNoRepaint = true;
		mLoader.waitForAll();
		mImageCache.mNoRepaint = false;
	}

	/**
	 * Non-blocking mode never loads here and returns null for uncached tiles. Blocking mode first
	 * waits, up to ten seconds, for a running Loader that has this tile queued, then returns the
	 * cached image or loads it on the calling thread; exceptions from loadImage propagate.
	 */
	private Image getImage(int col, int row) throws Exception {
		Image image = null;
		if (mNonBlocking)
		{
			if (mImageCache.contains(col, row)) {
				image = mImageCache.get(col, row);
			} else 
			{
				image = null;
			}
		} else {
			if (!mLoader.isEmpty()) {
				if (mLoader.contains(col, row)) {
					// Warten auf alle im Loader
					mLoader.waitFor();
				}
			}
			if (mImageCache.contains(col, row)) {
				image = mImageCache.get(col, row);
			} else {
				try {
					image = loadImage(col, row, false);
				} catch (Exception e) 
				{
					throw e;
				}
			}
		}
		return image;
	}
	/**
	 * Cache für Bildersets
	 */
	public class Cache {
		/**
		 * removeNeighbour drops entries whose column or row differs from the given tile by at
		 * least these values.
		 */
		private int mColBorder;
		private int mRowBorder;
		private final int[][] mCachePosition;
		private final Image[] mCacheImages;
		private int mCacheCounter;
		private int mRemoveSize;
		/**
		 * Ring of views waiting for their image, as long as the cache; null when notification is
		 * off.
		 */
		private TiledView[] mNotifyTileds;
		private int mTiledCount;
		
		/**
		 * While true, filling waiting views requests no further repaint.
		 */
		boolean mNoRepaint;
		
		public Cache(int size, int colBorder, int rowBorder) {
			mCachePosition = new int[size][3];
			mCacheImages = new Image[size];
			mColBorder = colBorder;
			mRowBorder = rowBorder;
			for (int i=0; i<mCachePosition.length; i++) {
				mCachePosition[i][0] = -1;
				mCachePosition[i][1] = -1;
				mCachePosition[i][2] = -1;
			}
			
		}

		public synchronized void setNotifyTileds(final boolean notify) {
			// Replacing the array discards views registered so far.
			mNotifyTileds = notify ? new TiledView[mCacheImages.length] : null;
		}	

		/**
		 * When the ring is full the oldest entry is overwritten, so that view is not filled later.
		 */
		public synchronized void add(final TiledView t) {
			if (mNotifyTileds!=null) {
				mNotifyTileds[mTiledCount%mNotifyTileds.length] = t;
				mTiledCount++;
			}
		}
		
		/**
		 * A tile already present is left unchanged, even if the new image differs. Otherwise the
		 * last free slot is used and every waiting view for this tile gets the image, with at most
		 * one repaint per call. With no free slot, all slots are emptied and their images
		 * recycled, except the placeholder, and the call repeats.
		 */
		public synchronized void add(int col, int row, Image image) {
			int p = -1;
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] == col && mCachePosition[i][1]==row) 
					return;
				if (mCachePosition[i][0] == -1 )
					p = i;
			}
			if (p != -1) {
				mCachePosition[p][0] = col;
				mCachePosition[p][1] = row;
				mCachePosition[p][2] = mCacheCounter++;
				mCacheImages[p] = image;
				if (mNotifyTileds!=null)
				{
					for (int i = 0; i < mNotifyTileds.length; i++) {
						if (mNotifyTileds[i]!=null &&
							mNotifyTileds[i].mCol==col &&
							mNotifyTileds[i].mRow==row) 
						{
							mNotifyTileds[i].mImage = image;
							mNotifyTileds[i] = null;
							if (mNoRepaint==false) {
								GuiMaster.repaint();
								mNoRepaint = true;
							}
						}
					}
					// Reset after every notify pass, so the next add may repaint again.
					mNoRepaint = false;
				}
			} else {
				// Zuletzt wirklich alles auf Null
				for (int i=0; i<mCachePosition.length; i++) {
					mCachePosition[i][0] = -1;
					mCachePosition[i][1] = -1;
					mCachePosition[i][2] = -1;
					// Löschen der Bilder
					if (mCacheImages[i]!=null && mCacheImages[i]!=mDefautImage2)
						mCacheImages[i].recycle();
					mCacheImages[i] = null;
				}
				add(col, row, image);
			}
		}
		/**
		 * Liefert das Bild enthalten Falls Null nicht im Cache vorhanden
		 * @param col
		 * @param row
		 * @return
		 */
		public synchronized Image get(int col, int row) {
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] == col && mCachePosition[i][1]==row) {
					return mCacheImages[i];
				}
			}
			return null;
		}

		/**
		 * Example with border 2 around column 5: columns 4, 5 and 6 stay, 3 and 7 are removed, and
		 * rows likewise. Returns whether anything was removed.
		 */
		public synchronized boolean removeNeighbour(int col, int row) {
			boolean remove = false;
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] != -1) {
					if (mCachePosition[i][0]>=col+mColBorder ||
						mCachePosition[i][0]<=col-mColBorder ||
						mCachePosition[i][1]>=row+mRowBorder ||
						mCachePosition[i][1]<=row-mRowBorder) {
						remove = true;
						mCachePosition[i][0] = -1;
						mCachePosition[i][1] = -1;
						// Löschen der Bilder
						if (mCacheImages[i]!=null && mCacheImages[i]!=mDefautImage2)
							mCacheImages[i].recycle();
						mCacheImages[i] = null;
					}
				}
			}
			return remove;
		}
		
		public synchronized void print() {
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] != -1) {
					System.out.println("CacheItem col: "+mCachePosition[i][0]+" row "+mCachePosition[i][1]+"  buf "+mBuffer);
				}
			}
			System.out.println();
		}
		
		public synchronized void remove(int col, int row) {
			int p = -1;
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] == col && mCachePosition[i][1]==row) {
					p = i;
					break;
				}
			}
			if (p != -1) {
				mCachePosition[p][0] = -1;
				mCachePosition[p][1] = -1;
				mCachePosition[p][2] = -1;
				if (mCacheImages[p]!=null && mCacheImages[p]!=mDefautImage2)
					mCacheImages[p].recycle() ;
				mCacheImages[p] = null;
			}
		}
		
		/**
		 * Unlike remove and removeNeighbour this also recycles and clears the shared placeholder,
		 * so the next failure creates a new one.
		 */
		public synchronized void clear() {
			mNoRepaint = false;
			for (int i=0; i<mCachePosition.length; i++) {
				mCachePosition[i][0] = -1;
				mCachePosition[i][1] = -1;
				mCachePosition[i][2] = -1;
				if (mCacheImages[i]!=null)
					mCacheImages[i].recycle();
				if (mDefautImage2!=null)
					mDefautImage2.recycle();
				mDefautImage2 = null;
				mCacheImages[i] = null;
			}
		}
		/**
		 * Enthält Cache zu ermittelnde Image
		 * @param col
		 * @param row
		 * @return true, wenn im Cache vorhanden
		 */
		public synchronized boolean contains(int col, int row) {
			// A slot with a null image still counts as present.
			boolean exists = true;
			for (int i=0; i<mCachePosition.length; i++) {
				if (mCachePosition[i][0] == col && mCachePosition[i][1]==row) {
					return exists;
				}
			}
			return false;
		}
		
		/**
		 * Counts slots holding an image, not occupied positions.
		 */
		public synchronized int size() {
			int size = 0;
			for (int i=0; i<mCacheImages.length; i++) {
				if (mCacheImages[i]!=null)
					size++;
			}
			return size;
		}
		
	}
	
	private static TiledMap This;
	/**
	 * Set by finalizes to stop Loader.run's remote pass; cleared by initMap and by each new
	 * Loader.
	 */
	boolean mBreakAll;
	
	/**
	 * Background queue of tiles to load. mLoad is the shared queue and mCloneLoad a snapshot that
	 * run works through, so callers can rewrite mLoad during a run; mRunning, not the queue, tells
	 * whether work is pending. waitFor, waitForAll and finish coordinate waiting callers through
	 * wait and notifyAll.
	 */
	public class Loader implements Runnable {
		private int [][]mCloneLoad;
		private int [][]mLoad;
		private int mCurCol;
		private int mCurRow;
		private boolean mRunning;
		private int mCounter;
		/**
		 * mCounter and mTryCounter limit retries in add while the queue is full; mWaitingForAll
		 * counts threads blocked in waitFor or waitForAll; mRunCounter rises with each start.
		 */
		private int mTryCounter;
		private int mWaitingForAll;
		private int mRunCounter;
		public Loader(int size) {
			mBreakAll = false;
			mLoad = new int[size][2];
			mCloneLoad = new int[mLoad.length][2];
			clear();
		}
		
		public int size(){
			return mLoad.length;
		}
		/**
		 * @param col
		 * @param row
		 * @return Gibt an, ob Eintrag ordnungsgemäß in Liste übernommen 
		 */
		private synchronized int add(int col, int row) {
			int p = -1;
			if (mTryCounter>60) {
				throw new IllegalArgumentException("load timeout");
			}
			for (int i=0; i<mLoad.length; i++) {
				if (mLoad[i][0] == col && mLoad[i][1]==row) 
				{
					mTryCounter = 0;
					return 0;
				}
				if (mLoad[i][0] == -1) //Freier Index
					p = i;
			}
			if (p != -1) {
				mLoad[p][0] = col;
				mLoad[p][1] = row;
			} else
			// Warten und Überspringen eines Eintrages bei über 10
			{
				try {
					this.wait(1000);// Eine Sekunde
				} catch (Exception e) {};
				if (mCounter<10) {
					mTryCounter++;
					add(col, row); // Erneuter Aufruf 
				} 
				else 
				{
					// Abbruch
					mCounter++;
				}
			}
			mTryCounter=0;
			return 1;
		}
		
		public synchronized boolean contains(int col, int row) {
			for (int i=0; i<mLoad.length; i++) {
				if (mLoad[i][0] == col && mLoad[i][1]==row) {
					return true;
				}
			}
			return false;
		}
		
		public synchronized void print() {
			for (int i=0; i<mLoad.length; i++) {
				if (mLoad[i][0] != -1) {
					Log.println("LoadItem col: "+mLoad[i][0]+" row "+mLoad[i][1]);
				}
			}
			System.out.println();
		}
		
		/**
		 * Resetting the retry counters restarts add's retry limit.
		 */
		public synchronized void clear() {
			for (int i=0; i<mLoad.length; i++) {
				mLoad[i][0] = -1;
				mLoad[i][1] = -1;
			}
			mCounter = 0;
			mTryCounter = 0;
		}
	
		/**
		 * Warte auf die Beendigung aller Threads
		 */
		public synchronized void waitForAll() {
			try {
				mWaitingForAll++;
				this.wait(2000);
				mRunning = false;
			} catch (InterruptedException e) {
			} finally {
				mWaitingForAll--;
			}
		}
		/**
		 * Ausblenden
		 */
		public void finish() {
			// Woken waiters clear mRunning themselves; finish clears it only when nobody waits.
			synchronized(this) {
				if (mWaitingForAll>0)
					this.notifyAll();
				if (mWaitingForAll==0)
					mRunning = false;
			}
		}
		/**
		 * Warte auf den laufenden Ladevorgang (höchstens 10 Sekunden)
		 */
		private synchronized void waitFor() {
			// Waits only during an active run; afterwards the Loader counts as stopped even if the
			// ten seconds ran out.
			if (mRunning) {
				try {
					mWaitingForAll++;
					this.wait(10000);
					mRunning = false;
				} catch (InterruptedException e) {
				} finally {
					mWaitingForAll--;
				}
			}
		}
		
		/**
		 * True when no run is active, whatever the queue holds.
		 */
		public synchronized boolean isEmpty() {
			return !mRunning;
		}
		
		/**
		 * If the tile the run is working on is no longer queued, the shared HTTP break flag is
		 * raised so its download can stop early. Counters are reset and a new run is handed to
		 * Executor under TASK_ID.
		 */
		public synchronized void start() {
			// Laufenden Download abbrechen, wenn er nicht mehr benötigt wird
			if (!contains(mCurCol, mCurRow)) {
				HttpConnectionEx.mBreak = true;
			}
			mRunning = true;
			mCounter = 0;
			mTryCounter = 0;
			mRunCounter++;
			Executor.exec(this, TASK_ID, 0, false, 2);
		}
		
		@Override
		public void run() {
			// The snapshot is copied under the lock, then loading runs unlocked so add and clear
			// can change mLoad meanwhile.
			int count = mRunCounter;
			synchronized(this) {
				for (int i=0; i<mCloneLoad.length; i++) {
					System.arraycopy(mLoad[i],0,mCloneLoad[i],0,mCloneLoad[i].length);
				}
			}
			int length = mCloneLoad.length;
// Lokale Dateien zuerst laden
			if (length>0) {
				for (int i=0; i<length; i++) {
					try {
						if (mCloneLoad[i][0] == -1) continue;
						mCurCol = mCloneLoad[i][0];
						mCurRow = mCloneLoad[i][1];
						// Wenn lokal erfolgreich geladen, dann entfernen
						if (loadImage(mCurCol, mCurRow, true) != null) {
							mCloneLoad[i][0] = -1;
							mCurCol = -1;
						}
						count=mRunCounter;
					} catch (Exception e) {
						// kleine Warnung
						Log.logErrorNoUi("0071 loadImage failed!", e);
					} 
				}
// Onlinebilder
				for (int i=0; i<length; i++) {
					try {
						if (mCloneLoad[i][0] == -1) continue;
						mCurCol = mCloneLoad[i][0];
						mCurRow = mCloneLoad[i][1];
						if (mBreakAll)
							break;
						try {
							loadImage(mCurCol, mCurRow, false);
						}
						catch (InterruptedException e)
						{
							break;
						}
						count=mRunCounter;
					} catch (Exception e) {
						// kleine Warnung
						Log.logErrorNoUi("0071 loadImage failed!", e);
					} 
				}
			}		
			// Always ends by waking waiters, also after a break.
			finish();
		}
	}
}
