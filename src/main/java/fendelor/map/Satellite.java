package fendelor.map;

/**
 * Satellite state shown by the map screen (GuiLayer.mSatelliteStateInfo); the info pane shows
 * the satellite search itself.
 */
public class Satellite {
}
