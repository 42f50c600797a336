/*
 * Read-only view of one position fix: coordinate, precision, course, speed, satellite count and a
 * quality level.
 */
package fendelor.location;

public interface ILocation {

    float getPrecision();

    Coordinate getLocation();

    boolean isComplete();

    float getCourse();

    float getSpeed();

    int getQualityLevel();

    int getSatelliteCount();

    boolean hasLocation();
}
