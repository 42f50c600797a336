/*
 * Downloads the tiles of every level of an atlas inside a chosen area on a thread started by the
 * constructor, and shows the progress on this form. The thread walks the levels from the last
 * index down to 0. For each level, getTiles turns the area into a tile range and
 * MapLoader.loadTiles fetches it with this form as its callback. progress is called from that
 * thread and returns the stop flag. Back sets mStop, which ends both the tile loop in loadTiles
 * and the level loop here. Subclasses supply hide.
 */
package fendelor.map;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;

/**
 * Downloads the tiles of all levels of a net atlas within an area and shows the progress; Back
 * stops it.
 */
public abstract class MapPreloader extends Form implements CommandListener, MapLoader.ProgressCallback {
	private StringItem mInfo = new StringItem(null, "");
	/**
	 * Written by commandAction on the UI thread and read by the download thread, hence volatile.
	 */
	private volatile boolean mStop;
	private String mLevel = "";

	public MapPreloader(final Coordinate[] rect, final MapAtlas atlas) {
		super("Karte vorladen");
		append(mInfo);
		addCommand(GuiMaster.BACK_CMD);
		setCommandListener(this);
		new Thread() {
			public void run() {
				int n = 0;
				for (int l = atlas.size() - 1; l >= 0 && !mStop; l--) {
					MapDescriptor d = atlas.getMapDescriptor(l);
					// Shown as the level counter, counting up while l counts down: with 3 levels,
					// l = 2 gives "1/3".
					mLevel = atlas.size() - l + "/" + atlas.size();
					n += MapLoader.loadTiles(d, getTiles(d, rect), MapPreloader.this);
				}
				mInfo.setText((mStop ? "Abgebrochen: " : "Fertig: ") + n + " Kartenteile");
			}
		}.start();
	}

	/** The tiles of map d within the area, at most the whole map. */
	private static Vector getTiles(MapDescriptor d, Coordinate[] rect) {
		Vector tiles = new Vector();
		MapDescriptor.Details det = d.getDetail();
		int[] a = d.toXyPoint(rect[0]);
		int[] b = d.toXyPoint(rect[1]);
		// min and max make the range independent of which corner is which; clamping keeps it
		// inside 0..mTiledColumns-1, and an area off the map gives c1 > c2, so no tiles are added.
		int c1 = Math.max(0, det.toCol(Math.min(a[0], b[0])));
		int c2 = Math.min(det.mTiledColumns - 1, det.toCol(Math.max(a[0], b[0])));
		int r1 = Math.max(0, det.toRow(Math.min(a[1], b[1])));
		int r2 = Math.min(det.mTiledRows - 1, det.toRow(Math.max(a[1], b[1])));
		for (int c = c1; c <= c2; c++) {
			for (int r = r1; r <= r2; r++) {
				tiles.addElement(new int[] { c, r });
			}
		}
		return tiles;
	}

	public boolean progress(int done, int all) {
		mInfo.setText("Ebene " + mLevel + ": " + done + " / " + all);
		return !mStop;
	}

	public void commandAction(Command c, Displayable d) {
		// The thread notices this at the next progress call or level step, so a running download
		// may still finish.
		mStop = true;
		hide();
	}

	public abstract void hide();
}
