/*
 * Registers the statistic settings (page-swap speed, auto swap, sex, weight, height, age, movement
 * type) with the shared property manager and copies each current value into a public field that
 * other code reads directly. getInstance builds one instance under a class lock and runs
 * initProperties before handing it out. initProperties registers each property with a string
 * default, a validator and this object as listener, then calls propertyChanged for that name.
 * propertyChanged is where this class turns a stored string into a field value, and it catches
 * every exception, so an unreadable value leaves its field as it was.
 */
package fendelor.statistic.gui;

import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.PropertyValidatorInteger;

public class StatisticGeneralSettings implements IPropertyListener {
	/**
	 * Volatile so the unlocked null check in getInstance sees the instance only after its fields
	 * are loaded.
	 */
	private static volatile StatisticGeneralSettings This = null;

	/**
	 * Values stored under "Aktivität"; TYPE_WANDERN is both the registered default and the
	 * fallback for negative stored values.
	 */
	public final static int TYPE_WANDERN = 0;
	public final static int TYPE_BIKEN = 1;
	private final static String DEFAULT_SWAP = "true";
	/**
	 * A default of "0" gives mSlideTime 0, and StatisticOverlay2.notifyStatisticValueChange only
	 * swaps pages when the slide time is above zero.
	 */
	private final static String DEFAULT_PAGESWAPPING = "0";
	private final static String DEFAULT_SEX = "Mann";
	private final static String DEFAULT_WEIGHT = "75";
	private final static String DEFAULT_SIZE = "180";
	private final static String DEFAULT_AGE = "25";

	public boolean mSwapping;
	/**
	 * Milliseconds, derived from the property in seconds.
	 */
	public long mSlideTime;
	/**
	 * True only when the stored value is exactly "Mann"; any other string gives false.
	 */
	public boolean mPropertySex;
	public int mPropertyKilo;
	public int mPropertySize;
	public int mPropertyAge;
	public int mMovementType;

	/**
	 * Only writes the property as a string; mMovementType changes only when propertyChanged runs
	 * for "Aktivität". Failures are logged, not rethrown.
	 */
	public void setMovementType(int t) {
		try {
			PropertyManagerMe.getInstance().setProperty("Aktivität", t + "");
		} catch (Exception ex) {
			Log.logErrorNoUi("Aktivität", ex);
		}
	}

	public void propertyChanged(String _name) throws Exception {
		try {
			if (_name.equals("Aktivität")) {
				mMovementType = PropertyManagerMe.getInstance().getPropertyInt("Aktivität");
				// Negative values fall back to walking; positive values are kept as they are.
				if (mMovementType < 0) {
					mMovementType = TYPE_WANDERN;
				}
			} else if (_name.equals("Aktivierung von auto. Seitenwechsel")) {
				if (PropertyManagerMe.getInstance().getPropertyBool("Aktivierung von auto. Seitenwechsel")) {
					mSwapping = true;
				} else {
					mSwapping = false;
				}
			} else {
				// value may be null; only the slide-time branch handles that, and the other
				// branches then throw, which the catch below absorbs.
				String value = PropertyManagerMe.getInstance().getProperty(_name);
				if (_name.equals("Seitenwechselgeschwindigkeit ( s )")) {
					if (value != null) {
						// For example "15" gives 15 * 1000 = 15000 ms; the default "0" gives 0.
						mSlideTime = Long.parseLong(value) * 1000;
					} else {
						// A missing value falls back to 15 seconds.
						mSlideTime = 15000;
					}
				} else if (_name.equals("Körpergewicht ( kg )")) {
					mPropertyKilo = Integer.parseInt(value);
				} else if (_name.equals("Körpergröße ( cm )")) {
					mPropertySize = Integer.parseInt(value);
				} else if (_name.equals("Alter ( J )")) {
					mPropertyAge = Integer.parseInt(value);
				} else if (_name.equals("Geschlecht")) {
					if (value.equals("Mann")) {
						mPropertySex = true;
					} else {
						mPropertySex = false;
					}
				}
			}
		} catch (Exception e) {
			// Parse and null errors stop here and are only printed, so callers never see them
			// despite the throws clause.
			e.printStackTrace();
		}
	}

