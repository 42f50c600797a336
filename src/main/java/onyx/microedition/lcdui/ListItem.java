/*
 * Plain data holder for one rich list entry: text, icon, description, rating, right icon, id,
 * options flag, optional per-item commands and a parent item. Every constructor goes through init
 * with no right icon and id -1, so mParent and mCommands stay null until code sets these public
 * fields directly.
 */
package onyx.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ListItem
{
	public static final int AUTO_CONST_2 = 724163050;

	public ListItem(String text, Image icon)
	{
		// Defaults here are an empty description, rating -1 and options off.
		init(text, icon, "", -1, null, -1, false);
	}

	public ListItem(String text, Image icon, String descriptionText)
	{
		init(text, icon, descriptionText, -1, null, -1, false);
	}

	public ListItem(String text, Image icon, String descriptionText, int rating)
	{
		init(text, icon, descriptionText, rating, null, -1, false);
	}

	public ListItem(String text, Image icon, String descriptionText, int rating, boolean options)
	{
		init(text, icon, descriptionText, rating, null, -1, options);
	}

	private void init(String text, Image icon, String descriptionText, int rating, Image rightIcon, int id,
			boolean options)
	{
		mText = text;
		mIcon = icon;
		mDescriptionText = descriptionText;
		mRating = rating;
		mRightIcon = rightIcon;
		mId = id;
		mOptions = options;
	}

	public String mText;

	public Image mIcon;

	public String mDescriptionText;

	public ListItem mParent;

	public int mRating;

	public Image mRightIcon;

	public int mId;

	public boolean mOptions;

	public Command[] mCommands;

}
