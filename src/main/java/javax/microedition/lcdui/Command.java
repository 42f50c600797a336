/*
 * Holds a command's labels, type and priority, all fixed at construction; with no equals override,
 * the contains check in addCommand matches commands by identity, so one instance is added once.
 */
package javax.microedition.lcdui;

/**
 * A command, compared by identity. Screens show it as an options menu entry or a dialog button.
 */
public class Command {
	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int EXIT = 7;
	public static final int ITEM = 8;

	private String mLabel;
	private String mLongLabel;
	private int mType;
	/**
	 * Display.fillMenu uses this as the menu order, with negative values clamped to 0.
	 */
	private int mPriority;

	public Command(String label, int commandType, int priority) {
		// The single label becomes the short label, so getLongLabel returns null.
		this(label, null, commandType, priority);
	}

	public Command(String shortLabel, String longLabel, int commandType, int priority) {
		mLabel = shortLabel;
		mLongLabel = longLabel;
		mType = commandType;
		mPriority = priority;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getLongLabel() {
		return mLongLabel;
	}

	public int getCommandType() {
		return mType;
	}

	public int getPriority() {
		return mPriority;
	}
}
