/*
 * Draws a compass bitmap scaled to 220 by 220 pixels and lets the user turn it by dragging. onDraw
 * loads the bitmap and its scale factors lazily through init, then scales the canvas and rotates
 * it about the bitmap centre by rotationAngle. onTouchEvent records the down point. It turns each
 * large enough horizontal move into an angle, adds that to the angle saved at the previous
 * release, and redraws. On release it stores the total, so the next drag continues from there.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenlatro.mobile.tripjournalfull.R;

public class CustomCompassImageView extends ImageView {

	private Bitmap bitmap;

	private float centerX;
	private float centerY;

	private float downX = 0;
	private float downY = 0;

	private float moveX = 0;

	/**
	 * Rotation total saved at the last ACTION_UP; each drag's angle is added to it.
	 */
	private float angle_end = 0;

	private float rotationAngle = 0;

	private static final int NEW_HEIGHT = 220;
	private static final int NEW_WIDTH = 220;

	private float scaleWidth;
	private float scaleHeight;

	public CustomCompassImageView(Context context) {
		super(context);
	}

	public CustomCompassImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public CustomCompassImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		init();
		canvas.scale(scaleWidth, scaleHeight);
		canvas.rotate(rotationAngle, centerX, centerY);
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	private void init() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock_screen_compass);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Maps bitmap pixels to the 220-pixel target, e.g. a 440-pixel-wide bitmap gives 0.5.
			scaleWidth = ((float) NEW_WIDTH) / width;
			scaleHeight = ((float) NEW_HEIGHT) / height;
			centerX = bitmap.getWidth()/2;
			centerY = bitmap.getHeight()/2;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int motionEvent = event.getAction();
		switch (motionEvent) {
		case MotionEvent.ACTION_DOWN : {
			downX = event.getX();
			downY = event.getY();
		}
		break;
		case MotionEvent.ACTION_MOVE : {
			moveX = event.getX();
			if(Math.abs(moveX - downX) > 10) {
				// The centre is kept in bitmap pixels for the rotate call, so it is scaled here to
				// match the view coordinates that touch events report.
				float slope1 = getSlope(centerX * scaleWidth, centerY * scaleHeight, downX, downY);
				float slope2 = getSlope(centerX * scaleWidth, centerY * scaleHeight, event.getX(), event.getY());

				// Tangent of the angle between the two lines through the centre: slope1 0 and
				// slope2 1 give atan(1), 45 degrees, which is doubled below to 90.
				double angle = Math.atan((slope2 - slope1) / (1 + slope1 * slope2));
				if (Double.isNaN(angle)) {
					break;
				}

				float angleInDegrees = (float) (2 * angle * 180.0 / Math.PI);
				rotationAngle= angle_end + angleInDegrees;

				invalidate();
				break;
			}
		}
		break;
		// a small move is ignored and keeps the current angle
		case MotionEvent.ACTION_UP : {
			angle_end = rotationAngle;
		}
		break;          
		}      
		// Returning true keeps the view receiving the move and up events that follow ACTION_DOWN.
		return true;
	}  

	private static float getSlope(float x1, float y1, float x2, float y2) {
		return (y2-y1)/(x2-x1);
	}
}
