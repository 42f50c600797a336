package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import fendelor.io.FileIo;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;
import fendelor.util.WmException;

/**
 * Filelist where the user can select a directory or file.
 * Depending on the mode, files and directories can also be deleted, renamed,
 * created, copied, cut and pasted over the menu.
 * The selected file is passed to onFileSelected().
 */
public abstract class FileDialog
implements CommandListener
{
	/**
	 * Update Mode to change the dir to one level up or to on of its subdirectories.
	 */
	static public final int MODE_CHANGE_DIRECTORY = 1;
	/*
	 * Delete directorys and files.
	 */
	static public final int MODE_DELETE = 2;
	/** Copy, Cut, Paste files */
	static public final int MODE_CLIPBOARD = 4;
	/** Create new Directories */
	static public final int MODE_CREATE_DIR = 8;
	/** Rename directories and files */
	static public final int MODE_RENAME = 16;

	/** All dialog functions enabled */
	static public final int MODE_DEFAULT = MODE_CHANGE_DIRECTORY | MODE_DELETE | MODE_RENAME
	| MODE_CREATE_DIR | MODE_CLIPBOARD;

	private String mTitel = null;
	/**
	 * List with choosable directories and files.
	 */
	private ListWithContext mList = null;
	/**
	 * The current driver or directory.
	 */
	private String mCurrentPath = null;
    /** Load data in a thread. */
    private boolean  mLoadAsync = true;
	private ThreadLight mThread = null;
	private boolean mStopLoad = false;
	private int mMode = 0;
	private String[] mExtentions = null;
	/** The value that will be returned by getResult() */
	private String mResult = null;
	private FileDialog mThis = this;

	private static final Command mBackCommand = GuiMaster.BACK_CMD;
	private static final Command mSelCommand = new Command("Auswahl", Command.OK, 2);	
	private static final Command CMD_DELETE = new Command("Löschen", Command.ITEM, 10);
	private static final Command CMD_CREATE_DIR = new Command("Erzeuge", Command.ITEM, 11);
	private static final Command CMD_RENAME = new Command("Umbenennen", Command.ITEM, 12);
	private static final Command CMD_COPY = new Command("Kopieren", Command.ITEM, 13);
	private static final Command CMD_CUT = new Command("Ausschneiden", Command.ITEM, 14);
	private static final Command CMD_PASTE = new Command("Einfügen", Command.ITEM, 15);

	private FileContext mClipboard = null;
	private boolean mClipboardCut = false;
   /** Object that connects connects data file names from the internal file system
	* with data displayed to the user. */
   FileDetailView mDetailView;
	
	
	/**
	 * Create a new File list filter with the given name for the dialog box.
	 * @param titel The name for the box. If null a default label is choosen.
	 * @param start_dir The directory where the dialog box is started. 
	 * @param mode A combination of the MODE_* constants.
	 * @param extentions  Only files ending with one of the given extentions are selectable, or all
	 *                    if null is used.
     * 
     * @param detailView Converts the data file names to names and other
     *   values that are displayed for selection to the user.
    */
    public FileDialog(String titel, String start_dir, int mode, String[] extentions, FileDetailView detailView)
    {
    	mTitel = titel;
    	// The path always ends with "/" because children are built by plain concatenation, e.g.
    	// mCurrentPath + dir_name + "/". A null start_dir throws a NullPointerException.
    	mCurrentPath = (start_dir.endsWith("/") == false) ? start_dir + "/" : start_dir;
		mMode = mode;
		mExtentions = extentions;
		mDetailView = detailView;
	}

	public String getResult()
	 {
	    return mResult;
	}

    /**
     * Create a new File list filter with the given name for the dialog box.
     * @param titel The name for the box. If null a default label is choosen.
     * @param start_dir The directory where the dialog box is started.
     * @param mode A combination of the MODE_* constants.
     * @param extentions  Only files ending with one of the given extentions are selectable, or all
     *                    if null is used.
	 */
    public FileDialog(String titel, String start_dir, int mode, String[] extentions)
    {
        this(titel, start_dir, mode, extentions, null);
    }

	/** Use default settings */
	public FileDialog(String titel, String start_dir)
	{
		this(titel, start_dir, MODE_DEFAULT, null);
	}
	
	
	
	private boolean doesFileMatch (String file_name)
	{
		boolean r = true;
		if (mExtentions != null)
		{
			for (int i=0; i < mExtentions.length; i++)
			{
				// The name is lowercased but the extensions are not, so entries must be lowercase.
				// For example, ".trk" matches "Route.TRK", but ".TRK" matches nothing. An empty
				// array accepts no file.
				if(file_name.toLowerCase ().endsWith (mExtentions[i])) return r;
			}
			r = false;
		}
		return r;
	}

	
	
	/**
	 * With update=true the list and its commands are rebuilt from mMode and the directory is
	 * reloaded through Executor. With false the existing list is shown again without reloading.
	 */
	private void show (boolean update)
	{
		if (update)
		{
            if (mTitel == null) mTitel = "Explorer";

            mList = new ListWithContext (mTitel, Choice.IMPLICIT);

			mList.addCommand (mBackCommand);

			if ((mMode & MODE_DELETE) != 0)
				mList.addCommand (CMD_DELETE);

			if ((mMode & MODE_RENAME) != 0)
				mList.addCommand (CMD_RENAME);

			if ((mMode & MODE_CREATE_DIR) != 0)
				mList.addCommand (CMD_CREATE_DIR);

			if ((mMode & MODE_CLIPBOARD) != 0)
			{
				mList.addCommand (CMD_COPY);
				mList.addCommand (CMD_CUT);
				// Paste is only offered once the clipboard holds a file, which the paste branch
				// relies on when it reads mClipboard.
				if (mClipboard != null) mList.addCommand (CMD_PASTE);
			}

			mList.setSelectCommand (mSelCommand);
			mList.setCommandListener (this);

			Executor.exec (new UITask()
			{
				public void init() throws Exception
				{
					loadDirSync();
				}
				public void show()
				{
					// The list is shown only after loading succeeded. On failure the error is
					// logged and the previous screen stays.
					if (mErr == null)
					{
						GuiMaster.getDefaultDisplay().setCurrent (mList);
					}
					else {
						Log.logError ("File Error", mErr);
					}
				}
			});
		}
		else
		{
			if (mList != null)
				GuiMaster.getDefaultDisplay().setCurrent (mList);
		}
    }

    public void showDisplayable()
    {
    	show(true);
    }
    
    
	
	class FileContext
	{
	    public static final int PARENT = 1;
	    public static final int DIRECTORY = 2;
	    public static final int FILE = 3;
	
		public FileContext(int type, String file_name, String fileNameNoPath) {
			mType = type;
			mFileName = file_name;
            mFileNameNoPath = fileNameNoPath;
		}
		public int mType;
		/** The full URL of the file/directory */
		public String mFileName;
        /** A file name without path. */
        public String mFileNameNoPath;
	}
	
	
    public void commandAction(Command c, Displayable d)
    {
    	int elementNum = mList.getSelectedIndex();
    	boolean was_cut = false;
    	if (c == mBackCommand)
    	{
    		hide ();
    	}
    	Object item_context = mList.getContext(elementNum);
    	if (item_context instanceof FileContext )
		{
			final FileContext fc = (FileContext)item_context;

			if (c == mSelCommand)
			{
				selectItem(fc);
			}
    		else if (c == CMD_DELETE)
    		{
    			String name;

    			if (mDetailView != null)
    			{
    			    name = mDetailView.getName (fc.mFileNameNoPath);
    			}
    			else {
    				name = fc.mFileNameNoPath;
    			}

    			if ((fc.mType == FileContext.DIRECTORY) || (fc.mType == FileContext.FILE)) {
            AlertBox.showYesNo("Frage", StringHelper.replaceVariables("Willst du \"@\" wirklich löschen?", new String[] { name }), new CommandListener() {

							public void commandAction(Command c,
									Displayable d) {
    			            if (c == AlertBox.YES)
    			            {
    	    			        Executor.exec(new UITask()
    	    		            {
    	    			            @Override
	    	    			        public void init() throws Exception
    	    	    		        {	
    	    		                    FileIo.delete(fc.mFileName);
    	    	    		        }

									@Override
									public void show() {
										if (mErr == null)
										{
    	    			                    mThis.show(true); 
										}
										else
										{
											Log.logError("0034 Delete file failed!", mErr);
						                }									
									}
    	    			        });

    			            }
							else	{ mThis.show(true); }
						}

    		         }); 
    			}
	        }
    		else if (c == CMD_CREATE_DIR)
    		{
    			MyGetValueDialog dlg = new MyGetValueDialog("Erzuge Directory", "Name", "")
    			{
    			    public void commandAction(Command c, Displayable d)
    			    {
                        final MyGetValueDialog dlg = (MyGetValueDialog)d;
    			    	if (c == GuiMaster.BACK_CMD)
      		            {
	                        mThis.show(false);
	                    }
				        else {
				    	    Executor.exec(new UITask()
				            {
				                @Override
				                public void init() throws Exception
				                {
				    	    	    String dir_name = dlg.getResult();
				    	    	    if (dir_name != null)
				    	    	    {	
	                                        // The current path ends with "/", so appending the
	                                        // name and "/" gives the new directory URL.
	                                        FileIo.createDirectory(mCurrentPath + dir_name + "/");
				    	    	    }
				    			}
				                

								@Override
								public void show() {
								    if (mErr == null)
				    	    	    {
                                        mThis.show(true);
			    	    	    }
			    	    	    else {
									Log.logError("0035 Creating directory failed!", mErr);
				                }									
								}
				    	    });
				        }
			    	}
    			};
    	    	dlg.showDisplayable();
    		}
    		if ((c == CMD_COPY) || (c == CMD_CUT))
    		{
		    	// Directories never reach the clipboard. Only FILE entries are stored, together
		    	// with the cut flag.
		    	if (c == CMD_CUT) was_cut = true;
	        		if (fc.mType == FileContext.DIRECTORY)
       		    {
	            	// copying directories is not supported
	            	Log.logError("0037 This operation is currently not supported for directories!");
	        }
	        else  if (fc.mType == FileContext.FILE)
	        {
			        mClipboard = fc;
			        mClipboardCut = was_cut;
			        show(true);
		}
	}
       		else if (c == CMD_PASTE)
	    {
	        // The target is the current directory plus the plain file name of the clipboard entry.
	        // The overwrite question is asked before every paste.
	        final String dst_file = mCurrentPath + mClipboard.mFileNameNoPath;
	        String fmt = "Datei \"@\" existiert bereits!\n\nÜberschreiben?";
	        fmt = StringHelper.replaceVariables(fmt, new String[] { dst_file });
	        AlertBox.showYesNo ("Frage", fmt, new CommandListener() {

							public void commandAction(Command c,
									Displayable d) {
		            if (c == AlertBox.YES)
		            {
		    	        Executor.exec(new UITask()
		                {
			                @Override
			                public void init() throws Exception
			                {	
								FileIo.copyFile(mClipboard.mFileName, dst_file);
		    	    		// The source is deleted only after copyFile returned without an
		    	    		// exception. The clipboard is cleared only after a cut, so a copied
		    	    		// file can be pasted again.
		    	    		if (mClipboardCut)
		    	    		{
                                    FileIo.delete(mClipboard.mFileName);
		    	    			mClipboard = null;
		    	    			mClipboardCut = false;
		    	    		}
		    			}
		                

						@Override
						public void show() {
						    if (mErr == null)
						    {
								mThis.show(true); 
	    	    		    }
	    	    		    else {
	        					Log.logError("0038 Paste failed!", mErr);
			                }									
		    				}
		    	        });
		            }
							else	{ mThis.show(true); }
	            }
    	        }); 
    		}
	        else if (c == CMD_RENAME)
    		{
    			String old_name;

    			if (mDetailView != null)
    			{
    				old_name = mDetailView.getName (fc.mFileNameNoPath);
    			}
    			else	{ old_name = fc.mFileNameNoPath; }

    			MyGetValueDialog dlg = new MyGetValueDialog("Umbenennen", "Neuer Name", old_name)
    			{
    			    public void commandAction(Command c, Displayable d)
					{
                        final MyGetValueDialog dlg = (MyGetValueDialog)d;
    			    	if (c == GuiMaster.BACK_CMD)
    			    	{
	                        mThis.show(false);
	                    }
				        else {
				    	    Executor.exec(new UITask()
				            {
				                @Override
				                public void init() throws Exception
				                {
				    	    	    String new_name = dlg.getResult();
								if (new_name != null)
								{
		    	    	        	if (mDetailView != null)
		    	    	        	{
        	        					// With a detail view, the typed name is passed through
        	        					// getDetailTail together with the old file name before the
        	        					// rename.
        	        					new_name = mDetailView.getDetailTail (new_name, fc.mFileNameNoPath);
		    	    	            }
					    	    	    FileIo.rename(fc.mFileName, new_name);
								}
				    				
				    			}

				                

								@Override
								public void show() {
								    if (mErr == null)
				    	    	    {
										mThis.show(true); 
			    	    	    }
			    	    	    else {
			    					Log.logError("0039 Rename failed!", mErr);
				                }									
								}
				    	    });
				        }
			    	}
    			};
    	    	dlg.showDisplayable();
    		}
    	}
    }

    private void selectItem (FileContext fc)
    {
    	try
    	{
    		switch (fc.mType)
    		{
    			case FileContext.DIRECTORY:
    				if ((mMode & MODE_CHANGE_DIRECTORY) != 0)
    			    {
    				    mCurrentPath = fc.mFileName;
    				    show(true);
    			    }
        			break;
    			case FileContext.PARENT:
    				if ((mMode & MODE_CHANGE_DIRECTORY) != 0)
    				{
    					// Get Name of Up dir. Simply remove the last dir from the path.
					String m = fc.mFileName;
					// search last slash. SKip the one that is at the last position.
					int pos = m.lastIndexOf ('/', m.length()-2);
					// -1 means no slash before the last position, so there is no parent to go to
					// and the list stays as it is.
					if (pos != -1)
					{
						mCurrentPath = m.substring (0, pos+1);
		    			show(true);
	    			}
					else {
					    Log.logErrorNoUi ("Parent: load null!");
					}
			    }
				    break;
				case FileContext.FILE:
					// The result is stored before the callback so getResult() already works inside
					// onFileSelected().
					mResult = fc.mFileName;
				onFileSelected(mResult);
				    break;
			    default:
				    break;
    		}
    	} catch (Exception ex) {
    		Log.logErrorNoUi ("onItemSelected", ex);
    	}
    }

    private void loadDir() throws Exception
    {
    	if (mLoadAsync)
    	{
    		loadDirAsync();
    	}
    	else {
    		loadDirSync();
    }

    }

    private void loadDirAsync()
    {
        // stop and wait for a running load first
        if (mThread != null)
        {
            // A running load is stopped and joined first so two threads never append to the same
            // list. The flag is reset before the new thread starts, or it would stop at once.
            mStopLoad = true;
            
            if (mThread.isAlive())
            {
                try
                {
                    mThread.join();
                } catch (Exception e) {}
                }
            mStopLoad = false;
        }

        mThread = new ThreadLight ("loadDirAsync: " + mCurrentPath, true)
		{
			public void runProtected() throws Exception
			{
				loadDirSync ();
			}
		};
		mThread.start();
    }


    private Image getFileIcon (String filename)
    {
    	if (filename.endsWith (".trk"))
    	{
    		return Icons.getDialogIcon ("track.png");
	}
	else {
    		return Icons.getDialogIcon ("file.png");
	}
    }


    private void loadDirSync() throws Exception
    {
    	String dir = mCurrentPath;
	    FileConnection fc = null;
	    try
    	{			
	        if (dir == null || dir.equals("file:///") || dir.length() == 0)
	        {
	        	loadDrives();
	        }
	        else {
        		fc = (FileConnection)Connector.open(dir, Connector.READ);
	    	    if (fc.isDirectory() == false)
	    	{
	        		throw new WmException("0040 \"@\" is not a directory!", dir);
	    	}
	    	
	    	if (fc.exists ())
	    	{
			    if ((mMode & MODE_CHANGE_DIRECTORY) != 0)
			    {
        			// The ".." entry carries the current directory. selectItem() strips its last
        			// segment to get the parent.
        			mList.append("..",
        					Icons.getDialogIcon ("up.png"), new FileContext(FileContext.PARENT, dir, null),
        							false,
        	        null);
			    }
			    // get a sorted list of all files
                Object[] fileEntries = FileIo.listFilesSorted(fc, "*", true, FileIo.OrderDescending);
                // fill view with data
                for (int i=0; i < fileEntries.length; i++)
	        {
	    			String file_name = fileEntries[i].toString();
                    // Each entry is opened with its own connection to tell directories from files
                    // and to get its URL. That connection is closed at the end of every pass.
                    FileConnection file = (FileConnection) Connector.open(dir + file_name, Connector.READ);

	    			if (file.isDirectory())
	    			{
	    			    if ((mMode & MODE_CHANGE_DIRECTORY) != 0)
	    			{
                                mList.append(file.getName(), // Name of entry
                                     Icons.getDialogIcon("directory.png"), new FileContext(FileContext.DIRECTORY, file.getURL(), file_name),
		    						  true,
		              null);
				    }
			        }
	    			else {
	    				if (doesFileMatch (file_name))
				        {
				        	mList.append(file.getName(), getFileIcon (file.getName()),
				        			new FileContext(FileContext.FILE, file.getURL(), file_name),
				        				true,
				        				mDetailView);
				            
			        }
			    }
                file.close();
                // The stop flag is checked after each entry, so a new load interrupts this one
                // after at most one more entry.
                if (mStopLoad) break;
			}
		}
		else {
        			throw new WmException("0041 \"@\" does not exist!", dir);
		}
    	    }
	    }
	    catch (Exception e)
	    {
			Log.logErrorNoUi ("loadDirSync() ", e);
			e.printStackTrace();
			// Every failure, including the 0040 and 0041 errors above, is logged and then rethrown
			// as 0042 with the directory name.
			throw new WmException ("0042 Opening directory \"@\" failed!" + e.toString(), dir);
	    }
	    finally
	{
	        // Runs on success and failure alike: the first entry is selected when there is more
	        // than one, and the directory connection is closed.
	        if (mList.size() > 1)  mList.setSelectedIndex(0, true);
	        if (fc != null) fc.close();
    }
    }


    private void loadDrives() throws Exception
    {
    	Enumeration e = FileSystemRegistry.listRoots();
    	while(e.hasMoreElements())
    	{
    		String drive = e.nextElement().toString();
        		mList.append(drive, Icons.getDialogIcon ("drive.png"),
        				new FileContext(FileContext.DIRECTORY, "file:///" + drive, null),
        				false,
        		        null);
	}
    }


    public abstract void onFileSelected(String fileName);

    public abstract void hide();
}
