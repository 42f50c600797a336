package javax.microedition.lcdui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.midlet.MIDlet;

/**
 * The screen of a MIDlet. setCurrent makes a Displayable the activity's content on the UI thread;
 * its commands form the options menu, and the Back key fires its BACK (else CANCEL, else EXIT)
 * command. getCurrent reflects a setCurrent at once, from any thread.
 */
public class Display {
	static Display sDisplay;
	static final Handler sHandler = new Handler(Looper.getMainLooper());

	final MIDlet mMidlet;
	Displayable mCurrent;
	private Displayable mShown;
	private AlertDialog mAlertDialog;

	private Display(MIDlet midlet) {
		mMidlet = midlet;
	}

	public static synchronized Display getDisplay(MIDlet m) {
		if (sDisplay == null || sDisplay.mMidlet != m)
			sDisplay = new Display(m);
		return sDisplay;
	}

	public Displayable getCurrent() {
		return mCurrent;
	}

	public void setCurrent(final Displayable d) {
		if (d instanceof Alert) {
			setCurrent((Alert) d, mCurrent);
			return;
		}
		if (d == null)
			return;
		mCurrent = d;
		runOnUi(new Runnable() {
			public void run() {
				dismissAlert();
				show(d);
			}
		});
	}

	/** Shows next (null keeps the current screen) with the alert as a dialog over it. */
	public void setCurrent(final Alert alert, final Displayable next) {
		if (next != null)
			mCurrent = next;
		runOnUi(new Runnable() {
			public void run() {
				dismissAlert();
				if (next != null)
					show(next);
				showAlert(alert);
			}
		});
	}

	/** Queues r on the UI thread; it never runs inline. */
	public void callSerially(Runnable r) {
		sHandler.post(r);
	}

	/**
	 * The width of the window's content area, the size a screen's view gets (the whole screen's
	 * before the window is laid out): callers use it as the screen size while the canvas has none yet.
	 */
	public int getBestImageWidth(int imageType) {
		View v = contentArea();
		return v != null ? v.getWidth() : mMidlet.getResources().getDisplayMetrics().widthPixels;
	}

	public int getBestImageHeight(int imageType) {
		View v = contentArea();
		return v != null ? v.getHeight() : mMidlet.getResources().getDisplayMetrics().heightPixels;
	}

	/** The window's content view once it is laid out, else null. */
	private View contentArea() {
		View decor = mMidlet.getWindow().peekDecorView();
		View v = decor != null ? decor.findViewById(android.R.id.content) : null;
		return v != null && v.getHeight() > 0 ? v : null;
	}

	public boolean vibrate(int duration) {
		try {
			Vibrator v = (Vibrator) mMidlet.getSystemService(Context.VIBRATOR_SERVICE);
			if (v == null || !v.hasVibrator())
				return false;
			if (duration > 0)
				v.vibrate(duration);
			else
				v.cancel();
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	static void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			sHandler.post(r);
	}

	private void show(Displayable d) {
		if (mShown != null && mShown != d)
			mShown.hidden();
		View v = d.getContentView(mMidlet);
		if (mShown != d || v.getParent() == null) {
			if (v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
			mMidlet.setContentView(v);
		}
		mShown = d;
		mMidlet.setTitle(d.mTitle != null ? d.mTitle : "");
		mMidlet.invalidateOptionsMenu();
		d.shown();
	}

	private void dismissAlert() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	private void showAlert(final Alert alert) {
		AlertDialog.Builder b = new AlertDialog.Builder(mMidlet);
		b.setTitle(alert.mTitle);
		b.setMessage(alert.mText);
		if (alert.mImage != null)
			b.setIcon(new BitmapDrawable(mMidlet.getResources(), alert.mImage.mBitmap));
		final int n = alert.mCommands.size();
		if (n == 0) {
			b.setPositiveButton("OK", null);
		} else if (n <= 3) {
			for (int i = 0; i < n; i++) {
				final Command c = alert.mCommands.elementAt(i);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						alert.fire(c);
					}
				};
				if (i == 0)
					b.setPositiveButton(c.getLabel(), l);
				else if (i == 1)
					b.setNegativeButton(c.getLabel(), l);
				else
					b.setNeutralButton(c.getLabel(), l);
			}
		} else {
			String[] labels = new String[n];
			for (int i = 0; i < n; i++)
				labels[i] = alert.mCommands.elementAt(i).getLabel();
			b.setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mAlertDialog = null;
					alert.fire(alert.mCommands.elementAt(which));
				}
			});
		}
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mAlertDialog = null;
				Command c = backCommand(alert);
				if (c != null)
					alert.fire(c);
			}
		});
		final AlertDialog dlg = b.create();
		mAlertDialog = dlg;
		dlg.show();
		if (n == 0 && alert.mTimeout != Alert.FOREVER) {
			sHandler.postDelayed(new Runnable() {
				public void run() {
					if (mAlertDialog == dlg)
						dismissAlert();
				}
			}, alert.mTimeout);
		}
	}

	private static Command backCommand(Displayable d) {
		int[] types = { Command.BACK, Command.CANCEL, Command.EXIT };
		for (int t = 0; t < types.length; t++) {
			for (int i = 0; i < d.mCommands.size(); i++) {
				Command c = d.mCommands.elementAt(i);
				if (c.getCommandType() == types[t])
					return c;
			}
		}
		return null;
	}

	// --- called by the MIDlet on the UI thread

	/** Fills menu with the commands of the screen shown. */
	public void fillMenu(Menu menu) {
		menu.clear();
		if (mShown != null) {
			for (int i = 0; i < mShown.mCommands.size(); i++) {
				Command c = mShown.mCommands.elementAt(i);
				menu.add(Menu.NONE, i, Math.max(0, c.getPriority()), c.getLabel());
			}
		}
	}

	/** Fires the command of the menu entry id; false if there is none. */
	public boolean menuSelected(int id) {
		if (mShown == null || id < 0 || id >= mShown.mCommands.size())
			return false;
		mShown.fire(mShown.mCommands.elementAt(id));
		return true;
	}

	/** The Back key: fires the shown screen's BACK, CANCEL or EXIT command; false if none. */
	public boolean back() {
		Command c = mShown != null ? backCommand(mShown) : null;
		if (c == null)
			return false;
		mShown.fire(c);
		return true;
	}

	static void commandsChanged(final Displayable d) {
		final Display disp = sDisplay;
		if (disp != null && disp.mCurrent == d) {
			runOnUi(new Runnable() {
				public void run() {
					disp.mMidlet.invalidateOptionsMenu();
				}
			});
		}
	}

	static void titleChanged(final Displayable d) {
		final Display disp = sDisplay;
		runOnUi(new Runnable() {
			public void run() {
				d.updateTicker();
				if (disp != null && disp.mShown == d)
					disp.mMidlet.setTitle(d.mTitle != null ? d.mTitle : "");
			}
		});
	}
}
