/*
 * Track actions the application offers: opening and closing a track and its GUI view, editing it,
 * reading the opened and the recording track, starting, pausing and stopping recording, and
 * setting a destination.
 */
package fendelor.apps.common;

import fendelor.location.Coordinate;
import fendelor.track.Track;

public interface ITrack {
	public void openTrackApp(Track track) throws Exception;

	public void closeTrackApp();

	public void openTrackGuiApp();

	public void drawTrackGuiApp();

	public void reopenTrackGuiApp();

	public void editTrackApp();

	public Track getOpenedTrackApp();

	public int getOpenedTrackCurrentPositionApp();

	public Track getRecordingTrackApp();

	public void startRecordTrackApp();

	public void startRecordTrackApp(Track track, boolean add_spur) throws Exception;

	public void pauseRecordTrackApp();

	public void stopRecordTrackApp() throws Exception;

	public void setLocationAsDestination(Coordinate c);
}
