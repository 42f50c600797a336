/*
 * Holds the display data of one list row and derives a layout type from which fields are present;
 * ChoiceAdapter uses that type to pick and recycle row views. Rows compare and hash by their main
 * text only.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

import onyx.microedition.lcdui.ListItem;

public class DataHolder {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_ICON_TEXT = 1;
	public static final int TYPE_ICON_TEXT_TEXT = 2;
	public static final int TYPE_ICON_TEXT_ICON = 3;
	public static final int TYPE_ICON_TEXT_ICON_TEXT = 4;
	public static final int TYPE_ICON_TEXT_TEXT_RATING = 5;
	String mText;
	String mText2;
	int mRating;
	Image mIcon;
	int mType;
	boolean mSelected;
	Image mIcon2;
	ArrayList<DataHolder> mChilds;
	int mId = -1;
	Command[] mCommands;
	boolean mOptions;


	/**
	 * Plain rows have no second text and a rating of -1, so they are only TYPE_TEXT or
	 * TYPE_ICON_TEXT.
	 */
	public DataHolder(String txt, Image icon) {
		mText = txt;
		mText2 = null;
		mRating = -1;
		mIcon = icon;
		mIcon2 = null;
		mType = (icon != null) ? TYPE_ICON_TEXT : TYPE_TEXT;
	}

	public DataHolder(ListItem item) {
		mText = item.mText;
		mText2 = item.mDescriptionText;
		mRating = item.mRating;
		mIcon = item.mIcon;
		mIcon2 = item.mRightIcon;
		mCommands = item.mCommands;
		mType = (mIcon != null) ? TYPE_ICON_TEXT : TYPE_TEXT;
		mId = item.mId;
		// Options count as present when the item says so or when it has at least one command.
		mOptions = item.mOptions || ((mCommands == null) ? false : (mCommands.length > 0));

		// Non-empty second text takes precedence over the icon test: text2 "x" with no right icon,
		// no options and rating 2 gives TYPE_ICON_TEXT_TEXT_RATING, while an empty text2 with a
		// right icon gives TYPE_ICON_TEXT_ICON.
		if (mText2 != null && mText2.length() > 0) {
			if (mIcon2 != null || mOptions) {
				mType = TYPE_ICON_TEXT_ICON_TEXT;
			} else if (mRating > -1) {
				mType = TYPE_ICON_TEXT_TEXT_RATING;
			} else {
				mType = TYPE_ICON_TEXT_TEXT;
			}
		} else if (mIcon2 != null || mOptions) {
			mType = TYPE_ICON_TEXT_ICON;
		}
	}

	@Override
	public String toString() {
		return mText;
	}

	@Override
	public int hashCode() {
		return mText.hashCode();
	}

	/**
	 * Two rows with equal text are equal even if their icons or IDs differ; a null mText throws
	 * NullPointerException here and in hashCode.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof DataHolder) {
			String t = ((DataHolder) obj).mText;
			result = mText.equals(t);
		}
		return result;
	}
}
