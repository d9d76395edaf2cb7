package com.htc.pen;

import android.view.MotionEvent;

/**
 * Pen input constants. Every method here throws a RuntimeException when called, so only the
 * constants are usable. Action codes 30 to 32 are kept separate from button codes 40 to 42.
 */
public class PenEvent {
	public static final int PEN_BUTTON1 = 41;
	public static final int PEN_BUTTON2 = 42;
	public static final int PEN_BUTTON_NONE = 40;
	public static final int PEN_MOVE_BUTTON1_DOWN = 261;
	public static final int PEN_MOVE_BUTTON1_UP = 262;
	public static final int PEN_MOVE_BUTTON2_DOWN = 517;
	public static final int PEN_MOVE_BUTTON2_UP = 518;
	public static final int SOURCE_PEN_TOUCHSCREEN = 16386;
	
	public PenEvent() {
		throw new RuntimeException("Stub!");
	}

	public static boolean isPenEvent(MotionEvent event) {
		throw new RuntimeException("Stub!");
	}

	public static int PenAction(MotionEvent event) {
		throw new RuntimeException("Stub!");
	}
	
	public static final int PEN_ACTION_DOWN = 30;
	public static final int PEN_ACTION_UP = 31;
	public static final int PEN_ACTION_MOVE = 32;

	public static int PenButton(MotionEvent event) {
		throw new RuntimeException("Stub!");
	}
}
