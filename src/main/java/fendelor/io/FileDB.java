/*
 * Resolves a path to a readable FileInputStream in one of three ways: a plain file with an
 * optional download fallback, an entry inside numbered ".bk" block files listed in the directory's
 * "0.bk" index, or an entry inside a ".pk" package that has a header of directory addresses and a
 * per-directory index. Each of the two lazily created instances owns one open connection and data
 * stream, a 16-slot cache of directory indexes, and a hand-tracked byte position mCurAdr. With
 * these, consecutive lookups in the same file skip forward instead of reopening; going backwards
 * uses reset() to the mark set in open() or reopens the file. Index keys are lowercase
 * String.hashCode values searched by binary search, so each index must be sorted ascending by
 * signed int.
 */
package fendelor.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.util.Log;


public final class FileDB {

    /**
     * Mode bits: the low two bits pick the access type, 8 routes the call to DB_2 (otherwise
     * DB_1), and 16 allows the download fallback in file mode; 4 is not tested by getFile.
     */
    public static final int FILE_MODE = 0;
    public static final int BLOCK_MODE = 1;
    public static final int PACKAGE_MODE = 2;
    public static final int FILE_DB_1 = 4;
    public static final int FILE_DB_2 = 8;
    public static final int NET_MODE = 16;
    
    public static final String BLOCK_STR = ".bk";
    public static final String PACKAGE_STR = ".pk";
    
    /**
     * Reads a stored int as unsigned, e.g. -1 becomes 4294967295, so package addresses above 2 GB
     * stay positive.
     */
    public static final long INT_TO_LONG_MASK = 0xFFFFFFFFL;
    
    /**
     * Cache of up to 16 directory indexes; slot[0] is the lowercase directory hash and the rest
     * are (name hash, address, size) triples read from disk.
     */
    private int[][] table;
    /**
     * Next cache slot to overwrite, cycling 0..15, so the oldest loaded directory is evicted
     * first.
     */
    private int nextTableSlot;
    
    /**
     * Byte position in the package where file data starts, just past the header; entry addresses
     * in package mode are relative to it.
     */
    private long offset;
    /**
     * Package header as (directory hash, absolute directory address) pairs; null until a package
     * is read.
     */
    private int[] d_table;

    /**
     * The three skip fields tune skip(): the score moves with each timed large skip and, at +2 or
     * -2, fixes the skip method for the instance's lifetime.
     */
    private boolean nativeSkipMode;
    private boolean skipCalibrated;
    private int skipCalibrationScore;
    private byte[] skipBuf;
    
    /**
     * Lowercase path hash of the file the shared stream currently reads, compared to decide
     * whether a reopen is needed.
     */
    private int currentPathHash;
   
    private long mMarkPos;

    private FileConnection fc;
    private InputStream fin;
    private DataInput din;

    /**
     * Path passed to the last open(), cleared by close(); package mode compares it to detect a
     * change of package.
     */
    private String lastPath;

    public static FileDB DB_1, DB_2;

    /**
     * Byte offset of the shared stream from the start of its file, kept by hand because the stream
     * has no position query.
     */
    protected long mCurAdr = 0;

    protected boolean Open;
    
    public FileDB() 
    {
        // Slots start as one-element arrays so the lookup loops can read table[i][0] before
        // anything is loaded.
        table = new int[16][1];       
        d_table = null;
        
        nativeSkipMode = true;
        
        fc = null;
        fin = null;
        din = null;

        lastPath = null;
        
        mCurAdr = 0;
    }

    /**
     * Only drops the references; any connection still held by the old instances is not closed
     * here.
     */
    public static void initStatic() {
		DB_1=null;
		DB_2=null;
	}  
    
    public static FileInputStream getFile(String fn, FileInputStream in, int mode) throws Exception
    {
    	return getFile(fn, in, mode, 0);
    }
    
    public static FileInputStream getFile(String fn, FileInputStream in, int mode, int file_version) throws Exception
    {
    	return getFile(fn, null, in, mode, file_version);
    }
    
