/*
 * Gathers the German wording of the program's interface into public static constants, so that
 * menus, dialogs, property editors and error reports can look text up by field name instead of
 * carrying their own literals. Most members are String constants. Several are String arrays whose
 * element positions give the labels of numbered choices, and one static method returns the
 * language name. Most error texts open with a four-digit code, and some hold '@' markers and '\n'
 * breaks that shape how the message reads. Every field is set from a literal, so no field depends
 * on another at run time and no call has to come before any field is read.
 */
package fendelor.lang;

/**
 * Declares only static members and no constructor, so Java supplies a public no-argument one.
 * Nothing here keeps per-instance state, and readers reach every field through the class name.
 */
public class StringTable {
  /**
   * Each String field that is static, final and set from a literal is a compile-time constant, so
   * the compiler copies its text into every class that reads it. After changing wording here,
   * those reading classes must be recompiled, or they keep showing the old text.
   */
  public static final String mAlertBoxReset = "Statistikwerte zurücksetzen";
  /**
   * Question that belongs with the reset title above. Its closing '?' frames a yes-or-no answer,
   * and the text names the current statistics values as what would be cleared.
   */
  public static final String mAlertBoxResetSu = "Wollen sie wirklich die aktuellen Statistikwerte zurücksetzen?";

  public static final String mProperty = "Eigenschaft";
  /**
   * Label of the input field that takes the new name, paired with the dialog title held in
   * mRenameTitle.
   */
  public static final String mRenameName = "Neuer Name";
  public static final String mRenameTitle = "Umbenennen";
  /**
   * Title of the dialog that creates a directory. The next field is its input label, the one-word
   * text "Name", which mTrackDlg_StartTrackName holds as well.
   */
  public static final String mDirectoryCreationTitel = "Erzuge Directory";
  public static final String mDirectoryCreationName = "Name";

  /**
   * Holds the same text as mRenameTitle. Java interns identical string constants, so both fields
   * refer to one String object and an == comparison cannot tell the menu entry from the dialog
   * title.
   */
  public static final String mRename = "Umbenennen";
  public static final String mDelete = "Löschen";
  /**
   * Cut, copy and paste labels for the file browser. The matching failure texts are mError_0036
   * for cut or copy and mError_0038 for paste.
   */
  public static final String mCut = "Ausschneiden";
  public static final String mCopy = "Kopieren";
  public static final String mPaste = "Einfügen";
  /**
   * Short verb used as the create command, while mDirectoryCreationTitel carries the longer dialog
   * title.
   */
  public static final String mCreateDirectory = "Erzeuge";
  /**
   * Title of the file browser dialog whose commands use the labels just above.
   */
  public static final String mFileDlgTitel = "Explorer";
  public static final String mApemapDir = "Karten Verzeichnis wählen";
  
  public static final String mOlineOfflineMap = "Hinweis: bei der Option 'Ohne Netz' können nur bereits vorgeladene Touren offline verwendet werden.";
  
  
  /**
   * Generic question title. mTrackDlg_OverwriteTitle holds the same text and resolves to the same
   * interned String.
   */
  public static final String mDeleteFileTitel = "Frage";
  /**
   * The escaped \" characters put real quotation marks around the '@' marker, so the item named
   * there appears quoted inside the question.
   */
  public static final String mDeleteFileQuestion = "Willst du \"@\" wirklich löschen?";
  /**
   * The "\n\n" leaves one blank line between the statement that the file already exists and the
   * question whether to overwrite it.
   */
  public static final String mOverwriteFileQuestion = "Datei \"@\" existiert bereits!\n\nÜberschreiben?";

  /***
   * LicenseMgr
   */
  public static final String mSecLicActivation = "Für die Lizenz-Aktivierung wird eine sichere und verschlüsselte Verbindung aufgebaut.";
  /**
   * Edition label for the full version. mLicenseS on the next line names the standard one.
   */
  public static final String mLicenseV = "Voll Version";
  public static final String mLicenseS = "Standard Version";
  /**
   * Explains that without activation a tour's map is only preloaded. It can be activated later
   * without a second download, and detailed viewing is possible only after activation.
   */
  public static final String mInfoLicenses = "Ohne Aktivierung wird die Karte für die Tour nur vorgeladen. Du kannst Sie dann später Aktivieren, ohne Sie erneut herunterladen zu müssen. Eine detaillierte Kartenansicht ist erst nach der Aktivierung möglich.";
  /**
   * Button text. mLoadNetMap quotes this same word 'Ok' to tell the user which choice starts the
   * online download.
   */
  public static final String mOk = "Ok";

  /**
   * The option name in single quotes matches the text of mOk exactly, so a change to one should be
   * mirrored in the other for the instruction to stay accurate.
   */
  public static final String mLoadNetMap = "Es liegen noch keine Netzkarten am Handy vor welche für den Tourenservice notwendig sind. Mit der Option 'Ok' werden diese jetzt ONLINE geladen.";

  /**
   * English text in an otherwise German table, used as the command label for editing a track.
   */
  public static final String mCmdEditTrack = "Edit Track";
  
  /**
   * Code 0122 comes first, then a "\n" moves the list of required Java API numbers onto a second
   * line.
   */
  public static final String mError_0122 = "0122 Dein Telefon unterstützt nicht alle erofderlichen Java APIs!\nJSR75,JSR82,JSR120(205), tut uns leid.";
  /**
   * Index 0 is "Ein" (on) and index 1 is "Aus" (off), so on comes before off. Code that turns a
   * boolean into an index has to map true to 0 and false to 1 to show the right label.
   */
  public static final String[] mBooleanChoices = {"Ein", "Aus"};
  public static final String mApplicationDir_Info = "Anwendungs Verzeichnis";
  public static final String mConfirm = "Bestätige";
  /**
   * Holds its own field name as text instead of German wording, as do mIconSetting, mIconProperty
   * and mIconValues.
   */
  public static final String mIconReset = "IconReset";
  public static final String mIconSetting = "IconSetting";

  public static final String mError_0125 = "0125 Deine Lizenz für ape@map ist abgelaufen, bitte hole dir eine neue version von www.mapsoft.example!";

  /**
   * Code 0119 says Bluetooth must be on at the first start. The "\n" puts the instruction to
   * switch it on and restart on a line of its own.
   */
  public static final String mError_0119 = "0119 ape@map benötigt beim ersten Start eingeschaltenes Bluetooth.\nBitte schalte Bluetooth ein und starte dann erneut.";
  public static final String mError_0120 = "0120 ??";
  /**
   * English message under code 0121 stating that the operation cannot be performed on an existing
   * track.
   */
  public static final String mError_0121 = "0121 This operation is on an existing Track not possible!";
  /**
   * Ends as a yes-or-no question about quitting, set off from the hint above it by the blank line
   * that "\n\n" creates.
   */
  public static final String mError_0123 = "0123 Bitte Programmrechte vor dem Start setzen!\n Hinweise dazu findest Du unter www.mapsoft.example/rights.shtml \n\nProgramm beenden?";
  /**
   * Holds two '@' markers joined by 'x': the first stands before the 'x' and the second after it,
   * so any code supplying the two values must give them in that order.
   */
  public static final String mError_0124 = "0124 Karte zu groß!\nNicht kommerzielle Version ist beschränkt auf Karten der Größe @x@.";
  /**
   * The two invalid-track-point texts differ only in their trailing tag, "(binary)" for 0126 and
   * "(string)" for 0127, which shows which input form was rejected.
   */
  public static final String mError_0126 = "0126 Ungültiger TrackPunkt! (binary)";
  public static final String mError_0127 = "0127 Ungültiger TrackPunkt! (string)";
  /**
   * The '@' in quotes takes the map name. mError_0002 carries the same message without the words
   * "aus Atlas".
   */
  public static final String mError_0128 = "0128 Öffnen der Karte \"@\" aus Atlas fehlgeschlagen!";
  /**
   * The quoted menu path repeats the labels held in mProperties, mPropertiesCom and mPropUseNMS,
   * and "ein" is the on choice of mBooleanChoices in lower case. Renaming any of those labels
   * leaves this instruction out of step.
   */
  public static final String mError_0129 = "0129 Kein verfügbarer NMS Server!\nBitte unter \"Einstellungen\" => \"Kommunikation\" => \"NMS verwenden\" auf \"ein\" setzen!";
  public static final String mError_0130 = "0130 Erzeugen des LicenseManager fehlgeschlagen!";
  public static final String mError_0131 = "0131";
  // Commands
  public static final String mCmdMaps = "Karten";
  /**
   * Holds the same text as mTrackDlg_Title, so both fields resolve to one interned String.
   */
  public static final String mCmdTracks = "Track Verwaltung";
  public static final String mCmdNavMsgs = "NMS Verwaltung";
  public static final String mCmdGps = "Gps";
  /**
   * Command label for searching a place by name. The search dialog's own labels are the
   * mLocSearchDlg_ fields further down.
   */
  public static final String mCmdSearch = "Ortsuche";

