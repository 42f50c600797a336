/*
 * Converts between coordinates and global pixel positions on a Web Mercator grid of 256-pixel
 * tiles at one fixed zoom level.
 */
package fendelor.location;

import fendelor.util.MathUtil;

/**
 * Open Street Map projection.
 */
public class OsmProjection extends MapProjectionBase {

    private int mZoomLevel;

    public OsmProjection(String[] parameters, ReferenceSection[] reference_sections) throws Exception {
        super(reference_sections);
        // The zoom level is read from the second parameter.
        mZoomLevel = Integer.valueOf(parameters[1]);
    }

    protected double[] ll2xy(double lat, double lon) {
        return null;
    }

    protected double[] xy2ll(double e, double n) {
        return null;
    }

    /**
     * Computes fractional tile indices, with 2<<(zoom-1) tiles per axis, then scales by 256 and
     * rounds. At zoom 1, longitude 0 gives x_tile 1.0 and p[0] 256.
     */
    public int[] toXyPoint(Coordinate point, int p[]) {
        double lat = point.getLatitude();
        double lon = point.getLongitude();

        double lat_rad = Math.PI * lat / 180.0;
        double x_tile = (180.0 + lon) / 360.0 * (2<<(mZoomLevel - 1));
        double y_tile = (1.0 - MathUtil.log(Math.tan(Math.PI / 4.0 + lat_rad / 2.0)) / Math.PI) / 2.0 * (2<<(mZoomLevel - 1));
        if(p == null)
        {
            p = new int[2];
        }
        p[0] = (int)(x_tile * 256 + 0.5);
        p[1] = (int)(y_tile * 256 + 0.5);
        return p;
    }

    /**
     * Inverse of toXyPoint: pixels become tile units, then inverse Mercator gives latitude;
     * altitude is 0.
     */
    public Coordinate toCoordinate(int x, int y) {
        double x_tile = x / 256.0;
        double y_tile = y / 256.0;

        double lat = (2.0 * MathUtil.atan(MathUtil.exp(Math.PI * (1.0 - 2.0 * y_tile / (2<<(mZoomLevel - 1))))) - Math.PI / 2.0) * 180.0 / Math.PI;
        double lon = x_tile / (2<<(mZoomLevel - 1)) * 360.0 - 180.0;
        return new Coordinate(lat, lon, 0.0f);
    }
}
