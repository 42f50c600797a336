package fendelor.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Saves all settings to a text file and loads them back: one "name@value" line per property, as
 * the record store holds them (UTF-8).
 */
public class ProfileStorage {

	/** mode is the access mode of the file (3 = read and write). */
	public static void store(String fileUrl, int mode) throws Exception {
		PropertyManagerMe pm = PropertyManagerMe.getInstance();
		Writer w = new OutputStreamWriter(new FileOutputStream(DirectoryManager.url2File(fileUrl)), "UTF-8");
		try {
			for (Enumeration e = pm.getProperties(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String value = pm.getProperty(name);
				if (value != null) {
					w.write(name + PropertyManagerMe.mSeperator + value.replace('\n', ' ') + "\n");
				}
			}
		} finally {
			w.close();
		}
	}

	public static void load(String fileUrl) throws Exception {
		PropertyManagerMe pm = PropertyManagerMe.getInstance();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(DirectoryManager.url2File(fileUrl)), "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] elems = StringHelper.split2(line, PropertyManagerMe.mSeperator);
				if (elems.length == 2) {
					pm.setProperty(elems[0], elems[1]);
				}
			}
		} finally {
			r.close();
		}
	}
}
