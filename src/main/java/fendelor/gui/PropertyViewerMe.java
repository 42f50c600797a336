/*
 * Shows the application's settings as a list of property groups and, when a group is chosen, a
 * form whose items edit each visible property of that group in place. Choosing a list entry looks
 * up its group id in the index/id pairs built by initPropertyType; fill then asks
 * PropertyManagerMe for that group's property names and turns each into a choice, boolean or text
 * item. Every item edit goes through onPropertyChanged before it is written to the manager, so the
 * viewer can tell whether a setting that needs a restart really changed; hide then asks about a
 * restart, returns to the layer canvas and fires a one-shot hide callback. Other code can add
 * extra group entries or callback commands through addMenuItem, and these live in static arrays
 * shared by all instances. initPropertyManager must run before a group is shown, since fill reads
 * from mPropertyManager.
 */
package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import onyx.services.ServiceManager;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMenu;
import fendelor.apps.common.IMenuCallback;
import fendelor.lang.StringTable;
import fendelor.license.LicenseManager;
import fendelor.util.BuildInfo;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.ProfileStorage;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;

public class PropertyViewerMe extends List implements ItemStateListener,IMenu,
                                          CommandListener
  {
  public static final int  AUTO_CONST_7 = 1561385162;
  private static final Command CMD_BACK         = GuiMaster.BACK_CMD;    
  /**
   * Reset and Information are item commands that myPropertyBase.addCommands puts on individual
   * form items; Edit is added only by myStringValue.
   */
  private static final Command CMD_RESET        = new Command ("Reset",Command.ITEM,2);    
  private static final Command CMD_INFO         = new Command ("Information",Command.ITEM,3);    
  private static final Command CMD_EDIT         = new Command ("Edit",Command.ITEM,4);
  /**
   * Compared against the command the value dialog in myStringValue reports; only this command
   * leads to the entered value being stored.
   */
  private static final Command CMD_OK           = new Command ("Ok",Command.OK,14);    
  private static final Command CMD_PROFIL_SAVE  = new Command ("Profil speichern",Command.SCREEN,15);
  private static final Command CMD_PROFIL_LOAD  = new Command ("Profil laden",Command.SCREEN,16);
  /**
   * Select command of the list: activating an entry arrives in commandAction as this command
   * rather than as List.SELECT_COMMAND.
   */
  private static final Command CMD_SEL          = new Command ("Auswahl",Command.OK,17);        
  private static final Command CMD_ABOUT        = new Command ("Über ape@map",Command.SCREEN,999);
  private static final Command CMD_SEND_LOG     = new Command ("Fehlerdatei senden",Command.SCREEN,1000);
  /**
   * Callback commands added through addMenuItem. The array is static, so every instance shares it
   * until initStatic clears it, and priorities run from 99 upward in order of addition.
   */
  private static Command[] mExCommads = null;
  /**
   * Number of mExCommads last added to this list; when it differs from the array length,
   * initPropertyType adds them all again.
   */
  private int                mExCommadsSize;  
  private IMenuCallback         mHideCallback;
  private Object                mHideCallbackContext;
  /**
   * Set by onPropertyChanged when a restart-flagged property gets a different value, and kept
   * until hide has shown the restart prompt.
   */
  private boolean           mPropertyRequiringRestatChanged = false;
  private PropertyManagerMe mPropertyManager = null;
  /**
   * Group shown last by fill, used to refill the form after a reset.
   */
  private int                mLastGroupId    = -1;
  /**
   * Pairs of list index and group id: each even slot holds the index that append returned, and the
   * following odd slot holds the group shown for it; 32 slots give room for 16 entries, 11 of them
   * fixed.
   */
  private int[]              mIdMapping     = new int [32];
  private Form               mPropertyForm  = null;
  /**
   * False when a group was opened through show with showList false; Back on the form then closes
   * the whole viewer instead of returning to the list. commandAction sets it back to true after
   * each command.
   */
  private boolean            mShowList      = true;
  /**
   * Builds the group list and the single form that is reused for every group; the send-log command
   * is offered only when the service manager provides a mail service.
   */
  public  PropertyViewerMe ()
    {
    super ("Einstellungen",List.IMPLICIT);            
    addCommand (CMD_BACK);
    addCommand (CMD_ABOUT);
    addCommand (CMD_PROFIL_SAVE);
    addCommand (CMD_PROFIL_LOAD);
    if (ServiceManager.me().getMailService() != null)
      addCommand (CMD_SEND_LOG);
    setSelectCommand (CMD_SEL);    
    setCommandListener (this);
    initPropertyType ();
    mPropertyForm = new Form ("Allgemein");
    mPropertyForm.addCommand (CMD_BACK);
    mPropertyForm.setItemStateListener (this);
    mPropertyForm.setCommandListener (this);
    }
  /**
   * hide calls the callback once and then clears it, so it must be set again before each display
   * whose closing should be reported.
   */
  public void setHideCallback (IMenuCallback callback,Object callback_context)
    {
    mHideCallback = callback;
    mHideCallbackContext = callback_context;
    }
  public void invokeMenuItem (Object item) {}
  /**
   * Sets the restart flag when the property's type info has FLAG_REQUIRES_RESTART and new_value
   * differs from the value the manager still holds, so callers must call this before setProperty;
   * afterwards the two values would already match. A null value, missing type info or any
   * exception leaves the flag unchanged.
   */
  private void onPropertyChanged (String prop_name,String new_value)
    {
    try
      {
      PropertyTypeInfo type_info =  PropertyManagerMe.getInstance().getPropertyTypeInfo (prop_name);
      if ((new_value != null) && (type_info != null) && ((type_info.mFlags & PropertyTypeInfo.FLAG_REQUIRES_RESTART) != 0))
        {
        if (!new_value.equals(mPropertyManager.getProperty (prop_name)))
          mPropertyRequiringRestatChanged = true;
        }
      }    
    catch (Exception e)
      {}      
    }
  /**
   * Drops the shared callback commands, so instances that build their commands later start without
   * them.
   */
  public static void initStatic ()
    {
    mExCommads = null;
    }
  public void addMenuItem (Object obj) {}
  public boolean contains (Object obj) { return false; }  
  /**
   * Without a callback this adds a new group entry and returns its group id as an Integer; with
   * one it adds a CommandForCallback and returns the command itself. Example: the third callback
   * added gets priority 99+2 = 101. In both cases initPropertyType runs, so the list shows the
   * addition at once.
   */
  public Object addMenuItem (String name_mc,String icon_name,IMenuCallback callback,Object context)
    {
    Object o;
    if (callback == null)
      o = new Integer (addGrpItem (name_mc,icon_name));
    else
      {
      CommandForCallback callback1;
      if (mExCommads == null)
        {
        callback1 = new CommandForCallback (name_mc,Command.SCREEN,99,callback,context);
        o = callback1;
        mExCommads = new Command[] {callback1};
        }
      else
        {
        callback1 = new CommandForCallback (name_mc,Command.SCREEN,99+mExCommads.length,callback,context);
        o = callback1;
        // The array grows by copying into one that is longer by one, and existing commands keep
        // their order and priority.
        Command[] ex = new Command [mExCommads.length+1];
        for (int i=0;i < mExCommads.length;i++)
          ex[i] = mExCommads[i];
        ex[mExCommads.length] = callback1;
        mExCommads = ex;
        }
      initPropertyType ();
      }
    return o;
    }  
  /**
   * Entries can't be taken out; every call throws.
   */
  public boolean removeMenuItem (Object obj)
    {    
    throw new IllegalArgumentException ("Not implemented!");
    }  
  public void updateItems ()
    {
    }
  /**
   * Adds an extra group to the static PropertyTypeInfo arrays and returns its id. The first gets
   * GRP_EX_INC and each later one twice the last id, giving a, 2a, 4a and so on. The command
   * stored beside it only carries data: its label becomes the list text and its long label the
   * icon file name that initPropertyType reads.
   */
  private int addGrpItem (String name,String icon_name)
    {
    int id;
    if (PropertyTypeInfo.GRP_EX.length == 0)
      {
      PropertyTypeInfo.GRP_EX = new int[] {PropertyTypeInfo.GRP_EX_INC};
      PropertyTypeInfo.GRP_EX_CMD = new Command[] {new Command (name,icon_name,Command.SCREEN,199)};
      id = PropertyTypeInfo.GRP_EX[0];
      initPropertyType ();
      }
    else
      {
      id = PropertyTypeInfo.GRP_EX[PropertyTypeInfo.GRP_EX.length-1] *2;
      int[] gex = new int [PropertyTypeInfo.GRP_EX.length+1];
      gex[PropertyTypeInfo.GRP_EX.length] = id;
      int i;
      for (i=0;i < PropertyTypeInfo.GRP_EX.length;i++)
        gex[i] = PropertyTypeInfo.GRP_EX[i];
      PropertyTypeInfo.GRP_EX = gex; // Neues gesetzt
      Command[] cex = new Command [gex.length];
      // Priority grows with the array length, e.g. 2+199 = 201 for the second extra group; the new
      // command goes into the last slot and the older ones are copied in front of it.
      cex[PropertyTypeInfo.GRP_EX_CMD.length] = new Command (name,icon_name,Command.SCREEN,cex.length+199);
      for (i=0;i < PropertyTypeInfo.GRP_EX_CMD.length;i++)
        cex[i] = PropertyTypeInfo.GRP_EX_CMD[i];
      PropertyTypeInfo.GRP_EX_CMD = cex;
      initPropertyType ();
      }
    return id;
    }
  /**
   * Must run before show or fill, which read from mPropertyManager; it passes on whatever
   * PropertyManagerMe.getInstance throws.
   */
  public void initPropertyManager () throws Exception
    {    
    mPropertyManager = PropertyManagerMe.getInstance(); 
    initPropertyType ();
    }
  /**
   * Rebuilds the list only when it has fewer entries than the 11 fixed groups plus the extra
   * groups that have a command, so repeated calls leave a complete list alone. Example: with two
   * extra groups the list is rebuilt while it holds fewer than 13 entries. It then adds the shared
   * callback commands if their count changed.
   */
  public void initPropertyType ()
    {
    int cmdSize = 10;
    int isize = 11;
    if (mExCommads != null)
      cmdSize += mExCommads.length;
    for (int i=0;i < PropertyTypeInfo.GRP_EX_CMD.length;i++)
      {
      if (PropertyTypeInfo.GRP_EX_CMD[i] != null)
        {
        cmdSize++;
        isize++;
        }
      }      
    // Clearing and re-appending keeps the index/id pairs in step with the list; p advances by two
    // slots per entry.
    if (size() < isize)
      {
      deleteAll ();
      int p = 0;        
      mIdMapping[p] = append ("Lizenzen",Icons.getDialogIcon("lic.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_LIC;
      p += 2;        
      mIdMapping[p] = append ("Karten",Icons.getDialogIcon("l_map.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_MAP;
      p += 2;        
      mIdMapping[p] = append ("Track",Icons.getDialogIcon("track.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_TRACK;        
      p += 2;        
      mIdMapping[p] = append ("Wegpunkte",Icons.getDialogIcon("wp.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_WAYPOINT;        
      p += 2;        
      mIdMapping[p] = append ("GPS",Icons.getDialogIcon("gps.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_GPS;        
      p += 2;        
      mIdMapping[p] = append ("Apemap Verzeichnis",Icons.getDialogIcon("directory.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_MEM;        
      p += 2;        
      mIdMapping[p] = append ("Kommunikation",Icons.getDialogIcon("ae_nms.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_COM;        
      p += 2;        
      mIdMapping[p] = append ("Anzeige",Icons.getDialogIcon("display.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_GUI;        
      p += 2;        
      mIdMapping[p] = append ("Statistik",Icons.getDialogIcon("e_stat.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_STATISTIC;        
      p += 2;        
      mIdMapping[p] = append ("Alle Einstellungen",Icons.getDialogIcon("file.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_ANY;        
      p += 2;
      mIdMapping[p] = append ("Plugins",Icons.getDialogIcon("up.png"));          
      mIdMapping[p+1] = PropertyTypeInfo.GRP_PLUGIN;
      p += 2;
      
      // Extra groups follow the fixed ones, from slot 22 on; a group without a command is skipped
      // and takes no slot.
      int j = p;
      for (int i=0;i < PropertyTypeInfo.GRP_EX.length;i++)
        if (PropertyTypeInfo.GRP_EX_CMD[i] != null)
          {
          String name = PropertyTypeInfo.GRP_EX_CMD[i].getLabel();
          String iconName = PropertyTypeInfo.GRP_EX_CMD[i].getLongLabel();
          // A command built without a long label falls back to the same icon as the Plugins entry.
          if (iconName == null)
            iconName =  "up.png";
          mIdMapping[j] = append (name,Icons.getDialogIcon(iconName));
          mIdMapping[j+1] = PropertyTypeInfo.GRP_EX[i];
          j += 2;
          }
      }
    // Adding every command again does no harm to those already present, because addCommand ignores
    // a command the screen already has; the count then records what this list holds.
    if (mExCommads != null)
      if (mExCommadsSize != mExCommads.length)
        {
        mExCommadsSize = 0;
        for (int i=0;i < mExCommads.length;i++)
          {
          addCommand (mExCommads[i]);
          mExCommadsSize++;
          }
        }
    }
  
    
  /**
   * Serves both the list and the group form, which share this listener; dis tells which of them
   * sent the command.
   */
  public void commandAction (javax.microedition.lcdui.Command c,Displayable dis)
    {
    if (c == CMD_SEL)
      {
      // Finds the pair whose even slot equals the selected index. The license group opens its own
      // dialog, and every other group opens the form titled with the entry's text.
      int idx = getSelectedIndex();
      for (int i=0;i < mIdMapping.length;i+= 2)
        if (mIdMapping[i] == idx)
          {
          if (mIdMapping[i+1] == PropertyTypeInfo.GRP_LIC)
            {
            LicenseManager.me().showLicDialog();
            break;
            }
          show (mIdMapping[i+1],true,getString (idx));
          break;
          }
      }
    else if (c == CMD_BACK)
      { 
      // On the form, Back returns to the list unless the form was opened without it; on the list
      // it leaves the viewer through hide.
      if ((dis != this) && mShowList)        
        showDisplayable();        
      else
        hide ();
      }
    else if (c == CMD_ABOUT)
      BuildInfo.about();
    else if (c == CMD_SEND_LOG)
      Log.sendLogContentViaMail();
    else if (c == CMD_PROFIL_SAVE)
      {
      // The file name is built in the app directory as profile.txt; init does the file work and
      // show reports success when mErr is null and logs it otherwise.
      Executor.exec (new fendelor.util.UITask ()
        {
        String file_name;
        public void init () throws Exception
          {
          file_name = StringHelper.ensureSlashAtTheEnd (Application.getInstance().getDirectory("app")) + "profile.txt";
          ProfileStorage.store (file_name,3);
          }
        public void show ()
          {            
          if (mErr == null)
            AlertBox.showInfo("Profil erfolgreich gespeichert unter:",file_name);
          else
            Log.logError ("0143 Profil speichern fehlgeschlagen!",mErr);
          }
        });
      }
    else if (c == CMD_PROFIL_LOAD)
      {
      // Reads back the same profile.txt that the save command writes.
      Executor.exec (new fendelor.util.UITask ()
        {
        String file_name;
        public void init () throws Exception
          {
          file_name = StringHelper.ensureSlashAtTheEnd (Application.getInstance().getDirectory("app")) + "profile.txt";
          ProfileStorage.load (file_name);
          }
        public void show ()
          {            
          if (mErr == null)
            AlertBox.showInfo("Profil erfolgreich geladen von:",file_name);
          else
            Log.logError ("0143 Profil speichern fehlgeschlagen!",mErr);
          }
        });
      }
    else if (c instanceof CommandForCallback)
      {
      // The viewer is hidden before the callback runs, so the display switch and the hide callback
      // both happen before the callback's own work.
      CommandForCallback cmd = (CommandForCallback)c;
      hide ();
      cmd.mCallback.onMenuItemSelected (cmd.mCallbackContext);
      }          
    // Runs after every command, handled or not, so the next form opened from the list returns to
    // it.
    mShowList = true;
    }
  public void showDisplayable ()
    {
    GuiMaster.getDefaultDisplay().setCurrent (this);
    }
  public void show (int group_id)
    {
    show (group_id,true,null);
    }
  /**
   * Refills the shared form for group_id and shows it; a null title keeps the form's previous
   * title, which starts as Allgemein.
   */
  public void show (int group_id,boolean showList,String title)
    {
    mShowList = showList;
    if (title != null)
      mPropertyForm.setTitle (title);
    fill (mPropertyManager,group_id);
    GuiMaster.getDefaultDisplay().setCurrent (mPropertyForm);
    }
  /**
   * When a restart-flagged setting changed, shows the restart prompt instead of switching
   * directly, and clears the flag so the question is asked only once. The hide callback runs after
   * the display switch and is then cleared.
   */
  public void hide () 
    {
    if (mPropertyRequiringRestatChanged)
      {
      AlertBox.showInfoExit ("Diese Änderung erfordert einen Neustart!","Die von dir geänderten Einstellungen werden erst wirksam, wenn ape@map neu gestartet wird.\n\n"+
                             "ape@map jetzt beenden?",
                             getBackDisplayable(),true,true);
      mPropertyRequiringRestatChanged = false;
      }
    else
      GuiMaster.getDefaultDisplay().setCurrent (getBackDisplayable());
    if (mHideCallback != null)
      {
      mHideCallback.onMenuItemSelected (mHideCallbackContext);
      setHideCallback (null,null);
      }
    }
  public Displayable getBackDisplayable ()
    {
    return GuiMaster.getLayerCanvasDisplay();
    }
  /**
   * Errors are caught and logged without UI for each property, so one bad property does not keep
   * the rest of the group from showing. Properties flagged hidden, and those whose type info is
   * the manager's mDefaultTypeInfo object, are left out.
   */
  private void fill (PropertyManagerMe property_manager,int group_id)
    { 
    mLastGroupId = group_id;
    initPropertyType ();
    mPropertyForm.deleteAll();
    Enumeration property_names = property_manager.getProperties(group_id);
    while (property_names.hasMoreElements() == true)
      {   
      String property_name = (String)property_names.nextElement();
      try
         {
         PropertyTypeInfo type_info = property_manager.getPropertyTypeInfo(property_name);
         String value = property_manager.getProperty(property_name);
         boolean hidden = (type_info.mFlags & PropertyTypeInfo.FLAG_HIDDEN) != 0;
         if (type_info == property_manager.mDefaultTypeInfo)
           hidden = true;
         if (!hidden)
           addProperty (type_info,property_name,value);         
        }
      catch (Exception e)
        {
        Log.logErrorNoUi ("Loading property \""+property_name+"\" failed!",e);
        }
      }
    }
  /**
   * Asks for confirmation, then resets the property by storing an empty string and refills the
   * form from mLastGroupId. Answering no returns to the group list, not to the form.
   */
  void removeProperty (final PropertyManagerMe prop_mgr,final String prop_name)
    {
    final PropertyViewerMe me = this;  
    AlertBox.showYesNo (prop_name,"Willst du diese Eigenschaft wirklich zurücksetzen??",new CommandListener ()
      {
      public void commandAction (javax.microedition.lcdui.Command c,Displayable d)
        {
        if (c == AlertBox.YES)
          {
          Executor.exec (new UITask ()
            {
            public void init () throws Exception
              {
              // Called before setProperty so the comparison still sees the old value; resetting a
              // restart-flagged property that is already empty does not set the flag.
              onPropertyChanged (prop_name,"");
              prop_mgr.setProperty(prop_name,"");
              }
            public void show ()
              {            
              if (mErr == null)
                me.show (mLastGroupId);
              else
                Log.logError ("0046 Removing property @ failed!",mErr);
              }
            });
          }
        else
          GuiMaster.getDefaultDisplay().setCurrent (me);
        }
      });
    }
  /**
   * Item edits on the form arrive here, and each editable item type implements IItemChanged to
   * store its own value.
   */
  public void itemStateChanged (Item item)
    {
    if (item instanceof IItemChanged)
      ((IItemChanged)item).changed ();
    }
  /**
   * Builds one form item for a property, and a null value adds nothing. A choice validator takes
   * precedence over the declared type, an editable boolean becomes a true/false popup, and a
   * non-editable boolean becomes a text field with the localized word for its value; every other
   * type, integers included, uses a text field.
   */
  private void addProperty (PropertyTypeInfo type_info,String property_name,String value)
    {
    if (value != null)
      {
      String name = property_name;      
      if ((type_info != null) && (type_info.mTitle != null))
        name = type_info.mTitle;
      
      if ((type_info.getValidator() != null) && (type_info.getValidator() instanceof PropertyValidatorChoice))
        mPropertyForm.append (new myChoiceValue(type_info,property_name,name,value));  
      else
        switch (type_info.mType)
          {
          case PropertyTypeInfo.TYPE_STRING:
            mPropertyForm.append (new myStringValue (type_info,property_name,name,value));
            break;
          case PropertyTypeInfo.TYPE_BOOLEAN:
            if ((type_info.mFlags & PropertyTypeInfo.FLAG_NO_EDIT) == 0)
              mPropertyForm.append (new myBooleanValue (type_info,property_name,name,value));
            else                
              if (value.equals("true"))
                mPropertyForm.append (new myStringValue (type_info,property_name,name,StringTable.mBooleanChoices[0]));
              else
                mPropertyForm.append (new myStringValue (type_info,property_name,name,StringTable.mBooleanChoices[1]));
            break;
          case PropertyTypeInfo.TYPE_INTEGER:
            mPropertyForm.append (new myStringValue (type_info,property_name,name,value));
            break;
          default:
            mPropertyForm.append (new myStringValue (type_info,property_name,name,value));
            break;
          }
      }
    }
  /**
   * Implemented by form items that write their new state to the property manager when the form
   * reports a change.
   */
  public interface IItemChanged
    {
    void changed ();
    }
  /**
   * Popup of the validator's allowed values, with the current value preselected through value2idx;
   * it gets no Reset command.
   */
  class myChoiceValue extends javax.microedition.lcdui.ChoiceGroup implements ItemCommandListener,IItemChanged
    {
    PropertyValidatorChoice mValidator;
    myPropertyBase mBase;  
    myChoiceValue (PropertyTypeInfo type_info,String property_name,String name,String value)
      {
      super(name,ChoiceGroup.POPUP,((PropertyValidatorChoice)type_info.getValidator()).getAllowedValues(),null);      
      mValidator = (PropertyValidatorChoice)type_info.getValidator();
      mBase = new myPropertyBase (type_info,property_name,name,value);
      int selected_idx = mValidator.value2idx (value);
      setSelectedIndex (selected_idx,true);
      setItemCommandListener (this);
      mBase.addCommands(this,true);
      }
    public void commandAction (javax.microedition.lcdui.Command c,Item item)
      {
      mBase.processCommand (c,item);
      }
    /**
     * Integer properties store the chosen position and other types store the chosen text. Example:
     * picking the third entry stores "2" for an integer property.
     */
    public void changed ()
      {
      int    selected_idx = getSelectedIndex();
      String value;
      if (mBase.mTypeInfo.mType == PropertyTypeInfo.TYPE_INTEGER)
        value = ""+selected_idx;
      else      
        value = mValidator.getAllowedValues()[selected_idx];      
      try
        {
        onPropertyChanged (mBase.mPropertyName,value);
        mPropertyManager.setProperty (mBase.mPropertyName,value);        
        }
      catch (Exception e)
        {
        Log.logError ("0048 Setting property \"@\" to value \"@\" failed!\nError: @",new String[] {mBase.mPropertyName,value},e);
        }        
      }      
    }
  /**
   * Two-entry popup whose first entry stands for "true" and second for "false", the same order
   * addProperty uses for StringTable.mBooleanChoices.
   */
  class myBooleanValue extends ChoiceGroup implements ItemCommandListener,IItemChanged
    { 
    myPropertyBase mBase;
    myBooleanValue (PropertyTypeInfo type_info,String property_name,String name,String value)
      {
      super(name,ChoiceGroup.POPUP,StringTable.mBooleanChoices,null);
      mBase = new myPropertyBase (type_info,property_name,name,value);
      boolean is_true = value.equals("true");
      if (is_true)
        setSelectedIndex (0,true);
      else
        setSelectedIndex (1,true);
      setItemCommandListener (this);
      mBase.addCommands(this,true);
      }
    public void commandAction (javax.microedition.lcdui.Command c,Item item)
      {
      mBase.processCommand (c,item);
      }
    public void changed ()
      {
      String value;      
      if (getSelectedIndex() == 0)
        value = "true";
      else
        value = "false";
      try
        {
        onPropertyChanged (mBase.mPropertyName,value);
        mPropertyManager.setProperty (mBase.mPropertyName,value);
        }
      catch (Exception e)
        {
        Log.logError ("0048 Setting property \"@\" to value \"@\" failed!\nError: @",new String[] {mBase.mPropertyName,value},e);
        }       
      }
    } 
  /**
   * Text field of up to 999 characters; integer properties get their own input constraints, and
   * Edit opens a dialog for a new value. Both paths store a value only after the type info
   * validates it.
   */
  class myStringValue extends TextField implements ItemCommandListener,IItemChanged
    {
    myPropertyBase mBase;
    myStringValue (PropertyTypeInfo type_info,String property_name,String name,String value)
      {
      super(name,value,999,(type_info.mFlags & PropertyTypeInfo.FLAG_NO_EDIT) != 0 ? 0 : 1);
      mBase = new myPropertyBase (type_info,property_name,name,value);
      setItemCommandListener (this);
      if (type_info != null)
        {
        if (type_info.mType == PropertyTypeInfo.TYPE_INTEGER)
          setConstraints (12290);
        }
      addCommand (CMD_EDIT);
      mBase.addCommands(this,false);
      }
    public void commandAction (javax.microedition.lcdui.Command c,Item item)
      {
      // processCommand handles Reset and Information; only commands it does not handle reach the
      // Edit case.
      if (mBase.processCommand (c,item) == true)
        return;
      if (c == CMD_EDIT)
        if (mBase.mTypeInfo.mType != PropertyTypeInfo.TYPE_FILE)
          {
          int max_len = 128;
          int constraints = 1;
          if (mBase.mTypeInfo != null)
            if (mBase.mTypeInfo.mType == PropertyTypeInfo.TYPE_INTEGER)
              constraints = 4098;
          // The dialog starts with the field's current text and allows up to 128 characters, and
          // integer properties get their own constraints.
          MyGetValueDialog dlg = new MyGetValueDialog ("Neuer Wert","Name",getString(),max_len,constraints)
            {
            public void commandAction (javax.microedition.lcdui.Command c,Displayable d)
              {
              MyGetValueDialog  v = (MyGetValueDialog)d;
              // Every dialog command first returns to the form. Only OK with a result then
              // validates and stores the value on a separate thread, whose name is the failure
              // message for this property, and a value that fails validation is dropped without
              // notice.
              GuiMaster.getDefaultDisplay().setCurrent (mPropertyForm);
              final String new_value = v.getResult ();              
              if ((c == CMD_OK) && (new_value != null))
                new ThreadLight (StringHelper.replaceVariables("0047 Edit Property \"@\" failed!",new String[] {myStringValue.this.mBase.mPropertyName}))
                  {
                  public void runProtected () throws Exception
                    {
                    if (myStringValue.this.mBase.mTypeInfo != null)
                      if (myStringValue.this.mBase.mTypeInfo.validate (new_value) == true)
                        {
                        myStringValue.this.setString (new_value);
                        onPropertyChanged (myStringValue.this.mBase.mPropertyName,new_value);
                        mPropertyManager.setProperty (myStringValue.this.mBase.mPropertyName,new_value);
                        }
                    }
                  }.start();
              }
            };
          dlg.showDisplayable ();
          }
      }  
    /**
     * Runs on each text change. Empty text is never stored, so clearing the field does not reset
     * the property; text that fails validation is not stored either, but the field still shows it.
     */
    public void changed ()
      {      
      new ThreadLight (StringHelper.replaceVariables("0047 Edit Property \"@\" failed!",new String[] {mBase.mPropertyName}))
        {
        public void runProtected () throws Exception
          {
          String new_value = myStringValue.this.getString ();          
          if (mBase.mTypeInfo != null)
            {
            if (new_value.length() > 0)// Nur Wenn nicht leer!
              if (mBase.mTypeInfo.validate (new_value) == true)
                {                
                onPropertyChanged (mBase.mPropertyName,new_value);
                mPropertyManager.setProperty (mBase.mPropertyName,new_value);
                }
            }
          }
        }.start();
      }
    }  
  /**
   * State and command handling that the three item types share by holding an instance, since each
   * already extends a different LCDUI class.
   */
  class myPropertyBase
    {
    PropertyTypeInfo mTypeInfo;
    String       mPropertyName;
    String       mInitialValue;  
    myPropertyBase (PropertyTypeInfo type_info,String property_name,String name,String value)
      {
      mTypeInfo = type_info;
      mPropertyName = property_name;
      mInitialValue = value;
      }
    /**
     * no_reset, set by choice and boolean items, suppresses Reset; text items get Reset unless the
     * type info has FLAG_NO_DELETE. Information appears only when the type info has text for it.
     */
    void addCommands (Item item,boolean no_reset)
      {
      if (!no_reset)
        if ((mTypeInfo.mFlags & PropertyTypeInfo.FLAG_NO_DELETE) == 0)
          item.addCommand (CMD_RESET);
      if (mTypeInfo.mInfo != null)
        item.addCommand (CMD_INFO);      
      }
    /**
     * Returns true when c was Reset or Information and has been handled; otherwise callers go on
     * to their own commands.
     */
    boolean processCommand (javax.microedition.lcdui.Command c,Item item)
      {
      boolean handled = true;
      if (c == CMD_RESET)
        removeProperty (mPropertyManager,mPropertyName);
      else if (c == CMD_INFO)
        AlertBox.showInfo ("Information \""+mPropertyName+"\"",mTypeInfo.mInfo);
      else
        handled = false;
      return handled;
      }    
    }
  /**
   * Command that carries the callback and context given to addMenuItem; commandAction hides the
   * viewer and then passes the context to the callback.
   */
  static class CommandForCallback extends Command
    { 
    public IMenuCallback mCallback;
    public Object           mCallbackContext;
    public CommandForCallback (String label,int type,int priority,IMenuCallback callback,Object context)
      { 
      super (label,type,priority);
      mCallback = callback;
      mCallbackContext = context;
      }
    }
  }
