/*
 * Runs a search on its own thread when Search is chosen, then keeps the sorted hits in static
 * fields and shows them PAGE_SIZE at a time in one shared List. Selecting a row turns the page and
 * row back into an index into mResults and hands that place's Coordinate to openPlace. The
 * subclass supplies hide, openMap and getOpenedMap. Results, page and list are static, so they
 * outlive a dialog; initStatic clears them.
 */
package fendelor.location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.io.BufferedReader;
import fendelor.io.NetContentLoader;
import fendelor.lang.StringTable;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptorBase;
import fendelor.util.Log;
import fendelor.util.VectorNS;

/**
 * Searches a place directory for a typed name and opens a chosen place on a map that shows it.
 * A place directory is a UTF-8 text file with one place per line, "name;latitude;longitude" in
 * decimal degrees. The entry "/net" searches the file db/places.txt of the map server.
 */
public abstract class LocationSearchDialog extends Form implements CommandListener {

	/**
	 * Rows per page: page mPage shows results mPage*20 up to mPage*20+19, so page 1 holds results
	 * 20..39.
	 */
	static final int PAGE_SIZE = 20;
	static final String NET_ENTRY = "/net";
	static final String NET_DB = "db/places.txt";

	/**
	 * Set by each constructor, so getInstance returns the dialog built last.
	 */
	private static LocationSearchDialog mInstance = null;
	private static List mResultsList = null;
	/**
	 * Found places as {name, Coordinate}, nearest to the location first.
	 */
	private static Vector mResults = new Vector();
	private static int mPage = 0;

	private static final Command mSearchCommand = new Command(StringTable.mLocSearchDlg_Search, Command.OK, 1);
	private static final Command mBackCommand = new Command(StringTable.mBack, Command.BACK, 2);
	private static final Command mSelCommand = new Command("OK", Command.OK, 1);
	private static final Command mNextCommand = new Command(StringTable.mLocSearchDlg_Next, Command.SCREEN, 2);
	private static final Command mPrevCommand = new Command(StringTable.mLocSearchDlg_Prev, Command.SCREEN, 3);

	private VectorNS mDbEntries = new VectorNS();
	private ChoiceGroup mDbChoice;
	private TextField mName;
	private Coordinate mLocation = null;

	public LocationSearchDialog() {
		super(StringTable.mCmdSearch);
		addCommand(mSearchCommand);
		addCommand(mBackCommand);
		setCommandListener(this);
		mInstance = this;
	}

	public static LocationSearchDialog getInstance() {
		return mInstance;
	}

	/**
	 * The list of the last search, or null when it found nothing.
	 */
	public static List getResultsList() {
		return mResultsList;
	}

	public static void initStatic() {
		mInstance = null;
		mResultsList = null;
		mResults = new Vector();
		mPage = 0;
	}

	/**
	 * Offers the given place directories (file URLs, and "/net").
	 */
	public void load(VectorNS db_entries) {
		mDbEntries = new VectorNS();
		Vector names = new Vector();
		for (int i = 0; i < db_entries.size(); i++) {
			String e = (String) db_entries.elementAt(i);
			// Entries ending in "/" are skipped in both vectors together, so a choice index is
			// also an index into mDbEntries.
			if (!e.endsWith("/")) {
				mDbEntries.addElement(e);
				names.addElement(e.substring(e.lastIndexOf('/') + 1));
			}
		}
		String[] items = new String[names.size()];
		names.copyInto(items);
		// The TextField is rebuilt below, so the typed text is carried over by hand.
		String text = mName == null ? "" : mName.getString();
		deleteAll();
		mDbChoice = new ChoiceGroup(StringTable.mLocSearchDlg_Dir, Choice.POPUP, items, null);
		mName = new TextField(StringTable.mLocSearchDlg_Location, text, 64, TextField.ANY);
		append(mDbChoice);
		append(mName);
	}

	/**
	 * Results are sorted by their distance from this point.
	 */
	public void setLocation(Coordinate location) {
		mLocation = location;
	}

