package javax.microedition.lcdui.game;

/**
 * Holds the transform that callers pass to Graphics.drawRegion by name.
 */
public class Sprite {
	public static final int TRANS_ROT180 = 3;
}
