/*
 * Declares what a map display must offer: opening maps and zoom maps, location and scale, reticle
 * and selection rectangle, track editing and recording, and altitude lookup. It only declares
 * abstract methods and adds no state. Location and canvas behaviour come from the two extended
 * interfaces.
 */
package fendelor.map;

import fendelor.gui.ICanvasLayer;
import fendelor.location.Coordinate;
import fendelor.location.ILocationListener;
import fendelor.track.Track;
import fendelor.track.TrackPoint;

/**
 * A layer that displays a map or map atlas and handles location, zoom and track.
 */
public abstract interface IMapLayer extends ILocationListener, ICanvasLayer
{
	public abstract int getScale();

	public abstract boolean hasValidLocation();

	/**
	 * Both open variants, openMap, zoomIn and zoomOut may throw a checked Exception.
	 */
	public abstract boolean open(MapDescriptorBase map,	Coordinate loc) throws Exception;

	public abstract boolean open(MapDescriptorBase map,	MapDescriptorBase zoomMap, Coordinate loc) throws Exception;

	public abstract MapDescriptorBase getOpenedMap();

	public abstract boolean isClosed();

	public abstract int[] setLocation(Coordinate coord);

	public abstract void setScale(int scale);

	/**
	 * GLMap.onSurfaceCreated casts entry 0 to MapDescriptor and entry 1 to MapAtlas. Layers used
	 * with GLMap must therefore return at least two maps in that order.
	 */
	public abstract MapDescriptorBase[] getOpenedMaps();

	public abstract void openZoom(int zoomLevel);

	public abstract boolean showWP();

	public abstract void close();

	public abstract void close(boolean clearMemory);

	public abstract void finalizes();

	public abstract boolean openMap(boolean clearZoom, MapDescriptorBase map, Coordinate loc, int scale) throws Exception;

	public abstract void setMode(int what, int value);

	public abstract int getMode(int what);

	public abstract void enableReticle(boolean enable);

	public abstract void enableRect(boolean enable);

	public abstract boolean hasRect();

	public abstract Coordinate getLocation();

	public abstract Coordinate[] getRectLocation();

	public abstract Track getTrack();

	public abstract boolean isOpen();

	public abstract void setTrackEditable(boolean enable);

	public abstract void setTrack(Track track);

	public abstract void saveTrack(boolean confirm);

	public abstract void editTrack(Track t);

	public abstract void setTrackRecording(Track track);

	public abstract boolean isReticleEnabled();

	public abstract boolean isTrackEditable();

	public abstract MapDescriptor getOpenedMapZoom();

	public abstract void zoomOut() throws Exception;

	public abstract void zoomIn() throws Exception;

	/**
	 * Declares no checked exception, unlike ElevationMap.getAltitude, so an implementation must
	 * deal with lookup failures itself.
	 */
	public abstract int getAltitude(Coordinate loc);

	public abstract int getCurrentTrackPointIdx();

	public abstract int getCurrentMapIdx();

	public abstract void setAirway(TrackPoint point, boolean airway);

}
