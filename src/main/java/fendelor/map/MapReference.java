package fendelor.map;

/**
 * One level of a MapAtlas: its folder name and its map.
 */
public class MapReference {
	public String mMapName;
	public MapDescriptor mMap;
}
