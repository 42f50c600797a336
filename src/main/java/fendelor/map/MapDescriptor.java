package fendelor.map;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.apps.common.ApplicationKey;
import fendelor.apps.common.ApplicationKeyBase;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.license.LicenseRS;
import fendelor.location.Coordinate;
import fendelor.location.GeoProjection;
import fendelor.location.MapProjectionBase;
import fendelor.location.ReferenceSection;
import fendelor.util.DirectoryManager;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

/**
 * Stellt den zentralen Eintrittspunkt fuer jede Karte dar. Hier sind alle
 * wichtigen Informationen wie Pfad und Groesse der Karte, um diese in
 * einen geographischen Kontext einzubetten (Referenzpunkte) gespeichert.
 */

public class MapDescriptor extends MapDescriptorBase {
    public static final int ENCRYPTION_MODE_NO = 0x00;
    public static final int ENCRYPTION_MODE_HANDY_SPEC = 0x01;
    public static final int ENCRYPTION_MODE_USER_SPEC = 0x02;
    public static final int ENCRYPTION_MODE_NO_NO_PATCH = 0x05;      // Nicht verschlüsselt, kein Patch
    public static final int ENCRYPTION_MODE_LICENSE = 0x03;        // MapDescriptor ist verschlüsselt. ContentId vorhanden
    public static final int ENCRYPTION_MODE_PROF = 0x04;

    public static final int MAP_MODE_LEGACY = 0;
    public static final int MAP_MODE_UTM = 1;

    public static final int RESTRICTION_MAX_MAP_WIDTH = 0;
    public static final int RESTRICTION_MAX_MAP_HEIGHT = 0;

    public Details Detail;
    public int mMapWidth;
    public int mMapHeight;
    private ReferenceSection[] mReferenceSections = null;

    public static final String MAP_MANIFEST = "map.mf";                       //file name
    public static final String ATLAS_MANIFEST = "atlas.mf";

    /*
    Parameter der "MAP_MANIFEST" Datei, die jede Karte beschreiben
     */
    private static final String MAP_WIDTH = "MapWidth";
    private static final String MAP_HEIGHT = "MapHeight";
    private static final String MAP_VERSION = "MapVersion";

    private static final String MAP_NAME = "MapName";
    private static final String MAP_PREFIX = "MapPrefix";
    private static final String MAP_PATH = "MapPath";

    private static final String TILED_COL = "TiledColumns";
    private static final String TILED_ROW = "TiledRows";
    private static final String TILED_WIDTH = "TiledWidth";
    private static final String TILED_HEIGHT = "TiledHeight";
    private static final String TILED_DELIMITER = "TiledDelimiter";
    private static final String CONTENT_KEY_ID = "ContentKeyId";
    private static final String TILE_INFO = "TileInfo";
    private static final String PROJECTION = "Projection";

    private static final String REF_POINT_BOTTOM_RIGHT_LAT = "RefPointBottomRightLat";
    private static final String REF_POINT_BOTTOM_RIGHT_LON = "RefPointBottomRightLon";
    private static final String REF_POINT_TOP_LEFT_LON = "RefPointTopLeftLon";
    private static final String REF_POINT_TOP_LEFT_LAT = "RefPointTopLeftLat";
    private static final String REF_POINT_TOP_RIGHT_LAT = "RefPointTopRightLat";
    private static final String REF_POINT_TOP_RIGHT_LON = "RefPointTopRightLon";

    private static final String X_CAL = "XCal";
    private static final String Y_CAL = "YCal";

    private static final String ENCRYPTION_MODE_ID = "EncryptionMode";
    private static final String CONTENT_ID = "ContentId";
    private static final String LICENSE_ID = "LicenseId";

    private static final String REMOTEKEY_NR = "Remotekeynr";
    /**
     * Erzeugt eine Karte aus der angegebenen Manifest-Datei und laedt deren Daten.
     *
     * @param file_name MAP_MANIFEST<br>Dateiname mit dem Zugriff auf die Karte.
     * @param load_full true laedt auch die Details sofort, false nur die Grunddaten
     *                  (Details werden bei Bedarf nachgeladen)
     * @throws Exception Dateizugriffsfehler
     */
    public MapDescriptor(String file_name, boolean load_full) throws Exception {
        // Pfadtyp abhaengig davon, ob die Karte im Netz-Verzeichnis liegt
        super((file_name.indexOf("/net/") == -1 ? 1 : 13));
        load(load_full, file_name);
    }

