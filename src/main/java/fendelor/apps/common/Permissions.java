/*
 * Tracks feature permissions as a static bit mask, plus a timed trial during which forced checks
 * pass whatever the mask holds. initPermissionTimer reads the stored PTIME property, decides
 * whether a trial runs, and schedules a Permissions task on a static Timer. The trial counts as
 * active exactly while that Timer is non-null. When the task runs it drops the Timer and stores a
 * "c" end timestamp, while setCurrentPeriodTimeMillis adds elapsed trial time to a "p" total so
 * trial time carries across restarts. A separate stored counter drives periodic voting prompts,
 * and initStatic resets all static state.
 */
package fendelor.apps.common;

import java.util.Timer;
import java.util.TimerTask;

import fendelor.gui.AlertBox;
import fendelor.util.PropertyManagerMe;

/**
 * Instances serve only as the one-shot task that ends the trial; every other member is static.
 */
public class Permissions extends TimerTask{

	public static final int AUTO_CONST_2 = 211376612;

	public static final int PERMISSION_ZOOM_BIGGER_THAN_TWO = 1;
	public static final int PERMISSION_MAP_ROTATE = 2;
	public static final int PERMISSION_POI_SEARCH = 4;
	public static final int PERMISSION_MAP_LIC= 8;
	public static final int PERMISSION_MAP_3D= 0x10;
	
	
	/**
	 * Set by initPermissionTimer; elapsed trial time is measured from this moment.
	 */
	public static  long mStartTime;
	/**
	 * True while a trial runs in this session; setCurrentPeriodTimeMillis writes nothing unless it
	 * is set.
	 */
	public static boolean mIsPeriod;
	
	private static Timer mTimer;
	private static int mPermissions;
	
	public static final int TRY_TIME = 1200000; // 20 min
	public static final int VOTING_MAX = 150;	
	public static final int VOTING_DISABLE = -1;	
	
	public static final String PROPERTY_PERMISSION_TIME = "PTIME";
	public static final String PROPERTY_VOTING_COUNT = "VOTING";
	

	
	/**
	 * Zoom below 2 is always allowed. Higher zoom needs the bit, or an active trial when inform is
	 * true, and a refusal with inform also shows a 5000 ms info alert.
	 */
	public static boolean getPERMISSION_ZOOM_BIGGER_THAN_TWO(int Zoom, boolean inform)
	{
		if (Zoom < 2) 
			return true;
		else if(testPermission(PERMISSION_ZOOM_BIGGER_THAN_TWO, inform))
			return true;
		else
		{
			if(inform)
				AlertBox.showInfo2("Version Info", "Diese Funktion ben\u00f6tigt die MapViewer Offline- bzw. Vollversion (mehr dazu unter www.mapviewer.example).", 5000);
			
		}
			
		
		return false;	
	}
	
	public static boolean getPERMISSION_MAP_3D()
	{
		if (isTrialActive()) return true;
		boolean result = false;
	    if (hasPermission(PERMISSION_MAP_3D)) result = true;
		return result;
	}
	
	/**
	 * Returns true for any value of force.
	 */
	public static boolean getPERMISSION_MAP_ROTATE(boolean force)
	{
		return true;
	}
	
	public static boolean getPERMISSION_POI_SEARCH(boolean force)
	{
		if(testPermission(PERMISSION_POI_SEARCH, force))
			return true;
		else
		{
			if(force)
				AlertBox.showInfo2("Version Info", "Diese Funktion ben\u00f6tigt die MapViewer Offline- bzw. Vollversion (mehr dazu unter www.mapviewer.example).", 5000);
				
		}
			
		
		return false;
	}
	
	/**
	 * Zoom 2 and above is always allowed; below 2 only the bit counts, since force is false and
	 * the trial is ignored.
	 */
	public static boolean getPERMISSION_MAP_LIC(int Zoom)
	{
		return (Zoom >= 2) ? true : testPermission(PERMISSION_MAP_LIC, false);
	}
	
	/**
	 * True if any bit of p is set, so a combined mask such as POI_SEARCH|MAP_3D (0x14) passes with
	 * either one.
	 */
	public static boolean hasPermission( int p ) {
		return (mPermissions & p) != 0;
	}

	public static  void setPermission( int p ) {
		mPermissions |= p;
	}

	public static void clearPermission( int p ) {
		mPermissions &= ~p;
	}
	
	
	/**
	 * The empty value has neither a "p" nor a "c" prefix, so the next initPermissionTimer takes
	 * the fall-through path and starts a full trial.
	 */
	public static void resetPermissionTime(){
		try {
			PropertyManagerMe.getInstance().setProperty(PROPERTY_PERMISSION_TIME, "");
		} catch (Exception e) {}  
	}
	

