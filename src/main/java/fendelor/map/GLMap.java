/*
 * Renders the map in 3D through native code driven by Android's GLSurfaceView render thread.
 * onSurfaceCreated sets up the native side from the layer's opened maps: entry 0 is the base map
 * and entry 1 is an atlas, and initAtlas picks the atlas level that the native code uses for
 * textures. Each onDrawFrame takes at most one finished tile from the subclass's removeLastTile
 * and uploads it as a mipmapped texture. It then passes the texture id, the tile position and the
 * sensor fields to nativeDrawIteration. close and destroy clear mRun, so teardown runs inside
 * onDrawFrame on the render thread.
 */
package fendelor.map;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.midlet.MIDlet;

import onyx.microedition.lcdui.ILayerPos;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.CanvasLayer;
import fendelor.location.ReferencePoint;
import fendelor.util.Icons;
import fendelor.util.Log;

public abstract class GLMap extends GLSurfaceView implements GLSurfaceView.Renderer, ILayerPos
{
	/**
	 * Set by onSurfaceChanged.
	 */
	private boolean mSurfChanged=false;

	private IMapLayer mMap;
  	
	private boolean mRun=true;

	public boolean mDestroyed = false;
	public boolean mCreated = false;
	
	/**
	 * Sensor values passed unchanged to nativeDrawIteration on every frame.
	 */
	public double mAccelX=0;
	public double mAccelY=0;
	public double mAccelZ=0;
	public int mAzimuth =0;
    /**
     * Atlas level chosen by initAtlas; onDrawFrame subtracts it from each tile's z.
     */
    public int mBestDescLevel = 0;
    public int mZoom = -1;
    
    /**
     * One-element array reused for every glGenTextures call.
     */
    private int mTextures[] = new int[1];

	private MapAtlas mAtlas = null;
	/**
	 * Cleared in onSurfaceCreated when the CPU reports under 900 BogoMIPS; a slow CPU makes mipmap
	 * upload skip large base images.
	 */
	private boolean mFastCPU = true;

	public void initAtlas( MapAtlas atlas, int zoom )
	{
	    // Recomputes only when the atlas or zoom changes; onSurfaceCreated clears mAtlas so a
	    // recreated surface is initialised again.
	    if( mAtlas != atlas || zoom != mZoom )
	    {
	        mAtlas = atlas; mZoom = zoom;
    		if(atlas != null)
    		{
    	        String map_name = atlas.getName();
    	        // Only the names OpenCycleMap and OpenStreetMap (any case) give projection type 0;
    	        // every other atlas gives 1.
    	        int proj_type = map_name.equalsIgnoreCase("OpenCycleMap") || map_name.equalsIgnoreCase("OpenStreetMap") ? 0 : 1;
    			int[] adiv = atlas.getMapDivider();
    	        ReferencePoint tl,br;
    	        double tl_lat,tl_lon;
    	        double br_lat,br_lon;
    	        float best_pixels_ocm = 2 * 1024 * 1024;  
    	        float best_degr_ocm = 359;
    	        // Target density of 2*1024*1024 pixels over 359 degrees, about 5841.5 pixels per
    	        // degree of longitude.
    	        float best_factor = best_pixels_ocm / best_degr_ocm;
    	        mBestDescLevel = 0;
    			for( int i=0; i<adiv.length; i++ )
    			{
    				MapDescriptor mdi = atlas.getMapDescriptor(i);

    				tl = mdi.getDetail().mMapProjection.mRefsection.mRefPoints[0];
                    br = mdi.getDetail().mMapProjection.mRefsection.mRefPoints[2];
                    tl_lon = tl.mWorldCoordinate.getLongitude();
                    br_lon = br.mWorldCoordinate.getLongitude();
                    float lon_diff = (float)(br_lon - tl_lon);
                    float mdi_factor = mdi.mMapWidth / lon_diff;
   			
    		        // Takes the first level whose width per degree of longitude does not exceed
    		        // the target. For example, a level 4096 pixels wide spanning 1 degree gives
    		        // 4096 and qualifies.
    		        if( mdi_factor <= best_factor )
                    {
                       mBestDescLevel = i;
                       break;
                    }
    			}
    			// If no level qualified, level 0 is taken. It is then lowered once for zoom
    			// above 1 and once for projection type 1, and clamped at 0.
    			if( zoom > 1 )
                    mBestDescLevel = mBestDescLevel - 1;
                if( proj_type > 0 )
                    mBestDescLevel = mBestDescLevel - 1;
                if( mBestDescLevel < 0 ) mBestDescLevel = 0;
    			MapDescriptor tex = atlas.getMapDescriptor( mBestDescLevel );
                tl = tex.getDetail().mMapProjection.mRefsection.mRefPoints[0];
                br = tex.getDetail().mMapProjection.mRefsection.mRefPoints[2];
                tl_lat = tl.mWorldCoordinate.getLatitude();
                tl_lon = tl.mWorldCoordinate.getLongitude();
                br_lat = br.mWorldCoordinate.getLatitude();
                br_lon = br.mWorldCoordinate.getLongitude();
                                 
                // Reference points 0 and 2 of the chosen level supply the corner coordinates; the
                // map name is passed empty.
                nativeInitAtlas( "", tex.mMapWidth, tex.mMapHeight, tex.getDetail().mTiledWidth, tex.getDetail().mTiledHeight, tex.getDetail().mPixelMeterFactor,
                                 tl_lat, tl_lon, br_lat, br_lon, zoom, proj_type );			
    		}
	    }
	}
	
