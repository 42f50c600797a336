/*
 * Loads map tile images in the background and keeps the number of loaded tiles at or below four.
 * Callers queue tiles with requestTile, which schedules run on the Executor. run works on a copy
 * of the queue in two passes: first it loads only tiles whose file already exists locally, then it
 * loads the rest, which may come from a remote URL. Each image gets a chain of downscaled bitmaps.
 * Consumers take finished tiles with removeLastTile, which frees a slot, while breakAll and
 * breakTile drop queued work and recycle bitmaps; the queue and counter are shared with the worker
 * under the instance lock.
 */
package fendelor.map;

import android.graphics.Bitmap;

import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.io.FileDB;
import fendelor.io.FileInputStream;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.InvalidFileVersionException;
import fendelor.io.PatchInputStream;
import fendelor.io.SealDecryptStream;
import fendelor.location.Coordinate;
import fendelor.util.Executor;
import fendelor.util.ImageUtil;
import fendelor.util.Log;
import fendelor.util.VectorNS;

public class TextureMap implements Runnable 
{
	public static final int TASK_ID = 19;
	
	private VectorNS mQueue = new VectorNS();
	/**
	 * Number of loaded tiles not yet taken by removeLastTile; no new tile is loaded while it
	 * equals MAX_TILES.
	 */
	private int mTilesCount;
	private int[] xy = new int[2];
	
	/**
	 * Set by breakAll and checked between tiles in run; run clears it when it starts.
	 */
	private boolean mBreak;
	
	private int mFileMode;
	
	private static final int MAX_TILES = 4;

	private MapDescriptor[] mMaps;
	
    public TextureMap(MapAtlas atlas){
        init(atlas);
    }
	
	public void init(MapAtlas atlas){

    	// With an empty atlas the array has length zero, mFileMode keeps its default, and every
    	// request by map index is ignored.
    	mMaps = new MapDescriptor[atlas.size()];
		
		if(mMaps.length > 0){
			for (int i = 0; i < mMaps.length; i++) {
				mMaps[i] = atlas.getMapDescriptor(i);
			}
			
			// packed map archives are read in a different file mode
			if((mMaps[0].mMapPath + mMaps[0].getDetail().mMapPath).indexOf(FileDB.PACKAGE_STR) != -1){
				mFileMode = FileDB.PACKAGE_MODE;
			}
			else{
				mFileMode = FileDB.NET_MODE;
			}
		}

	}
    
    public void notifyTile(String[] fn) {
		for (int i = 0; i < fn.length; i++) {
			System.out.println("notifyTile"+fn[i]);
		}
	}
	
	public void run() {

		VectorNS queue;
		synchronized (this) {
			// Iterating a copy means requests added meanwhile do not disturb this run; the
			// scheduling call in requestTile picks them up later.
			queue = (VectorNS) mQueue.clone();
			mBreak = false;
		}

		MapTile t = null;
		try {
			int size = queue.size();
			int j = 0;
			// first pass: only tiles that already exist locally, until a break
			for (; j < size && !mBreak; j++) {
				t = (MapTile) queue.elementAt(j);
				// Tiles that already have an image are skipped, so the second pass only retries
				// what the first pass left unloaded.
				if (t.mImg == null && mTilesCount < MAX_TILES) {
					loadImage(t, true);
					if (t.mImg != null) {
						synchronized (this) { mTilesCount++; }
					}
				}
			}

			// second pass: load the remaining tiles, possibly from remote
			for (j = 0; j < size; j++) {
				// A break is honoured between tiles (the first pass stops at it too) and is cleared
				// once taken here.
				if (mBreak) {
					mBreak = false;
					return;
				}
				t = (MapTile) queue.elementAt(j);
				if (t.mImg == null && mTilesCount < MAX_TILES) {
					loadImage(t, false);
					if (t.mImg != null) {
						synchronized (this) { mTilesCount++; }
					}

				}
			}

		} catch (InterruptedException exc) {
			// An interrupt discards the whole queue and recycles all loaded bitmaps.
			breakAll();
		} catch (Exception exc) {
			// On any other failure, only the tile being loaded is removed from the live queue and
			// recycled, and the rest of this run is abandoned.
			synchronized (this) {
				if (t != null) {
					t = (MapTile) mQueue.removeElementObject(t);
					if (t != null) {
						t.cleanUp();
					}
				}
			}
			Log.logErrorNoUi("Laden fehlgeschlagen", exc);
		}
	}


	
	/**
	 * Each level halves both dimensions of the previous level, and a dimension stops shrinking at
	 * 1. For 256x64 the levels are 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1, so eight
	 * levels are added and the count becomes 9.
	 */
	private void createMipMapBitmaps(Bitmap texture, MapTile retMapTile) {
		
			Bitmap currentMipmap = texture;

			int width = texture.getWidth();
			int height = texture.getHeight();

			// Slot 0 holds the original and up to ten halvings follow, which is enough to reach
			// 1x1 from a size of 1024.
			Object[] mipMapLevels = new Object[11];
			mipMapLevels[0] = texture;

			int i = 1;
			for (; i < 11; i++) {

				boolean isLast = false;

				if (width > 1) {
					width = width / 2;
				}
				if (height > 1) {
					height = height / 2;
				}

				if (width == 1 && height == 1) {
					isLast = true;
				}

				Bitmap mipmap = Bitmap.createScaledBitmap(currentMipmap, width, height, true);
				mipMapLevels[i] = mipmap;
				currentMipmap = mipmap;

				if (isLast) {
					i++;
					break;
				}
			}

			retMapTile.mImgMipMapLevels = mipMapLevels;
			// The count includes the original. If 1x1 is never reached, for example from
			// 2048x2048, all 11 slots are filled and i ends at 11.
			retMapTile.mImgMipMapLevelsCount = i;
	}
	

