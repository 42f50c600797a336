/*
 * Backs an Android list or spinner with a vector of DataHolder rows, built either from plain text
 * and an icon or from ListItem objects. Mutating calls are synchronized and end in changed(). That
 * method notifies the widget directly on the thread that created the adapter, and otherwise posts
 * this Runnable to the supplied view so the notification runs on that view's thread. getView picks
 * a row layout from the holder's type and caches the found child views in a ViewHolder tag. It
 * then refreshes colour, underline, icons, padding, secondary text and rating for the row.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Vector;

import onyx.microedition.lcdui.ListItem;

import fendelor.apps.navBrowser.R;

public class ChoiceAdapter extends ArrayAdapter implements Runnable {

	/**
	 * Cached child views of one inflated row; mType records which layout they came from, so a row
	 * is reused only for data of the same type.
	 */
	static class ViewHolder {
		TextView text;
		TextView text2;
		ImageView icon;
		ImageView icon2;
		RatingBar rating;

		DataHolder mDataHolder;
		int mType;

		ViewHolder(DataHolder indata) {
			mDataHolder = indata;
		}
	}

	Context mContext;
	LayoutInflater mInflater;
	Vector<DataHolder> objects = new Vector<DataHolder>();
	int mTxtColor = 0xF0053868;
	/**
	 * Captured at construction, so the adapter must be created on the thread that owns the list
	 * view for direct notification to be correct.
	 */
	Thread mThread = Thread.currentThread();
	View mView;

	public ChoiceAdapter(Context context, View view) {
		super(context, android.R.layout.simple_spinner_item);

		mView = view;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void run() {
		notifyDataSetChanged();
	}

	/**
	 * Calls from other threads are deferred through mView.post, so the change appears only after
	 * that thread runs run().
	 */
	private synchronized void changed() {
		if (Thread.currentThread() == mThread)
			notifyDataSetChanged();
		else
			mView.post(this);
	}

	public synchronized int append(String txt, Image icon) {
		objects.add(new DataHolder(txt, icon));
		changed();
		// The new row's index is the last position, for example 0 after the first append.
		return objects.size() - 1;
	}

	public synchronized int append(ListItem item) {
		objects.add(new DataHolder(item));
		changed();
		return objects.size() - 1;
	}

	public synchronized int insert(int pos, String txt, Image icon) {
		objects.insertElementAt(new DataHolder(txt, icon), pos);
		changed();
		return objects.size() - 1;
	}

	public synchronized int insert(int pos, ListItem item) {
		objects.insertElementAt(new DataHolder(item), pos);
		changed();
		// Returns pos, the index the new row now occupies; rows after it shift up by one.
		return pos;
	}

	public void setTxtColor(int c) {
		mTxtColor = c;
	}

	public synchronized int set(int pos, String txt, Image icon) {
		DataHolder dh = objects.get(pos);
		dh.mText = txt;
		dh.mIcon = icon;
		changed();
		return objects.size() - 1;
	}

	public synchronized void delete(int elementNum) {
		objects.removeElementAt(elementNum);
		changed();
	}

	public synchronized void deleteAll() {
		objects.removeAllElements();
		changed();
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	/**
	 * Row IDs are positions, so they change when rows are inserted or deleted before them.
	 */
	public long getItemId(int position) {
		return position;
	}

	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder = null;
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		if (convertView != null)
			vHolder = (ViewHolder) convertView.getTag();

		DataHolder dHolder = objects.get(position);

		// View doesn't exist
		if (vHolder == null || vHolder.mType != dHolder.mType) {
			vHolder = new ViewHolder(dHolder);
			vHolder.mType = dHolder.mType;
			// inflate based on type
			switch (dHolder.mType) {
			case DataHolder.TYPE_TEXT:
				convertView = mInflater.inflate(R.layout.list_item_text, null);
				break;
			case DataHolder.TYPE_ICON_TEXT:
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				break;
			case DataHolder.TYPE_ICON_TEXT_TEXT:
				convertView = mInflater.inflate(R.layout.list_item_icon_text_text, null);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				vHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
				break;
			case DataHolder.TYPE_ICON_TEXT_TEXT_RATING:
				// A rating of -1 means no rating, so the plain two-line layout is used and
				// vHolder.rating stays null.
				if (dHolder.mRating > -1) {
					convertView = mInflater.inflate(R.layout.list_item_icon_text_text_rat, null);
					vHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
				} else {
					convertView = mInflater.inflate(R.layout.list_item_icon_text_text, null);
				}
				vHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				vHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
				break;

			case DataHolder.TYPE_ICON_TEXT_ICON:
				convertView = mInflater.inflate(R.layout.list_item_icon_text_icon, null);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				vHolder.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
				break;
			case DataHolder.TYPE_ICON_TEXT_ICON_TEXT:
				convertView = mInflater.inflate(R.layout.list_item_icon_text_icon_text, null);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				vHolder.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
				vHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
				break;
			}
			// Every layout has a text view with this ID, so vHolder.text is set for each known
			// type.
			vHolder.text = (TextView) convertView.findViewById(R.id.text);
			// Save ViewHolder
			convertView.setTag(vHolder);
		}

		// Selected rows get a fixed colour and an underline; otherwise the flag is cleared,
		// because recycled views keep their paint flags.
		if (dHolder.mSelected) {
			vHolder.text.setTextColor(0xF079A9FF);
			vHolder.text.setPaintFlags(vHolder.text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			vHolder.text.setTextColor(mTxtColor);
			vHolder.text.setPaintFlags(vHolder.text.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}

		// A recycled view keeps the text padding and the icon of its earlier row; both are reset.
		vHolder.text.setPadding(0, 0, 0, 0);
		if (dHolder.mIcon != null && vHolder.icon != null) {
			vHolder.icon.setImageBitmap(dHolder.mIcon.mBitmap);
			int h = dHolder.mIcon.mBitmap.getHeight();
			int th = (int) vHolder.text.getTextSize();
			// Pads the text down so it sits lower beside a taller icon: a 40 px icon with 16 px
			// text gives a top padding of (40-16)/3 = 8.
			if (h > th) {
				vHolder.text.setPadding(2, (h - th) / 3, 2, 2);
			}
		} else if (vHolder.icon != null) {
			vHolder.icon.setImageDrawable(null);
		}

		// icon2
		if ((dHolder.mIcon2 != null || dHolder.mOptions) && vHolder.icon2 != null) {
			int h = 0;
			int th = (int) vHolder.text.getTextSize();
			if (dHolder.mIcon2 != null) {
				vHolder.icon2.setImageBitmap(dHolder.mIcon2.mBitmap);
				h = dHolder.mIcon2.mBitmap.getHeight();
			} else {
				vHolder.icon2.setImageResource(android.R.drawable.ic_menu_more);
			}
			if (h > th) {
				vHolder.text.setPadding(2, (h - th) / 3, 2, 2);
			}
		}

		// text2
		if (dHolder.mText2 != null && vHolder.text2 != null) {
			vHolder.text2.setText(dHolder.mText2);
			vHolder.text2.setTextColor(mTxtColor);
			if (vHolder.rating != null) {
				// Ratings above zero show on three stars; zero hides the bar with INVISIBLE, which
				// keeps its space in the row.
				if (dHolder.mRating > 0) {
					vHolder.rating.setNumStars(3);
					vHolder.rating.setRating(dHolder.mRating);
					vHolder.rating.setVisibility(View.VISIBLE);
				} else {
					vHolder.rating.setNumStars(3);
					vHolder.rating.setVisibility(View.INVISIBLE);
				}
			}
		}

		// text
		vHolder.text.setText(dHolder.mText);
		// Points the cached holder at the row now shown, since a recycled view may have displayed
		// another row before.
		vHolder.mDataHolder = dHolder;

		return convertView;
	}
}
