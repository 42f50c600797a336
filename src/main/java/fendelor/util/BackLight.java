package fendelor.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The display lighting on Android: light() keeps the screen on at the set level (percent of full
 * brightness), noLight() gives the system default back. After user input the screen may go to full
 * brightness for a while (setFullLevelTime).
 */
public class BackLight {

	/** The light API in use: 0 none, 3 the Android window. */
	public static int LightMode = 0;

	private static final String ID = "AndroidWindow";

	private Activity mActivity;
	private int mLevel = 100;
	private boolean mOn = false;
	private long mFullUntil = 0;

	private BackLight(Activity activity) {
		mActivity = activity;
	}

	public static BackLight getInstance(Display display) throws Exception {
		Activity a = (Activity) MIDlet.getContext();
		if (a == null) {
			throw new Exception("BackLight: no activity");
		}
		LightMode = 3;
		return new BackLight(a);
	}

	public String getId() {
		return ID;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int percent) {
		mLevel = percent;
		if (mOn) {
			apply();
		}
	}

	public void light() {
		mOn = true;
		apply();
	}

	public void noLight() {
		mOn = false;
		apply();
	}

	/** Full brightness for the next s seconds, then the set level again. */
	public void setFullLevelTime(int s) {
		if (!mOn || mLevel >= 100) {
			return;
		}
		mFullUntil = System.currentTimeMillis() + s * 1000L;
		apply();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				apply();
			}
		}, s * 1000L + 50);
	}

	private void apply() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				if (mOn) {
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					lp.screenBrightness = (System.currentTimeMillis() < mFullUntil) ? 1f : Math.max(mLevel, 1) / 100f;
				} else {
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				}
				mActivity.getWindow().setAttributes(lp);
			}
		});
	}
}
