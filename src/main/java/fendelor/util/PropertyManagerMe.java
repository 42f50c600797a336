/*
 * Keeps named string settings in an in-memory table and mirrors each one as a record "name@value"
 * in a record store. The constructor opens the store, loads every well-formed record into the
 * table and closes it again. Every later write opens the store, adds or overwrites the entry's
 * record, then closes it. Each entry may carry a PropertyTypeInfo, which the typed getters check,
 * getProperties uses for group filtering, and whose listener setProperty calls on changes.
 * getInstance lazily creates one shared manager over the store named "properties".
 */
package fendelor.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;

public class PropertyManagerMe {
  
  /**
   * Splits the name from the value in stored records; loading expects exactly two parts per
   * record.
   */
  static final char mSeperator = '@';
  private static PropertyManagerMe mInstance = null;
  public static String mCache_Info_pane_line_1 = null;
  public static String mCache_Info_pane_line_2 = null;
  
  /**
   * Listener that shows an info alert titled with the property name, saying that the change
   * requires a restart.
   */
  public final static IPropertyListener EXIT_REQUESTED = new IPropertyListener() {
    public void propertyChanged(String name) throws Exception {
      AlertBox.showInfoExit(
      name,
      "Diese Änderung erfordert einen Neustart!",
      GuiMaster.getLayerCanvasDisplay(),
      true,
      true);
    }
  };
  
  /**
   * Maps each property name to its PropertyEntry, which holds the value, record id and type info.
   */
  private Hashtable mProperties = new MyHashtableKeepOrder();
  private String mRecordStoreName = null;
  /**
   * Returned by getPropertyTypeInfo for names without type info: group GRP_NO, type string, not
   * editable.
   */
  public PropertyTypeInfo mDefaultTypeInfo = new PropertyTypeInfo();
  private String mTitel;
  
  public PropertyManagerMe(String titel, String name) throws Exception {
    mTitel = titel;
    mRecordStoreName = name;
    // The store is closed in finally so a failed load does not leave it open; the error is
    // rethrown.
    RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
    try {
      loadFromRecordStore(rs);
    } catch (Exception e) {
      throw e;
    } finally {
      rs.closeRecordStore();
    }  
  }

  private void onSetProperty(String name, String value) {
  }
  
  /**
   * If construction throws, mInstance stays null and the next call tries again.
   */
  public static PropertyManagerMe getInstance() throws Exception {
    if (mInstance == null) {
      mInstance = new PropertyManagerMe(
	"Einstellungen",
        "properties");
    }
     
    return mInstance;
  }

  public String getTitel() {
    return mTitel;
  }
  
  private PropertyEntry getPropertyEntry(String name) throws Exception {
    PropertyEntry ret = (PropertyEntry) mProperties.get(name);
    return ret;
  }

  public String getProperty(String name) throws Exception {
    PropertyEntry ret = getPropertyEntry(name);
    
    return (ret != null) ? ret.mValue : null;
  }

  /**
   * Returns 0 for unknown names and for values that do not parse; throws only when type info
   * exists and is not integer.
   */
  public int getPropertyInt(String name) throws Exception {
    PropertyEntry ret = getPropertyEntry(name);
    int i = 0;
    if (ret != null) {
      if (ret.mTypeInfo != null) {       
        if (ret.mTypeInfo.mType != PropertyTypeInfo.TYPE_INTEGER) {
	  throw new Exception("getPropertyInt(\"" + name + "\") - Invalid type, Integer expected, found: " + ret.mTypeInfo.getTypeString());
	}
      }
      if (ret.equals("") == false) {
	try {       
	  i = Integer.parseInt(ret.mValue);
	} catch (Exception e) {}
      }
    }
    
    return i;
  }
  
  
  /**
   * The type check is against TYPE_INTEGER because PropertyTypeInfo turns TYPE_COLOR into
   * TYPE_INTEGER. The value is a color index: "3" gives idx2color(3), unparseable, empty or
   * missing values give idx2color(0), and an out-of-range index such as "12" is also mapped to
   * index 0 by idx2color.
   */
  public int getPropertyColor(String name) throws Exception {
    PropertyEntry ret = getPropertyEntry(name);
    int color;
    if (ret != null) {
      if (ret.mTypeInfo != null) {       
        if (ret.mTypeInfo.mType != PropertyTypeInfo.TYPE_INTEGER) {
	  throw new Exception("getPropertyColor(\"" + name + "\") - Invalid type, Color expected, found: " + ret.mTypeInfo.getTypeString());
	}
      }
      if ((ret != null) && (ret.mValue.equals("") == false)) {
	try {
	  int idx = Integer.parseInt(ret.mValue);
	  color = PropertyTypeInfo.idx2color(idx);
        } catch (Exception e) {
	  color = PropertyTypeInfo.idx2color(0);
	}
	
      } else {       
        color = PropertyTypeInfo.idx2color(0);
      }
    } else {	  
      color = PropertyTypeInfo.idx2color(0);
    }
    
    return color;
  }
  
