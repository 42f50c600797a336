/*
 * Reads terrain heights from per-tile elevation files and fetches missing tile files in the
 * background. getAltitude finds the tile file for a point, caches that file's bytes and decodes
 * one sample. requestTile queues tile base names and hands this Runnable to Executor. run then
 * makes two passes over the queue: the first uses only files already present, the second downloads
 * missing ones.
 */
package fendelor.map;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.apps.common.Application;
import fendelor.io.FileDB;
import fendelor.io.FileInputStream;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.NetContentLoader;
import fendelor.location.Coordinate;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.VectorNS;

public class ElevationMap implements Runnable 
{
	public static final int TASK_ID = 18;
	private String mMapPath;

	 private MapDescriptor mMap;
	 private MapDescriptor.Details mDetails;
	 
	 /**
	  * Pending tile base names, kept free of duplicates by requestTile. Passes work on a snapshot,
	  * so requests and cancellations can arrive while a pass runs.
	  */
	 private VectorNS mQueue = new VectorNS();

	 private String mBufFileName;
	 private byte[] mBuf;
	 private boolean mBreak;
	 int mSize;

	 public ElevationMap( MapDescriptor map )
	 {
		 init( map );
	 }
	 
	 public void init( MapDescriptor map )
	 {
		 mMap = map;
		 mDetails = mMap.getDetail();
		 mMapPath = mMap.mMapPath + mDetails.mMapPath;
	 }
	 
	 public int getAltitude( Coordinate c )
	 throws Exception
	 {
		 int[] xy = mMap.toXyPoint( c );
		 return getAltitude( xy[0], xy[1] );
	 }
	 
	 public int getAltitude( int x, int y )
	 throws Exception 
	 {
		 String fn = mDetails.getImageNameFromXY(mMapPath, x, y, true );
		 // The cached buffer is reloaded when the file name differs or nothing is cached yet.
		 // FileDB is asked in NET_MODE when Application.hasNet() is true, otherwise in FILE_MODE.
		 if( mBufFileName != fn || mBuf == null )
		 {
			 mBufFileName = fn;
			 FileInputStream in = FileDB.getFile(fn,null, Application.hasNet() ? FileDB.NET_MODE : FileDB.FILE_MODE);
			 mBuf = in.readFully();
		 }
		 int w = mMap.getDetail().mTiledWidth;
		 int i = x%w;
		 // Each row holds w+1 two-byte samples, and both coordinates are reduced modulo the tiled
		 // width. For example, w=256, x=300, y=10 gives i=44 and pos=(257*10+44)*2=5228.
		 int pos = (( w + 1 ) * (y%w ) + i ) * 2;
		 // Big-endian 16-bit sample whose high byte keeps its sign, so results range from -32768
		 // to 32767.
		 return mBuf[pos] << 8 | mBuf[pos+1]&0xff;
	 }

	 public void notifyTile( String[] fn )
	 {
		 for( int i=0; i<fn.length; i++ )
		 {
			 System.out.println( "notifyTile"+fn[i] );
		 }
	 }

	 public void run()
	 {
		 processItemsInQueue( true );
		 processItemsInQueue( false );
	 }

	 private void processItemsInQueue( boolean dont_connect_to_net )
	 {
		 VectorNS queue;
		 synchronized (this) 
		 {
			 // Copied under the lock so that requestTile and breakAll can change mQueue during
			 // slow file checks and downloads.
			 queue = (VectorNS) mQueue.clone();
		 }
		 int size = queue.size();
		 for( int j=0; j< size; j++ )
		 {
			 // Set by breakAll and cleared here, so only the current pass stops; run still starts
			 // the network pass afterwards.
			 if(mBreak)
			 {
				 mBreak=false;
				 break;
			 }
			 String f = queue.elementAt(j).toString();

			 FileConnection ffc = null;
			 // On failure an entry gets an "ERROR " prefix. In the local-only pass a missing entry
			 // becomes null, and a null .npg keeps the tile queued for the network pass.
			 String[] fn = new String[] { f+".npg", f + ".loc" };
			 for( int i=0; i<fn.length; i++ )
			 {
				 try
				 {
					ffc = (FileConnection)Connector.open(fn[i],Connector.READ);
				    if( !FileIo.exists(fn[i], ffc) )
					{
						if( dont_connect_to_net )
						{
							fn[i] = null;
						}
						else if( fn[i].indexOf("/navbr/net/")>0 )
						{
		
						    // Only the .npg download gets a check length of 132000; the .loc
						    // download passes 0.
						    int checkLength = i == 0 ? 132000 : 0;
							try {
								byte[] data = NetContentLoader.getInstance().downloadFile(fn[i], checkLength, 0);
								if(data == null) {
									fn[i] = "ERROR "+fn[i];
								}
							}
							catch (InterruptedException e) 
							{//abort
							// An interrupt drops every pending tile and ends the pass without
							// notifying.
							synchronized (this) { mQueue.removeAllElements(); }
							fn[i] = "ERROR "+fn[i];
							return;
							} catch(Exception e) {
								Log.logErrorNoUi("Laden fehlgeschlagen", e);
								fn[i] = "ERROR "+fn[i];
								e.printStackTrace();
							}
						}
					}
				    ffc.close();
				 }
				 catch (Exception e)
				 {// abort  
					 if( ffc != null )
					 {
						 try{ ffc.close(); }catch(Exception ee){}
					 }
					 fn[i] = "ERROR "+fn[i];
					 // Skips this tile's remaining file, but the tile is still removed and
					 // notified below because its .npg entry is not null.
					 break;
				 }
			 }
			 if( fn[0] != null )
			 {
				 synchronized (this) 
				 {
					 mQueue.removeElement(f);
					 mSize--;
				 }
				 notifyTile( fn );
			 }
	 	 }
	 }

	 public String requestTile( Coordinate c )
	 {
		 int[] xy = mMap.toXyPoint( c );
		 return requestTile(  xy[0], xy[1] );
	 }
	 
	 public String requestTile(  int x, int y )
	 {
		 return requestTile( mDetails.getImageNameFromXY(mMapPath,  x, y, false ));  
	 }

	 public String requestTile( String fn )
	 {
		 synchronized (this) 
		 {
			 if(!mQueue.contains(fn))
			 {
			 	mSize++;
		 		mQueue.addElement(fn);
			 }
		 }
		 Executor.exec( this, TASK_ID, 0, false );
		 return fn;
	 } 

	 public String getTilePath( int x, int y )
	 {
		 return mDetails.getImageNameFromXY(mMapPath,  x, y, false );
	 }

	 public boolean hasToLoad()
	 {
		 return ! mQueue.isEmpty();
	 }

	 public synchronized boolean breakTile( String fn )
	 {
		 // Removes a pending name only; a pass that has already copied the queue still processes
		 // it.
		 return mQueue.removeElement(fn);
	 }

	 public synchronized void breakAll()
	 {
	 	mQueue.removeAllElements();
	 	mBreak=true;
	 	HttpConnectionEx.mBreak = true;
	 }

}