	public GLMap( IMapLayer layer )
	{
      // Registers itself as renderer and draws continuously from the start.
      super( MIDlet.getContext() );

      mCreated = false;

      mMap = layer;
      
      setRenderer( this );
      setFocusableInTouchMode(true);
      setRenderMode(RENDERMODE_CONTINUOUSLY);
	}
	
	public int getLayerZPosition(){ return 0; }
	
	public abstract void setAltitudeTxt( int altitude );
	
	/**
	 * Visibility follows the render mode, so after pause switches to RENDERMODE_WHEN_DIRTY the
	 * view reports itself not visible.
	 */
	public boolean isVisible(){ return getRenderMode() == RENDERMODE_CONTINUOUSLY; }
	
	public abstract void requestTexTile( int x, int y, int z );
	public abstract void breakTexTile( int x, int y, int z );
    public abstract boolean hL( int mLayer );
	
	public abstract TextureMap.MapTile removeLastTile();
	
	public abstract String requestTile( int x, int y, long reqKey);
	public abstract void breakTile( String t );
	
	public abstract float[] toCoordinate( int x, int y, int zoom );
    public abstract int[] toPixel( float lat, float lon, int zoom );
	
	public native void nativeSetJNIEnv();
    public native void nativeInitGL( int w, int h, int x_offset );
	public native void nativeInitMap(String map_name, int map_width, int map_height, int max_width, int max_height, double scale, double tl_lat, double tl_lon, double br_lat, double br_lon);
    public native void nativeInitAtlas(String map_name, int map_width, int map_height, int max_width, int max_height, double scale, double tl_lat, double tl_lon, double br_lat, double br_lon, int zoom, int proj_type);
	public native void nativeInit3D();
	public native void nativeResize(int width, int height);
    public native void nativeDrawIteration( double ax, double ay, double az, int azimuth, int texid, int x, int y, int z );
    public native void nativeSetAcceleration( double x, double y, double z, int azimuth );
    public native void nativeSendEvent( IrrlichtEvent e );
    public native void nativeScale(int zoomlevel);
    public native void nativeNotifyImageTile( ShortBuffer bb );
    public native void nativeNotifyTile( String n, String p );
    public native void nativeSetLocation( int x, int y );
    public native void nativeSetLocationLatLon( float lat, float lon );
    public native int  nativeGetXLocation();
    public native int  nativeGetYLocation();    
    public native float  nativeGetLocationLat();
    public native float  nativeGetLocationLon();
    public native int  nativeGetCameraHeight();
    public native void nativeSetTrack( float[] lats, float[] lons, String[] points );
    public native void nativeCloseTrack();
    public native void nativeSetTouch( int x0, int y0, int type, int clickCount, float x1, float y1, int key );
    public native void nativeSetMultiTouch( int pointerId, int type, int clickCount, int isScreenTouch, int screenButton );
    public native void nativeOnDestroy();
    public native void nativeOnPause();
    public native void nativeOnResume();
    public native void nativeOnCreate();
    public native void nativeSetMode( int mode, int key );
	 
    public byte[] getIcon(String tIconName)
    {
        byte[] temp_ico;
        try {
             temp_ico = Icons.getIconBytes(tIconName, true);
        } catch (Exception ex) {
            Log.logErrorNoUi("load byte icon faild", ex);
             temp_ico = null;
        }
        // Null when Icons fails; the error is logged without any UI.
        return temp_ico;
    }

	

	public void onSurfaceCreated( GL10 gl, EGLConfig config) 
	{
	     // A second creation first tears down the native state and forgets the atlas so that
	     // initAtlas does not skip it.
	     if( mCreated )
		 {
	         Log.println( "SURFACE ALREADY CREATED - RE-CREATE!!!" );
	         nativeOnDestroy();
	         mAtlas = null;
		 }

	     MapDescriptorBase[] m = mMap.getOpenedMaps();
	     // The layer must return at least two maps, a MapDescriptor followed by a MapAtlas;
	     // otherwise the casts or indexing throw.
	     MapDescriptor map = (MapDescriptor)m[0];
         	     
	     // Native GL and 3D setup come before the map and atlas calls.
	     nativeInitGL( mMap.getWidth(), mMap.getHeight(), mMap.getOffset() );
	     nativeInit3D();
	     ReferencePoint tl,br;
	     double tl_lat,tl_lon;
	     double br_lat,br_lon;
	     tl = map.getDetail().mMapProjection.mRefsection.mRefPoints[0];
	     br = map.getDetail().mMapProjection.mRefsection.mRefPoints[2];
	     tl_lat = tl.mWorldCoordinate.getLatitude();
	     tl_lon = tl.mWorldCoordinate.getLongitude();
	     br_lat = br.mWorldCoordinate.getLatitude();
	     br_lon = br.mWorldCoordinate.getLongitude();
	     
	     nativeInitMap( map.getDetail().mMapName, map.mMapWidth, map.mMapHeight, map.getDetail().mTiledWidth, map.getDetail().mTiledHeight, map.getDetail().mPixelMeterFactor, 
	                   tl_lat, tl_lon, br_lat, br_lon );
         
	     MapAtlas atlas = (MapAtlas)m[1];
	     initAtlas( atlas, 1 );
	     
	     if( PhoneInfo.getCpuBogoMips() < 900 )
	         mFastCPU =  false;
	     
	     // Set last, so onSurfaceChanged resizes only once native setup has finished.
	     mCreated = true;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
        if( mCreated )
            nativeResize( width, height );
		mSurfChanged=true;
	}