    public static FileInputStream getFile(String fn, String remoteUrl, FileInputStream in, int mode, int file_version) throws Exception
    {
    	if ((mode & FILE_DB_2) != 0)
    	{
    		if (DB_2 == null) DB_2 = new FileDB();
        
            // A value of 3 in the low bits matches no case and the call returns null.
            switch (mode & 0x03)
            {
                case FILE_MODE: return DB_2.getFile_FileMode(fn, remoteUrl, in, file_version, (mode & NET_MODE) != 0);
                case BLOCK_MODE: return DB_2.getFile_BlockMode(fn, in);
                case PACKAGE_MODE: return DB_2.getFile_PackageMode(fn, in);
            }
    	}
    	else
    	{
    		if (DB_1 == null) DB_1 = new FileDB();
            
            switch (mode & 0x03)
            {
                case FILE_MODE: return DB_1.getFile_FileMode(fn, remoteUrl, in, file_version, (mode & NET_MODE) != 0);
                case BLOCK_MODE: return DB_1.getFile_BlockMode(fn, in);
                case PACKAGE_MODE: return DB_1.getFile_PackageMode(fn, in);
            }
    	}
        return null;
    }
    
    private FileInputStream getFile_FileMode(String fn, String remoteUrl, FileInputStream in, int file_version, boolean net) throws Exception
    {
        FileConnection ffc = null;
        if (in == null)
        	in = new FileInputStream();
        
        // Links the reader back to this instance and passes along the shared connection, which may
        // still be null.
        in.Sem = this;
        in.mFc = fc;
        
        try
        {
            ffc = (FileConnection) Connector.open(fn, Connector.READ);
            if (FileIo.exists(fn,ffc))
                in.open(ffc);
            else
            {
                try { ffc.close(); } catch (Exception exx) {}
                // indexOf must be greater than 0, so the "/navbr/net/" segment counts only if it
                // is not at the very start of the path.
                if (net && (remoteUrl != null || fn.indexOf("/navbr/net/") > 0))
                {
	            	 try 
	            	 {
	            		 // With a remote URL the explicit-URL overload is used; otherwise the
	            		 // loader derives the source from the path alone.
	            		 byte[] rb = remoteUrl != null ?
	                			 NetContentLoader.getInstance().downloadFile(true, fn, remoteUrl, 0, file_version)
	                			 : NetContentLoader.getInstance().downloadFile(fn, 0, file_version);
	            		 if (rb != null)
	                	 {
	                         in.open(rb);
	                         rb = null;
	                     }
	                     else 
	                     	in = null;
	                 }
	                catch (InterruptedException ex)
	                {
	                	// Interruption and version mismatch are passed up; the outer catch then
	                	// closes the reader and the connection before rethrowing.
	                	throw ex;
	                }
	                catch (InvalidFileVersionException ex) 
	                {
	                	throw ex;
	                }
	                catch (HttpException ex)
	                {
	                	// A 404 means the file simply doesn't exist remotely, so only other HTTP
	                	// errors are logged; in every HTTP failure the caller gets null.
	                	if (ex.mErrorCode != 404)
	                		Log.logErrorNoUi("Laden fehlgeschlagen!", ex);
	                    in = null;
	                }
	                catch (Exception ex)
	                {
	                	Log.logErrorNoUi("Laden fehlgeschlagen!", ex);
	                    in = null;
	                }
	            }
                else
                {
                    in = null;
                }
            }
        } 
        catch (Exception ex)
        {
            // Any failure releases the reader and the probe connection before propagating.
            if (in != null)
            	try { in.close(); } catch (Exception exx) {}
                
            if (ffc != null)
            	try { ffc.close(); } catch (Exception exx) {}
            
            throw ex;
        }
        return in;
    }
    