  // Gui
  public static final String mBack = "Zurück";
  public static final String mOpen = "Öffnen";    
  public static final String mOpenLastMap = "Letzte Karte öffnen";
  /**
   * Info text for the setting that keeps the last opened map. mLastPosInfo below does the same for
   * the last position.
   */
  public static final String mLastMapInfo = "Speichert die zuletzt geöffnete Karte.";
  public static final String mLastPosInfo = "Speichert die letzte Position";
  public static final String mEdit = "Edit";
  public static final String mCancel = "Abbrechen";
  public static final String mSave = "Speichern";
  public static final String mReset = "Reset";
  /**
   * Generic title word for error messages, kept apart from the numbered mError_ texts.
   */
  public static final String mError = "Fehler";
  /**
   * The four-digit prefix repeats the number in the field name, so a message quoted in a report
   * leads back to its field. Here the '@' in quotes names what was being registered.
   */
  public static final String mError_0001 = "0001 registerComponent(\"@\") failed, already registered!";
  public static final String mError_0002 = "0002 Öffnen der Karte \"@\" fehlgeschlagen!";
  public static final String mError_0003 = "0003 ape@map NavBrowser konnte nicht erzeugt werden!";
  public static final String mError_0004 = "0004 ape@map Start fehlgeschlagen!";
  public static final String mError_0005 = "0005 Save NMS failed!";
  public static final String mError_0006 = "0006 Open MapManagementDialog failed!";
  public static final String mError_0007 = "0007 Open GpsManagementDialog failed!";
  public static final String mError_0008 = "0008 Open TrackManagementDialog failed!";
  public static final String mError_0009 = "0009 Open NmsManagementDialog failed!";
  public static final String mError_0010 = "0010 Open PropertiesDialog failed!";
  public static final String mError_0011 = "0011 Open AboutDialog failed!";
  /**
   * The '@' in quotes takes the directory key that was not recognised.
   */
  public static final String mError_0012 = "0012 NavBrowserApplication.getDirectory(\"@\") Unkown directory!";
  /**
   * The '@' after "timeoutvalue:" takes the timeout that ran out. mError_0016 uses the same
   * pattern for the service search.
   */
  public static final String mError_0013 = "0013 Device search timeout, timeoutvalue: @";
  public static final String mError_0014 = "0014 Failed to get FriendlyName";
  public static final String mError_0015 = "0015 createReader() - no service found!";
  public static final String mError_0016 = "0016 Service search timeout, timeoutvalue: @";
  /**
   * Code 0017 is the German failure text for a real GPS connection, while 0018 on the next line is
   * an English text for the emulator case.
   */
  public static final String mError_0017 = "0017 Verbinden mit GPS fehlgeschlagen!";
  public static final String mError_0018 = "0018 Connect to GPS emulator failed!";
  public static final String mError_0019 = "0019 Trennen vom GPS Gerät fehlgeschlagen!";
  public static final String mError_0020 = "0020 Suche nach GPS Geräten fehlgeschlagen!";
  public static final String mError_0021 = "0021 Konnte Datei nicht öffnen! \"@\"";
  public static final String mError_0022 = "0022 Property \"@\" expects a String as argument!";
  public static final String mError_0023 = "0023 Property \"@\" not found!";
  public static final String mError_0024 = "0024 createReader - No reader found.";
  public static final String mError_0025 = "0025 GpsReceiver creation propertie(s) failed! @";
  public static final String mError_0026 = "0026 Schon verbunden!";
  public static final String mError_0027 = "0027 createProtocolHandler() - not implemented";
  public static final String mError_0028 = "0028 Thread was already started!";
  /**
   * The '@' after "Versuche:" takes the number of connection attempts, and "\n\n" sets the advice
   * to switch the phone off and on again apart as its own paragraph.
   */
  public static final String mError_0029= "0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\nBitte schalten Sie ihr Mobiltelefon aus und wieder ein und starten dann ape@map erneut.";
  /**
   * Holds two '@' markers: the first follows the method name and takes the index that was out of
   * range, and the second follows "max:" and takes the largest allowed index.
   */
  public static final String mError_0030 = "0030 CoordinateDialog::addEntry() index out of bounds! @ max: @";
  /**
   * German texts for a bad latitude and, on the next line, a bad longitude. mError_0052 and
   * mError_0053 carry the same messages in English under their own codes.
   */
  public static final String mError_0031 = "0031 Ungültige Breite: @";
  public static final String mError_0032 = "0032 Ungültige Länge: @";
  public static final String mError_0033 = "0033 Add point failed!";
  public static final String mError_0034 = "0034 Delete file failed!";
  public static final String mError_0035 = "0035 Creating directory failed!";
  public static final String mError_0036 = "0036 Copy/Cut failed!";
  /**
   * Refusal text for file operations attempted on a directory, separate from the general copy,
   * paste and rename failures around it.
   */
  public static final String mError_0037 = "0037 This operation is currently not supported for directories!";
  public static final String mError_0038 = "0038 Paste failed!";
  public static final String mError_0039 = "0039 Rename failed!";
  public static final String mError_0040 = "0040 \"@\" is not a directory!";
  public static final String mError_0041 = "0041 \"@\" does not exist!";
  public static final String mError_0042 = "0042 Opening directory \"@\" failed!";
  /**
   * The quoted call "GuiMaster.setDisplay(...)" names what has to run before showing can work.
   * mError_0044 says the same for hiding.
   */
  public static final String mError_0043 = "0043 show - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?";
  public static final String mError_0044 = "0044 hide - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?";
  public static final String mError_0045 = "0045 Failed to create PropertyViewerMe!";
  public static final String mError_0046 = "0046 Removing property @ failed!";
  public static final String mError_0047 = "0047 Edit Property \"@\" failed!";
  /**
   * Holds three '@' markers, in order the property name, the new value and the error detail. The
   * "\n" moves the detail onto its own line after "Error:".
   */
  public static final String mError_0048 = "0048 Setting property \"@\" to value \"@\" failed!\nError: @";
  public static final String mError_0049 = "0049 File Not found: \"@\"!";
  public static final String mError_0050 = "0050 Directory already exists: \"@\"";
  public static final String mError_0051 = "0051 Rename directory \"@\" failed!\nDirectory not found!";
  public static final String mError_0052 = "0052 Invalid latitude: @";
  public static final String mError_0053 = "0053 Invalid longitude: @";
  public static final String mError_0054= "0054 Calibration failed (RS Write Error)";
  public static final String mError_0055= "0055 set map Anchor failed!";
  public static final String mError_0056= "0056 InfoPane - Creating properties failed!";
  /**
   * Same text as mError_0055 and mError_0072, so only the four-digit code tells these three
   * failure sites apart in a report.
   */
  public static final String mError_0057= "0057 set map Anchor failed!";
  public static final String mError_0058= "0058 MapAtlas.reload() - Root must be a diretory!";
  public static final String mError_0059= "0059 setAnchor failed!";
  public static final String mError_0060= "0060 Set Location falied";
  public static final String mError_0061= "0061 Map paint failed!";
  public static final String mError_0062= "0062 reload() - requires a valid mMapPath!";
  public static final String mError_0063= "0063 Write MapDescriptor to RS failed";
  public static final String mError_0064= "0064 No valid MapDescriptor id";
  public static final String mError_0065= "0065 Load MapDescriptor from RS failed";
  public static final String mError_0066= "0066 Reload failed!";
  public static final String mError_0067= "0067 Filename \"@\" isn't parseable for tiled image - ";
  public static final String mError_0068= "0068 No tiled images found";
  public static final String mError_0069= "0069 Path doesn't exist";
  public static final String mError_0070= "0070 Tiledimage \"@\" dosen't exist.";
  public static final String mError_0071= "0071 loadImage failed!";
  public static final String mError_0072= "0072 set map Anchor failed!";
  /**
   * The '@' in quotes takes the type that was not recognised.
   */
  public static final String mError_0073= "0073 NMS Unbekannter MimeType: \"@\"";
  public static final String mError_0074= "0074 NMS Sender isn't initialized";
  /**
   * The '@' takes the store being loaded here, or saved in mError_0076. These two texts read as
   * progress reports although they sit among the error constants.
   */
  public static final String mError_0075= "0075 Lade NMS store @";
  public static final String mError_0076= "0076 Speicher NMS @";
  public static final String mError_0077= "0077 Konnte NMS store nicht öffnen";
  public static final String mError_0078= "0078 Positionieren fehlgeschlagen!";
  public static final String mError_0079= "0079 NMS Send Error";
  public static final String mError_0080= "0080 NMS Save Error";
  public static final String mError_0081= "0081 readGpsInformation() - mReader==null";
  public static final String mError_0082= "0082 readGpsInformation - too many invalid sentences! @";
  /**
   * The '@' is quoted in double quotes for the rejected time string, while mError_0084 quotes its
   * single direction character in single quotes.
   */
  public static final String mError_0083= "0083 Invalid hhmmss string: \"@\"";
  public static final String mError_0084= "0084 Invalid direction character: '@'";
  public static final String mError_0085= "0085 Track::checkType(@) Invalid Type!";
  /**
   * Holds two markers: the requested point number after "nr=" and the highest allowed one after
   * "max:".
   */
  public static final String mError_0086= "0086 getTrackPoint(nr=@) argument out of range, max:  @";
  public static final String mError_0087= "0087 Track.save() - track name == null!";
  public static final String mError_0088= "0088 Saving a track, which was loaded with preview is not allowed!";
  public static final String mError_0089= "0089 Illegal token in start section \"@\"";
  public static final String mError_0090= "0090 Track.sectiontype2str(@)";
  public static final String mError_0091= "0091 Autosave failed!";
  public static final String mError_0092= "0092 Start track failed!";
  public static final String mError_0093= "0093 Stop track failed!";
  public static final String mError_0094= "0094 Open track failed!";
  public static final String mError_0095= "0095 Track is empty!";
  public static final String mError_0096= "0096 Open track failed!";
  public static final String mError_0097= "0097 Creating track select dialog failed!";
  public static final String mError_0098= "0098 Add point failed!";
  public static final String mError_0099= "0099 Open PropertiesDialog failed!";
  public static final String mError_0100= "0100 Track - Creating properties failed! ";
  public static final String mError_0101= "0101 TrackPoint - str==null";
  public static final String mError_0102= "0102 TrackPoint(\"@\") no part found!";
  /**
   * The quoted '@' takes the rejected point text, and the message states the accepted range of two
   * to four dimensions.
   */
  public static final String mError_0103= "0103 Trackpoint - \"@\" not a vector with 2-4 dimensions!";
  public static final String mError_0104= "0104 Could not create application directory!";
  public static final String mError_0105= "0105 Could not open filesystem root @";
  public static final String mError_0106= "0106 Root is not a directory? @";
  /**
   * Shares its wording with mError_0105 but adds "(2)", so a report shows which of the two
   * root-opening sites failed.
   */
  public static final String mError_0107= "0107 (2)Could not open filesystem root @";
  public static final String mError_0108= "0108 createDirectory(@) a file with the same name already exists!";
  /**
   * Image-load failure blamed on too little working memory, kept apart from mError_0110, which
   * covers a missing image.
   */
  public static final String mError_0109= "0109 Bild kann nicht geladen werden (zu wenig Arbeitsspeicher)";
  public static final String mError_0110= "0110 Image dosen't exist.";
  public static final String mError_0111= "0111 Inputstream must not be null!";
  public static final String mError_0112= "0112 load(FileConnection) - fc==null";
  public static final String mError_0113= "0113 Mapdescriptor(\"@\") does not exist anymore, Please reload.";
  public static final String mError_0114= "0114 Mapdescriptor(\"@\") Could not open InputStream!";
  public static final String mError_0115= "0115 Mapdescriptor(\"@\") ";
  public static final String mError_0116= "0116 load(file_name) - file_name==null!";
  
