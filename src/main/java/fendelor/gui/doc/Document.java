package fendelor.gui.doc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import fendelor.io.FileDB;
import fendelor.gui.GuiMaster;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.UITask;

/**
 * Shows a track or waypoint document (plain text or simple HTML, shown as text) from a file or a
 * .pk package, under the tour type's title; Back returns to the screen shown before. The form shows
 * no image, so the type icon is not drawn.
 */
public class Document {

	public static void buildAndShowDocumentAsync(final String absPath, int sizeMode, final String icon, final String title) throws Exception {
		final Displayable back = GuiMaster.getDefaultDisplay().getCurrent();
		Executor.exec(new UITask() {
			String mText;

			public void init() throws Exception {
				InputStream in = absPath.indexOf(FileDB.PACKAGE_STR) > 0 ? FileDB.getFile(absPath, null, FileDB.PACKAGE_MODE)
						: new java.io.FileInputStream(absPath.startsWith("file://") ? absPath.substring(7) : absPath);
				Reader r = new InputStreamReader(in, "UTF-8");
				StringBuffer sb = new StringBuffer();
				try {
					int c;
					while ((c = r.read()) != -1) {
						sb.append((char) c);
					}
				} finally {
					r.close();
				}
				mText = toText(sb.toString());
			}

			public void show() {
				if (mErr != null) {
					Log.logError("0149 Track Dokument \u00f6ffnen fehlgeschlagen!", mErr);
					return;
				}
				Form f = new Form(title);
				f.append(new StringItem(null, mText));
				f.addCommand(GuiMaster.BACK_CMD);
				f.setCommandListener(new CommandListener() {
					public void commandAction(Command c, Displayable d) {
						GuiMaster.getDefaultDisplay().setCurrent(back);
					}
				});
				GuiMaster.getDefaultDisplay().setCurrent(f);
			}
		});
	}

	/** HTML to text: line breaks for br, p, div and li; other tags dropped. */
	static String toText(String html) {
		StringBuffer sb = new StringBuffer();
		int i = 0, n = html.length();
		while (i < n) {
			char c = html.charAt(i);
			if (c == '<') {
				int e = html.indexOf('>', i);
				if (e < 0) {
					break;
				}
				String tag = html.substring(i + 1, e).toLowerCase();
				if (tag.startsWith("br") || tag.startsWith("p") || tag.startsWith("/p") || tag.startsWith("div") || tag.startsWith("li")) {
					sb.append('\n');
				}
				i = e + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		String s = sb.toString();
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		return s.trim();
	}
}