    private FileInputStream getFile_BlockMode(String fn, FileInputStream in) throws Exception
    {
    	
        if (in == null) 
        	in = new FileInputStream();
        in.Sem = this;
        in.open(true);
        
        int p = -1;
        
        try 
        {
	        int li = fn.lastIndexOf('/');
	        // A name without a directory part cannot be looked up in a block index.
	        if (li == -1) 
	        	return null;
	
	        String dir = fn.substring(0, li);
	        String name = fn.substring(li + 1);
	
	        int dh = dir.toLowerCase().hashCode();
	        int nh = name.toLowerCase().hashCode();
	
	        int i;
	        for (i = 0; i < table.length; i++) 
	        {
	            if (table[i][0] == dh) 
	            {
	                p = i;
	                break;
	            }
	        }
	        
	        // Directory not cached: load its index from "<dir>/0.bk" into the next cache slot.
	        if (p == -1) 
	        {
	            // directory index: count, then (name hash, address, size|block) triples
	            String s = dir + "/" + "0" + BLOCK_STR;
	            if (!open(s)) 
	            	return in;
	            
	            int len = din.readInt();
	            // Rejects a negative or implausibly large count before it sizes the array.
	            if (len < 0 || len > 10000) 
	            	return null;
	            
	            p = nextTableSlot;
	            nextTableSlot++;
	            nextTableSlot %= 16;
	            
	            table[p] = new int[(len * 3) + 1];
	            table[p][0] = dh;
	            
	            for (i = 1; i < table[p].length; i++)
	                table[p][i] = din.readInt();
	
	            currentPathHash = s.toLowerCase().hashCode();
	            
	            // Bytes consumed so far: the count plus 3 ints per entry, e.g. 10 entries give
	            // (30+1)*4 = 124.
	            mCurAdr = (table[p].length * 4);
	        }
	        
	        // Triples start at index 1 after the directory hash; a non-negative result points at
	        // the matching name hash.
	        int idx = binarySearch(table[p], nh, 3, 1);
	        if (idx >= 0) 
	        {
	            long adr = table[p][idx + 1];
	            long size = table[p][idx + 2];
	            // The third int packs the block number in its low 8 bits and the size above it,
	            // e.g. 0x00012305 gives block 5 and size 0x123 = 291 bytes, read from
	            // "<dir>/5.bk".
	            long block = size & 0xFF;
	            size = size >>> 8;
	
	            String s = dir + "/" + block + BLOCK_STR;
	            
	            // Same block file is already open, so seek within it rather than reopening.
	            if (fin != null && currentPathHash == s.toLowerCase().hashCode()) 
	            {
	                if (adr >= mCurAdr)
	                {
	                	skip(adr - mCurAdr);
	                } 
	                else 
	                {
	                    if (fin.markSupported()) 
	                    {
	                    	// Rewinds to the mark set at open (file start), after which the
	                    	// absolute address is skipped to.
	                    	reset();
	                        skip(adr);
	                    } 
	                    else 
	                    {
	                        if (!open(s)) 
	                        	return in;
	                        
	                        skip(adr);
	                    }
	                }
	            } 
	            else 
	            {
	                if (!open(s)) 
	                	return in;
	                skip(adr);
	            }
	            // Records the entry start as the current position for the next request's skip
	            // distance.
	            mCurAdr = adr;
	
	            in.init(fin, (int) (size));
	
	        }
        } 
        catch (Exception ex) 
        {
            in.close();
            throw ex;
        }
        
        return in;
    }

