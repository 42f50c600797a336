/*
 * Static access point to the running IApplication instance, plus helpers for listener callbacks,
 * permission setup from licenses and small environment checks. setInstance must run before the
 * listener and property helpers, because they dereference mApp directly; setting an instance also
 * clears its listener vector. Listeners live in the vector the application returns.
 * fireApplicationCallback passes state changes only to entries that implement IApplicationCallback
 * and skips the rest.
 */
package fendelor.apps.common;

import java.util.Enumeration;
import java.util.Vector;

import fendelor.gui.GuiMaster;
import fendelor.license.LicenseManager;
import fendelor.util.WmException;

public class Application {
	public static final int AUTO_CONST_0 = -1484095740;

	public static final String DIR_MAPS = "maps";

	public static final String DIR_TOUR = "touren";

	public static final String DIR_TRACKS = "tracks";

	public static final String DIR_POIS = "pois";

	public static final String DIR_ATLAS = "atlas";

	public static final String DIR_APP = "app";

	public static final String DIR_NMS = "nms";

	public static IApplication mApp;

	public static void setInstance(final IApplication map) {
		mApp = map;
		if (mApp != null && mApp.getApplicationListeners() != null) {
			mApp.getApplicationListeners().removeAllElements();
		}
	}

	public static boolean mHasCommercialLicenses;

	/**
	 * Grants permissions from the license manager and skips the query for any permission already
	 * held; once the commercial flag is true, it stays true on later calls.
	 */
	public static void initPermissions(boolean hasOldMapLicenses) {

		if (!mHasCommercialLicenses) {
			mHasCommercialLicenses = LicenseManager.me().isApemapLicense();
		}

		// alte Karten oder kommerzielle Lizenz
		if (hasOldMapLicenses || mHasCommercialLicenses) {
			Permissions
					.setPermission(7);
		}

		// 3D-Lizenz
		if (!Permissions.hasPermission(16)) {
			if (LicenseManager.me().isMap3DLicense()) {
				Permissions.setPermission(16);
			}
		}

		// Tourenservice-Lizenz
		if (!Permissions.hasPermission(8)) {
			if (LicenseManager.me().isTourenserviceLicense()) {
				Permissions
						.setPermission(8);
			}
		}

	}

	public static final IApplication getInstance() {
		return mApp;
	}

	/**
	 * Matches with equals rather than identity and returns the stored element, or null when none
	 * matches.
	 */
	public static Object getApplicationListener(Object listener) {
		Object ret = null;
		Vector v = mApp.getApplicationListeners();
		Enumeration en = v.elements();
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			if (o.equals(listener)) {
				ret = o;
				break;
			}
		}

		return ret;
	}

	/**
	 * A listener already contained, judged by equals, is rejected with WmException, so it cannot
	 * be added twice.
	 */
	public static void addApplicationListener(final Object callback)
			throws Exception {
		Vector v = mApp.getApplicationListeners();
		if (v.contains(callback))
			throw new WmException(
					"0001 registerComponent(\"@\") failed, already registered!",
					callback.toString());

		v.addElement(callback);

	}

	public static void fireApplicationCallback(final int state,
			final Object source) {
		Vector v = mApp.getApplicationListeners();
		Enumeration en = v.elements();
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			if (obj != null && (obj instanceof IApplicationCallback)) {
				((IApplicationCallback) obj).onApplicationChanged(state, source);
			}
		}
	}

	public static boolean isTouchSrceen() {
		return GuiMaster.TOUCH_SUPPORT;
	}

	/**
	 * Network access counts as available when the Net application property is set at all, whatever
	 * its value.
	 */
	public static boolean hasNet() {
		return mApp.getMidletProperty("Net") != null;
	}

	/**
	 * Any Throwable while loading, including linkage errors, yields false.
	 */
	public static boolean testClass(String className) {
		boolean ret = false;
		try {
			Class.forName(className);
			ret = true;
		} catch (Throwable e) {
		}
		return ret;
	}

	public static final void gc() {
	}

	/**
	 * After this the listener and property helpers need setInstance to be called again.
	 */
	public static void initStatic() {

		mApp = null;
	}
}
