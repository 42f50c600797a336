/*
 * Menu items are opaque objects: addMenuItem returns one, and the remove, contains and
 * invokeMenuItem methods take it back.
 */
package fendelor.apps.common;

public interface IMenu {
	public Object addMenuItem(String name, String icon_name, IMenuCallback callback, Object context);

	public void addMenuItem(Object item);

	public boolean removeMenuItem(Object item);

	public boolean contains(Object item);

	public void updateItems();

	public void invokeMenuItem(Object item);
}