	public static void initPermissionTimer() {

		mIsPeriod = false;
		
		mStartTime = System.currentTimeMillis();

		try {
			String prop = PropertyManagerMe.getInstance().getProperty(PROPERTY_PERMISSION_TIME);
			
			if(prop != null){

				if(prop.startsWith("p")){
					
					// For "p600000", 10 minutes are used, so the timer fires after the remaining
					// 600000 ms.
					long time = Long.parseLong(prop.substring(1));
					
					if(time < TRY_TIME){
						
				        mTimer = new Timer();
				        mTimer.schedule(new Permissions(), TRY_TIME - time);
				        mIsPeriod = true;
				        return;
					}else {
						
						setCurrentTimeMillis();
						return;
						
					}
		        
				}else if(prop.startsWith("c")){
					
					// For "c" followed by a timestamp, this is the time since the last trial
					// ended; only a gap over ten hours grants another full trial.
					long time = mStartTime - Long.parseLong(prop.substring(1));
					
					if(time > 10*60*60*1000) {//ten hours
						 mTimer = new Timer();
					     mTimer.schedule(new Permissions(), TRY_TIME);
					     mIsPeriod = true;
					}
		        	
					return;
				}	        
	        }  
	        

	        // Reached when the property is missing or has neither prefix.
	        mTimer = new Timer();
	        mTimer.schedule(new Permissions(), TRY_TIME);
	        mIsPeriod = true;
	        
		} catch (Exception e) {}
	
		// Only the fall-through paths get here, because the "p" and "c" branches return first.
		setCurrentPeriodTimeMillis();
    }

	
	private static boolean isTrialActive() {
		return mTimer != null;
	}
	
	/**
	 * force lets an active trial stand in for the bit; without it only the mask decides.
	 */
	private static boolean testPermission(int p, boolean force) {
		return ( (force && isTrialActive()) ) ? true : hasPermission(p);
	}
	
	
	public static void setCurrentTimeMillis(){
		try {
			mIsPeriod = false;
			PropertyManagerMe.getInstance().setProperty(PROPERTY_PERMISSION_TIME, "c" + System.currentTimeMillis());
		} catch (Exception e) {}
	}
	
	
	/**
	 * Adds the time since mStartTime to the stored "p" total, for example "p300000" plus 120000 ms
	 * gives "p420000"; a "c" or missing value starts from zero.
	 */
	public static void setCurrentPeriodTimeMillis(){
		
		try {
			if (mIsPeriod){
				
				long time = System.currentTimeMillis() - mStartTime;
				String prop = PropertyManagerMe.getInstance().getProperty(PROPERTY_PERMISSION_TIME);
				
				if(prop != null && prop.startsWith("p")) {
					long t = Long.parseLong(prop.substring(1));
					time += t;
				}			
				
				PropertyManagerMe.getInstance().setProperty(PROPERTY_PERMISSION_TIME, "p" + time);
			}
		} catch (Exception e) {}   
	}
	
	/**
	 * Returns true on every 150th call, for example a stored 149 becomes 150 and returns true. A
	 * stored -1 is never incremented, and a failed read counts from 0.
	 */
	public static boolean checkVoting(){
		
		 boolean ret = false;
		 int voting = 0;
		 
		 try {
			 voting= PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_VOTING_COUNT);
		 }catch (Exception e) {}
			
		 if (voting != VOTING_DISABLE){
			 
			 voting ++;
			 
			 if(voting % VOTING_MAX == 0) ret = true;
				
			 try {
				 PropertyManagerMe.getInstance().setProperty(PROPERTY_VOTING_COUNT, String.valueOf(voting));
			 } catch (Exception e) {}
		 }
		 
		 
		 return ret;
		
	}
	
	public static void disableVoting(){
		 try {
			 PropertyManagerMe.getInstance().setProperty(PROPERTY_VOTING_COUNT, String.valueOf(VOTING_DISABLE));
		 } catch (Exception e) {}
		 
		 
	}
	
    /**
     * Runs once on the Timer thread when the scheduled delay ends, so the trial stops being
     * active.
     */
    public void run() {
       
    	if(mTimer != null) {
	        mTimer.cancel();
	        mTimer = null;
        }	        
       
        setCurrentTimeMillis();
    }
    
    

	/**
	 * Cancels any pending trial timer and clears the start time, the period flag and all
	 * permission bits.
	 */
	public static void initStatic() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}//if
		
		mStartTime = 0;
		mIsPeriod = false;
		mPermissions = 0;
	}

	
	
}
