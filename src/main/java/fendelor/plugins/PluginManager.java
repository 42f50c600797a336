package fendelor.plugins;

import fendelor.apps.common.AppCommandProxy;
import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.navBrowser.NavBrowser;
import fendelor.gui.IKeyHandler;
import fendelor.lang.StringTable;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

/**
 * Starts the built-in plugins. The only one is "KeyAssign" ("Befehle/Tasten"): each registered app
 * command gets a key code property in the Plugins group, and the map screen hands its keys to it
 * (GuiLayer.initKeyHandler finds it as the application listener "KeyAssign").
 */
public class PluginManager {

	public static final String KEY_ASSIGN = "KeyAssign";

	/** Property name prefix; the command id follows. The value is a key code, 0 = Keine Taste. */
	public static final String PROPERTY_KEY = "key ";

	public static void init(NavBrowser app) throws Exception {
		for (int i = 0; i < AppCommandProxy.getAppCommandCount(); i++) {
			IAppCommand cmd = AppCommandProxy.getAppCommand(i);
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_KEY + cmd.getId(), "0", new PropertyTypeInfo(PropertyTypeInfo.GRP_PLUGIN, PropertyTypeInfo.TYPE_INTEGER, 0, cmd.getInfo(), null, StringTable.mKeyAssign_KeyAssign + ": " + cmd.getName()));
		}
		Application.addApplicationListener(new KeyAssign());
	}

	public static void initStatic() {
	}

	static class KeyAssign implements IKeyHandler {

		public int keyAction(int keyCode) {
			try {
				for (int i = 0; i < AppCommandProxy.getAppCommandCount(); i++) {
					IAppCommand cmd = AppCommandProxy.getAppCommand(i);
					if (keyCode != 0 && keyCode == PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_KEY + cmd.getId())) {
						Executor.exec((Runnable) cmd);
						return 1;
					}
				}
			} catch (Exception e) {
				Log.logErrorNoUi("processKey", e);
			}
			return 0;
		}

		public boolean equals(Object o) {
			return this == o || KEY_ASSIGN.equals(o);
		}

		public int hashCode() {
			return KEY_ASSIGN.hashCode();
		}
	}
}