  // Menu
  public static final String mProperties = "Einstellungen";
  public static final String mExit = "Exit";
  /**
   * Code 0117 reports a map made for a different phone. 0118 next to it covers a content key that
   * could not be created.
   */
  public static final String mError_0117 = "0117 Karte wurde für ein anderes Telefon erzeugt!";
  public static final String mError_0118 = "0118 ContentKey konnte nicht erzeugt werden!";
  
  public static final String mWaiting = "Warten...";
  // Menu - Properties
  public static final String mPropertiesAll = "Alle Einstellungen";
  public static final String mPropertiesGen = "Allgemein";
  public static final String mPropertiesCom = "Kommunikation";
  /**
   * Same text "Karten" as mCmdMaps and mMapDlg_Title, so all three fields resolve to one interned
   * String.
   */
  public static final String mPropertiesMap = "Karten";
  public static final String mPropertiesGui = "Anzeige";
  public static final String mPropertiesGPS = "GPS";
  public static final String mPropertiesTrack = "Track";
  public static final String mPropertiesPlugins = "Plugins";
  public static final String mPropertiesProfilLoad = "Profil laden";
  /**
   * The "\n" splits the success notice from the request to restart before the loaded settings take
   * effect.
   */
  public static final String mPropertiesProfilLoadInfo = "Profil erfolgreich geladen!\nBitte starte ape@map neu damit die geänderten Einstellungen wirksam werden!";
  /**
   * Failure code 0142 for loading a profile sits next to its success text. The save failure, 0143,
   * follows mPropertiesProfilSaveInfo.
   */
  public static final String mError_0142 = "0142 Profil laden fehlgeschlagen!";
  public static final String mPropertiesProfilSave = "Profil speichern";
  /**
   * Ends with a colon and names no location of its own, so the saved path is meant to follow it.
   */
  public static final String mPropertiesProfilSaveInfo = "Profil erfolgreich gespeichert unter:";
  
  public static final String mError_0143 = "0143 Profil speichern fehlgeschlagen!";
  
  public static final String mPropNewValueTitel = "Neuer Wert";
  /**
   * The first '@' takes the entered value and the second the bound. The wording says the value
   * must be below the bound, so the bound itself is already out of range.
   */
  public static final String mPropVal_Integer_TooBig = "Ungültiger Wert \"@\"! muss kleiner al \"@\" sein.";
  /**
   * The wording says the value must be greater than or equal to the bound. Together with the
   * message above, this describes a range that includes the lower bound and excludes the upper
   * one: with bounds 0 and 100, the values 0 through 99 pass.
   */
  public static final String mPropVal_Integer_TooSmall = "Ungültiger Wert \"@\"! musss größer gleich \"@\" sein.";
  /**
   * The second marker takes a free-form reason after the rejected value.
   */
  public static final String mPropVal_Integer_Unkown = "Ungültiger Wert \"@\"! @";

  // Menu - Properties - General
  public static final String mPropGpsSourceText = "GPS Quelle";
  public static final String mPropGpsSourceInfo = "Gibt an, welche GPS Anbindung verwendet werden soll.";
  /**
   * Two-entry list of GPS sources. mPropGpsSourceValues2 starts with the same two entries in the
   * same order and adds a third, so indices 0 and 1 mean the same in both lists and index 2 exists
   * only in the longer one.
   */
  public static final String[] mPropGpsSourceValues = { "Automatisch", "Bluetooth" };
  public static final String[] mPropGpsSourceValues2 = { "Automatisch", "Bluetooth", "HGE-100" };
  
