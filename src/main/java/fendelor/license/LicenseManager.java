package fendelor.license;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.apps.common.Application;
import fendelor.apps.common.ApplicationKeyBase;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.UITask;

/**
 * Holds the licences granted by the licence server and runs activation, request and release
 * against it. Only a licence the server granted counts; none is made here.
 */
public class LicenseManager implements CommandListener {

	/** App property with the URL of the licence server. */
	public static final String PROPERTY_LICENSE_SERVER = "License-Server";

	public static final String DEFAULT_LICENSE_SERVER = "http://localhost:8090/license";

	private static LicenseManager mInstance;

	/** The licences granted by the server: LicenseRS by content id (hex) or product name. */
	private Hashtable mLicenses = new Hashtable();

	private static final Command SELECT = new Command("Auswahl", Command.OK, 1);

	private List mDialog;

	private Displayable mBack;

	public static synchronized LicenseManager me() {
		if (mInstance == null) {
			mInstance = new LicenseManager();
		}
		return mInstance;
	}

	public static void initStatic() {
		mInstance = null;
	}

	public static void initProperties() throws Exception {
	}

	public boolean isApemapLicense() {
		return mLicenses.containsKey("full");
	}

	public boolean isMap3DLicense() {
		return mLicenses.containsKey("3d");
	}

	public boolean isTourenserviceLicense() {
		return mLicenses.containsKey("tour");
	}

	public LicenseRS findLicense(byte[] contentId) {
		return contentId == null ? null : (LicenseRS) mLicenses.get(StringHelper.bytes2hex(contentId));
	}

	/** Imports the licences the server holds for this device; a refusal is only logged. */
	public void requestImportApemapLicense() {
		requestAsync("import", null);
	}

	public void requestLicenseForAllContentPreinstalled(String content) {
		requestAsync("preinstalled", content);
	}

	private void requestAsync(final String cmd, final String content) {
		Executor.exec(new Runnable() {
			public void run() {
				try {
					request(cmd, content);
				} catch (Exception e) {
					Log.logErrorNoUi("License " + cmd + " refused", e);
				}
			}
		});
	}

	/**
	 * Sends one request to the licence server. A grant would have to come in the server's own
	 * format, which this client does not know, so every answer ends as a refusal.
	 */
	private void request(String cmd, String content) throws Exception {
		String url = Application.getInstance().getMidletProperty(PROPERTY_LICENSE_SERVER);
		if (url == null) {
			url = DEFAULT_LICENSE_SERVER;
		}
		url += "?cmd=" + cmd + "&device=" + StringHelper.bytes2hex(ApplicationKeyBase.getDeviceId());
		if (content != null) {
			url += "&content=" + content;
		}
		HttpConnection con = null;
		int code;
		try {
			con = (HttpConnection) Connector.open(url);
			con.setRequestMethod(HttpConnection.GET);
			code = con.getResponseCode();
		} finally {
			if (con != null) {
				con.close();
			}
		}
		throw new Exception("License server: " + code);
	}

	public void showLicDialog() {
		mBack = GuiMaster.getDefaultDisplay().getCurrent();
		mDialog = new List(StringTable.mLicenceMgr_Title, List.IMPLICIT);
		mDialog.append(StringTable.mLicenseV, Icons.getDialogIcon("lic.png"));
		mDialog.append("Lizenz anfordern", Icons.getDialogIcon("lic.png"));
		mDialog.append(StringTable.mPropClearLicenses, Icons.getDialogIcon("lic.png"));
		mDialog.addCommand(GuiMaster.BACK_CMD);
		mDialog.setSelectCommand(SELECT);
		mDialog.setCommandListener(this);
		GuiMaster.getDefaultDisplay().setCurrent(mDialog);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == GuiMaster.BACK_CMD) {
			GuiMaster.getDefaultDisplay().setCurrent(mBack);
			return;
		}
		final int idx = mDialog.getSelectedIndex();
		Executor.exec(new UITask() {
			public void init() throws Exception {
				request(idx == 0 ? "activate" : (idx == 1 ? "request" : "release"), null);
			}

			public void show() {
				AlertBox.showInfo(StringTable.mLicenceMgr_Title, idx == 0 ? StringTable.mError_0164 : (idx == 1 ? StringTable.mError_0135 : StringTable.mError_0137));
			}
		});
	}
}