    /**
     * Built from a stored record with base data only; Details are read later from getFilePath().
     * mRsId is set after loading, so load cannot see it.
     */
    public MapDescriptor(byte[] data, int rs_id) throws Exception {
        super(1);
        load(false, data, "");
        mRsId = rs_id;
    }

    public MapDescriptor(String file_name) throws Exception {
        this(file_name, true);
    }

    /**
     * Descriptor version 7 and later report patch mode 1; earlier versions report 0.
     */
    public int getPatchMode() {
        int ret;
        if (mVersion >= 7) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /*
    Karteninformationen. Diese Daten werden erst geladen, wenn eine Aktion sie benutzen muss und erspart
    den Speicherbedarf für die Applikation vor Inbetriebname.
     */
    public Details getDetail() {
        // Lazy load: the first call rereads the whole manifest from getFilePath(); later calls
        // return the cached Details. A load failure becomes a RuntimeException carrying only the
        // message.
        try {
            if (Detail == null) {
                load(true, getFilePath());
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return Detail;
    }

    public static MapDescriptorBase getMap(int map_rs_id) throws Exception {
        // An empty array from the store makes the index access throw.
        MapDescriptorBase ret[] = MapDescriptorBase.loadRS(1, map_rs_id);
        return ret[0];
    }

    /**
     * Compares the ground distance covered by 100 pixels on each map. 500 m here against 250 m on
     * `to` gives 2.0. Both maps are fully loaded if needed.
     */
    public double getDiff(MapDescriptor to) {
        MapProjectionBase pj1 = getDetail().mMapProjection;
        MapProjectionBase pj2 = to.getDetail().mMapProjection;
        Coordinate p1 = pj1.toCoordinate(0, 0);
        Coordinate p2 = pj1.toCoordinate(100, 0);
        double d1 = p1.distance(p2);
        p1 = pj2.toCoordinate(0, 0);
        p2 = pj2.toCoordinate(100, 0);
        double d2 = p1.distance(p2);
        return (d1) / (d2);
    }

    /**
     * Returns null when the projection fails.
     */
    public Coordinate toCoordinate(int x, int y) {
        Coordinate coordinate = null;
        try {
            coordinate = getDetail().mMapProjection.toCoordinate(x, y);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logErrorNoUi("toCoordinate() x=" + x + " y" + y + " " + getDetail().mMapName, e);
        }
        return coordinate;
    }

    /**
     * Failures return {0, 0} rather than null, which callers cannot tell apart from the top-left
     * pixel.
     */
    public int[] toXyPoint(Coordinate point) {
        int[] xy_point = null;
        try {
            xy_point = getDetail().mMapProjection.toXyPoint(point);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logErrorNoUi("toXyPoint() " + e);
            xy_point = new int[]{0, 0};
        }
        return xy_point;
    }

    /**
     * Same fallback to {0, 0}; the xy array is handed to the projection.
     */
    public int[] toXyPoint(Coordinate point, int[] xy) {
        int[] xy_point = null;
        try {
            xy_point = getDetail().mMapProjection.toXyPoint(point, xy);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logErrorNoUi("toXyPoint() " + e);
            xy_point = new int[]{0, 0};
        }
        return xy_point;
    }

    /**
     * Same fallback to {0, 0}; xy and div are passed unchanged to the projection.
     */
    public int[] toXyPoint(Coordinate point, int[] xy, int div) {
        int[] xy_point = null;
        try {
            xy_point = getDetail().mMapProjection.toXyPoint(point, xy, div);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logErrorNoUi("toXyPoint() " + e);
            xy_point = new int[]{0, 0};
        }
        return xy_point;
    }

    /**
     * Rechnet die Hashwert des Namens mit dem den Dimension einer Karte(Hoehe
     * und Breite) zusammen und ergibt so den Wert zurueck, welcher fuer einen
     * Hashtable Eintrag verwendet wird (key).
     *
     * @return gibt den Hash Wert der Datenstruktur zurueck
     *
     */
    @Override
    public int hashCode() {
        // XOR makes width and height interchangeable, and equal values cancel out. 800x600 and
        // 600x800 hash the same, and a 1024x1024 map hashes to the name hash alone. mMapNickName
        // must be non-null here.
        int map_name_hash = mMapNickName.hashCode();
        int ret = (map_name_hash ^ mMapHeight ^ mMapWidth);
        return ret;
    }

    /**
     * Zwei {@link MapDescriptor} sind dann gleich, wenn ihre Namen und ihre
     * Hashwerte (Name und Dimensionen der Karte) identisch sind.
     *
     * @param desc Vergleichsobjekt
     * @return true, wenn beide Karten gleich sind
     */
    @Override
    public boolean equals(Object desc) {
        // Equality needs the same nickname and the same XOR hash. Two maps with the same nickname
        // and swapped dimensions therefore compare equal.
        return ((desc instanceof MapDescriptor) && (((MapDescriptor) desc).mMapNickName.equals(mMapNickName)) && (hashCode() == ((MapDescriptor) desc).hashCode()));
    }

    @Override
    protected void load(boolean full, MyHashtable properties, String dbg_file_name) throws Exception {
        // The base class runs first so that mVersion and mMapNickName are set before they are used
        // here.
        super.load(full, properties, dbg_file_name);
        String dbg_output_name = (dbg_file_name != null) ? dbg_file_name : "";
        if (dbg_output_name.equals("") && (mMapNickName != null))
            dbg_output_name = mMapNickName;

        try {
            mMapWidth = properties.getIntThrow(MAP_WIDTH);

            mMapHeight = properties.getIntThrow(MAP_HEIGHT);

            // Versions 2 and lower carry three separate corner points, turned into a single
            // reference section.
            if (mVersion <= 0x02) {
                // alte Karten mit drei einzelnen Referenzpunkten
                Coordinate tl = new Coordinate(properties.getThrow(REF_POINT_TOP_LEFT_LAT), properties.getThrow(REF_POINT_TOP_LEFT_LON)),
                        tr = new Coordinate(properties.getThrow(REF_POINT_TOP_RIGHT_LAT), properties.getThrow(REF_POINT_TOP_RIGHT_LON)),
                        br = new Coordinate(properties.getThrow(REF_POINT_BOTTOM_RIGHT_LAT), properties.getThrow(REF_POINT_BOTTOM_RIGHT_LON));
                mReferenceSections = new ReferenceSection[]{
                        new ReferenceSection(new int[]{0, mMapWidth, mMapWidth}, new int[]{0, 0, mMapHeight}, new Coordinate[]{tl, tr, br})
                };
            }
            // From version 3 on, sections are read as RefSection0, RefSection1, … and the scan
            // stops at the first missing index. With RefSection0 and RefSection2 present but
            // RefSection1 missing, only one section is kept. An empty result is an error, so every
            // version 3+ map has at least one section.
            if (mVersion >= 0x03) {
                Vector ref_sections_tmp = new Vector();
                for (int cnt = 0; ; cnt++) {
                    String str;
                    if ((str = (String) properties.get("RefSection" + cnt)) == null) {
                        mReferenceSections = new ReferenceSection[ref_sections_tmp.size()];
                        for (int i = 0; i < mReferenceSections.length; i++) {
                            mReferenceSections[i] = (ReferenceSection) ref_sections_tmp.elementAt(i);
                        }
                        if (!(mReferenceSections.length > 0)) {
                            throw new Exception("No Reference Section found!");
                        }
                        break;
                    }
                    ref_sections_tmp.addElement(new ReferenceSection(str));
                }
            }
        } catch (RuntimeException ex) {
            // The "MapDescriptor1" prefix marks a failure in the base fields; "MapDescriptor2"
            // marks one in the detail fields.
            throw new Exception("MapDescriptor1(\"" + dbg_output_name + "\") " + ex.getMessage());
        }

        // An existing Details object is reused and its fields overwritten, not replaced.
        if (full) {

            if (Detail == null) Detail = new Details();
            try {
                // load fields that are accessed in Details on demand only

                Detail.mMapName = properties.getThrow(MAP_NAME);
                Detail.mMapPrefix = properties.getThrow(MAP_PREFIX);
                Detail.mMapPath = properties.getThrow(MAP_PATH);

                // The Projection key is read only from version 4; older maps pass null to the
                // factory.
                if (mVersion >= 0x04) {
                    Detail.mMapProjection = MapProjectionBase.create(properties.getThrow(PROJECTION), mReferenceSections);
                } else {
                    Detail.mMapProjection = MapProjectionBase.create(null, mReferenceSections);
                }

                Detail.mTiledColumns = properties.getIntThrow(TILED_COL);
                Detail.mTiledRows = properties.getIntThrow(TILED_ROW);
                Detail.mTiledWidth = properties.getIntThrow(TILED_WIDTH);
                Detail.mTiledHeight = properties.getIntThrow(TILED_HEIGHT);

                // ---- optional fields ----
                Detail.mTiledDelimiter = properties.getInt(TILED_DELIMITER);
                Detail.mContentKeyId = properties.getInt(CONTENT_KEY_ID);
                Detail.mMapVersion = properties.getInt(MAP_VERSION);
                // Before version 5 the mode is inferred: a nonzero content key id means
                // ENCRYPTION_MODE_HANDY_SPEC. Otherwise the mode keeps its current value, which is
                // ENCRYPTION_MODE_NO for a fresh Details.
                if (mVersion >= 0x05) {
                    Detail.mEncryptionMode = properties.getInt(ENCRYPTION_MODE_ID);
                } else {
                    if (Detail.mContentKeyId != 0) Detail.mEncryptionMode = ENCRYPTION_MODE_HANDY_SPEC;
                }

                // Content and license ids are hex strings from version 6 on. A missing or blank
                // value leaves the field unchanged rather than clearing it.
                if (mVersion >= 0x06) {
                    String content_id_hex = properties.getString(CONTENT_ID);
                    if (!((content_id_hex == null) || (content_id_hex.trim().length() <= 0))) {
                        Detail.mContentId = StringHelper.hex2bytes(content_id_hex);
                    }
                    String license_id_hex = properties.getString(LICENSE_ID);
                    if (!((license_id_hex == null) || (license_id_hex.trim().length() <= 0))) {
                        Detail.mLicenseId = StringHelper.hex2bytes(license_id_hex);
                    }
                    Detail.mRemotekeynr = properties.getInt(REMOTEKEY_NR);
                }

                // ---- optional fields end ----
                if (Detail.mMapProjection instanceof GeoProjection) {
                    Detail.mPixelMeterFactor = ((GeoProjection) Detail.mMapProjection).mCelSize;
                } else {
                    Coordinate tl = Detail.mMapProjection.toCoordinate(0, 0), tr = Detail.mMapProjection.toCoordinate(0, mMapWidth);
                    double distance_m = tl.distance(tr);
                    Detail.mPixelMeterFactor = distance_m / mMapWidth;
                }
                Detail.mMapTileInfo = MapTileInfoBase.create(this, properties.getString(TILE_INFO));
            } catch (RuntimeException ex) {
                throw new Exception("MapDescriptor2(\"" + dbg_output_name + "\") " + ex.getMessage());
            }
        }
    }

    /**
     * Liefert die Ausdehnung der Karte in Kilometern.
     *
     * @return Zeichenkette der Form "BxHkm" oder null bei Geo-Projektion bzw. Fehler
     */
    public String getKmStr() {
        String ret = null;
        MapProjectionBase p = getDetail().mMapProjection;
        if ((p instanceof GeoProjection) || (p == null)) {
            return ret;
        }
        try {
            // Integer division truncates: 12500 m by 8300 m gives "12x8km", and anything under
            // 1000 m shows as 0. Conversion errors are swallowed and yield null.
            Coordinate tl = p.toCoordinate(0, 0), tr = p.toCoordinate(mMapWidth, 0), bl = p.toCoordinate(0, mMapHeight);
            ret = (int) tl.distance(tr) / 1000 + "x" + (int) tl.distance(bl) / 1000 + "km";
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Generiert den Logischen Pfad auf das Bild, welches als Thumbnail für
     * eine Karte dient.
     *
     * @return Kartenicon Datei
     */
    public String getMapIconName() {
        if (mMapIconName.indexOf(".") > 0) {
            String s = mMapPath + mMapIconName;
            if (Icons.getIcon(s, false) != null) {
                return s;
            }
            int i = mMapPath.lastIndexOf('/');
            if (i != -1) {
                i = mMapPath.substring(0, i).lastIndexOf('/');
                i = i + 1;
                if (i > 1) {
                    s = mMapPath.substring(0, i) + mMapIconName;
                    if (Icons.getIcon(s, false) != null) {
                        return s;
                    }
                }
            }
        }

        return "l_map.png";
    }

    /**
     * Liefert den Pfad der {@link MapDescriptor#MAP_MANIFEST} Datei dieser Karte.
     *
     * @return Dateiname der Manifest-Datei
     */
    public String getFilePath() {
        // mMapPath is concatenated directly, so it must end with '/'. A null path yields the bare
        // "map.mf".
        return ((mMapPath != null) ? (mMapPath + MapDescriptor.MAP_MANIFEST) : MapDescriptor.MAP_MANIFEST);
    }

    /*
    Laden aus einer FileConnection, der Kartenpfad wird dabei gemerkt
     */
    @Override
    public void load(boolean full, FileConnection fc) throws Exception {
        super.load(full, fc);
        // FileConnection.getPath() returns the directory with its trailing slash, so getFilePath()
        // can append the manifest name directly.
        mMapPath = "file://" + fc.getPath();
    }

    /**
     * Schreibt die Karte im Format der Manifest-Datei in eine Zeichenkette.
     *
     * @param full false: nur die Grunddaten, true: auch die Details
     * @return die Karte als Zeichenkette
     */
    @Override
    public String toString(boolean full) {
        StringBuffer sb = new StringBuffer(512);
        // This mutates the object. Any version 2 or lower is raised to 3 before writing, because
        // the output always uses the RefSection0..n form that only version 3 and later can read
        // back. Later calls to getPatchMode and later loads see the raised version.
        if (mVersion <= 0x02) mVersion = 0x03;
        sb.append(super.toString(full));
        sb.append("\n");
        sb.append(MAP_WIDTH);
        sb.append("=");
        sb.append(mMapWidth);
        sb.append("\n");
        sb.append(MAP_HEIGHT);
        sb.append("=");
        sb.append(mMapHeight);
        sb.append("\n");
        if (mReferenceSections != null) {
            for (int i = 0; i < mReferenceSections.length; i++) {
                sb.append("RefSection" + i);
                sb.append("=");
                sb.append(mReferenceSections[i].toString());
                sb.append("\n");
            }
        }
        if (!full) {
            return sb.toString();
        }
        // Full output loads Details on demand. Path, projection, delimiter and encryption fields
        // are not written, and no newline follows the last entry.
        Details detail = getDetail();

        sb.append("\n");
        sb.append(MAP_NAME);
        sb.append("=");
        sb.append(detail.mMapName);
        sb.append("\n");
        sb.append(MAP_PREFIX);
        sb.append("=");
        sb.append(detail.mMapPrefix);
        sb.append("\n");
        sb.append(TILED_COL);
        sb.append("=");
        sb.append(detail.mTiledColumns);
        sb.append("\n");
        sb.append(TILED_ROW);
        sb.append("=");
        sb.append(detail.mTiledRows);
        sb.append("\n");
        sb.append(TILED_WIDTH);
        sb.append("=");
        sb.append(detail.mTiledWidth);
        sb.append("\n");
        sb.append(TILED_HEIGHT);
        sb.append("=");
        sb.append(detail.mTiledHeight);
        return sb.toString();
    }


    /**
     * Durchsucht rekursiv das Verzeichnis root nach Kartensaetzen mit jeweils einer
     * {@link MapDescriptor#MAP_MANIFEST} Datei. Fehler beim Laden einzelner Karten
     * werden in error_string gesammelt, die uebrigen Karten werden trotzdem geladen.
     *
     * @param root           die Wurzel von der aus gesucht wird
     * @param error_string   sammelt die Fehlermeldungen beim Laden
     * @param ds             wird mit den gefundenen {@link MapDescriptor}en gefuellt
     * @param ds_atlas_files listet alle gefundenen Atlas Dateien auf
     * @throws Exception Dateizugriffsfehler
     */
    private static void reload(String root, StringBuffer error_string, Vector ds, Vector ds_atlas_files) throws Exception {
        // A directory holding map.mf counts as one map and is not searched further. Other
        // directories record any atlas.mf, then recurse only into entries without a dot or
        // containing "map.mf".
        FileConnection fc = (FileConnection) Connector.open(root, Connector.READ);
        try {
        if (fc.exists()) {
            if (fc.isDirectory()) {
                //check if path is map directory
                String file_map_mf = fc.getURL() + MAP_MANIFEST;
                if (DirectoryManager.doesFileExist(file_map_mf)) {
                    reload(file_map_mf, error_string, ds, ds_atlas_files);
                } else {
                    String atlas_mf = fc.getURL() + ATLAS_MANIFEST;
                    if (ds_atlas_files != null)
                        if (DirectoryManager.doesFileExist(atlas_mf)) ds_atlas_files.addElement(atlas_mf);
                    Enumeration entries = fc.list("*", true);
                    while (entries.hasMoreElements()) {
                        String fn = entries.nextElement().toString();
                        String lower = fn.toLowerCase();
                        /*
                        Dateien mit Endung ignorieren, ausser map.mf
                         */

                        if ((lower.indexOf('.') == -1) || (lower.indexOf(MAP_MANIFEST) != -1)) {
                            String r = fc.getURL() + fn;
                            reload(r, error_string, ds, ds_atlas_files);
                        }
                    }
                }
            } else if (fc.getName().indexOf(MapDescriptor.MAP_MANIFEST) != -1) {
                try {
                    String descriptor_full_path = fc.getURL();
                    MapDescriptorBase mapDescriptor = new MapDescriptor(descriptor_full_path, false);

                    ds.addElement(mapDescriptor);
                } catch (Exception e) {
                    if (error_string != null) {
                        error_string.append("\n");
                        error_string.append("\n");
                        error_string.append(e.getMessage());
                    }
                }
            }
        }
        } finally {
        fc.close();
        }
    }

    private static boolean isLogicalPath(String path) {
        return path.indexOf(':', 5) > 0;
    }

    /**
     * Liest alle Karten neu ein: unter root, in den Kartenverzeichnissen der
     * Dateisystem-Wurzeln und im lokalen Verzeichnis der Netzkarten. Das Ergebnis
     * wird gespeichert.
     *
     * @param root           hier werden die Karten gelesen
     * @param error_string   empfängt eine Liste von etwaigen Lade Fehlern
     * @param ds_atlas_files listet alle gefundenen Atlas Dateien auf
     * @param online         ob beim Einlesen der Netzkarten eine Verbindung aufgebaut werden darf
     * @return die gefundenen Karten
     * @throws Exception Dateizugriffsfehler
     */
    public static MapDescriptorBase[] reload(String root, StringBuffer error_string, Vector ds_atlas_files, boolean online)
            throws Exception {

        MapDescriptorBase[] ret;
        Vector ds = new Vector();
        reload(root, error_string, ds, ds_atlas_files);

        boolean root_is_logical = isLogicalPath(root);
        DirectoryManager.DirectoryItem fs_roots[] = DirectoryManager.getFileSystemRoots();
        for (int i = 0; i < fs_roots.length; i++) {
            try {
                if (fs_roots[i].mAppPath != null) {
                    String map_dir = StringHelper.ensureSlashAtTheEnd(fs_roots[i].mAppPath) + "maps/";
                    // Other roots are scanned only when they share root's kind of path and differ
                    // from root. This keeps root from being scanned twice.
                    if ((root_is_logical == isLogicalPath(map_dir)) && (map_dir.equals(root) == false))
                        reload(map_dir, error_string, ds, ds_atlas_files);
                }
            } catch (Exception e) {
                Log.println("E = " + e.toString());
            }
        }
        NetContentLoader loader = NetContentLoader.getInstance();
        boolean preDc = loader.isDontConnect();
        try {
            // The loader's connect flag follows the online argument during the scan of the local
            // net-map directory and is set back to its previous value afterwards.
            if (online) loader.dontConnect(false);
            else loader.dontConnect(true);
            String net_maps_dir = MapLoader.getLocalMapPath();
            if (net_maps_dir != null) {
                net_maps_dir = StringHelper.ensureSlashAtTheEnd(net_maps_dir);
                reload(net_maps_dir, error_string, ds, ds_atlas_files);
            }
        } catch (Exception ex) {
            Log.logErrorNoUi("Net reload", ex);
        }
        loader.dontConnect(preDc);

        // The result replaces the stored list under store id 1, the same id used by load() and
        // getMap().
        ret = MapDescriptorBase.convert(ds);
        MapDescriptorBase.saveRS(1, ret);
        return ret;
    }

    public static MapDescriptorBase[] load() throws Exception {
        return MapDescriptorBase.loadRS(1);
    }

    @Override
    public MapDescriptor getMapDescriptor() {
        return this;
    }


    /**
     * Kann mit dieser Karte angezeigt werden?
     *
     * @return 0 = ja, 1 = nein, 2 = braucht lizenz
     */
    @Override
    public int canOpen(StringBuffer ret_info) {
        // Result codes: 0 opens, 1 refused, 2 needs a license. ret_info only receives text on the
        // paths that return 1. A PROF map with a nonzero key number falls through to the
        // content-key check below.
        int ret = 1;
        int code = 2;
        Details detail = getDetail();

        // A license-mode map opens only if a stored license matches the content id and its remote
        // key number equals the map's. A missing license, a mismatch or any exception yields 2.
        if (detail.mEncryptionMode == ENCRYPTION_MODE_LICENSE) {
            try {
                LicenseRS lic_rs = LicenseManager.me().findLicense(detail.mContentId);
                if (lic_rs == null) return code;
                if (lic_rs.mRemoteKeyNr == detail.mRemotekeynr) ret = 0;
                else return code;
            } catch (Exception e) {
                return code;
            }
        }
        if (detail.mEncryptionMode == ENCRYPTION_MODE_PROF) {
            if (detail.mRemotekeynr == 0) ret = 0;
            else Log.logErrorNoUi("EncryptionMode: ENCRYPTION_MODE_PROF with remotekeynr!=0 ist not implemented yet!" + detail.mRemotekeynr);
        }
        if (detail.mEncryptionMode == ENCRYPTION_MODE_NO_NO_PATCH) {
            ret = 0;
        }
        if (ret == 0) {
            return ret;
        } else {
            // A content key id of 0 means no device binding, so the map opens without creating a
            // key.
            if (detail.mContentKeyId == 0) return 0;
            ApplicationKeyBase.KeyPair content_key;
            try {
                content_key = ApplicationKey.createContentKey(null, detail.mRemotekeynr);
            } catch (Exception e) {
                Log.logErrorNoUi("Could not create ContentKey!");
                if (ret_info != null) ret_info.append("0118 ContentKey konnte nicht erzeugt werden!");
                return 1;
            }
            // The device key must match the id stored in the manifest. Otherwise the map was built
            // for a different device and 1 is returned.
            if (content_key.KeyId != detail.mContentKeyId) {
                Log.logErrorNoUi("ContentkeyId (device): " + content_key.KeyId);
                Log.logErrorNoUi("mContentKeyId(device): " + detail.mContentKeyId);
                if (ret_info != null) ret_info.append("0117 Karte wurde f\u00fcr ein anderes Telefon erzeugt!");
                return 1;
            }
            return 0;
        }
    }

    /**
     * Rechnet eine Koordinate in einen Punkt (x,y) der Karte um und prueft, ob
     * dieser innerhalb der Bildflaeche (Hoehe/Breite) liegt.
     *
     * @param pos die zu pruefende Koordinate
     * @return 'int[]' wenn der Punkt innerhalb ist, anderenfalls null.
     */
    @Override
    public int[] containsPosition(Coordinate pos) {
        // Bounds are exclusive on both ends. For a 1000 px wide map x must be 1..999, so row and
        // column 0 are rejected.
        try {
            int[] xy = getDetail().mMapProjection.toXyPoint(pos);
            if ((xy != null) && (xy[0] > 0) && (xy[1] > 0) && (mMapWidth > xy[0]) && (mMapHeight > xy[1]))
                return xy;
            else return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.logErrorNoUi("toXyPoint() " + e);
        }
        return null;
    }

    /**
     * Uses only reference points 0 and 2 of each section, whereas containsLocation uses all three.
     * Without sections every location counts as contained.
     */
    public boolean contains3DLocation(Coordinate location) {
    	if ((mReferenceSections == null) || (mReferenceSections.length < 1)) return true;
		
    	for (int i = 0; i < mReferenceSections.length; i++) {
    		ReferenceSection section = mReferenceSections[i];
    		if (location.contains(section.mRefPoints[0].mWorldCoordinate, section.mRefPoints[2].mWorldCoordinate)) 
    			return true;
    	}
    	return false;
    }
    
    /**
     * Prueft, ob eine Location innerhalb einer der Referenz-Sektionen liegt, die
     * jeweils durch drei Referenzpunkte beschrieben werden. Ohne Referenz-Sektionen
     * wird true geliefert.
     *
     * @param location der zu pruefende Punkt
     * @return true, wenn der Punkt innerhalb einer Sektion liegt
     */
    @Override
    public boolean containsLocation(Coordinate location) {
    	if ((mReferenceSections == null) || (mReferenceSections.length < 1)) return true;
		
    	for (int i = 0; i < mReferenceSections.length; i++) {
    		ReferenceSection section = mReferenceSections[i];
    		if (location.contains(section.mRefPoints[0].mWorldCoordinate, section.mRefPoints[1].mWorldCoordinate, section.mRefPoints[2].mWorldCoordinate)) 
    			return true;
    	}
    	return false;
    }

    /**
     * Prueft, ob eine Liste von Punkten die Karte beruehrt. Bei mehr als 32
     * Punkten wird nur jeder 32. Punkt sowie der letzte Punkt geprueft.
     *
     * @param locations ein Vector von {@link Coordinate}
     * @return true, wenn mindestens eine der geprueften Locations auf der Karte liegt
     */
    public boolean containsLocation(VectorNS locations) {
        // Above 32 points only every 32nd is tested, plus the last. With 100 points that is
        // indices 0, 32, 64, 96 and then 99. With 32 or fewer, every point is tested.
        int size = locations.size();
        int step = (size > 32) ? 32 : 1;
        Object[] elements = locations.getAllElements();
        for (int l = 0; l < size; l += step) {
            if (containsLocation((Coordinate) elements[l])) return (true);
        }
        return (size > 0) && (containsLocation((Coordinate) locations.elementAt(size - 1)));
    }

    public static class Details
    {
        public String mMapName;
        public String mMapPrefix;
        public String mMapPath;

        public double mPixelMeterFactor;
        public int mTiledColumns;
        public int mTiledRows;
        public int mTiledWidth;
        public int mTiledHeight;
        public int mTiledDelimiter;

        public float mXCal = 1.0f;    // calibration
        public float mYCal = 1.0f;

        public int mMapVersion = 0;
        public int mContentKeyId;

        public int mEncryptionMode;
        public byte[] mContentId;
        public byte[] mLicenseId;
        public int mRemotekeynr;

        public MapProjectionBase mMapProjection = null;
        public MapTileInfoBase mMapTileInfo = null;

        // ---------------- TILED_INFO related functions ---------------------
        /**
         * Rechnet eine x-Position in die Spalte der Kachel um.
         *
         * @param x X-Wert
         * @return Spalte
         */
        public int toCol(int x) {
            // Integer division, so mTiledWidth must be nonzero. x = 700 with 256 px tiles is
            // column 2, and negatives truncate toward zero.
            return x / mTiledWidth;
        }

        public int toRow(int y) {
            return y / mTiledHeight;
        }

        public String getImageNameFromXY(String path, int x, int y, boolean addExt) {
            return (getImageName(path, x / mTiledWidth, y / mTiledHeight, addExt));
        }

        public String getImageName(int col, int row) {
            return getImageName(null, col, row, true);
        }

        public String getImageName(int col, int row, boolean addExt) {
            return getImageName(null, col, row, addExt);
        }

        public String getImageName(String path, int col, int row) {
            return getImageName(path, col, row, true);
        }

        /**
         * Liefert den Dateinamen des Bildes zu Spalte und Reihe ueber die Tile Info.
         *
         * @param path    Pfad, der dem Namen vorangestellt wird
         * @param col     Spalte des Bildes
         * @param row     Reihe des Bildes
         * @param addExt  should the file extension be added to the return string
         * @return Dateiname des Bildes
         */
        public String getImageName(String path, int col, int row, boolean addExt) {
            // mMapTileInfo is set only by a full load, so Details must come from getDetail().
            return mMapTileInfo.getImageName(path, col, row, addExt);
        }

        public String getImageRemoteUrl(int col, int row) {
            return mMapTileInfo.getImageUrl(col, row);
        }
    }
}
