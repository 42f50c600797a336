package fendelor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import fendelor.gui.GuiMaster;

/**
 * Loads icons: a plain name from the class path root ("/name"), a "file://" URL (a map's own
 * icon) from the file system. Images are cached by name unless asked not to.
 */
public class Icons {
	private static final Hashtable sCache = new Hashtable();

	public static Image getIcon(String name) {
		return getIcon(name, true);
	}

	/** The icon, or null when it does not exist. */
	public static Image getIcon(String name, boolean cache) {
		if (name == null) return null;
		Image img = (Image) sCache.get(name);
		if (img == null) {
			try {
				byte[] data = getIconBytes(name, cache);
				if (data == null) return null;
				img = ImageUtil.createImage(data);
			} catch (Exception e) {
				return null;
			}
			if (cache) sCache.put(name, img);
		}
		return img;
	}

	/** Icon for list dialogs; only on devices that show dialog icons. */
	public static Image getDialogIcon(String name) {
		return GuiMaster.DIALOG_ICONS ? getIcon(name) : null;
	}

	/** Icon of a map list row: a group, an opened map, a usable map or one that is not. */
	public static Image getMapDialogIcon(boolean group, boolean valid, boolean opened) {
		return getDialogIcon(group ? "directory.png" : opened ? "map_open.png" : valid ? "l_map.png" : "map_invalid.png");
	}

	/** The icon file's bytes, or null when it does not exist. */
	public static byte[] getIconBytes(String name, boolean cache) throws Exception {
		InputStream in = name.startsWith("file://")
				? new java.io.FileInputStream(name.substring(7))
				: Icons.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
