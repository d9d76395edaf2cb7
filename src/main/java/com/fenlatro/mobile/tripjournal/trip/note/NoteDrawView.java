package com.fenlatro.mobile.tripjournal.trip.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A surface the user draws a note on with a finger. The strokes go into a bitmap, which starts
 * with the image of the note being edited, if any, and is what getBitmap hands back.
 */
public class NoteDrawView extends View {

    /**
     * Width in pixels, not scaled for screen density.
     */
    private static final float STROKE_WIDTH = 4f;

    private ImageToSaveListener activity;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public NoteDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * The hosting activity, told through existsImageToSave when the view holds a drawing.
     */
    public void setActivity(ImageToSaveListener activity) {
        this.activity = activity;
    }

    /**
     * Starts the drawing from the image of the note being edited; that image counts as a drawing
     * to save, so editing only the text keeps it.
     */
    public void setBitmap(Bitmap image) {
        // A mutable copy, since strokes are drawn onto it; a decoded bitmap may be immutable.
        bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        bitmapCanvas = new Canvas(bitmap);
        invalidate();
        activity.existsImageToSave(true);
    }

    /**
     * What is drawn, or null while the view has neither been laid out nor given an image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The drawing is redrawn into a bitmap of the new size, so an image set before layout is kept.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size would make createBitmap throw, so the old bitmap is kept.
        if (w > 0 && h > 0) {
            Bitmap sized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sizedCanvas = new Canvas(sized);
            if (bitmap != null) {
                // Drawn at the top left without scaling, so an image larger than the view is
                // cropped.
                sizedCanvas.drawBitmap(bitmap, 0, 0, null);
            }
            bitmap = sized;
            bitmapCanvas = sizedCanvas;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // The stroke being drawn is shown on top until the finger lifts.
        canvas.drawPath(path, paint);
    }

    /**
     * A stroke is added to the drawing when the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch starts a fresh stroke; earlier strokes already live in the bitmap.
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                bitmapCanvas.drawPath(path, paint);
                path.reset();
                // Reported for every finished stroke, so the listener hears true repeatedly.
                activity.existsImageToSave(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without touching the bitmap.
                path.reset();
                break;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
        invalidate();
        return true;
    }
}
