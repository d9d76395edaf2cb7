/*
 * Check box that draws itself entirely from three bitmap resources instead of the platform look.
 * Each constructor decodes the bitmaps once per instance, and onDraw stretches them to the full
 * view size. The check mark is stacked over the background when checked, and only the disabled
 * background is shown when disabled.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.fenlatro.mobile.tripjournalfull.R;

public class MapOptionsCheckBox extends CheckBox {

    private Bitmap background;
    private Bitmap backgroundDisabled;
    private Bitmap checked;

    public MapOptionsCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps(context);
    }

    public MapOptionsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps(context);
    }

    public MapOptionsCheckBox(Context context) {
        super(context);
        initBitmaps(context);
    }

    private void initBitmaps(Context context) {
        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.mps_check_box_background);
        backgroundDisabled = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mps_check_box_background_disabled);
        checked = BitmapFactory.decodeResource(context.getResources(), R.drawable.mps_check_box_checked_mark);
    }

    /**
     * Does not call super.onDraw, so the standard button and any label text are not drawn; a null
     * source rect and null paint draw the whole bitmap scaled into the view's rect.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        
        if (isEnabled()) {
            if (isChecked())  {
                final Rect r = new Rect(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(background, null, r, null);
                canvas.drawBitmap(checked, null, r, null);
            } else  {
                final Rect r = new Rect(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(background, null, r, null);
            }
        } else {
            // The disabled state ignores the checked flag and never shows the mark.
            final Rect r = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(backgroundDisabled, null, r, null);
        }
    }

}
