package javax.microedition.lcdui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * An element of a Form: a label line above its widget. A long press on it lists the item's
 * commands, which go to its ItemCommandListener.
 */
public abstract class Item {
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_NEWLINE_BEFORE = 0x100;

	String mLabel;
	private int mLayout;
	private final Vector<Command> mCommands = new Vector<Command>();
	private ItemCommandListener mCommandListener;
	Form mForm;
	View mView;
	private TextView mLabelView;

	Item(String label) {
		mLabel = label;
	}

	/** Builds the widget below the label; called on the UI thread. */
	abstract View createWidget(Context ctx);

	View getView(Context ctx) {
		if (mView == null || mView.getContext() != ctx) {
			LinearLayout l = new LinearLayout(ctx);
			l.setOrientation(LinearLayout.VERTICAL);
			mLabelView = new TextView(ctx);
			l.addView(mLabelView);
			l.addView(createWidget(ctx));
			l.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return showCommands(v.getContext());
				}
			});
			mLabelView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return showCommands(v.getContext());
				}
			});
			mView = l;
			updateLabel();
		}
		return mView;
	}

	private void updateLabel() {
		if (mLabelView != null) {
			mLabelView.setText(mLabel);
			mLabelView.setVisibility(mLabel != null ? View.VISIBLE : View.GONE);
		}
	}

	/** Shows the item's commands to pick from; false if it has none. */
	boolean showCommands(Context ctx) {
		final int n = mCommands.size();
		if (n == 0)
			return false;
		String[] labels = new String[n];
		for (int i = 0; i < n; i++)
			labels[i] = mCommands.elementAt(i).getLabel();
		new AlertDialog.Builder(ctx).setTitle(mLabel).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mCommandListener != null)
					mCommandListener.commandAction(mCommands.elementAt(which), Item.this);
			}
		}).show();
		return true;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
		Display.runOnUi(new Runnable() {
			public void run() {
				updateLabel();
			}
		});
	}

	public int getLayout() {
		return mLayout;
	}

	public void setLayout(int layout) {
		mLayout = layout;
	}

	public void addCommand(Command cmd) {
		if (!mCommands.contains(cmd))
			mCommands.addElement(cmd);
	}

	public void setItemCommandListener(ItemCommandListener l) {
		mCommandListener = l;
	}

	/** The user changed the item: tells the form's ItemStateListener. */
	void notifyStateChanged() {
		if (mForm != null && mForm.mItemStateListener != null)
			mForm.mItemStateListener.itemStateChanged(this);
	}
}
