package fendelor.map;

/**
 * Names the tile files of a map: a tile is the file "<MapPrefix>_<col>_<row>.<ext>" in the tile
 * folder. The TileInfo key of map.mf gives the extension; without it the extension is "png".
 */
public abstract class MapTileInfoBase {

	public abstract String getImageName(String path, int col, int row, boolean addExt);

	/** @return the remote URL of a tile, or null when its path decides (net maps) */
	public abstract String getImageUrl(int col, int row);

	public static MapTileInfoBase create(MapDescriptor desc, String tileInfo) {
		final String prefix = desc.Detail.mMapPrefix;
		final String ext = "." + (tileInfo != null && tileInfo.trim().length() > 0 ? tileInfo.trim() : "png");
		return new MapTileInfoBase() {
			public String getImageName(String path, int col, int row, boolean addExt) {
				return (path != null ? path : "") + prefix + "_" + col + "_" + row + (addExt ? ext : "");
			}

			public String getImageUrl(int col, int row) {
				return null;
			}
		};
	}
}
