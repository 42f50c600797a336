package fendelor.apps.common;

import fendelor.location.Coordinate;
import fendelor.map.IMapLayer;

public interface IGui {
    public void setInfoPaneText(String text, int flags);

    public void setMap(IMapLayer layer, boolean addAsPolygon) throws Exception;

    void setInfoPaneLocation(Coordinate clickedLocation);

    void setOptionsMenu(boolean show_description);

    /** select a menu zoom level
     * @param defaultZoomLevel the menu index to select
     */
    void setMenuZoomIdx(int defaultZoomLevel);

    void disableMenu();

    void setScale(int cmd);

    boolean isSatelliteEnabled();

    void setSatelliteEnabled(boolean enable);
}
