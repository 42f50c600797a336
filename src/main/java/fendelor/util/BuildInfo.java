package fendelor.util;

import java.util.Hashtable;

import android.content.Context;

import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.AlertBox;
import fendelor.lang.StringTable;

/** The version of the build, as PhoneInfo holds it, and the box that shows it. */
public class BuildInfo {

	/** The application's name and version, e.g. "NavBrowser 1.2.4". */
	public static String getVersionsInfo() {
		String name = "";
		Context ctx = MIDlet.getContext();
		if (ctx != null) {
			name = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()) + " ";
		}
		return name + PhoneInfo.getPhone().getProperties().get("pi.build_version");
	}

	/** Shows version, licence state, build date and phone. */
	public static void about() {
		Hashtable props = PhoneInfo.getPhone().getProperties();
		AlertBox.showInfo(StringTable.mPermissionsVersionInfo,
				getVersionsInfo() + "\n"
				+ (Application.mHasCommercialLicenses ? StringTable.mLicenseV : StringTable.mLicenseS) + "\n"
				+ "Build: " + props.get("pi.build_date") + "\n"
				+ PhoneInfo.getPhone().toString());
	}
}
