/*
 * Describes the device through a lazily built singleton that getPhone creates once and logs.
 * getPhoneInternal always configures it as an Android vendor with the scaled-zoom flag, a list
 * size of 60 and pen size "2", and all other fields keep their defaults. getProperties builds a
 * key-value table on first use, and both appendProperties overloads copy it out. The static CPU
 * helpers run an external cat of /proc/cpuinfo on every call and parse its text.
 */
package fendelor.apps.common;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import fendelor.util.Log;

public class PhoneInfo
{
	public static final int VENDOR_MIDP = 0;
	public static final int VENDOR_NOKIA_S40 = 1;
	public static final int VENDOR_NOKIA_S60 = 2;
	public static final int VENDOR_SONY = 3;
	public static final int VENDOR_WINDOWS_MOBILE = 4;
	public static final int VENDOR_ANDROID = 5;
	public static final int VENDOR_SAMSUNG = 6;
	public static final int VENDOR_BLACKBERRY = 7;
	public static final int VENDOR_BLACKBERRY_STORM = 8;
	public static final int VENDOR_IPHONE = 9;
	public static final int VENDOR_WEB = 99;


	public static final int PHONE_UNKOWN = 0;
	public static final int PHONE_SONY_P1 = 1001;
	public static final int PHONE_SONY_M600 = 1002;
	public static final int PHONE_SAMSUNG_S8000 = 3001;
	public static final int PHONE_SAMSUNG_WAVE_S8500 = 3002;

	public int mVendor;
	public int mPhone;

	public int mSOFT1 = -6;
	public int mSOFT2 = -7;

	public int mMaxListSize = 32;

	public String mDefaultTrackPenSize = "1";

	public String PropertyDisplayDurationDefault = "false";
	public String PropertyUseNmsDefault = "true";
	public int PropertyHideFlag_GpsSource = 0;

	public static final int FLAG_EMPTY = 0;
	public static final int FLAG_INTERACTIVE_RIGHTS = 1;
	public static final int FLAG_POWER_USAGE_HIGH = 2;
	public static final int FLAG_PROVIDER_RESET = 4;
	public static final int FLAG_SAMSUNG_GUI = 8;
	public static final int FLAG_DIALOG_ICONS = 16;
	public static final int FLAG_DEZIMAL_SEP = 32;
	public static final int FLAG_DRAW_BACKGROUND_WITH_ALPHA = 64;
	public static final int FLAG_USE_SCALED_ZOOM = 128;
	public static final int FLAG_LOAD_MAPS_WITHOUT_QUESTION = 256;
	public static final int FLAG_TRACK_SEARCH_DONT_SWITCH_TO_CANVAS = 512;
    
    public static final int FLAG_NO_EXIT_BUTTON    = 0x0400;
	private int mFlags;


	public static final int MAP_SYMBOLS_SIZE_MODE_MIDDLE = 0;
	public static final int MAP_SYMBOLS_SIZE_MODE_LARGE = 1;
	public static final int MAP_SYMBOLS_SIZE_MODE_VERY_LARGE = 2;

	/**
	 * Returns LARGE only when both bounds are exceeded; for example 480x800 gives LARGE, while
	 * 240x400 gives MIDDLE because the width is not above 240. VERY_LARGE is never returned.
	 */
	public int getMapSymbolsSize( int screen_width, int screen_height )
	{
		int size_mode = MAP_SYMBOLS_SIZE_MODE_MIDDLE;
		if ( screen_height > 320 && screen_width > 240 ) size_mode = MAP_SYMBOLS_SIZE_MODE_LARGE;

		return size_mode;
	}


	public boolean IsInteractiveRightsPhone()
	{
		return ((mFlags & FLAG_INTERACTIVE_RIGHTS) == FLAG_INTERACTIVE_RIGHTS);
	}

	/**
	 * True if any bit of flag is set; for the phone built here only FLAG_USE_SCALED_ZOOM (128) is
	 * set.
	 */
	public boolean IsFlagSet(int flag)
	{
		return ((mFlags & flag) != 0 );
	}


	static private PhoneInfo phoneInfo = null;

	/**
	 * Reads the singleton directly, so getPhone must have run first or this throws
	 * NullPointerException.
	 */
	public static boolean isVendor( int vendor )
	{
		return (phoneInfo.mVendor == vendor);
	}

	public static PhoneInfo getPhone()
	{
		if ( phoneInfo == null ) {
			phoneInfo = getPhoneInternal();
			if ( phoneInfo != null )
				Log.logInfo(phoneInfo.toString(), 10 );
		}

		return phoneInfo;
	}

	public static final int AUTO_CONST_1 = -607618685;
	