  public static final String mPropAGpsAllowed = "A-GPS Unterstützung";
  public static final String mPropGpsEvent = "GPS signalisieren";
  public static final String mPropUseNMS = "NMS verwenden";
  public static final String mPropUsePIM = "Eigene Kontakte verwenden";
  public static final String mPropSyncPIM = "Eigene Kontakte synchronisieren";
  /**
   * Setting label for releasing licenses. mLicenceMgr_ClearInfo further down explains what
   * switching it on does.
   */
  public static final String mPropClearLicenses = "Lizenzen freigeben";
  
  // Menu - Properties - Map
  public static final String mPropMapNext = "Autom. Kartenwechsel";
  public static final String mPropCoordinateFormat = "Koordinaten Format";
  /**
   * Info text saying this setting picks the default format in which GPS coordinates are shown.
   */
  public static final String mPropGpsCoordinateFmt = "Legt das Standard GPS Koordinatenformat für die Anzeige von Koordinaten fest.";
  public static final String mPropSpurColor = "Spurfarbe";
  public static final String mPropMapBlocking = "Blockierendes Laden von Bildern";
  
  // Menu - Properties - Gui
  public static final String mPropDisplayLight = "Bildschirm nicht ausschalten";
  /**
   * Six levels where index 0 is off and each further index adds 20 percent, so index 3 gives "60%"
   * and index 5 gives "100%".
   */
  public static final String[] mPropDisplayLightLevels = { "Aus", "20%", "40%", "60%", "80%", "100%" };

  public static final String mPropDisplayOrient = "Displayausrichtung";
  /**
   * The three orientation labels are separate constants rather than an array, so no index order
   * ties them together.
   */
  public static final String mPropDisplayOrient_Portait = "Hoch";
  public static final String mPropDisplayOrient_Land = "Quer";
  public static final String mPropDisplayOrient_Sensor = "Sensor";
  
  public static final String mPropCurItemBold = "Akt.Menu-Element Fett";
  public static final String mPropMinItemHeight = "Menu-Element Mindesthöhe";
  public static final String mPropTransparency = "Transparenz";
  /**
   * The "\n" puts the note about the slight slowdown and extra memory use on a second line.
   */
  public static final String mPropTransparencyInfo  = "Wenn eingeschaltet werden Menüeinträge mit halb-transparentem Hintergrund gezeichnet.\nDas ist jedoch bei geringfügig langsamer und benötigt etwas mehr Speicher.";
  
  // Menu - Properties - Track
  public static final String mPropAutoTrackMode = "Spur anzeigen";
  public static final String mPropAutoTrackMode_Desc = "Legt fest, wann die Spur angezeigt werden soll";
  /**
   * Three modes by index: 0 never, 1 only when no track is open, 2 always.
   */
  public static final String[] mPropAutoTrackMode_Modes = { "Nie", "Wenn kein Track", "Immer" };
  public static final String mPropAutoTrackLength = "Spurlänge (Punkten)";
  /**
   * Each recording and autosave setting names its unit in its label: points or seconds for
   * autosave, meters or seconds for recording intervals.
   */
  public static final String mPropAutosavePoints = "Automatisch Speichern (Punkte)";
  public static final String mPropAutosaveSeconds = "Automatisch Speichern (Sekunden)";
  public static final String mPropRecordIntervallMeters = "Trackpunkt alle XX Meter";
  public static final String mPropRecordIntervallSeconds = "Trackpunkt alle XX Sekunden";
  public static final String mPropTrackColor = "Trackfarbe";
  public static final String mPropTrackPenSize = "Track-Liniendicke";
  /**
   * Three line widths rising with the index, from 0 normal to 2 very thick.
   */
  public static final String[] mPropTrackPenSizeOptions = { "Normal", "Dick", "Sehr dick" };
  public static final String mPropTrackFilter = "Track filtern";

  public static final String mTrackProp_AutoSaveIntervallPoints_Desc = "Der Track wird in diesem Intervall automatisch gespeichert";
  public static final String mTrackProp_AutoSaveIntervallSeconds_Desc = "Der Track wird in diesem Zeit Intervall automatisch gespeichert";
  public static final String mTrackProp_AutoTrackLength_Desc = "Die Spur enthält maximal diese Anzahl von Punkten";
  /**
   * The label states its own range rule: distances from 0 to 50 meters mean the filter is off.
   */
  public static final String mTrackProp_MaxErrorDistance = "max. Fehlerdistanz (Meter) 0-50m = Aus";
  public static final String mTrackProp_RecordIntervallMeters_Desc = "Track Punkte werden in diesem Längenintervall aufgezeichnet.";
  public static final String mTrackProp_RecordIntervallSeconds_Desc = "Track Punkte werden in diesem Zeitintervall aufgezeichnet.";
  public static final String mTrackProp_WaypointDistance = "Wegpunkt Markier-Distanz (Meter)";
  /**
   * Describes marking the nearest waypoint that lies within the set distance and showing its title
   * in the info line.
   */
  public static final String mTrackProp_WaypointDistance_Desc = "Der nächste Wegpunkt der näher als diese eingestellte Entfernung ist wird markiert und sein Titel in der Info-Zeile angezeigt";
  
  public static final String mStatisticManagement = "Statistik Verwaltung";
  public static final String mPropertyHeader =  "Statistik-Werte";
  public static final String mPropertySex =  "Geschlecht";
  /**
   * Longer explanation paired with mPropertySex. The age, size and weight labels below follow the
   * same label-plus-explanation pairing.
   */
  public static final String mPropertySexSu = "Dieser Wert beinhaltet das Geschlecht eines Benutzers!";
  public static final String mPropertySex_Man =  "Mann";
  public static final String mPropertySex_Woman =  "Frau";
  
  /**
   * The unit is in parentheses, years here, centimeters for size and kilograms for weight. Each
   * explanation says its value feeds the calorie calculation.
   */
  public static final String mPropertyAge =  "Alter ( J )";
  public static final String mPropertyAgeSu =  "Dieser Wert beinhaltet das Alter des Benutzers. Er wird für die Berechnung für die verbrauchten Kalorien benötigt!";
  
  
  public static final String mPropertySize = "Körpergröße ( cm )";
  public static final String mPropertySizeSu = "Dieser Wert beinhaltet die Körpergröße des Benutzers. Sie wird für die Berechnung für die verbrauchten Kalorien benötigt!";
  
  public static final String mPropertyWeight =  "Körpergewicht ( kg )";
  public static final String mPropertyWeightSu =  "Dieser Wert beinhaltet das Körpergewicht des Benutzers. Er wird für die Berechnung für die verbrauchten Kalorien benötigt!";
  
  public static final String mPropertyMovement =  "Aktivität";
  
  public static final String mPropertyReset = "Willst du diese Eigenschaft wirklich zurücksetzen?";
  
  /**
   * Pace is given in minutes per kilometer, while the speed values further down use kilometers per
   * hour.
   */
  public static final String mValueCurPace_Name = "Tempo (min/km)";
  public static final String mValueCurPace_Desc = "Dieser Wert zeigt das aktuelle Tempo eines Benutzers an!";
  
  public static final String mValueAvgPace_Name = "Durch.Tempo (min/km)";
  public static final String mValueAvgPace_Desc = "Dieser Wert zeigt das Durchschnittstempo eines Benutzers an!";
  
  /**
   * Each _Name field carries its unit in parentheses and the matching _Desc field explains the
   * value. The pairs that follow keep this pattern.
   */
  public static final String mValueDistance_Name = "Entfernung (km)";
  public static final String mValueDistance_Desc = "Dieser Wert zeigt die zurückgelegte Entfernung eines Benutzers an!";
  
  public static final String mValueTime_Name = "Zeit (min)";
  public static final String mValueTime_Desc = "Dieser Wert zeigt die verstrichene Zeit seit dem Start der Statistikaufzeichnung!";
  
  public static final String mValueMaxSpeed_Name = "Max.Geschw. (km/h)";
  public static final String mValueMaxSpeed_Desc = "Dieser Wert zeigt die max. Geschwindigkeit eines Benutzers an!";
  
  public static final String mValueMinSpeed_Name = "Min.Geschw. (km/h)";
  public static final String mValueMinSpeed_Desc = "Dieser Wert zeigt die min. Geschwindigkeit eines Benutzers an!";
  
  public static final String mValueAvgSpeed_Name = "Durch. Geschw. (km/h)";
  public static final String mValueAvgSpeed_Desc = "Dieser Wert zeigt die Durchschnittsgeschwindigkeit eines Benutzers an!";
  
