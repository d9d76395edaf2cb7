// Stand-in for com.htc.painting.engine.HtcPaintingView (HTC's painting SDK, served by no
// registry): a View that draws the strokes a finger makes, over its background, and tells the
// stroke listener when each begins and ends. Strokes are kept in memory; the view has no undo,
// redo or clear-all of its own, so the painting-view listener is kept but never called.
package com.htc.painting.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class HtcPaintingView extends View implements IStrokeNotifyPaintingView {

    private final List<Path> strokes = new ArrayList<Path>();
    /** Parallel to strokes: whether each one was drawn as an eraser. */
    private final List<Boolean> erasers = new ArrayList<Boolean>();
    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStrokeListener strokeListener;
    private OnPaintingViewListener paintingViewListener;
    private Path currentStroke;
    private boolean eraser;
    private boolean strokesHidden;

    public HtcPaintingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        penPaint.setColor(0xFF1A1A1A);
        eraserPaint.set(penPaint);
        eraserPaint.setStrokeWidth(penPaint.getStrokeWidth() * 5);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** The stand-in keeps strokes in memory, so it has no use for the serializer. */
    public void init(Object serializeDao) {
    }

    /** The stand-in draws every stroke in one group, in view coordinates. */
    public void requestStrokeGroups(int[] groupIds, ViewPort[] viewPorts) {
    }

    @Override
    public void setOnStrokeListener(OnStrokeListener listener) {
        strokeListener = listener;
    }

    @Override
    public void setOnPaintingViewListener(OnPaintingViewListener listener) {
        paintingViewListener = listener;
    }

    /** Strokes made from now on erase (true) or draw (false). */
    public void setEraser(boolean on) {
        eraser = on;
    }

    /** Hides (true) or shows again (false) all strokes. */
    public void setStrokesHidden(boolean hidden) {
        strokesHidden = hidden;
        invalidate();
    }

    public void destroy() {
        strokes.clear();
        erasers.clear();
        strokeListener = null;
        paintingViewListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Path();
                currentStroke.moveTo(event.getX(), event.getY());
                strokes.add(currentStroke);
                erasers.add(eraser);
                if (strokeListener != null) {
                    strokeListener.onStrokeBegin(new StrokeEventArg.StrokeMoveEventArg());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                currentStroke.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentStroke.lineTo(event.getX(), event.getY());
                currentStroke = null;
                if (strokeListener != null) {
                    strokeListener.onStrokeEnd(new StrokeEventArg.StrokeMoveEventArg());
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokesHidden) {
            return;
        }
        // a layer of its own, so the eraser clears strokes and leaves the background
        int saved = canvas.saveLayer(null, null);
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), erasers.get(i) ? eraserPaint : penPaint);
        }
        canvas.restoreToCount(saved);
    }
}