	/**
	 * For the phone built here this gives "Vendor: 5 Phone: 0 Flags: 128".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Vendor: ");
		sb.append(String.valueOf(mVendor));

		sb.append(" Phone: ");
		sb.append(String.valueOf(mPhone));

		sb.append(" Flags: ");
		sb.append(String.valueOf(mFlags));

		return sb.toString();
	}

	private Hashtable mProperties;
	/**
	 * The table is built once and returned by reference; the vendor and phone values are captured
	 * as strings at that moment.
	 */
	public Hashtable getProperties()
	{
		if ( mProperties == null )
		{
			mProperties = new Hashtable();
			mProperties.put( "pi.vendor", "" + mVendor );
			mProperties.put( "pi.phone", "" + mPhone );
			mProperties.put( "pi.build_date", "16:32 MESZ 29 Jun 2012" );
			mProperties.put( "pi.build_version", "1.2.4" );
			mProperties.put( "pi.language", "German" );
		}

		return mProperties;
	}

	/**
	 * Each entry is appended as a space, the key, '=' and the value in single quotes. The order
	 * follows Hashtable enumeration, not insertion order.
	 */
	public void appendProperties( StringBuffer sb )
	{
		Hashtable props = getProperties();
		for( Enumeration keys = props.keys(); keys.hasMoreElements(); )
		{
			String key = (String) keys.nextElement();
			sb.append(" ");
			sb.append(key).append("=").append("'" + (String)props.get(key) + "'");
		}
	}

	/**
	 * Copies every entry into ht, overwriting any existing values under the same keys.
	 */
	public void appendProperties( Hashtable ht )
	{
		Hashtable props = getProperties();
		for( Enumeration keys = props.keys(); keys.hasMoreElements(); )
		{
			Object key = keys.nextElement();
			ht.put( key, props.get( key ) );
		}
	}
	
	
	private static PhoneInfo getPhoneInternal()
	{
		PhoneInfo pi = new PhoneInfo();

		pi.mVendor = VENDOR_ANDROID;
		pi.mFlags = FLAG_USE_SCALED_ZOOM;
		
		pi.mMaxListSize= 60;
		
		pi.mDefaultTrackPenSize = "2";

		return pi;
	}
	
	
	
	/**
	 * A line such as "BogoMIPS : 996.14" yields 996.14, because parseFloat ignores the surrounding
	 * spaces.
	 */
	static public float getCpuBogoMips()
	{
		float val = 0;
		String str_mips = "";
		String info = ReadCPUinfo();

    	// If reading cpuinfo failed or it has no BogoMIPS line, the result is 0.
    	int start = info.indexOf("BogoMIPS");
    	if (start >= 0)
		{
    		// Takes the text after the label's colon up to the end of its line. Text that
    		// does not parse as a float leaves 0.
    		int end = info.indexOf('\n', start);
    		str_mips = info.substring( info.indexOf(':', start)+1, end < 0 ? info.length() : end );
    		Log.println("BogoMIPS: " + str_mips);
    		try {
    			val = Float.parseFloat( str_mips );
    		} catch (NumberFormatException e) {
    		}

		}

		return val;
	}

	/**
	 * Skipping 8 characters removes the "Features" label. For a line "Features : swp half vfp
	 * neon", "neon" matches, but "vfp" would not match a token "vfpv3".
	 */
	static public boolean hasCpuFeature(String feature)
	{
		boolean result = false;

		String info = ReadCPUinfo();
		String str_features = "";

    	int start = info.indexOf("Features");
    	if (start >= 0)
		{
    		// The rest of the "Features" line. Tokens are split on whitespace and must equal
    		// feature exactly.
    		int end = info.indexOf('\n', start);
    		str_features = info.substring( start+8, end < 0 ? info.length() : end );

    		if(str_features.length()>0)
    		{
    			StringTokenizer st = new StringTokenizer(str_features);

        		while (st.hasMoreTokens())
        		{
        			String str = st.nextToken();

        			if(str.equals( feature))
        			{
        				result = true;
        				break;
        			}
        		}
    		}
		}
    	return result;
	}


	/**
	 * Reads the process output in 1024-byte chunks and decodes each chunk with the default
	 * charset. On any exception it prints the stack trace and returns whatever was read so far,
	 * possibly "", and the finally block always destroys a started process.
	 */
	private static String ReadCPUinfo() {
		String result ="";
		Process process = null;
	 	try {
		        String[] args = {"/system/bin/cat","/proc/cpuinfo"};
		        ProcessBuilder cmd = new ProcessBuilder(args);

		        process = cmd.start();
		        InputStream in = process.getInputStream();
		        byte[] re = new byte[1024];
		        int count;
		        while ((count = in.read(re)) != -1){
		              result = result + new String(re, 0, count);
		        }
		        in.close();
		 } catch (Exception ex) {
		        ex.printStackTrace();
		 } finally {
		        if (process != null)
		              process.destroy();
		 }

		return result;
	}

}