  public static final String mValueCurSpeed_Name = "Geschw. (km/h)";
  public static final String mValueCurSpeed_Desc = "Dieser Wert zeigt die aktuelle Geschwindigkeit eines Benutzers an!";
  
  public static final String mValueCurAltitude_Name = "Höhe (m)";
  public static final String mValueCurAltitude_Desc = "Dieser Wert zeigt die aktuelle Höhe eines Benutzers an!";
  
  /**
   * The altitude gain text sums climbs and mValueLosAltitude_Desc sums descents, so the two are
   * kept as separate totals.
   */
  public static final String mValueGaiAltitude_Name = "Höhengewinn (m)";
  public static final String mValueGaiAltitude_Desc = "Dieser Wert zeigt die Summe aller Höhengewinne eines Benutzers an!";
  
  public static final String mValueMinAltitude_Name = "Min.Höhe (m)";
  public static final String mValueMinAltitude_Desc = "Dieser Wert zeigt die niedrigste Höhe, die ein Benutzer bis jetzt erreicht hat!";
  
  public static final String mValueMaxAltitude_Name = "Max.Höhe (m)";
  public static final String mValueMaxAltitude_Desc = "Dieser Wert zeigt die höchste Höhe, die ein Benutzer bis jetzt erreicht hat!";
  
  public static final String mValueCalo_Name = "Kalorien (kcal)";
  public static final String mValueCalo_Desc = "Dieser Wert zeigt die verbrannten Kalorien an!";
  
  public static final String mValueLosAltitude_Name = "Höhenverlust (m)";
  public static final String mValueLosAltitude_Desc = "Dieser Wert zeigt die Summe aller Höhenverluste eines Benutzers an!";
  
  /**
   * Differs from mPropertyHeader only by the missing hyphen, so the two are distinct strings and
   * not one interned object.
   */
  public static final String mValueHeader = "Statistik Werte";
  
  public static final String mValueTarget_Name = "Zieldistanz (km)";
  public static final String mValueTarget_Desc = "Dieser Wert zeigt die Entfernung in Meter von der aktuellen Position bis zum Tour-Ziel!";
  
  public static final String mValueTargetTotal_Name= "Tourlänge (km)";
  public static final String mValueTargetTotal_Desc = "Dieser Wert zeigt die Länge der aktuellen Tour an!";
  public static final String mError_0144 = "0144 Senden an Heli fehlgeschlagen!";
  
  public static final String mSettingHeader = "Statistik Einstellung";
  public static final String mPropertyActivateSwap =  "Aktivierung von auto. Seitenwechsel";
  public static final String mPropertyActivateSwapSu ="Mit dieser Option können sie das automatische Wechsel der Statistikwerte aktvieren und deaktivieren!" ;

  /**
   * Page-change speed measured in seconds. mPropertyExit just below warns that such a change needs
   * a restart.
   */
  public static final String mPropertyPageSliding =  "Seitenwechselgeschwindigkeit ( s )";
  public static final String mPropertyPageSlidingSu =  "Dieser Wert lägt die Schnelligkeit der Seitenwechsel für die Statistikwerte in der Cockpitansicht fest!";
  public static final String mPropertyExit =  "Diese Änderung erfordert einen Neustart!";
  
  public static final String mTrackStatistic_TrackStatistic = "Track Statistik";
  public static final String mTrackStatistic_TrackInfo = "Track Info";
  public static final String mTrackStatistic_AltModel = "Höhenverlauf";
  public static final String mTrackStatistic_AltName = "Höhenver.";
  public static final String mTrackStatistic_Duration = "Dauer";
  public static final String mTrackStatistic_Heightmeters = "Höhenm.";
  public static final String mTrackStatistic_Length = "Länge";
  public static final String mTrackStatistic_RecordingTrackLengthAlt = "Höhenm.";
  public static final String mTrackStatistic_Settings = "Einst.";
  public static final String mTrackStatistic_Speed = "Geschw.";
  public static final String mTrackStatistic_Time = "Zeit";
  /**
   * Same text as mTrackStatistic_Duration, and likewise mTrackStatistic_Prop_ShowTime matches
   * mTrackStatistic_Time, so each pair resolves to one interned String.
   */
  public static final String mTrackStatistic_Prop_ShowDuration = "Dauer";
  public static final String mTrackStatistic_Prop_ShowSpeed = "Geschwindigkeit";
  public static final String mTrackStatistic_Prop_ShowTime = "Zeit";
  public static final String mTrackStatistic_Prop_ShowTrackHeight = "Track-Höhenmeter";
  public static final String mTrackStatistic_Prop_ShowTrackLength = "Track-Länge";
  public static final String mTrackStatistic_Prop_ShowWeg = "Weg/Höhenmeter";
  
//TheIcon
  public static final String mIconProperty = "IconProperty";
  /**
   * Like mIconProperty, holds its own field name as text instead of German wording.
   */
  public static final String mIconValues = "IconValues";
  
  

  public static final String mError_0145 = "0145 Nur die Position von eingegangenen Nachrichten kann an den Heli gesandt werden!";
  public static final String mError_0146 = "0146 Keine Heli TelefonNr zum Versenden vorhanden!";
  public static final String mError_0147 = "0147 Lizenz freigeben fehlgeschlagen!";
  /**
   * Code 0148 reports that no licenses exist, while 0147 above covers a failed release attempt.
   */
  public static final String mError_0148 = "0148 Keine Lizenzen vorhanden!";
 
  public static final String mDelMap ="Die aktuell verwendete Karte kann nicht gelöscht werden!";

  
  
  // Menu - Map Management
  public static final String mMapList_Title = "Karte auswählen";
  public static final String mMapList_MapNoAvailable = "Keine Karten vorhanden";
  public static final String mMapList_NoAvailableDB = "Keine Ortsdaten vorhanden!";
  public static final String mNotFound = "Nicht gefunden";
  public static final String mOverlayHeader =  "Statistik";
  /**
   * The "\n" puts the English note about roughly thirty seconds of searching on a second line.
   */
  public static final String mSearchGps = "Suche nach GPS Geräten\n(approx. 30 seconds)";
  public static final String mNoGpsFound = "Kein GpsReader gefunden!";
  public static final String mNoGpsSelected = "Kein GpsReader gewählt!";
  public static final String mGpsDeviceSelect = "Bitte wähle ein GPS Gerät";
  public static final String mGpsSearchInfo = "Suche GPS Geräte...";
  /**
   * Ends with a space after "error:", so any detail written after it stays separated from the
   * colon.
   */
  public static final String mGpsSearchFailed = "Suche nach GPS Geräten fehlgeschlagen!\nerror: ";
  public static final String mInfoNoSat = "Suche nach Satelliten..."; 
  
  // Location search
  public static final String mLocSearchDlg_Dir = "Ortsverzeichnis";
  public static final String mLocSearchDlg_List = "Ortsliste";
  public static final String mLocSearchDlg_Location = "Ortsname";
  /**
   * Paging labels, forward here and backward in mLocSearchDlg_Prev, for stepping through search
   * results.
   */
  public static final String mLocSearchDlg_Next = "Vorblättern";
  public static final String mLocSearchDlg_NoResults = "Keine Treffer";
  public static final String mLocSearchDlg_Prev = "Zurückblättern";
  public static final String mLocSearchDlg_Search = "Suche";

  // Menu - Track
  public static final String mWmList_Options = "Optionen";

