/*
 * List extension that appends rich ListItem entries and looks up an item id by its name.
 */
package onyx.microedition.lcdui;

public interface ListEx
{

	public static final int EXPAND = 5;

	int append(ListItem item);

	int getItemIdByItemName(String itemName);
}
