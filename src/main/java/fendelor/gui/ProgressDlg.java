package fendelor.gui;

/**
 * Progress feedback; the spinner itself is GuiMaster's ProgressAnimation.
 */
public class ProgressDlg {
	public static void initStatic() {
	}
}
