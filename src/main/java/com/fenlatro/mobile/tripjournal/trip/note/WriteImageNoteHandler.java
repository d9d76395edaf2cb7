/*
 * Connects a pen painting view and its pen menu from the host activity's layout, tracks whether
 * the drawing holds strokes worth saving, and passes lifecycle, key and touch events to the pen
 * menu. init must run once the activity's layout holds both views, because every other method uses
 * the references it sets, until onDestroy clears them. Stroke end, redo, undo and clear-all move
 * movesCounter and tell the host through ImageToSaveListener. getBitmap reads the drawing cache
 * that init turns on, and setBitmap puts an image behind the strokes.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.painting.engine.HtcPaintingView;
import com.htc.painting.engine.IPaintingView;
import com.htc.painting.engine.IStrokeNotifyPaintingView;
import com.htc.painting.engine.StrokeEventArg;
import com.htc.painting.engine.ViewPort;
import com.htc.painting.penmenu.PenMenu;
import com.htc.pen.PenEvent;
import com.fenlatro.mobile.tripjournalfull.R;

public class WriteImageNoteHandler {
	private static final String TAG = "WriteNoteHelper";
	private PenMenu penMenu;
	private HtcPaintingView paintingView;
	private int currentPenSet = 0;
	private int actionButtonID = 0;
	/**
	 * Counts strokes still on the canvas: each stroke end or redo adds one, each undo takes one,
	 * and clear-all resets it. For example, two strokes then one undo leave 1, so the save flag
	 * stays set.
	 */
	private int movesCounter;

	private Activity activity;

	private ImageToSaveListener listener;

	public WriteImageNoteHandler(Activity activity) {
		this.activity = activity;
		// The host activity must implement ImageToSaveListener, or this cast throws
		// ClassCastException when the handler is built.
		listener = (ImageToSaveListener) activity;
	}

	public void init() {
		penMenu = (PenMenu) activity.findViewById(R.id.pen_menu);
		paintingView = (HtcPaintingView) activity.findViewById(R.id.paintingView);

		penMenu.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		HtcPaintingViewPort vp = new HtcPaintingViewPort();
		paintingView.setEnabled(true);
		// getBitmap depends on this, since it returns the view's drawing cache.
		paintingView.setDrawingCacheEnabled(true);
		FileSerializeDAO dao = new FileSerializeDAO(null);
		// One viewport and one group id are passed together, so all strokes go to group 0 and use
		// the fixed geometry of HtcPaintingViewPort.
		HtcPaintingViewPort[] vps = { vp };
		int[] groupIds = { 0 };
		paintingView.init(dao);
		paintingView.requestStrokeGroups(groupIds, vps);

		paintingView.setOnStrokeListener(new IStrokeNotifyPaintingView.OnStrokeListener() {

			@Override
			public void onStrokeStatusChange(StrokeEventArg.StrokeStatusChangeEventArg arg0) {

			}

			@Override
			public void onStrokeEnd(StrokeEventArg.StrokeMoveEventArg arg0) {
				// Any finished stroke makes the drawing savable, whatever the counter held before.
				listener.existsImageToSave(true);
				movesCounter++;
				Log.d(TAG, "onStrokeEnd: movesCounter " + movesCounter);
			}

			@Override
			public void onStrokeBegin(StrokeEventArg.StrokeMoveEventArg arg0) {

			}
		});

		this.penMenu.setPaintingView(paintingView);
		paintingView.setOnPaintingViewListener(new IPaintingView.OnPaintingViewListener() {

			@Override
			public void onUndo() {
				// Only reaching exactly zero clears the save flag.
				movesCounter--;
				if (movesCounter == 0) {
					listener.existsImageToSave(false);
				}
				Log.d(TAG, "onUndo: movesCounter " + movesCounter);
			}

			@Override
			public void onRedo() {
				listener.existsImageToSave(true);
				movesCounter++;
				Log.d(TAG, "onRedo: movesCounter " + movesCounter);
			}

			@Override
			public void onClearAll() {
				// Clear-all forgets any undo history in the count and starts again from zero.
				listener.existsImageToSave(false);
				movesCounter = 0;
			}

		});
	}

	/**
	 * After this, every other method except the constructor and init dereferences null references.
	 */
	public void onDestroy() {
		this.penMenu.onDestroy();
		penMenu = null;

		paintingView.destroy();
		paintingView = null;
	}

	public void onResume() {
		this.penMenu.restoreSetting();
	}

	protected void onPause() {
		this.penMenu.saveSetting();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Missing keys fall back to 0; the keys must match those written in onSaveInstanceState.
		currentPenSet = savedInstanceState.getInt("penset", 0);
		actionButtonID = savedInstanceState.getInt("action", 0);
		this.penMenu.OnRestoreInstanceState(savedInstanceState);

	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("action", actionButtonID);
		outState.putInt("penset", currentPenSet);
		this.penMenu.OnSaveInstanceState(outState);

	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		return this.penMenu.handleKeyEvent(keyCode, event);
	}

	/**
	 * Returns true only for pen events with button state 41. Every other event, pen or not, yields
	 * false.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;

		Log.d(TAG, "Pen Event Log Application side" + ", action" + ev.getAction() + " meta state:" + ev.getMetaState());

		if (PenEvent.isPenEvent(ev) == true) {
			result = false;

			int penAction = PenEvent.PenAction(ev);
			// pen button states 40..42, pen actions 30 (down) and 31 (up)
			switch (PenEvent.PenButton(ev)) {
				// Puts the menu back to drawing mode with strokes shown.
				case 40:
					penMenu.setEraserMode(false);
					this.penMenu.forceHideStroke(false);
					break;
				// Hides strokes from down until up and is the only case that reports the event as
				// handled.
				case 41:
					if (penAction == 30) {
						this.penMenu.forceHideStroke(true);
					} else if (penAction == 31) {
						this.penMenu.forceHideStroke(false);
					}
					result = true;
					break;
				// Switches to eraser mode from down until up, but still returns false.
				case 42:
					if (penAction == 30) {
						this.penMenu.setEraserMode(true);
					} else if (penAction == 31) {
						this.penMenu.setEraserMode(false);
					}
					break;
				default:
					result = false;
					break;
			}
		} else {
			result = false;
		}

		return result;
	}

	public Bitmap getBitmap() {
		return paintingView.getDrawingCache();
	}

	public void setBitmap(Bitmap imageNoteBmp) {
		// Sets the image as the view's background, so strokes are drawn over it. invalidate forces
		// a redraw so it shows at once.
		paintingView.setBackgroundDrawable(new BitmapDrawable(imageNoteBmp));
		paintingView.invalidate();
	}

	/**
	 * Fixed viewport: no offset or rotation, scale 1, scaling pivot at 50,50.
	 */
	public class HtcPaintingViewPort extends ViewPort {
		@Override
		public float getOffsetY() {
			return 0.0F;
		}

		@Override
		public float getOffsetX() {
			return 0.0F;
		}

		@Override
		public float getRotatePivotY() {
			return 0.0F;
		}

		@Override
		public float getRotatePivotX() {
			return 0.0F;
		}

		@Override
		public float getRotateDeg() {
			return 0.0F;
		}

		@Override
		public float getScalingPivotY() {
			return 50.0F;
		}

		@Override
		public float getScalingPivotX() {
			return 50.0F;
		}

		protected float getOriginY() {
			return 0.0F;
		}

		protected float getOriginX() {
			return 0.0F;
		}

		@Override
		public float getScaleY() {
			return 1.0F;
		}

		@Override
		public float getScaleX() {
			return 1.0F;
		}

		@Override
		public RectF getRectF() {
			// Computed on every call from the view's current drawing rectangle, so it follows the
			// view's size.
			Rect r = new Rect();
			WriteImageNoteHandler.this.paintingView.getDrawingRect(r);

			RectF rf = new RectF(r);
			return rf;
		}
	}
}
