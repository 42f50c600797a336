package fendelor.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import fendelor.AppDriver;

/** What a user does on the screens of this area: taps the canvas, picks list rows, answers dialogs, edits form fields. */
public class GuiUser {
	public final AppDriver d;

	public GuiUser(AppDriver d) {
		this.d = d;
	}

	View content() {
		return ((ViewGroup) d.app.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps the canvas at x,y. */
	public void tap(int x, int y) {
		View v = content();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		d.run(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		d.run(300);
	}

	static <T extends View> T find(View v, Class<T> type, int[] n) {
		if (type.isInstance(v) && n[0]-- == 0)
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, n);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The i-th view of the type on the screen shown. */
	public <T extends View> T view(Class<T> type, int i) {
		return find(content(), type, new int[] { i });
	}

	/** Clicks the row of the list shown whose text starts with text. */
	public void row(String text) {
		ListView lv = view(ListView.class, 0);
		int i = position(lv, text);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		d.run(500);
	}

	/** Long-presses the row whose text starts with text and picks its command cmd. */
	public void rowCommand(String text, String cmd) {
		ListView lv = view(ListView.class, 0);
		int i = position(lv, text);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		d.run(200);
		answer(cmd);
	}

	/** The texts of the rows of the list shown. */
	public String rows() {
		ListView lv = view(ListView.class, 0);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			b.append(i > 0 ? "," : "").append(text(lv, i));
		return b.toString();
	}

	private static String text(ListView lv, int i) {
		TextView tv = find(lv.getAdapter().getView(i, null, lv), TextView.class, new int[] { 0 });
		return tv == null ? null : tv.getText().toString();
	}

	private static int position(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text(lv, i) != null && text(lv, i).startsWith(text))
				return i;
		throw new AssertionError("no row " + text);
	}

	/** Starts the app in a new process (no settings held in memory) on the map screen, terms accepted on a first start. */
	public static GuiUser start(java.io.File storage) throws Exception {
		AppDriver d = new AppDriver(storage);
		for (int i = 0; i < 100 && !(d.current() instanceof LayerCanvas) && !d.press("Zustimmen"); i++)
			d.run(100);
		// a first start loads the net map list; where a map server answers, the map list comes up: leave it
		for (int i = 0; i < 30; i++) {
			d.run(100);
			if (d.current() instanceof fendelor.map.MapManagementDialog)
				d.press("Zur\u00fcck");
		}
		d.runUntil(LayerCanvas.class, 10000);
		return new GuiUser(d);
	}

	/** Opens the main menu from the menu bar and taps its row-th entry (0 Position, 1 Karten, 2 Gps, 3 Einstellungen, 4 Exit). */
	public void mainMenu(int row) {
		tap(300, 395);
		tap(67, 395);
		tap(110, 219 + 32 * row);
	}

	/** The form item labelled label: its view (label above widget). */
	public View item(String label) {
		int[] n = { 0 };
		for (TextView t; (t = find(content(), TextView.class, new int[] { n[0]++ })) != null;)
			if (label.equals(t.getText().toString()) && t.getParent() instanceof ViewGroup && ((ViewGroup) t.getParent()).getChildCount() == 2)
				return ((ViewGroup) t.getParent()).getChildAt(1);
		throw new AssertionError("no item " + label);
	}

	/** Picks the item command labelled cmd (long press on the item). */
	public void itemCommand(String label, String cmd) {
		((View) item(label).getParent()).performLongClick();
		d.run(200);
		answer(cmd);
	}

	/** Picks entry pos of the popup choice labelled label. */
	public void choose(String label, int pos) {
		Spinner s = (Spinner) item(label);
		s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
		d.run(500);
	}

	/** Types text into the field labelled label. */
	public void type(String label, String text) {
		((EditText) item(label)).setText(text);
		d.run(500);
	}

	/** The dialog shown over the screen, or null. */
	public AlertDialog dialog() {
		android.app.Dialog dlg = ShadowDialog.getLatestDialog();
		return dlg instanceof AlertDialog && dlg.isShowing() ? (AlertDialog) dlg : null;
	}

	public String dialogText() {
		AlertDialog a = dialog();
		return a == null ? null : shadowOf(a).getTitle() + "|" + shadowOf(a).getMessage();
	}

	/** Clicks the dialog's button or list entry labelled label. */
	public void answer(String label) {
		AlertDialog a = dialog();
		int[] b = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int i = 0; i < b.length; i++) {
			Button bt = a.getButton(b[i]);
			if (bt != null && bt.getVisibility() == View.VISIBLE && label.equals(bt.getText().toString())) {
				bt.performClick();
				d.run(500);
				return;
			}
		}
		CharSequence[] items = shadowOf(a).getItems();
		for (int i = 0; items != null && i < items.length; i++)
			if (label.equals(items[i].toString())) {
				shadowOf(a).clickOnItem(i);
				d.run(500);
				return;
			}
		throw new AssertionError("no answer " + label + " in " + dialogText());
	}
}
