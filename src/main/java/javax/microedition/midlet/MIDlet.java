package javax.microedition.midlet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import javax.microedition.lcdui.Display;

/**
 * A MIDlet is the Activity: onCreate calls createApp(), onResume startApp(), onPause pauseApp(),
 * and a finish that the MIDlet did not ask for calls destroyApp(true). The app properties are
 * the meta-data of the manifest's application element.
 */
public abstract class MIDlet extends Activity {
	private static MIDlet sMidlet;
	private boolean mDestroyed;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sMidlet = this;
		createApp();
	}

	/** Builds the application once the activity exists. */
	protected void createApp() {
	}

	protected void onResume() {
		super.onResume();
		sMidlet = this;
		startApp();
	}

	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	protected void onDestroy() {
		if (isFinishing() && !mDestroyed) {
			mDestroyed = true;
			destroyApp(true);
		}
		super.onDestroy();
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/** The MIDlet has cleaned up: the activity finishes. */
	public final void notifyDestroyed() {
		mDestroyed = true;
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/** The running MIDlet. */
	public static Context getContext() {
		return sMidlet;
	}

	public static boolean hasBluetooth() {
		try {
			return BluetoothAdapter.getDefaultAdapter() != null;
		} catch (Throwable e) {
			return false;
		}
	}

	/** The value of the manifest's application meta-data named key, or null. */
	public final String getAppProperty(String key) {
		try {
			Bundle md = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object v = md != null ? md.get(key) : null;
			return v != null ? v.toString() : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		Display.getDisplay(this).fillMenu(menu);
		return menu.size() > 0;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return Display.getDisplay(this).menuSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	/** Back fires the current screen's back command; without one it is ignored. */
	public void onBackPressed() {
		Display.getDisplay(this).back();
	}
}