    private FileInputStream getFile_PackageMode(String fn, FileInputStream in) throws Exception 
    {

        int p = -1;

        int li = fn.lastIndexOf('/');
        // A name without a directory part cannot be inside a package.
        if (li == -1) 
        	return null;
        
        String name = fn.substring(li + 1);
        String s = fn.substring(0, li);
        
        // Only an all-lowercase or all-uppercase ".pk" is found; mixed case leaves li at -1 and
        // the call returns in unchanged.
        li = s.indexOf(PACKAGE_STR);
        if (li == -1) 
        	li = s.indexOf(PACKAGE_STR.toUpperCase());
        
        if (li != -1) 
        {
        	String pck = s.substring(0, li + 3);
            // Cached directory keys don't include the package name, so a change of package must
            // drop both caches and the open stream.
            if (!pck.equalsIgnoreCase(lastPath)) 
            {
                close();                
                resetTable();
            }
            
            if (in == null) 
            	in = new FileInputStream();
            in.Sem = this;
            in.open(false);
            
            try 
            {
	            // The directory key is the path from ".pk" on, e.g. "/a/data.pk/img" hashes
	            // ".pk/img".
	            int dh = s.substring(li, s.length()).toLowerCase().hashCode();
	            int nh = name.toLowerCase().hashCode();
	            int ih = pck.toLowerCase().hashCode();
	
	            // Header not loaded yet for this package: read the directory count and address
	            // pairs.
	            if (d_table == null || ih != currentPathHash) 
	            {
	                currentPathHash = ih;
	                
	                if (!open(pck)) 
	                	return in; 
	                
	                // package header: count, then (directory hash, directory address) pairs
	                int len = din.readInt();
	                if (len < 0 || len > 10000) 
	                	return null;
	                
	                d_table = new int[len * 2];
	                for (int i = 0; i < d_table.length; i++) 
	                	d_table[i] = din.readInt();
	                
	                // Header size is the count plus 2 ints per directory, e.g. 3 directories give
	                // 6*4 + 4 = 28 bytes.
	                mCurAdr = (d_table.length * 4) + 4;
	                
	                offset = mCurAdr;
	            }
	            
	            int i;
	            for (i = 0; i < table.length; i++) 
	            {
	                if (table[i][0] == dh) 
	                {
	                    p = i;
	                    break;
	                }
	            }
	
	            if (p == -1) 
	            {
	                // Directory records are (hash, address) pairs; a missing directory returns the
	                // reader uninitialized.
	                i = binarySearch(d_table, dh, 2, 0);
	                if (i < 0) 
	                	return in;
	                // Directory addresses are absolute from the file start, unlike entry
	                // addresses.
	                long bAdr = d_table[i+1] & INT_TO_LONG_MASK;
	                
	                if (bAdr >= mCurAdr)
	                {
	                	skip(bAdr - mCurAdr);
	                } 
	                else 
	                {
	                    if (fin.markSupported()) 
	                    {
	                    	reset();
	                        skip(bAdr);
	                    } 
	                    else 
	                    {
	                        if (!open(pck)) 
	                        	return in;
	                        
	                        skip(bAdr);
	                    }
	                }
	                mCurAdr = bAdr;

	                int len = din.readInt();
	                if (len < 0 || len > 10000) 
	                	return null;
	                
	                p = nextTableSlot;
	                nextTableSlot++;
	                nextTableSlot %= 16;
	                
	                table[p] = new int[(len * 3) + 1];
	                table[p][0] = dh;
	                for (int k = 1; k < table[p].length; k++) 
	                	table[p][k] = din.readInt();
	                
	                // Advances past the directory's count and triples just read.
	                mCurAdr += (table[p].length * 4);
	            }
	
	            int idx = binarySearch(table[p], nh, 3, 1);
	            if (idx >= 0) 
	            {
	                // Entry addresses are relative to the end of the package header, so offset is
	                // added, e.g. 100 + 28 = 128.
	                long adr = (table[p][idx + 1] & INT_TO_LONG_MASK) + offset;
	                long size = table[p][idx + 2];		        
	                
	                if (adr >= mCurAdr)
	                {
	                	long diff = adr - mCurAdr;
	                    mCurAdr += diff;
	                    skip(diff);
	                } 
	                else 
	                {
	                    if (fin.markSupported()) 
	                    {
	                    	reset();
	                        skip(adr);
	                    } 
	                    else 
	                    {
	                        if (!open(pck)) 
	                        	return in;
	                        
	                        skip(adr);
	                    }
	                }
	                mCurAdr = adr;
	
	                in.init(fin, (int) (size));
	
	            }
            } 
            catch (Exception ex) 
            { 
                in.close(); 
                throw ex; 
            }
        } else return in;
        
        return in;
    }
    
    /**
     * Clears caches only once a package header was loaded; an instance used only in block mode
     * keeps its table.
     */
    public void resetTable() {
        if (d_table != null) {
            d_table = null;
            table = new int[16][1];
        }
    }
    
    /**
     * Picks the instance by the FILE_DB_2 bit, as getFile does; an instance not yet created is
     * left alone.
     */
    public static void resetTable(int mode) {
        if ((mode & FILE_DB_2) != 0) {
            if (DB_2 != null) {
                DB_2.resetTable();
            }
        } else {
            if (DB_1 != null) {
                DB_1.resetTable();
            }
        }
    }
    
    private void reset() throws IOException {
        fin.reset();
    }
    
    private void mark(int max) throws IOException {
        fin.mark(max);
    }
    
