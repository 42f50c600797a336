/*
 * Operations the application needs from the map view: reading and setting the current location,
 * drawing an airway from a track point or from az and el values, querying the view size and the
 * opened map descriptors, repainting, and toggling the reticle.
 */
package fendelor.apps.common;

import fendelor.location.Coordinate;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.track.TrackPoint;

public interface IMap {
	public Coordinate getLocation();

	public void setAirway(TrackPoint airway, boolean addAsPolygon);

	public void setAirway(int az, int el, boolean addAsPolygon);

	public void repaintApp();

	public int[] getLocationPixel();

	public int getWidth();

	public int getHeight();

	public MapDescriptor getOpenedMapZoom();

	public MapDescriptorBase getOpenedMap();

	public int[] setLocation(Coordinate location);

	public boolean isReticleEnabled();

	public void enableReticle(boolean show);
}
