package fendelor.location;

/**
 * A pixel of a map and the position it shows.
 */
public class ReferencePoint {

	public int mX;
	public int mY;
	public Coordinate mWorldCoordinate;

	public ReferencePoint(int x, int y, Coordinate world_coordinate) {
		mX = x;
		mY = y;
		mWorldCoordinate = world_coordinate;
	}
}