    public void generateMipmapsForBoundTexture(TextureMap.MapTile tile) 
    {    
      int startlevel = 0;
      Bitmap bm = (Bitmap)tile.mImgMipMapLevels[0];
      // determine start level according the CPU speed / Performance to disable the first mipmap image
      if( !mFastCPU && bm.getWidth() > 256 )
      {
          startlevel = 1;
          bm.recycle();
      }
      for ( int level = startlevel; level < tile.mImgMipMapLevelsCount; ++level ) 
      {  
          Bitmap curBitmap = (Bitmap)tile.mImgMipMapLevels[level];
              
          GLUtils.texImage2D( GL10.GL_TEXTURE_2D, level - startlevel, curBitmap, 0 );

          // Each level bitmap is recycled after upload, and the tile's level list is cleared
          // below, so a tile can be uploaded only once.
          curBitmap.recycle(); // MEM: free the bitmap
      }
      tile.mImgMipMapLevelsCount = 0;
      tile.mImgMipMapLevels = null;
    }

  private TextureMap.MapTile getNewTexture( GL10 gl )
  {
      // Takes at most one tile per frame; a tile without a bitmap is discarded and null is
      // returned.
      TextureMap.MapTile t = removeLastTile();
      if( t != null && t.mImg != null && t.mImg.mBitmap != null )
      {
          gl.glGenTextures(1,mTextures,0 );
          t.mTextureID = mTextures[0];
          gl.glBindTexture(GL10.GL_TEXTURE_2D, t.mTextureID);
          // Mipmapped minification with clamped edges; GL_DECAL makes the texture colour replace
          // the fragment colour.
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST );
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );

          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

          gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_DECAL);
          generateMipmapsForBoundTexture( t );
          t.mImg = null;
      }
      else
      {
          t=null;
      }
      return t;
  }
  
  public void onDrawFrame(GL10 gl) 
  {
	  // After destroy no more native calls are made from the render thread.
	  if( mDestroyed )
		  return;
	  if( mRun )
	  {
		  TextureMap.MapTile t = getNewTexture(gl);
          if( t != null )
              nativeDrawIteration( mAccelX,mAccelY,mAccelZ, mAzimuth, t.mTextureID, t.x, t.y, t.z-mBestDescLevel );
          else
          {
              // -1 for the texture id and coordinates tells the native draw that no new tile
              // arrived this frame.
              nativeDrawIteration( mAccelX,mAccelY,mAccelZ, mAzimuth, -1, -1, -1, -1 );
          }
	  }
	  else
	  {
		  // mRun is cleared by close or destroy, so native teardown happens on the render thread.
		  destroy();
	  }
  }


    public void pause()
    	{
        nativeOnPause();
    	// Rendering stops until a redraw is requested; resume restores continuous drawing and
    	// requests a frame.
    	setRenderMode(RENDERMODE_WHEN_DIRTY);
    	}
    	
    	
    public void resume()
		{
    	nativeOnResume();
    	setRenderMode(RENDERMODE_CONTINUOUSLY);
    	setFocusableInTouchMode(true);
    	requestRender();
		}

  public void close()
  {
      mRun=false;
      setRenderMode(RENDERMODE_CONTINUOUSLY);
      // Forces one more frame so that onDrawFrame sees mRun cleared and calls destroy.
      requestRender();
  }
  
  public void destroy()
  {
	  // Guards against running teardown twice, since destroy can be reached from both close and
	  // onDrawFrame.
	  if( !mDestroyed )
	  {
	      mRun = false;
	      setRenderMode(RENDERMODE_CONTINUOUSLY);
	      requestRender();
	    
	      nativeOnDestroy();
	      setRenderMode(RENDERMODE_WHEN_DIRTY);
	      mDestroyed = true;
	      mCreated = false;
	      // When the layer is a CanvasLayer, it is also removed from the display.
	      if( mMap instanceof CanvasLayer )
	          ((CanvasLayer)mMap).removeThisLayer();
	      Log.println( "des" );
	  }
  }
  
  public void dbgLog( String strlog ){
      Log.println( strlog );
  }
  
}
