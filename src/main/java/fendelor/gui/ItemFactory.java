/*
 * Builds form items and appends them so that labels appear on their own line, with a separate path
 * for phones flagged as Samsung GUI.
 */
package fendelor.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import fendelor.apps.common.PhoneInfo;

public class ItemFactory {

	public static final int AUTO_CONST_11 = -616660114;

	/**
	 * Phones with the Samsung GUI flag get the padded variant; all others get a plain ChoiceGroup.
	 */
	public static ChoiceGroup createChoiceGroupWithLineBreak(String label, int mode, String[] items, Image[] images){
		return PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_SAMSUNG_GUI)
			? createChoiceGroupWithLineBreakSamsungTouch(label, mode, items, images)
			: new ChoiceGroup(label, mode, items, images);
	}
	
	/**
	 * Pairs with the Samsung factory: a labelled ChoiceGroup whose layout is exactly
	 * NEWLINE_BEFORE has its label moved into a separate StringItem above it, and its own label is
	 * then blanked and its layout reset.
	 */
	public static void append(Form form, Item item){
		String label = item.getLabel();
		if ( label != null 
			&& item instanceof ChoiceGroup 
			&& ((ChoiceGroup)item).getLayout() == Item.LAYOUT_NEWLINE_BEFORE){
			form.append(new StringItem(label, ""));
			item.setLayout(Item.LAYOUT_DEFAULT);
			item.setLabel("");
		}
		form.append(item);
	}
	
	/**
	 * A newline after a non-null label pushes the field below it.
	 */
	public static TextField createTextFieldWithLineBreak(String label, String txt, int len, int mode){
		return new TextField(label != null ? label + "\n" : label, txt, len, mode);
	}

	private static ChoiceGroup createChoiceGroupWithLineBreakSamsungTouch(String label, int mode, String[] items, Image[] images){
		// Every entry is padded and then cut to exactly 20 characters: "Map" becomes "Map" plus 17
		// spaces, and a 25-character entry keeps only its first 20.
		String[] itemsEx = new String[items.length];
		for (int i = 0; i < itemsEx.length; i++) {
			itemsEx[i] = items[i] + "                     ";
			itemsEx[i] = itemsEx[i].substring(0, 20);
		}
		// A null label stays null, as in the text-field factory.
		ChoiceGroup ret = new ChoiceGroup(label != null ? "+" + label : label, mode, itemsEx, images);
		// The label gets a "+" prefix, and this layout is the marker that append looks for when it
		// splits the label off.
		ret.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		
		return ret;
	}
}