  /**
   * Same text as mCmdTracks, so both fields share one interned String.
   */
  public static final String mTrackDlg_Title = "Track Verwaltung";
  public static final String mTrackDlg_AddPoint = "Punkt hinzufügen";
  public static final String mTrackDlg_AddPointDesc = "Beschreibung";
  public static final String mTrackDlg_AppendSpur = "Willst du die Daten aus der Spur in den Track übernehmen?";
  public static final String mTrackDlg_AppendTrack = "Track fortsetzen";
  public static final String mTrackDlg_BackupWarning = "Warnung diese Operation kann Deine NMS Datenbank neu Laden bzw. Sichern oder löschen";
  public static final String mTrackDlg_CloseTrack = "Track schließen";
  public static final String mTrackDlg_DrawTrack = "Track zeichnen";
  /**
   * The quoted '@' takes the name of the last track offered for continuation.
   */
  public static final String mTrackDlg_LastTrack = "Letzen Track \"@\" fortsetzen?";
  public static final String mTrackDlg_NewTrack = "Neuer Track";
  public static final String mTrackDlg_NewTrackName = "Name (Wenn leer, wird der Punkt nicht gespeichert";
  public static final String mTrackDlg_OpenTrack = "Track öffnen";
  /**
   * The quoted '@' takes the track name, and "\n\n" separates the notice that it exists from the
   * overwrite question.
   */
  public static final String mTrackDlg_Overwrite = "Track \"@\" bereits vorhanden!\n\nÜberschreiben?";
  public static final String mTrackDlg_OverwriteTitle = "Frage";
  /**
   * Same text as mCmdStartTrack, and mTrackDlg_StopTrack matches mCmdStopTrack, so each pair
   * shares one interned String.
   */
  public static final String mTrackDlg_StartTrack = "Start Track";
  public static final String mTrackDlg_StartTrackName = "Name";
  public static final String mTrackDlg_StopTrack = "Stop Track";
  public static final String mTrackSelectDlg_Title = "Track auswählen";

  public static final String mTrackDraw_ClearPoint = "Punkt löschen";
  /**
   * Drawing prompts in order of use: mTrackDraw_StartPoint for the first point,
   * mTrackDraw_NextPoint for further ones and this text when editing. The last two both point to
   * MENU for saving.
   */
  public static final String mTrackDraw_EditPoint = "Punkt editieren/löschen oder über MENU speichern";
  public static final String mTrackDraw_NextPoint = "Nächsten Punkt zeichnen/löschen oder über MENU speichern";
  public static final String mTrackDraw_StartPoint = "Ersten Punkt zeichnen";

  // SubMenu - About
  public static final String mCmdAbout = "Über ape@map";
  
  //Menu - BlueTuth Management 
  public static final String mGpsReaderInfo = 
	"Speichert das letzte erfolgreich verwendete GPS Gerät!\n"
	+ "Wenn du diese property zurücksetzt muss nach neuen GPS Geräten gesucht werden beim nächsten Verbinden.";

  /**
   * Two literals joined by + still form a constant expression, so this text is a compile-time
   * constant like the single-literal fields. The "\n\n" separates the plea from the question.
   */
  public static final String mVotingMessage = "Hallo, falls dir unsere App gefällt, würden wir uns über ein Voting sehr freuen!\n"
	+"Du kannst damit unserem (kleinem) Team helfen!\n\nWillst Du jetzt eine Bewertung (online) abgeben?";
  
  //Cocpit
  public static final String mInfoPaneLine1 = "Infozeile 1";
  public static final String mInfoPaneLine2 = "Infozeile 2";
	

  //GuiMaster 
  public static final String mGuiMaster_DisplayDuration = "Beleuchtung";

  public static final String mSelect = "Auswahl";
  public static final String mSend = "Senden";
  
  // Key assignment
  public static final String mKeyAssign_AssignKey = "Taste zuweisen";
  public static final String mKeyAssign_Down = "Runter";
  public static final String mKeyAssign_Execute = "Befehl ausführen";
  public static final String mKeyAssign_Fire = "Auswahl";
  /**
   * The five reserved keys named in capitals repeat the labels of mKeyAssign_Up, mKeyAssign_Down,
   * mKeyAssign_Left, mKeyAssign_Right and mKeyAssign_Fire.
   */
  public static final String mKeyAssign_ForbiddenKey = "Die Tasten RAUF,RUNTER,LINKS,RECHTS und AUSWAHL können nicht mit anderen Funktionen belegt werden.\nBitte eine andere Taste wählen.";
  public static final String mKeyAssign_Info = "Information";
  public static final String mKeyAssign_Key = "Taste";
  public static final String mKeyAssign_KeyAssign = "Befehle/Tasten";
  /**
   * Shown for a command with no key assigned, while mKeyAssign_PressKey prompts for the key to
   * assign.
   */
  public static final String mKeyAssign_KeyNo = "Keine Taste";
  public static final String mKeyAssign_Left = "Links";
  public static final String mKeyAssign_Menue1 = "Menü1";
  public static final String mKeyAssign_Menue2 = "Menü2";
  public static final String mKeyAssign_PressKey = "Bitte Taste Drücken";
  public static final String mKeyAssign_RemoveKey = "Taste entfernen";
  public static final String mKeyAssign_Right = "Rechts";
  public static final String mKeyAssign_Up = "Rauf";
 
  //ExitDialog
  
  public static final String mInformation = "Information";
  public static final String mYes = "Ja";
  public static final String mNo = "Nein";

  public static final String mPermissionsVersionInfo = "Version Info";
 
  public static final String mWaypoints = "Wegpunkte";
  public static final String mWaypoints_SearchMode = "Suchumkreis";
  public static final String mWaypoints_SearchMode_Description = "Suchumkreis für Wegpunkte (aus dem globalen Wegpunkt Speicher). Bei \"nur vom Track\" werden keine Punkte des globalen Wegpunktspeichers abgefragt. Bei großen Umkreisen kann dieser Wert die Performance negativ beeinflussen.";
	/**
	 * Five entries: index 0 off, index 1 only the track's own points, and indices 2 to 4 search
	 * radii of 10, 20 and 50 km.
	 */
	public static final String[] mWaypoints_SearchMode_Values = {"Aus", "Nur vom Track", "10km", "20km", "50km"};

  public static final String mWaypoints_AutoPopupMode = "automatisch  öffnen";
  public static final String mWaypoints_AutoPopupMode_Description = "Legt fest, ob Wegpunkte automatisch geöffnet werden sollen (siehe \"automatisch öffnen Distanz\")";
	/**
	 * Three modes by index: 0 off, 1 navigation points only, 2 always.
	 */
	public static final String[] mWaypoints_AutoPopupMode_Values = {"Aus", "Navi-Punkte", "Immer"};

	public static final String mWaypoints_AutoPopupDistanz   = "automatisch  öffnen: Distanz";
	public static final String mWaypoints_AutoPopupDistanz_Description = "Legt die Distanz fest, innerhalb der Wegpunkte automatisch geöffnet werden.";
	/**
	 * Distances grow with the index as 10 m, 50 m, 100 m, 500 m and 1 km, so index 4 means 1000 m.
	 * There is no off entry; off is chosen through mWaypoints_AutoPopupMode_Values.
	 */
	public static final String[] mWaypoints_AutoPopupDistanz_Values = {"10m", "50m", "100m", "500m", "1km"};

	public static final String mWaypoints_AutoCloseMode = "automatisch  schließen";
	public static final String mWaypoints_AutoCloseMode_Description = "Legt fest wann Wegpunkte, die durch durch \"automatisch öffnen\" geöffnet wurde, wieder geschlossen werden";
	/**
	 * Index 0 is off, and indices 1 to 4 close after 5, 10, 30 and 60 seconds.
	 */
	public static final String[] mWaypoints_AutoCloseMode_Values = {"Aus", "5s", "10s", "30s", "60s"};

  
  public static final String mError_0137 = "0137 Lizenzen Freigabe fehlgeschlagen.\nBitte wende dich an support@mapsoft.example";
  public static final String mError_0138 = "0138 Lizenzen Freigabe fehlgeschlagen.\nMax Anzahl erreicht.\nBitte wende dich an support@mapsoft.example";
  /**
   * Code 0139 reports success although it sits among the error codes, and the "\n" separates the
   * notice from the hint that follows.
   */
  public static final String mError_0139 = "0139 Lizenz erfolgreich freigegeben.\nSie können die Lizenz nun von einem anderen Telefon anfordern!"; 

  public static final String mPermissionsInfo = "Diese Funktion benötigt die ape@map Offline- bzw. Vollversion (mehr dazu unter www.mapsoft.example).";
  
  public static final String mError_0140 = "0140 Start Gruppen Kontrolle fehlgeschlagen!";
  /**
   * Three literals joined by + form one constant. Each "\n" starts a new sentence of the
   * first-start notice on its own line.
   */
  public static final String mError_0141 = "0141 Du startest ape@map nun zum ersten Mal.\n"
  										+ "Im Folgenden wirst du von deinem Telefon gefragt, ob du verschieden Zugriffe erlauben willst.\n"
										+ "Bitte immer mit \"Ja\" bzw. \"Ja immer\" antworten.";