	/**
	 * z selects the map, and an out-of-range z returns without loading. Example: with mTiledWidth
	 * 256 and x 600, tx is 2, and column 1 is requested.
	 */
	private void loadImage(MapTile tile, boolean lazyLocalLoad) throws Exception
	{
		int idx = tile.z;
		if( mMaps == null || idx < 0 || idx >= mMaps.length  )
			return;
		MapDescriptor map = mMaps[idx];
		MapDescriptor.Details details = map.getDetail();
		int tx = tile.x / details.mTiledWidth;
		int ty = tile.y / details.mTiledHeight;
		
		String fn = details.getImageName(map.mMapPath + details.mMapPath, tx - 1, ty - 1);
		
		// In lazy mode the tile is skipped unless its file exists locally. Otherwise FileDB gets
		// the remote URL as well.
		if (!lazyLocalLoad || FileIo.exists(fn))
		{
			String remoteUrl = details.getImageRemoteUrl(tx - 1, ty - 1);
			
			FileInputStream in = null;
			try
			{
				in = FileDB.getFile(fn, remoteUrl, getDecryptStream(map), mFileMode, details.mMapVersion);

			} catch (InvalidFileVersionException e1) {
				// On a version mismatch the net maps GUI is reloaded and in stays null, so this
				// tile gets no image.
				Application.getInstance().reloadNetMapsGui(true);
			} 
			
			try
			{
				if (in != null)
				{
					if (!in.isEmpty())
					{
						Image img;
						try
						{
							img = ImageUtil.getImage(in);
							
							createMipMapBitmaps(img.mBitmap, tile);
							
							// mImg is set only after the mipmaps are built, and run counts a tile
							// only when mImg is non-null.
							tile.mImg = img;
						}
						catch (Exception exc)
						{
							Log.logErrorNoUi("load Image Error!(" + fn + ")", exc);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.logErrorNoUi("load Image Err", e);
				throw e;
			}
			finally
			{
				if (in != null)
				{
					// The stream is closed on every path, including the rethrow.
					in.close();
				}
			}
		}
	}
	
	private FileInputStream getDecryptStream(MapDescriptor map){
		
		MapDescriptor.Details details = map.getDetail();
		
		FileInputStream decryptStream = null;
		
		// Modes 0 and 5 use a patch stream, and modes 1, 3 and 4 pass their own number to the seal
		// stream. Any other mode passes null.
		switch (details.mEncryptionMode)
		{
			case 0:
				decryptStream = new PatchInputStream(map.getPatchMode());
				break;
			case 1:
				decryptStream = new SealDecryptStream(1, details.mContentId, details.mContentKeyId);
				break;
			case 3:
				decryptStream = new SealDecryptStream(3, details.mContentId, details.mContentKeyId);
				break;
			case 4:
				decryptStream = new SealDecryptStream(4, details.mContentId, details.mContentKeyId);
				break;
			case 5:
				decryptStream = new PatchInputStream(map.getPatchMode());
				break;
		} 
		
		return decryptStream;
	}
	
	public void requestTile(Coordinate c, int z) {
		if( z < mMaps.length ){
			MapDescriptor map = mMaps[z];
			int[] xy = map.toXyPoint(c);
			requestTile(xy[0], xy[1], z);
		}
	}
	
	public void requestTile(int x, int y, int z){
		MapTile m = new MapTile(x, y, z);
		synchronized (this) {
			// MapTile equality compares x, y and z, so a repeated request is not queued twice; the
			// task is still scheduled again.
			if (!mQueue.contains(m)) {
				mQueue.addElement(m);
			}
		}
		Executor.exec(this, TASK_ID, 0, false, 1000);
	}
	
	public Coordinate toCoordinate(int x, int y, int z){
		if( z < mMaps.length ){
			MapDescriptor map = mMaps[z];
			return map.toCoordinate(x, y);
		}
		return null;
	}
	
	public int[] toPixel(float lat, float lon, int z){
		if( z < mMaps.length ){
			MapDescriptor map = mMaps[z];
			Coordinate  coord = new Coordinate(lat, lon, 0.0F);
			return map.toXyPoint(coord);
		}
		return null;
	}
	
    public boolean hasToLoad() {
		return !mQueue.isEmpty();
	}
	
    /**
     * Scans from the end for the newest loaded tile and removes it. If no tile is loaded, the scan
     * ends on the first queued tile, which is returned and stays queued, while the counter is
     * still decremented.
     */
    public synchronized MapTile removeLastTile()
    {
            MapTile t = null;
            int size = mQueue.size();
            if (size > 0)
            {
                    int j;
                    for (j = size-1; j >= 0; j--)
                    {
                            t = (MapTile)mQueue.elementAt(j);
                            if (t.mImg != null)
                            {
                                    break;
                            }
                    }
                    
                    // When the cap was full, freeing a slot also runs this task again.
                    if(mTilesCount == MAX_TILES){
                    	mTilesCount--;
                    	Executor.exec(this, TASK_ID, 0, false);
                    }
                    else if (mTilesCount > 0)
                    {
                            mTilesCount--;
                    }
                    
                    if (t.mImg != null)
                    {
                            mQueue.removeElement(t);
                    }
            }

            return t;
    }

    /**
     * Recycles the bitmaps of every loaded tile, empties the queue, resets the counter and also
     * sets the HTTP connection break flag.
     */
    public synchronized void breakAll()
    {
    	mBreak = true;
        int size = mQueue.size();
        
        for (int i = 0; i < size; i++)
        {
                MapTile t = (MapTile)mQueue.elementAt(i);
            if (t != null && t.mImg != null && t.mImg.mBitmap != null && !t.mImg.mBitmap.isRecycled())
            		t.cleanUp();
        }
        mQueue.removeAllElements();

        mTilesCount = 0;
        HttpConnectionEx.mBreak = true;
    }

    /**
     * Removes the matching queued tile and recycles its bitmaps. The counter drops only if that
     * tile had been loaded.
     */
    public synchronized void breakTile(int x, int y, int z)
    {
            MapTile t = new MapTile(x, y, z);

            if (mQueue.contains(t))
            {
                    t = (MapTile) mQueue.removeElementObject(t);
                    if (t != null)
                    {
                    	t.cleanUp();
                    }

                    if (t != null && t.mImg != null && mTilesCount > 0)
                    {
                            mTilesCount--;
                    }
            }
    }


	/**
	 * A tile request keyed by pixel x and y and map index z. mImg is null until loading succeeds.
	 */
	static class MapTile 
	{
	    Image mImg;
		Object[] mImgMipMapLevels;
		int mTextureID;
		int mImgMipMapLevelsCount;
		int x;
		int y;
		int z;

		MapTile(int x, int y, int z){
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		public boolean equals(Object obj) 
		{
		    MapTile m = (MapTile)obj;
			return (x == m.x && y == m.y && z == m.z);
		}

		public String toString()
		{
		    return ("(" + x + "," + y + "," + z + ")");
		}
		
		/**
		 * Recycles every mipmap level, including level 0, which is the image's own bitmap.
		 */
		public void cleanUp(){
			try
			{
				Bitmap bitmap;
				if(mImgMipMapLevels != null){
					for (int i = 0; i < mImgMipMapLevels.length; i++) {
						bitmap = (Bitmap)mImgMipMapLevels[i];
						// Skipping already recycled bitmaps lets cleanUp run more than once
						// without harm.
						if(bitmap != null && !bitmap.isRecycled()){
							bitmap.recycle();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.logErrorNoUi("cleanUp ", e);
			}
		}
	}
}
