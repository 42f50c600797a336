package fendelor.apps.common;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fendelor.util.Icons;

/**
 * Each item is an Object[] of {name, icon name, callback, context}. removeMenuItem and contains
 * match that array by identity, so callers keep the reference returned by addMenuItem.
 */
public class MenuItems implements IMenu {
	public static final int AUTO_CONST_3 = -1285578891;
	private Vector mItems = new Vector();
	private Hashtable mActiveItems = new Hashtable();
	
	/**  Adds new Items in menu dialog
	 *
	 *	@param name displayed item name
	 *	@param icon_name icon name
	 *	@param callback item OnClickCallback
	 *	@param context object wich will passed on callback OnClick event
	 *	@return Object with added item data
	 */
	public Object addMenuItem(String name, String icon_name, IMenuCallback callback, Object context) {
		// The slot order is read by index in apply and processItem. Anything passed to
		// addMenuItem(Object) must have the same layout, or the casts there fail.
		Object[] ret = new Object[] { name, icon_name, callback, context };
		mItems.addElement(ret);
		return ret;
	}//add
	
	/** Removes an item from the menu
	 * 
	 *	@param item Pointer to registered item to remove
	 *	@return true if the item was successfully removed, false otherwise
	 */
	public boolean removeMenuItem(Object item) {
		return mItems.removeElement(item);
	}//removeMenuItem
	
	
	/** Adds new Items in menu dialog
	 *
	 *	@param item Pointer to item to add
	 */
	public void addMenuItem(Object item) {
		mItems.addElement(item);
	}//addMenuItem
	
	/** Check if some item was previously added to menu
	 *
	 *	@param item Pointer to registered item
	 *	@return true if the item is registered
	 */
	public boolean contains(Object item) {
		return mItems.contains(item);
	}//contains
	
	/**	Can be called when state of items was changed
	 *	Menu can change Icon or Title of item in it
	 */
	public void updateItems() {
		
	}//updateItems
	
	/**
	 *	Can be called by OnClick event of menu item button,
	 *	it can change the state of menu items (e.g. for syncron/asyncron executing 
	 *	of menu item execution)
	 *
	 *	@param item Pointer to registered item to invoke
	 */
	public void invokeMenuItem(Object item) {
		
	}//invokeMenuItem
	
	/**	Def. CTOR
	 */
	public MenuItems() {
	}//CTOR
	
	public void apply(List lst) {
		int size = mItems.size();
		// The index map is rebuilt on every apply, so only the list given last can be resolved by
		// processItem.
		mActiveItems.clear();
		
		for (int i = 0; i < size; i++) {
			Object[] menu_item = (Object[])mItems.elementAt(i);
			
			Image icon = null;
			
			// A null icon name appends the entry without an image.
			if (menu_item[1] != null)
				icon = Icons.getDialogIcon((String)menu_item[1]);
			
			// The key is the index returned by append. If lst already holds entries, these items
			// map to the indices after them.
			int item_idx = lst.append((String)menu_item[0], icon);
			mActiveItems.put(new Integer(item_idx), menu_item);
		}//for
	}//apply
	
	
	/**
	 *	Call this to proces itmes in MenuItems
	 *	
	 *	@param idx index of selected item
	 *	@return true if an item was found for the index
	 */
	public boolean processItem(int idx) {
		boolean ret = false;
		Object obj = null;

		// An index that apply did not add returns false and calls nothing. Slot 2 must hold a
		// callback.
		if ((obj = mActiveItems.get(new Integer(idx)))!= null) {
			Object[] menu_item = (Object[])obj;
			((IMenuCallback)menu_item[2]).onMenuItemSelected(menu_item[3]);

			ret = true;
		}//if
		
		return ret;
	}//processItem


	
} //class
