package fendelor.gui;

import javax.microedition.lcdui.Image;

import fendelor.apps.common.IMenuCallback;
import fendelor.util.Icons;

/**
 * One entry of a WmMenuList: icon (may be null), text and a context handed to its callback.
 */
public class WmImageItem {
	public Object mContext;
	Image mImage;
	String mText;
	boolean mEnabled = true;
	IMenuCallback mCallback;

	public WmImageItem(Image image, String text, Object context) {
		mImage = image;
		mText = text;
		mContext = context;
	}

	/** Icons in menus are shown only on devices with dialog icons. */
	public static Image imageOnlyIfLargeIcons(String name) {
		return GuiMaster.DIALOG_ICONS ? Icons.getIcon(name) : null;
	}

	/** No static state to reset. */
	public static void initStatic() {
	}

	/** The text as set: callers compare it by reference. */
	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImage(Image image) {
		mImage = image;
	}

	public void setContext(Object context) {
		mContext = context;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
