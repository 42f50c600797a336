package fendelor.apps.common;

import fendelor.location.Coordinate;
import fendelor.track.TrackPoint;

/** The global waypoint (POI) store. */
public interface IPoi {
	/** Drops the loaded points; the next getPois reads the store again. */
	public void enforceReloadPois();

	/** Adds a point (kept in memory only if it is not storeable); the callback may be null. */
	public void storePoi(TrackPoint tp, Runnable callback);

	/** The points to draw around center, as the "Suchumkreis" setting allows. */
	public TrackPoint[] getPois(Coordinate center);
}
