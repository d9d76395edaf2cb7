package com.htc.pen;

import android.view.MotionEvent;

/**
 * Pen input constants and the reading of a pen event from a MotionEvent: the pen is the stylus or
 * eraser tool, its buttons are the stylus buttons. Action codes 30 to 32 are kept separate from
 * button codes 40 to 42.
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
		int tool = event.getToolType(0);
		return tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER;
	}

	public static int PenAction(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return PEN_ACTION_DOWN;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return PEN_ACTION_UP;
			default:
				return PEN_ACTION_MOVE;
		}
	}
	
	public static final int PEN_ACTION_DOWN = 30;
	public static final int PEN_ACTION_UP = 31;
	public static final int PEN_ACTION_MOVE = 32;

	public static int PenButton(MotionEvent event) {
		if (event.isButtonPressed(MotionEvent.BUTTON_STYLUS_PRIMARY)) {
			return PEN_BUTTON1;
		}
		return event.isButtonPressed(MotionEvent.BUTTON_STYLUS_SECONDARY) ? PEN_BUTTON2 : PEN_BUTTON_NONE;
	}
}
