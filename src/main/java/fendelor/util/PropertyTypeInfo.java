/*
 * Describes one setting: its group bits, type code, flag bits, info text, title, validator and
 * change listener. PropertyManagerMe reads these to type-check values, filter by group and notify
 * on change. All constructors funnel into the seven-argument one, which gives integer types a
 * shared integer validator and turns color types into integer indices checked by a choice
 * validator over the color names. idx2color then maps a stored index to a value from COLORS,
 * falling back to index 0.
 */
package fendelor.util;

import javax.microedition.lcdui.Command;

public class PropertyTypeInfo {

  /**
   * Each group is a single bit, so a setting can belong to several groups by OR-ing them, and
   * getProperties(int) matches with a bitwise AND.
   */
  public static final int GRP_TRACK = 1 << 1;
  public static final int GRP_WAYPOINT = 1 << 2;
  public static final int GRP_GPS = 1 << 3;
  public static final int GRP_MAP = 1 << 4;
  public static final int GRP_COM = 1 << 5;
  public static final int GRP_DEFAULT = 1 << 6;          // default group
  public static final int GRP_PLUGIN = 1 << 7;
  public static final int GRP_GUI = 1 << 8;
  
  public static final int GRP_STATISTIC = 1 << 9;
  public static final int GRP_LIC = 1 << 10;
  public static final int GRP_MEM = 1 << 11;
  
  public static final int GRP_EX_INC = 1 << 14;
  
  
  
  public static final int TYPE_STRING = 1;
  public static final int TYPE_BOOLEAN = 2;   
  public static final int TYPE_INTEGER = 3;   
  public static final int TYPE_FILE = 4;   
  /**
   * The constructor rewrites this to TYPE_INTEGER with the color validator, so colors are held as
   * integer indices.
   */
  public static final int TYPE_COLOR = 5;   

    
  public static final int GRP_NO = 0;
  
  /**
   * All bits set, so any group matches; getProperties(int) treats it as a request for every name.
   */
  public static final int GRP_ANY = ~0;
  /**
   * Reset to empty arrays by initStatic.
   */
  public static int GRP_EX[] = new int[0];
  public static Command GRP_EX_CMD[] = new Command[0];
  
  /**
   * Indexes outside COLORS fall back to index 0; for example, 8 or -1 give COLORS[0].
   */
  public static int idx2color(int idx) {
    if ((idx < 0) || (idx >= COLORS.length)) {
      idx = 0;
    }
    return COLORS[idx];
  }
  
  /**
   * Eight names for the eight entries of COLORS, given to the color validator.
   */
  private static final String[] COLOR_NAMES = new String [] { "Magenta", "Rot", "Blau", "Grün", "Gelb", "Orange", "Schwarz", "Weiß"};
  
  private static final int[] COLORS = new int[] { 
                              -1594875664 /*0*/,
                              -1594876157 /*1*/,
                              -1610612496 /*2*/,
                              -1605632252 /*3*/,
                              -1594232829 /*4*/,
                              -165092 /*5*/,
                              0xff000000 /*6 */,
                              0xffffffff /*7 */}; 
  
  /**
   * Shared by every integer or color type info rather than created per instance.
   */
  private static PropertyValidatorInteger mIntegerValidator = new PropertyValidatorInteger();
  private static PropertyValidatorChoice mColorValidator = new PropertyValidatorChoice(COLOR_NAMES);
  
  public String mTitle;
  public int mGroupId;
  public int mType;
  /**
   * Bit mask of the FLAG_ constants.
   */
  public int mFlags;
  public String mInfo;
  /**
   * Package-private so PropertyManagerMe can call the listener after a changed value.
   */
  PropertyValidator mValidator;
  IPropertyListener mListener;

  
  public static final byte USED_GRP = 1;
  public static void initStatic() {
    GRP_EX = new int[0];
    GRP_EX_CMD = new Command[0];
  }
   
  public PropertyTypeInfo(int group_id, int type, int flags, String info, PropertyValidator property_validator, String title, IPropertyListener listener) {
    mGroupId = group_id;
    mType = type;
    mFlags = flags;
    mInfo = info;
    mTitle = title;
    mValidator = property_validator;
        
    // The color branch below runs after this default, so a color type gets mColorValidator even
    // when a validator was passed.
    if ((mValidator == null) && (mType == TYPE_INTEGER)) {
      mValidator = mIntegerValidator;
    }

    // colors are stored as integer indices into COLORS
    if (mType == TYPE_COLOR) {
      mType = TYPE_INTEGER;
      mValidator = mColorValidator;
    }
    
    mListener = listener;
  }
  public PropertyTypeInfo(int group_id, int type, int flags, String info, PropertyValidator property_validator) {
    this(group_id, type, flags, info, property_validator, (IPropertyListener) null);
  } 
  public PropertyTypeInfo(int group_id, int type, int flags, String info, PropertyValidator property_validator, IPropertyListener listener) {
    this(group_id, type, flags, info, property_validator, null, listener);
  } 
  /**
   * Same as the seven-argument form with title and listener in swapped positions; it delegates
   * with a null title and then sets it.
   */
  public PropertyTypeInfo(int group_id, int type, int flags, String info, PropertyValidator property_validator, IPropertyListener listener, String title) {
    this(group_id, type, flags, info, property_validator, null, listener);
    mTitle = title;
  } 
  public PropertyTypeInfo(int group_id, int type, int flags, String info, PropertyValidator property_validator, String title) {
    this(group_id, type, flags, info, property_validator, (IPropertyListener) null);
    mTitle = title;
  } 
  public PropertyTypeInfo(int group_id, int type, int flags, String info) {
    this(group_id, type, flags, info, null);
  }
  public PropertyTypeInfo(int group_id, int type, int flags) {
    this(group_id, type, flags, null);
  }
  /**
   * Used by PropertyManagerMe as the fallback for settings without type info: no group, plain
   * string, not editable.
   */
  public PropertyTypeInfo() {
    this(GRP_NO, TYPE_STRING, FLAG_NO_EDIT);
  }
  
  /**
   * Supplies the type names used in the errors thrown by PropertyManagerMe's typed getters.
   */
  public String getTypeString() {
    String s;
    switch (mType) {
      case TYPE_STRING:  s = "String"; break;
      case TYPE_BOOLEAN: s = "Boolean"; break;
      case TYPE_INTEGER: s = "Integer"; break;
      case TYPE_FILE:    s = "Filename"; break;
      case TYPE_COLOR:   s = "Color"; break;
      default: 		 s = "Unkown(" + mType + ")"; break;
    }
    return s;
  }
  
  public PropertyValidator getValidator() {
    return mValidator;
  }
  
  public boolean validate(String value) {
    // Without a validator any value is accepted, which is the case for types other than integer
    // and color when none was passed.
    return (mValidator == null) || mValidator.validateValue(value);
  }
  
  /**
   * Flags are distinct bits and may be combined in mFlags.
   */
  public final static int FLAG_HIDDEN = 1;
  public final static int FLAG_NO_DELETE = 2;
  public final static int FLAG_NO_EDIT = 4;
  public final static int FLAG_REQUIRES_RESTART = 8;

}
