/*
 * MIDP choice type constants used by ChoiceGroup.
 */
package javax.microedition.lcdui;

public interface Choice {
	public static final int EXCLUSIVE = 1;
	public static final int MULTIPLE = 2;
	public static final int IMPLICIT = 3;
	public static final int POPUP = 4;
}