  public boolean getPropertyBool(String name) throws Exception {
    PropertyEntry ret = getPropertyEntry(name);
    boolean result;
    if (ret != null) {
      if (ret.mTypeInfo != null) {       
        if (ret.mTypeInfo.mType != PropertyTypeInfo.TYPE_BOOLEAN) {
	  throw new Exception("getPropertyBool(\"" + name + "\") - Invalid type, Boolean expected, found: " + ret.mTypeInfo.getTypeString());
	}
      }
      // Only the exact string "true" counts as true; unknown names give false.
      result = ret.mValue.equals("true");
    } else {
      result = false;
    }
    
    return result;
  }
  
  
  public void setProperty(String name, String value) throws Exception {
    // Passes changed = true, so a listener on the entry is notified.
    setProperty(name, value, true);
  }
  
  
  /**
   * Writes through to the store at once, storing the bytes of name@value in the platform default
   * encoding. A new name gets a record and an entry without type info, so no listener runs. For an
   * existing entry the record is written first and the value updated, then its listener runs only
   * if changed is true.
   */
  synchronized public void setProperty(String name, String value, boolean changed) throws Exception {
    String str_to_store = name + mSeperator + value;
    byte[] data_to_store = str_to_store.getBytes();
    
    PropertyEntry ret = (PropertyEntry) mProperties.get(name); 
    
    RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
    try {
      if (ret != null) {
        // A negative record id marks an entry not yet stored; the new record id is kept so later
        // writes overwrite the same record.
        if (ret.mRecordId >= 0) {
          rs.setRecord(ret.mRecordId, data_to_store, 0, data_to_store.length);
        } else {
          ret.mRecordId = rs.addRecord(data_to_store, 0, data_to_store.length);
        }
	ret.mValue = value;
	// The listener runs before the store is closed; an exception it throws still passes through
	// finally and reaches the caller.
	if ((ret.mTypeInfo != null) && (ret.mTypeInfo.mListener != null) && changed) {
	  ret.mTypeInfo.mListener.propertyChanged(name);
	}
      } else {
        int record_id = rs.addRecord(data_to_store, 0, data_to_store.length);
        mProperties.put(name, new PropertyEntry(value, record_id));
      }
      
    } catch (Exception e) {
     throw e;
    } finally {
      rs.closeRecordStore();
    }
  }
  
  
  
  /**
   * For a known name only the type info is replaced and default_value is ignored. For a new name
   * the entry is created first, so the following setProperty takes its existing-entry branch, and
   * changed = false keeps the listener from firing for the default.
   */
  public void setPropertyTypeInfo(String name, String default_value, PropertyTypeInfo type_info) throws Exception {
    PropertyEntry ret = (PropertyEntry) mProperties.get(name);
    if (ret != null) {
      ret.mTypeInfo = type_info;
    } else {
      mProperties.put(name, new PropertyEntry(type_info));
      PropertyEntry ret1 = (PropertyEntry) mProperties.get(name);
      ret1.mTypeInfo =  type_info;
      if (default_value != null) {
        setProperty(name, default_value, false);
      }
    }
  }
  
  public PropertyTypeInfo getPropertyTypeInfo(String name) {
    PropertyEntry ret = (PropertyEntry) mProperties.get(name); 
    // Never returns null: unknown names and entries without type info get mDefaultTypeInfo.
    return ((ret != null) && (ret.mTypeInfo != null)) ? ret.mTypeInfo : mDefaultTypeInfo;
  }
  
  public Enumeration getProperties() {
    return mProperties.keys();
  }
  
  /**
   * group_id is a bit mask, and a name matches when its group shares any bit with it. Names that
   * fall back to mDefaultTypeInfo have group 0, so they only appear for GRP_ANY, which returns
   * every key directly. A failure on one name is logged and the remaining names are still checked.
   */
  public Enumeration getProperties(int group_id) {
    Enumeration results;
    if (group_id == PropertyTypeInfo.GRP_ANY) {
      results = getProperties();
    } else {
      Vector ret = new Vector();
      Enumeration property_names = getProperties();
      while (property_names.hasMoreElements()) {
        try {
	  String property_name = (String) property_names.nextElement();
          PropertyTypeInfo type_info = getPropertyTypeInfo(property_name);
          
	  if ((type_info != null) && ((type_info.mGroupId & group_id) != 0)) {
	    ret.addElement(property_name);
	  }
        } catch (Exception e) {
	  Log.logErrorNoUi("PropertyManager.getProperties() " + e);
	}
      }
      results = ret.elements();
    }
    return results;             
  }
  
  private synchronized void loadFromRecordStore(RecordStore store) throws Exception {
    mProperties.clear();
    // keepUpdated = true lets the enumeration follow the deletions made inside the loop.
    RecordEnumeration re = store.enumerateRecords(null, null, true);
    while (re.hasNextElement()) {
      int id = re.nextRecordId();
      byte[] data = store.getRecord(id);
      String[] elems = StringHelper.split2(new String(data), mSeperator);  
      // A record that does not split into two parts is deleted, and loading goes on with the
      // records after it.
      if (elems.length != 2) {
        Log.logErrorNoUi("PropertyManagerMe - parser error, length:" + elems.length);
        store.deleteRecord(id);
        continue;
      }
      
      mProperties.put(elems[0], new PropertyEntry(elems[1], id));
      onSetProperty(elems[0], elems[1]);
    }
  }
}
