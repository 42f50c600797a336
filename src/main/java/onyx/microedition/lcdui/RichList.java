/*
 * LCDUI List that uses a richer ListEx implementation when a subclass provides one and otherwise
 * falls back to plain text-and-icon entries. The constructor detects the ListEx case once and
 * caches the cast, and appendEx and getItemIdByItemNameExt branch on it. In the fallback, each
 * item's commands are added as commands of the whole list, deduplicated by label.
 */
package onyx.microedition.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class RichList extends List
{
	public static final int AUTO_CONST_1 = 263450638;

	public RichList(String title, int listType)
	{
		super(title, listType);
		// Only a subclass that also implements ListEx takes this branch, since RichList itself
		// does not implement it.
		if (this instanceof ListEx)
		{
			mListEx = (ListEx) this;
		}
	}

	public boolean isEx()
	{
		return mListEx != null;
	}

	public int appendEx(ListItem item)
	{
		int ret = 0;
		if (mListEx != null)
		{
			ret = mListEx.append(item);
		}
		else
		{
			// In the plain case, item commands are attached to the list as a whole rather than to
			// the item.
			if (item.mCommands != null)
			{
				int len = item.mCommands.length;
				for (int i = 0; i < len; i++)
				{
					appendItemCommandIfNotAvailable(item.mCommands[i]);
				}
			}
			ret = append(item.mText, item.mIcon);
		}
		return ret;
	}

	public boolean isListEx()
	{
		return this instanceof ListEx;
	}

	/**
	 * Commands are keyed by label, so a command whose label is already present is ignored even if
	 * it is a different object.
	 */
	private void appendItemCommandIfNotAvailable(Command cmd)
	{
		if (cmd != null)
		{
			if (mItemCommands == null)
			{
				mItemCommands = new Hashtable();
			}
			String label = cmd.getLabel();
			if (mItemCommands.get(label) == null)
			{
				mItemCommands.put(label, cmd);
				addCommand(cmd);
			}
		}
	}

	private Hashtable mItemCommands;

	private ListEx mListEx;

	/**
	 * The fallback returns the first index whose string equals the text exactly, or -1 when
	 * nothing matches.
	 */
	public int getItemIdByItemNameExt(String text)
	{
		int ret = -1;
		if (mListEx == null)
		{
			int len = size();
			for (int i = 0; i < len; i++)
			{
				String strI = getString(i);
				if (strI.equals(text))
				{
					ret = i;
					break;
				}
			}
		}
		else
		{
			ret = mListEx.getItemIdByItemName(text);
		}
		return ret;
	}

}
