package fendelor.apps.navBrowser;

import java.io.FileWriter;

import fendelor.apps.common.ApplicationKeyBase;
import fendelor.util.DirectoryManager;
import fendelor.util.Log;
import fendelor.util.StringHelper;

/**
 * Writes navbr.info into the app folder: the version and the device id that device-bound maps are
 * made for. Its presence tells the next start that the first start is done.
 */
public class NavBrowserInfoPublisher {

	public static final String INFO_FILE = "navbr.info";

	public static void requestPublishInfo() {
		try {
			NavBrowserDirectoryManager dm = (NavBrowserDirectoryManager) DirectoryManager.getInstance();
			FileWriter w = new FileWriter(NavBrowserDirectoryManager.toFile(dm.getAppDirectory() + INFO_FILE));
			w.write("Version=1.2.4\n");
			String id;
			try {
				id = StringHelper.bytes2hex(ApplicationKeyBase.getDeviceId());
			} catch (Exception e) {
				id = "";
			}
			w.write("DeviceID=" + id + "\n");
			w.close();
		} catch (Exception e) {
			Log.logErrorNoUi("Publish info failed!", e);
		}
	}
}
