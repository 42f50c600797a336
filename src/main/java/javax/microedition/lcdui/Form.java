/*
 * Shows a Form's items as a vertical LinearLayout inside a ScrollView, under a ticker line. append
 * and deleteAll change mItems at once and post the matching view change to the UI thread, so calls
 * made before createView only affect the list that createView later builds from.
 */
package javax.microedition.lcdui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A screen of items: a scrolling vertical LinearLayout of the items' views.
 */
public class Form extends Displayable {
	private final Vector<Item> mItems = new Vector<Item>();
	ItemStateListener mItemStateListener;
	private LinearLayout mLayout;

	public Form(String title) {
		mTitle = title;
	}

	View createView(MIDlet midlet) {
		ScrollView sv = new ScrollView(midlet);
		mLayout = new LinearLayout(midlet);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(mLayout);
		for (int i = 0; i < mItems.size(); i++)
			mLayout.addView(mItems.elementAt(i).getView(midlet));
		return withTicker(midlet, sv);
	}

	public int append(final Item item) {
		// Lets the item reach mItemStateListener through notifyStateChanged.
		item.mForm = this;
		mItems.addElement(item);
		Display.runOnUi(new Runnable() {
			public void run() {
				// getView builds the view if it is missing; the parent check skips an item that
				// createView has already added from mItems.
				if (mLayout != null && item.getView(mLayout.getContext()).getParent() == null)
					mLayout.addView(item.mView);
			}
		});
		return mItems.size() - 1;
	}

	public int append(String str) {
		return append(new StringItem(null, str));
	}

	public void deleteAll() {
		mItems.removeAllElements();
		Display.runOnUi(new Runnable() {
			public void run() {
				if (mLayout != null)
					mLayout.removeAllViews();
			}
		});
	}

	public void setItemStateListener(ItemStateListener l) {
		mItemStateListener = l;
	}
}