  public static final String mError_0149 = "0149 Track Dokument öffnen fehlgeschlagen!";
  public static final String mError_0150 = "0150 Öffnen des Waypoint Dokuments fehlgeschlagen!";

  public static final String mError_0151 = "0151 Ungültige UTM Coordinate!";
  /**
   * Same text as mTrackDlg_OpenTrack, so both fields share one interned String.
   */
  public static final String mCmdOpenTrack    = "Track öffnen";

  public static final String mTrack_InfoText = "Für Details [Taste drücken]";
  public static final String mZoomLoad_InfoText = "Alle Zoomstufen für die geöffnente Tour vorladen?";
  
  public static final String mError_0152 = "0152 Kein Wert eingegeben!";
  public static final String mError_0153 = "0153 \"Im Koordinaten-Format \"DD:MM:SS\" kannst du kein Dezimaltrennzeichen verwenden, bitte verwende das Format \"DD:MM:SS.SSS\"";

  public static final String mError_0154 = "0154 \"Im Koordinaten-Format \"DD:MM:SS.SSS\" bitte für die Sekunden ein Dezimaltrennzeichen eingegeben.";
  /**
   * The example "471214" has six characters, above the stated minimum of five.
   */
  public static final String mError_0155 = "0155 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS\" muss mindestens 5 Zeichen lang sein. z.B.: 471214";

  public static final String mError_0156 = "0156 \"Im Koordinaten-Format \"DD:MM.MMMMM\" bitte für die Sekunden ein Dezimaltrennzeichen eingegeben. z.B.: 4712.14";
  /**
   * The example "4712.14" has seven characters counting the decimal point, above the stated
   * minimum of five.
   */
  public static final String mError_0157 = "0157 \"Eine Koordinate im Koordinaten-Format \"DD:MM.MMMMM\" muss mindestens 5 Zeichen lang sein. z.B.: 4712.14";
  /**
   * The example "471214.0" has eight characters, above the stated minimum of seven.
   */
  public static final String mError_0158 = "0158 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS.SSSS\" muss mindestens 7 Zeichen lang sein. z.B.: 471214.0";

  /**
   * Carries no code and starts with lower-case "ist", so it reads as the end of a sentence that
   * begins with the rejected input. mNotAWholeNumber is built the same way.
   */
  public static final String mNotANumber = "ist keine Zahl! (Falsches Dezimal Trennzeichen?)";
  public static final String mNotAWholeNumber = "ist keine ganze Zahl";

  /***
   * Network stuff
   * 
   */
	public static final String mError_0159 = "0159 Online Suche nach Touren fehlgeschlagen. Bitte prüfe deine Netzverwbindung(z.B. kein APN aktiv?).";
	public static final String mError_0160 = "0160 Lokale Suche nach Touren fehlgeschlagen. Eventuell ist deine Speicherkarte nicht verfügbar. (Handy darf nicht mit PC verbunden sein)";
	public static final String mError_0161 = "Herunterladen der Daten abgebrochen.";



	
	public static final String mError_0162 = "0162 Entweder ein Fehler mit deiner Netzwerkverbindung, oder nicht genügend Speicherplatz auf der Speicherkarte verfügbar.";
	public static final String mError_0163 = "0163 Keine Passende Karte gefunden. Du arbeitest mit einer Vorabversion des Tourenservice. In dieser sind nur Karten von Österreich und der Bodenseeregion integriert.\nAb 09/2010 wird die finale Version verfügbar sein.";
	public static final String mError_0164 = "0164 Fehler beim Lizenz beziehen!";

  /**
   * The "=>" path repeats the labels of mProperties, mPropertiesCom and mPropUseNMS, so renaming
   * those labels leaves this text out of step.
   */
  public static final String mError_0166= "0166 Bitte stelle sicher, dass \"Einstellungen=>Kommunikation=>NMS verwenden\" auf  \"ein\" gesetzt ist, und dass die Programmrechte korrekt gesetzt sind.";

  public static final String mError_0165= "0165 Beim Ausführen von  \"";
  /**
   * Holds two markers: the quoted name and the number after "Nr.". The "\n\n" sets the request
   * question apart, and the joined literals remain one compile-time constant.
   */
  public static final String mError_0132= "0132 Du hast noch keine Lizenz für \"@\" (Nr.@)!\n\n"
			  + "Um eine Lizenz zu erhalten musst du eine Lizenz anfordern (via SMS).\nLizenz jetzt anfordern?";
  
  /**
   * The third literal opens with a space, so the joined sentences stay separated after
   * concatenation.
   */
  public static final String mError_0133 = "0133 Du hast noch keine Lizenz für \"@\"!\n\n"
							   + "Diese (freie) ape@map Version unterstützt keine  Lizenzen."
							   + " Bitte besuche doch www.mapsoft.example und erfahre mehr.";
 
  public static final String mError_0134 = "0134 Du hast noch keine Lizenz. Bitte öffne zuerst die dazugehörige Karte um eine Lizenz zu beantragen!";
  public static final String mError_0135 = "0135 Senden der Lizenz Anforderung fehlgeschlagen!";   
  public static final String mError_0136 = "0136 Keine Lizenz gefunden!";
  public static final String mError_0167 = "0167 Fehlerhafte Eingabe!";
  /**
   * The quoted '@' takes the name of the field that still needs a selection.
   */
  public static final String mError_0168 = "0168 Bitte wähle für \"@\" einen Wert aus!";
  
  /**
   * Connect label for the emulator case, next to mGpsConnect for a real device.
   */
  public static final String mGpsConnectEmu = "Verbinden (Emu)";
  public static final String mGpsConnect = "Verbinden";
  public static final String mGpsDisconnect = "Trennen";
  public static final String mGpsManagementTitle = "Gps Management";
  public static final String mGpsSearch = "Suche Geräte";
  public static final String mGpsCmdOnOff = "GPS ein/aus";
  /**
   * Explains that the command toggles the link: it disconnects when connected and connects
   * otherwise.
   */
  public static final String mGpsCmdOnOff_Info = "Trennt die GPS Verbindung wenn verbunden und umgekehrt";
  public static final String mGpsWatch = "Zeige GPS Daten";
  public static final String mGpsWatchAlt = "Höhe";
  public static final String mGpsWatchLat = "Breite";
  public static final String mGpsWatchLon = "Länge";

	/***
	 * Send LogFile -
	 */
	public static final String mCmdSendLog 				= "Fehlerdatei senden";
	public static final String mCmdAddPoint 			= "Wegpunkt hinzufügen";
  
	public static final String mCmdDest = "Zielpunkt setzen";
	public static final String mCmdClearDest = "Zielpunkt löschen";
	public static final String mCmdClearLicenses = "Lösche Lizenzen";
	
	public static final String mCmdCloseMap = "Schließe Karte";

	public static final String mCmdCloseTrack = "Schließe Track";
	public static final String mCmdSpurReset = "Spur zurücksetzen";
	/**
	 * Toggle label, while the start and stop labels below match mTrackDlg_StartTrack and
	 * mTrackDlg_StopTrack.
	 */
	public static final String mCmdStepTrack = "Auswahl ein/aus";
	public static final String mCmdStartTrack = "Start Track";
	public static final String mCmdStopTrack = "Stop Track";

	/***
	 * Atlas ViewerMe
	 * 
	 */ 
	public static final String mMapDlg_Title = "Karten";
	public static final String mMapDlg_Reload = "Neu Laden";
	public static final String mMapDlg_Up = "Rauf";
	public static final String mMapDlg_ShowAtlas = "Enter";

	
	 /**
	  * Five pointer modes indexed 0 to 4, with 0 off and 4 compass. The trailing comma after the
	  * last element is legal in a Java array initializer and adds no sixth entry.
	  */
	 public static final String [] mMapCanvas_DirectionPointerValues = {
		"Aus",
		"Sensibel",
		"Träge",
		"Sehr träge",
		"Kompass",
	};
	 /**
	  * Five modes: 0 off, 1 direction, 2 compass, then 3 and 4 as blinking forms of 1 and 2.
	  */
	 public static final String [] mMapCanvas_CompassPointerValues = {
		"Aus",
		"Richtung",
		"Kompass",
		"Richtung(blinkend)",
		"Kompass(blinkend)",
	};
	 /**
	  * Three rotation modes by index: 0 off, 1 two directions, 2 four directions.
	  */
	 public static final String [] mMapCanvas_MapRotationValues = {
		"Aus",
		"Zwei Richtungen",
		"Vier Richtungen",
	 };
	 /**
	  * Three modes by index: 0 off, 1 on, 2 blinking.
	  */
	 public static final String [] mMapCanvas_CentralPointValues = {
			"Aus",
			"Ein",
			"Blinkend",
		 };

