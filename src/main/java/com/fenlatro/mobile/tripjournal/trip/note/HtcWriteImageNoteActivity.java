package com.fenlatro.mobile.tripjournal.trip.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenlatro.mobile.tripjournalfull.R;

import java.io.ByteArrayOutputStream;

/**
 *
 * Enhanced Write Note Screen for HTC pen devices,
 * allows user to draw with the pen through WriteImageNoteHandler, save image in drawn mode.
 *
 */
public class HtcWriteImageNoteActivity extends WriteNoteActivity implements ImageToSaveListener {

    private ImageButton textModeButton;
    private ImageButton drawModeButton;
    private RelativeLayout drawMode;
    private WriteImageNoteHandler handler;
    private boolean hasImageToSave;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // Runs first; the handler and the note lookup below rely on what it sets up.
        super.finishViewUpdate(savedInstanceState);

        drawMode = (RelativeLayout) findViewById(R.id.note_draw_mode_layout);
        textModeButton = (ImageButton) findViewById(R.id.note_text_mode_button);
        drawModeButton = (ImageButton) findViewById(R.id.note_draw_mode_button);

        // The content view is set by now, so the handler finds the pen menu and painting view.
        handler = new WriteImageNoteHandler(this);
        handler.init();

        // Text mode brings up the keyboard; draw mode hides it so it does not cover the drawing.
        textModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
                showTextMode();
            }
        });

        drawModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                showImageMode();
            }
        });

        // As on the Samsung screen: draw mode unless the extras ask for text mode.
        showImageMode();
        // HAS_IMAGE means the note being opened carries a drawing, which is loaded into the
        // painting view.
        if (getIntent().getExtras().getBoolean(HAS_IMAGE, false)) {
            byte[] imageBytes = note.getImage();

            // A missing or empty image leaves the drawing blank and the save state unchanged.
            if (imageBytes != null && imageBytes.length > 0) {
                Bitmap imageNoteBmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                handler.setBitmap(imageNoteBmp);
                // The handler reports strokes only, so the loaded image is announced here; the
                // painting view's bitmap then keeps it even if only the text is edited.
                existsImageToSave(true);
            }

            if (getIntent().getExtras().getBoolean(DRAW_MODE, false)) {
                showImageMode();
            } else {
                showTextMode();
                showKeyboard();
            }
        } else {
            // Without an image, editing opens in text mode unless DRAW_MODE asks otherwise; a new
            // note stays in draw mode.
            if (NoteOperationEnum.EDIT_NOTE.equals(operation) && !getIntent().getExtras().getBoolean(DRAW_MODE, false)) {
                showTextMode();
            }
        }
    }

    /**
     * The two modes share one spot: each shows its own layout and the button that switches to the
     * other.
     */
    private void showTextMode() {
        textMode.setVisibility(View.VISIBLE);
        textModeButton.setVisibility(View.INVISIBLE);
        drawMode.setVisibility(View.INVISIBLE);
        drawModeButton.setVisibility(View.VISIBLE);
    }

    private void showImageMode() {
        textMode.setVisibility(View.INVISIBLE);
        textModeButton.setVisibility(View.VISIBLE);
        drawMode.setVisibility(View.VISIBLE);
        drawModeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.onResume();
    }

    @Override
    protected void onPause() {
        // The handler pauses before the activity does and resumes after it, so each step mirrors
        // the other.
        handler.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after the parent, so the handler's entries go into the same bundle.
        handler.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handler.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pen menu gets each key first; keys it does not handle go on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handler.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Pen events the handler consumes stop here; all others go on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return handler.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected byte[] getImage() {

        // As on the Samsung screen, only a reported drawing is encoded; otherwise the note is
        // saved without an image.
        if (hasImageToSave) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap bm = handler.getBitmap();
            if (bm != null) {
                // PNG ignores the quality value; the drawing is stored without loss.
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                return stream.toByteArray();
            }
        }

        return null;
    }

    @Override
    protected void updateSaveButtonState() {
        // Saving is allowed when there is text, a drawing, or both.
        saveNoteButton.setEnabled(hasTextToSave || hasImageToSave);
    }

    @Override
    public void existsImageToSave(boolean isExists) {
        // Both the handler and the loaded image report here; the save button follows each change.
        hasImageToSave = isExists;
        updateSaveButtonState();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.htc_write_note;
    }

    @Override
    protected int getLayoutId() {
        return R.id.htc_write_note_layout;
    }

}
