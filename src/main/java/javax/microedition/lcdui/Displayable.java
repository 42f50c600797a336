package javax.microedition.lcdui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Something Display.setCurrent can show: it builds an Android view on the UI thread and carries
 * commands, which reach the CommandListener as the same instances.
 */
public abstract class Displayable {
	Vector<Command> mCommands = new Vector<Command>();
	CommandListener mListener;
	String mTitle;
	Ticker mTicker;
	View mView;
	private TextView mTickerView;

	/** Builds the content view; called once, on the UI thread. */
	abstract View createView(MIDlet midlet);

	View getContentView(MIDlet midlet) {
		// a new activity instance needs new views
		if (mView == null || mView.getContext() != midlet)
			mView = createView(midlet);
		return mView;
	}

	public void addCommand(Command cmd) {
		if (cmd != null && !mCommands.contains(cmd)) {
			mCommands.addElement(cmd);
			Display.commandsChanged(this);
		}
	}

	public void setCommandListener(CommandListener l) {
		mListener = l;
	}

	void fire(Command c) {
		if (mListener != null)
			mListener.commandAction(c, this);
	}

	public void setTitle(String s) {
		mTitle = s;
		Display.titleChanged(this);
	}

	public void setTicker(Ticker ticker) {
		mTicker = ticker;
		Display.titleChanged(this);
	}

	public boolean isShown() {
		Display d = Display.sDisplay;
		return d != null && d.mCurrent == this;
	}

	public int getWidth() {
		return mView != null && mView.getWidth() > 0 ? mView.getWidth()
				: MIDlet.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight() {
		return mView != null && mView.getHeight() > 0 ? mView.getHeight()
				: MIDlet.getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/** Puts a ticker line above content (for screens other than Canvas). */
	View withTicker(MIDlet midlet, View content) {
		LinearLayout l = new LinearLayout(midlet);
		l.setOrientation(LinearLayout.VERTICAL);
		mTickerView = new TextView(midlet);
		mTickerView.setSingleLine(true);
		l.addView(mTickerView);
		l.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		updateTicker();
		return l;
	}

	void updateTicker() {
		if (mTickerView != null) {
			mTickerView.setText(mTicker != null ? mTicker.getString() : "");
			mTickerView.setVisibility(mTicker != null ? View.VISIBLE : View.GONE);
		}
	}

	/** Called on the UI thread when the view became the activity's content. */
	void shown() {
	}

	/** Called on the UI thread when another displayable replaced this one. */
	void hidden() {
	}
}