	public static final String mMapCanvas_Display = "Display";
	public static final String mMapCanvas_MapRotation = "Drehrichtungen der Karte";
	public static final String mMapCanvas_MapReticle = "Position";
	public static final String mMapCanvas_MapTrack = "Karte<->Track";
	public static final String mMapCanvas_DirectionPointer = "Zeiger der aktuellen Bewegungsrichtung";
	public static final String mMapCanvas_CmdMapRotation = "Karte drehen";
    /**
     * Info text naming the two rotation steps, 90 and 270 degrees.
     */
    public static final String mMapCanvas_CmdRotationInfo = "Karte um 90 oder 270 Grad drehen.";
    public static final String mMapCanvas_CmdToggleReticle = "Fadenkreuz ein/aus";
    public static final String mMapCanvas_CmdToggleReticleInfo = "Blendet das Fadenkreuz ein bzw. wieder aus.";
    
    public static final String mMapCanvas_CmdSpurOnOff = "Spur ein/aus";
    public static final String mMapCanvas_CmdSpurOnOffInfo = "Blendet die Spur ein bzw. wieder aus.";
    
    public static final String mMapCanvas_CmdShowGpsInfo = "GPS-Info anzeigen";     
    public static final String mMapCanvas_CmdZoomInInfo = "Zoom Richtung Details";
    public static final String mMapCanvas_CmdZoomOutInfo = "Zoom Richtung Übersicht";
    public static final String mMapCanvas_CmdMapOnfOff = "Karte ein/aus";
    public static final String mMapCanvas_CmdMapOnfOffInfo = "Schließt die Karte wenn geöffnet und umgekehrt";

	public static final String mMapCanvas_Loading = "Laden...";
	public static final String mMapCanvas_Sat = "Sat.";
	/**
	 * Asks for a restart when the display dimensions change.
	 */
	public static final String mMapCanvas_DisplayChangeSize = "Die Displayabmessungen wurden verändert, bitte ape@map neu starten!";
	
	public static final String mNmsDlg_LoadContact = "Lade Kontakte";
	public static final String mMapCanvas_SendCurLoc = "Position versenden";
	public static final String mMapCanvas_hideMenu = "Menu verlassen";
	public static final String mMapCanvas_selectMap = "Zoom";

	/**
	 * Reports that the open map does not fit the current display dimensions.
	 */
	public static final String mMapBadDisplaySize = "Die aktuelle Karte unterstützt nicht die Displayabmessungen!";
	public static final String mMapGpsPosOutOfMap = "GPS Position außerhalb der Karte!";
	public static final String mMapInvalidDescriptors = "Fehlerhafte(r) Mapdescriptor(en) gefunden!";

	/**
	 * Returns the literal "German", naming the language of the texts in this class. Because it is
	 * a literal, every call yields the same interned String.
	 */
	public static String getLanguage() {
	  return "German";
	}
	
	
	public static final String mMapCanvas_Connected = "GPS verbunden";
	public static final String mMapCanvas_Disconnected = "GPS getrennt";
	
	/**
	 * Eight color names kept as separate constants rather than an array, so no index ties them to
	 * any color value.
	 */
	public static final String mColorBlack = "Schwarz";
	public static final String mColorBlue = "Blau";
	public static final String mColorRed = "Rot";
	public static final String mColorGreen = "Grün";
	public static final String mColorMagenta = "Magenta";
	public static final String mColorYellow = "Gelb";
	public static final String mColorOrange = "Orange";
	public static final String mColorWhite = "Weiß";
	
	public static final String mLicenceMgr_Sent = "Lizenz wurde angefordert.";
	public static final String mLicenceMgr_Title = "Lizenz";
	/**
	 * Explains that setting the property to "ein" deletes all map licenses so they can be
	 * requested from another phone.
	 */
	public static final String mLicenceMgr_ClearInfo = "Wenn du diese Eigenschaft auf \"ein\" setzt werden alle Karten Lizenzen gelöscht und du kannst Sie von einem anderen Handy neu anfordern.";
	
	public static final String mLicenceMgr_Clear = "Lizenzen wurden gelöscht.";
  	
	public static final String mLicenseProvider_Canceled = "Abgebrochen!";
	/**
	 * Joined literals stay one constant. The "\n\n" separates the notice about a needed restart
	 * from the question whether to quit now.
	 */
	public static final String mPropertyRequiresRestart = "Die von dir geänderten Einstellungen werden erst wirksam, wenn ape@map neu gestartet wird.\n\n"+
															"ape@map jetzt beenden?";
  	
  	//Nms
  	public static final String mNmsDlg_Title = "NMS";
  	public static final String mNmsDlg_New = "Neue Vorlage";
  	public static final String mNmsDlg_ShowMap = "Karte zeigen";
  	public static final String mNmsDlg_SearchAddress = "Suche Adresse";
  	public static final String mNmsDlg_DeleteAll = "Alle löschen";
  	public static final String mNmsDlg_Addresses = "Adressen";
  	public static final String mNmsDlg_Responsable = "Anfrage NMS";
  	public static final String mNmsAdrSearchDlg_Address = "Adressensuche:";
  	public static final String mNmsAdrSearchDlg_List = "Adressen:";
  	public static final String mNmsAdrDlg_Type = "NMS Typ";
  	public static final String mNmsAdrDlg_Name = "Name:";
  	public static final String mNmsAdrDlg_Address = "Adresse:";  
  	public static final String mNmsSendDlg_Message = "Nachricht:";
  	public static final String mNmsSendDlg_Title = "Nav. Message";
  	public static final String mNmsSendDlg_Subject = "Subject:";
  	public static final String mNmsSendDlg_Coord = "Koordinaten:";
  	public static final String mNmsSendDlg_No = "Nummer:";
  	public static final String mNmsSendDlg_Address = "Adresse:";
  	public static final String mNmsSendDlg_Template = "Vorlage verwenden";
  	public static final String mNmsSendDlg_TxtTemplate = "Textvorlage:";
  	public static final String mNmsSendDlg_HelpCall = "Hilferuf";
  	public static final String mMapCanvas_NoDefHelpCall = "Hilferuf erstellen";
  	public static final String mMapCanvas_NoValidPosition = "Keine gültige Position zum Versenden vorhanden!";
  	/**
  	 * Ends with a space after the exclamation mark, so anything written after it stays separated.
  	 */
  	public static final String mNmsSendDlg_MsgToBig = "Nachricht zu lange! ";  	
  	public static final String mNmsSendDlg_Invalid = "Nicht gültige NMS bitte löschen";

  	public static final String mNmsReceived = "NMS empfangen";

	//Allgemein
  	public static final String mClose = "Schließen";
  	
  	//Properties generel
  	public static final String mPropAltAdjustment = "Höhenkorrektur";
  	/**
  	 * Holds the same text as mPropAltAdjustment, so both names resolve to one interned String.
  	 */
  	public static final String mPropAltAdjusment = "Höhenkorrektur";
  	
  	public static final String mMultiPOIs = "Mehrere Orte gefunden, bitte einen auswählen";
	
  	public static final String mPropCompass = "Richtungszeiger(Kompass)";
  	public static final String mPropDirectionPointer = "Richtungszeiger";
  	public static final String mPropCentralPoint = "Mittelpunkt";

	/**
	 * The quoted '@' takes the rejected choice, matching the quoting used by
	 * mPropVal_Integer_Unkown.
	 */
	public static final String mPropVal_Choice_Error = "Ungültiger Wert \"@\"!";


}
