/*
 * Receives the command picked from an item's long-press list, along with that item.
 */
package javax.microedition.lcdui;

public interface ItemCommandListener {

	void commandAction(Command c, Item item);
}
