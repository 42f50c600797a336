/*
 * Contract for one drawable layer stacked in the layer canvas. It mirrors the Canvas API for
 * painting, repaints, key and pointer events, key mapping and full-screen mode, and adds animation
 * control, size and vertical offset handling, and visibility. Input methods return a boolean, and
 * pointer events come in two forms, with and without the previous position.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

import onyx.microedition.lcdui.ILayerPos;

import fendelor.apps.common.PhoneInfo;

public interface ICanvasLayer extends ILayerPos {

	/**
	 * Soft-key codes are read from the phone profile once, when the interface is initialized.
	 */
	static final int SOFT1 = PhoneInfo.getPhone().mSOFT1;
	static final int SOFT2 = PhoneInfo.getPhone().mSOFT2;

	boolean isNewScreenSize();

	Object getAnimation();

	boolean isAnimationRunning();

	void stopAnimation();

	void startAnimation();

	void setAnimation(Object a);

	void setFullScreenMode(boolean fullscreen);

	void repaintSerially();

	boolean hasPointerEvents();

	boolean hasPointerMotionEvents();

	boolean hasRepeatEvents();

	Object getNativeLayer();

	void hideDisplayable();

	void showDisplayable();

	boolean isShown();

	void paint(Graphics g);

	float pointerYSpeed();

	float pointerXSpeed();

	boolean pointerDragged(int x, int y, int old_x, int old_y);

	boolean pointerPressed(int x, int y, int old_x, int old_y);

	boolean pointerReleased(int x, int y, int old_x, int old_y);

	boolean pointerDragged(int x, int y);

	boolean pointerPressed(int x, int y);

	boolean pointerReleased(int x, int y);

	boolean keyPressed(int keyCode);

	boolean keyRepeated(int keyCode);

	boolean keyReleased(int keyCode);

	int getGameAction(int keyCode);

	int getKeyCode(int gameAction);

	String getKeyName(int keyCode);

	void repaint();

	void repaint(int x, int y, int width, int height);

	void serviceRepaints();

	boolean pointerGesture(int type);

	void initSize();

	int getWidth();

	int getHeight();

	int getOffset();

	void setOffset(int offset);

	boolean isTop();

	@Override
	boolean isVisible();
}
