/*
 * List screen of every statistic value, each marked [x] or [ ]. Selecting a line flips whether
 * that value is hidden, and the hidden keys are stored in a property that isShown reads; the
 * overlay's pages read it too. Back tells the overlay to rebuild its table and returns to the
 * canvas layer. The settings command opens the property viewer on the statistic group.
 */
package fendelor.statistic.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.gui.PropertyViewerMe;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

/**
 * Picks the statistic values the overlay shows (a tap toggles one); "Statistik Einstellung" opens
 * the general statistic settings. The choice is kept in the hidden property "statistic.hidden",
 * the keys of the hidden values separated by commas.
 */
public class StatisticProperty extends List implements CommandListener {
	public static final String PROPERTY_HIDDEN = "statistic.hidden";
	private static final Command CMD_SEL = new Command("Auswahl", Command.OK, 1);
	private static final Command CMD_SETTINGS = new Command("Statistik Einstellung", Command.SCREEN, 2);

	/**
	 * Static, so the property's type info is registered once per run, at the first isShown call.
	 */
	private static boolean mRegistered;
	private IStatisticOverlay mOverlay;
	private CanvasLayer mBack;

	public StatisticProperty(String title, IStatisticOverlay overlay, CanvasLayer back) {
		super(title, List.IMPLICIT);
		mOverlay = overlay;
		mBack = back;
		addCommand(GuiMaster.BACK_CMD);
		addCommand(CMD_SETTINGS);
		setSelectCommand(CMD_SEL);
		setCommandListener(this);
	}

	/** Whether the value with this key is shown. */
	public static boolean isShown(int key) {
		try {
			if (!mRegistered) {
				PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_HIDDEN, "", new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_HIDDEN | PropertyTypeInfo.FLAG_NO_DELETE, "", null));
				mRegistered = true;
			}
			// Commas are put around both the stored list and the key so only whole keys match.
			// With "1,13" stored, key 3 looks for ",3," in ",1,13,", does not find it and is
			// shown; key 13 is hidden. Any error counts as shown.
			return ("," + PropertyManagerMe.getInstance().getProperty(PROPERTY_HIDDEN) + ",").indexOf("," + key + ",") < 0;
		} catch (Exception ex) {
			return true;
		}
	}

	public void showDisplayable() {
		// Rebuilt from scratch so the marks follow the property. The line index equals the
		// statistic key.
		deleteAll();
		StatisticProvider p = StatisticProvider.getInstance();
		for (int i = 0; i < p.size(); i++) {
			AStatisticValue v = p.getStatisticValue(i);
			append((isShown(i) ? "[x] " : "[ ] ") + v.getName(), null);
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == GuiMaster.BACK_CMD) {
				// The overlay is told first so that it rebuilds its table from the new property
				// before the layer is shown again.
				mOverlay.valueChange();
				mBack.showDisplayable();
			} else if (c == CMD_SETTINGS) {
				PropertyViewerMe v = new PropertyViewerMe();
				v.initPropertyManager();
				v.show(PropertyTypeInfo.GRP_STATISTIC, false, "Statistik");
			} else {
				int idx = getSelectedIndex();
				if (idx >= 0) {
					StringBuffer hidden = new StringBuffer();
					for (int i = 0; i < size(); i++) {
						// Builds the new hidden list. A key is written when it is hidden and not
						// tapped, or shown and tapped. For example, with "1,3" hidden, tapping 3
						// gives "1" and tapping 0 gives "0,1,3".
						if (isShown(i) != (i == idx)) {
							continue;
						}
						hidden.append(hidden.length() > 0 ? "," : "").append(i);
					}
					PropertyManagerMe.getInstance().setProperty(PROPERTY_HIDDEN, hidden.toString());
					showDisplayable();
					// Reselects the tapped line after the rebuild so the cursor stays where it
					// was.
					setSelectedIndex(idx, true);
				}
			}
		} catch (Exception ex) {
			Log.logErrorNoUi("StatisticProperty", ex);
		}
	}
}
