/*
 * Pen-drawing version of the write-note screen: it adds a drawing layer and two buttons that swap
 * between WriteNoteActivity's text area and the drawing view. finishViewUpdate lets the parent
 * build the text screen first and then opens in draw mode. Using the hasImage and drawMode extras
 * of the launching intent, it may load the stored image into the view and switch to text mode. The
 * drawing view reports through existsImageToSave whether it holds a drawing; that flag drives both
 * the save button and whether getImage returns a PNG.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenlatro.mobile.tripjournalfull.R;

import java.io.ByteArrayOutputStream;

/**
 *
 * Enhanced Write Note Screen for PenEnabled Samsung tabs,
 * allows user to draw using pen, save image in drawn mode.
 *
 */
public class SamsungWriteImageNoteActivity extends WriteNoteActivity implements ImageToSaveListener {

    private ImageButton textModeButton;
    private ImageButton drawModeButton;
    private RelativeLayout drawMode;
    private NoteDrawView drawView;
    /**
     * Set only by the drawing view's callback; while false, getImage returns null.
     */
    private boolean hasImageToSave;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // The parent runs first, so textMode, note and operation are set before they are used
        // here.
        super.finishViewUpdate(savedInstanceState);

        drawMode = (RelativeLayout) findViewById(R.id.note_draw_mode_layout);
        textModeButton = (ImageButton) findViewById(R.id.note_text_mode_button);
        drawModeButton = (ImageButton) findViewById(R.id.note_draw_mode_button);

        Log.d("TabletPenTest", "Pen - Supported Device !!");

        drawView = (NoteDrawView) findViewById(R.id.note_drawView);
        drawView.setActivity(this);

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

        // Draw mode is the starting state; the branches below may switch to text.
        showImageMode();
        if (getIntent().getExtras().getBoolean("hasImage", false)) {
        // note was loaded by the parent; a null or empty array leaves the canvas blank.
        byte[] imageBytes =  note.getImage();

            if (imageBytes != null && imageBytes.length > 0) {
                Bitmap imageNoteBmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                drawView.setBitmap(imageNoteBmp);
            }

            // drawMode true keeps the drawing view; false opens text mode with the keyboard, as
            // when the notes list's edit item passes false.
            if (getIntent().getExtras().getBoolean("drawMode", false)) {
                showImageMode();
            } else {
                showTextMode();
                showKeyboard();
            }
        } else {
            // This is an edit of a note with no image that did not ask for draw mode. The screen
            // is switched to text mode, so the existing text can be seen.
            if (NoteOperationEnum.EDIT_NOTE.equals(operation) && !getIntent().getExtras().getBoolean("drawMode", false)) {
                showTextMode();
            }
        }
    }

    /**
     * The two modes exclude each other: each shows its own layout and hides its own button, while
     * showing the other mode's button.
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
    protected byte[] getImage() {

        // Stored as PNG, which is lossless, so the quality value of 100 has no effect. null is
        // returned when no drawing was reported or the view has no bitmap, e.g. on a text-only
        // save.
        if (hasImageToSave) {
             ByteArrayOutputStream stream = new ByteArrayOutputStream();
             Bitmap bm = drawView.getBitmap();
             if (bm != null) {
                 bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                 return stream.toByteArray();
             }
           }

        return null;
    }

    @Override
    protected void updateSaveButtonState() {
        // Saving is enabled when there is text or a drawing; hasTextToSave is kept by the parent.
        saveNoteButton.setEnabled(hasTextToSave || hasImageToSave);
    }

    @Override
    public void existsImageToSave(boolean isExists) {
        // Each report from the view re-evaluates the save button at once.
        hasImageToSave = isExists;
        updateSaveButtonState();
    }

    @Override
    protected int getContentViewId() {
        // Layout and root id replace the parent's, so this screen's drawing view and mode buttons
        // are found.
        return R.layout.samsung_write_note;
    }

    @Override
    protected int getLayoutId() {
        return R.id.samsung_write_note_layout;
    }

}