	public static StatisticGeneralSettings getInstance() {
		if (This == null) {
			synchronized (StatisticGeneralSettings.class) {
				if (This == null) {
					StatisticGeneralSettings s = new StatisticGeneralSettings();
					// Runs inside the lock and before the instance is published, so every field
					// is loaded from its property before any other caller is handed the instance.
					s.initProperties();
					This = s;
				}
			}
		}
		return This;
	}

	public void initProperties() {
		try {
			// One validator, bounded to 1..100000, is shared by every integer property below.
			PropertyValidatorInteger validator_integer = new PropertyValidatorInteger(1, 100000, false);

			// Limits sex to the two strings, and propertyChanged maps only "Mann" to true.
			PropertyValidatorChoice validator_sex = new PropertyValidatorChoice(new String[] {"Mann", "Frau"});
			PropertyManagerMe.getInstance().setPropertyTypeInfo("Seitenwechselgeschwindigkeit ( s )",
					DEFAULT_PAGESWAPPING, new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC,
							PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE,
							"Dieser Wert läg" + "t die Schnelligkeit der Seitenwechsel für die Statistikwerte in der " + "Cockpitansicht fest!", validator_integer,
							this));
			// Read straight after registering so the field holds the stored value, or the default
			// if none was stored.
			propertyChanged("Seitenwechselgeschwindigkeit ( s )");

			PropertyManagerMe.getInstance().setPropertyTypeInfo("Aktivierung von auto. Seitenwechsel", DEFAULT_SWAP,
					new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_BOOLEAN,
							PropertyTypeInfo.FLAG_NO_DELETE,
							"Mit dieser Option k" + "önnen sie das automatische Wechsel der Statistikwerte aktvieren und" + " deaktivieren!", null, this));
			propertyChanged("Aktivierung von auto. Seitenwechsel");

			PropertyManagerMe.getInstance().setPropertyTypeInfo("Geschlecht", DEFAULT_SEX, new PropertyTypeInfo(
					PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_STRING,
					PropertyTypeInfo.FLAG_NO_DELETE, "Geschlecht", validator_sex, this));
			propertyChanged("Geschlecht");

			PropertyManagerMe.getInstance().setPropertyTypeInfo("Körpergewicht ( kg )", DEFAULT_WEIGHT,
					new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_INTEGER,
							PropertyTypeInfo.FLAG_NO_DELETE,
							"Dieser Wert bein" + "haltet das Körpergewicht des Benutzers. Er wird für die Berechnung für" + " die verbrauchten Kalorien benötigt!",
							validator_integer, this));
			propertyChanged("Körpergewicht ( kg )");

			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					"Körpergröße ( cm )",
					DEFAULT_SIZE,
					new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_INTEGER,
							PropertyTypeInfo.FLAG_NO_DELETE,
							"Dieser Wert beinhaltet " + "die Körpergröße des Benutzers. Sie wird für " + "die Berechnung für die verbrauchten Kalorien" + " benötigt!", validator_integer,
							this));
			propertyChanged("Körpergröße ( cm )");

			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					"Alter ( J )",
					DEFAULT_AGE,
					new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_INTEGER,
							PropertyTypeInfo.FLAG_NO_DELETE,
							"Dieser Wert beinhaltet " + "das Alter des Benutzers. Er wird für die " + "Berechnung für die verbrauchten Kalorien" + " benötigt!", validator_integer,
							this));
			propertyChanged("Alter ( J )");

			// Flagged hidden, so this property is set through setMovementType rather than shown
			// with the others.
			PropertyManagerMe.getInstance().setPropertyTypeInfo("Aktivität", "" + TYPE_WANDERN,
					new PropertyTypeInfo(PropertyTypeInfo.GRP_STATISTIC, PropertyTypeInfo.TYPE_INTEGER,
							PropertyTypeInfo.FLAG_HIDDEN | PropertyTypeInfo.FLAG_NO_DELETE, "Aktivität", validator_integer, this));
			propertyChanged("Aktivität");

		} catch (Exception e) {
			// An exception from a registration skips all later properties, whose fields keep their
			// Java defaults.
			e.printStackTrace();
		}
	}
}