    /**
     * The first large skips (over 32000 bytes) use native skip() and are timed to choose the
     * method for later calls.
     */
    private void skip(long l) throws IOException {
    	long count = 0;
    	// large skips are timed to decide between native skip() and reading into a buffer
    	if (!skipCalibrated && l > 32000)
    	{
    		long now = System.currentTimeMillis();
    		while (count < l)
            {
            	long skip = fin.skip(l - count);
            	if (skip <= 0) break;
               	count += skip;
            }
    		now = System.currentTimeMillis() - now;
    		
    		// Over 50 ms counts toward buffered reading, faster toward native skip; the score can
    		// move both ways until it reaches +2 or -2.
    		if (now > 50)
    			skipCalibrationScore++;
            else
            	skipCalibrationScore--;
    		
    		if (skipCalibrationScore == 2)
			{
    			nativeSkipMode = false;
    			skipCalibrated = true;
				skipBuf = new byte[4096];
			}
    		else if (skipCalibrationScore == -2)
    		{
    			nativeSkipMode = true;
    			skipCalibrated = true;
    		}
    		
            return;
    	}

    	if (nativeSkipMode)
    	{
            while (count < l)
            {
            	long skip = fin.skip(l - count);
            	if (skip <= 0) return;
                count += skip;
            }
    	}
    	else
    	{
    		// Reads and discards in chunks of up to 4096 bytes, e.g. 10000 bytes as 4096, 4096 and
    		// 1808; end of stream stops early.
    		long left = l;
    		while(true)
    		{
    			int len = (int) (left > 4096L ? 4096 : left);
    			long n = fin.read(skipBuf, 0, len);
    			left -= n;
    			if (n == -1 || left <= 0)
    				return;
    		}
    	}
    }

    /**
     * Always closes the current stream first, so only one file per instance is open at a time.
     */
    private boolean open(String fn) 
    {
        close();
        lastPath = fn;

        boolean ok = false;
        try {
            fc = (FileConnection) Connector.open(fn, 4);
            fin = fc.openDataInputStream();
            

            din = (DataInput) fin;
            // The mark at position 0 lets reset() rewind to the file start, valid while no more
            // than half the file size has been read since.
            if (fin.markSupported())
                mark((int) (fc.fileSize()/ 2));
            
            currentPathHash = fn.toLowerCase().hashCode(); 
            ok = true;
        } catch (IOException ioe) {
        }
        return ok;
    }

    /**
     * Resets the tracked position and path even when no connection is open.
     */
    public void close() {
    	mCurAdr = 0;
        lastPath = null;
        
        if (fc != null) {
            try { if (fin != null) fin.close(); } catch (Exception e) {}
            try { fc.close(); } catch (Exception e) {}
            din = null;
            fin = null;
            fc = null;
        }
    }

    /**
     * Treats a as records of interval ints, with the key at offset inside each record; returns the
     * key's array index, or -(insertion record + 1) if absent.
     */
    private static int binarySearch(int a[], int key, int interval, int offset) {
        int low = 0;
        // Integer division drops a leading header slot, e.g. length 31 with interval 3 gives 10
        // records.
        int high = a.length / interval - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = a[mid * interval + offset];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
            {
            	return mid*interval + offset;
            }
        }
        return -(low + 1);
    }

    /**
     * Resolves a relative branch against the directory of target, moving up one directory per ".."
     * in branch.
     */
    public static String navPath(String target, String branch) {
        int ups = 0;
        int depth = 0;
        int s = branch.indexOf("..");
        int last = s;

        // count the leading ".." steps and strip them from the branch
        while (s != -1)
        {
        	s = branch.indexOf("..", s + 2);
        	ups++;
        	if (s > 0) last = s;
        }
        // Drops everything through the final ".." and the character after it, e.g. "img/a.png"
        // remains.
        if (last != -1) 
        	branch = branch.substring(last + 3);
        	
        if (branch.startsWith("/")) 
        	branch = branch.substring(1);
        else if (branch.startsWith("./")) 
        	branch = branch.substring(2);
        
        int j;
        // A target whose last segment contains a dot is treated as a file and cut to its
        // directory; a trailing "/" is then ensured.
        if (!target.endsWith("/")) {
        	s = target.lastIndexOf('/');
        	j = target.lastIndexOf('.');
        	if (s != -1 && j != -1 && s < j)
        		target = target.substring(0, s);
        	target = target + "/";
        }

        // walk up the target path once per ".." step
        s = target.lastIndexOf('/');
        last = s;
        while (s != -1)
        {
        	j = target.lastIndexOf('/', s - 1);
        	// depth counts only slashes after index 0, so the walk can never go above the first
        	// path segment; last stops at the slash ups levels up.
        	if (j > 0 && j < s && ups == ++depth)
        		last = j;
        	s = j;
        }
        
        // E.g. target "/data/maps/" allows one step up; two ".." steps throw.
        if (ups > depth) throw new IllegalStateException("can't navigate into the target path: " + target + " >> " + branch);

        // E.g. "/a/b/c/" with one ".." and "img/a.png" gives "/a/b/img/a.png".
        return target.substring(0, last + 1) + branch;
    }

}