	public void showDisplayable() {
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == mSearchCommand) {
			final int idx = mDbChoice.getSelectedIndex();
			// Names are lowercased too before matching, so the search ignores case; an empty text
			// matches every name because indexOf("") is 0.
			final String text = mName.getString().trim().toLowerCase();
			if (idx >= 0) {
				// The file or server read happens off the command thread, and the result list is
				// shown from this thread when it ends.
				new Thread() {

					public void run() {
						search((String) mDbEntries.elementAt(idx), text);
					}
				}.start();
			}
		} else if (c == mNextCommand) {
			// Turns only when the next page has an entry: with 45 results at page 2, 3*20=60 is
			// not below 45, so nothing happens.
			if ((mPage + 1) * PAGE_SIZE < mResults.size()) {
				mPage++;
				fillResultsList();
			}
		} else if (c == mPrevCommand) {
			if (mPage > 0) {
				mPage--;
				fillResultsList();
			}
		} else if (c == mBackCommand && d != this) {
			showDisplayable();
		} else if (c == mBackCommand) {
			hide();
		} else {
			// Any other command is the list's select command, e.g. row 3 on page 1 is result
			// 1*20+3=23.
			int i = mResultsList.getSelectedIndex();
			if (i >= 0) {
				Object[] place = (Object[]) mResults.elementAt(mPage * PAGE_SIZE + i);
				openPlace((Coordinate) place[1]);
			}
		}
	}

	private void search(String db_entry, String text) {
		Vector results = new Vector();
		try {
			InputStream in;
			FileConnection fc = null;
			if (db_entry.equals(NET_ENTRY)) {
				// Fetched without storing; a null reply, as when connecting is off, reads as an
				// empty file and ends in the no-results alert.
				byte[] data = NetContentLoader.getInstance().downloadFile(false, null, NET_DB, 0, 0);
				in = new ByteArrayInputStream(data == null ? new byte[0] : data);
			} else {
				fc = (FileConnection) Connector.open(db_entry, Connector.READ);
				in = fc.openDataInputStream();
			}
			BufferedReader r = new BufferedReader(in);
			String line;
			while ((line = r.readLine()) != null) {
				int i1 = line.indexOf(';');
				int i2 = line.lastIndexOf(';');
				// Skips lines without a name before the first ';' or with only one ';', and names
				// not containing the text.
				if (i1 <= 0 || i2 <= i1 || line.substring(0, i1).toLowerCase().indexOf(text) < 0) {
					continue;
				}
				try {
					Coordinate c = new Coordinate(Double.parseDouble(line.substring(i1 + 1, i2).trim()),
							Double.parseDouble(line.substring(i2 + 1).trim()), Coordinate.NOT_SET_F);
					// Without a location every distance is 0, so results keep the file's order.
					double dist = mLocation == null ? 0 : mLocation.distance(c);
					int k = results.size();
					// Walks back only past strictly larger distances, so equal distances keep file
					// order: into [1, 3, 5] a new 3 goes at index 2.
					while (k > 0 && ((Double) ((Object[]) results.elementAt(k - 1))[2]).doubleValue() > dist) {
						k--;
					}
					results.insertElementAt(new Object[] { line.substring(0, i1).trim(), c, Double.valueOf(dist) }, k);
				} catch (RuntimeException ex) {
					// not a place line
				}
			}
			r.close();
			if (fc != null) {
				fc.close();
			}
		} catch (Exception ex) {
			// On failure the earlier results, page and list stay as they were.
			Log.logError("Ortsuche: " + db_entry, ex);
			return;
		}
		mResults = results;
		mPage = 0;
		if (results.size() == 0) {
			// Cleared so getResultsList reports that the last search found nothing.
			mResultsList = null;
			AlertBox.showInfo2(StringTable.mLocSearchDlg_List, StringTable.mLocSearchDlg_NoResults);
			return;
		}
		// The list is built once and reused; its listener is set again each time so it reaches the
		// dialog running this search.
		if (mResultsList == null) {
			mResultsList = new List(StringTable.mLocSearchDlg_List, Choice.IMPLICIT);
			mResultsList.addCommand(mNextCommand);
			mResultsList.addCommand(mPrevCommand);
			mResultsList.addCommand(mBackCommand);
			mResultsList.setSelectCommand(mSelCommand);
		}
		mResultsList.setCommandListener(this);
		fillResultsList();
		GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
	}

	private void fillResultsList() {
		mResultsList.deleteAll();
		// Stops at the page end or the last result, whichever comes first.
		for (int i = mPage * PAGE_SIZE; i < mResults.size() && i < (mPage + 1) * PAGE_SIZE; i++) {
			mResultsList.append((String) ((Object[]) mResults.elementAt(i))[0], null);
		}
	}

	/**
	 * Opens the place on the opened map when it shows it, else on the first map that does.
	 */
	private void openPlace(Coordinate point) {
		try {
			MapDescriptorBase map = getOpenedMap();
			// The opened map wins when it contains the place; otherwise the first map of
			// MapAtlas.getMaps(3) that contains it is taken.
			if (map == null || !map.containsLocation(point)) {
				map = null;
				MapDescriptorBase[] maps = MapAtlas.getMaps(3);
				for (int i = 0; maps != null && i < maps.length && map == null; i++) {
					if (maps[i].containsLocation(point)) {
						map = maps[i];
					}
				}
			}
			if (map == null) {
				AlertBox.showInfo2(StringTable.mLocSearchDlg_List, StringTable.mNotFound);
				return;
			}
			openMap(map, point);
			hide();
		} catch (Exception ex) {
			Log.logError("Ortsuche", ex);
		}
	}

	/**
	 * Called after a place is opened and on Back from the form.
	 */
	public abstract void hide();

	public abstract boolean openMap(MapDescriptorBase map, Coordinate point);

	public abstract MapDescriptorBase getOpenedMap();
}
