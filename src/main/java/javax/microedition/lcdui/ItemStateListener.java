/*
 * Told by Item.notifyStateChanged when the user changes an item on its form.
 */
package javax.microedition.lcdui;

public interface ItemStateListener {

	void itemStateChanged(Item item);
}
