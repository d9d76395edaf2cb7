/*
 * Lets the user rename one photo or video of a trip, which is picked by the TRIP_ID and PHOTO_ID
 * intent extras. finishViewUpdate loads the item, fills the labels, and attaches a text watcher
 * that checks the name on every edit. The watcher shows a warning, enables or disables the next
 * button, and sets the isDuplicate and isInvalid flags. When the user navigates on, the next
 * item's callback runs validateName, which reads those flags. If they pass, it renames the item
 * through the media DAO and returns the new name under NEW_PHOTO_NAME with RESULT_OK.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;

public class RenamePhotoActivity extends BaseActivity {
    private static final String TAG = "RenamePhotoActivity";
    public static final String NEW_PHOTO_NAME = "NewPhotoName";

    /**
     * Written by the watcher and read by validateName and isDuplicatePhotoName, so it must be set
     * before either of them runs.
     */
    private EditText newPhotoName;
    private TextView oldPhotoName;
    private TextView duplicateName;
    private ImageView warningImage;
    private boolean isDuplicate = false;
    private int currentTripId;
    private Picture picture;
    private int photoIndex;
    private Button nextButton;
    private boolean isInvalid = false;

    /**
     * Names of this length or longer get a warning but are still accepted, for example 26
     * characters.
     */
    private static final int MAX_NR_CHARS = 26;

    @Override
    protected int getLayoutId() {
        return R.id.rename_photo_layout;
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
    }

    @Override
    protected int getContentViewId() {
        return R.layout.rename_photo;
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // -100 marks a missing extra, and then no view is set up.
        currentTripId = getIntent().getIntExtra("TRIP_ID", -100);
        photoIndex = getIntent().getIntExtra("PHOTO_ID", -100);

        if (currentTripId != -100 && photoIndex != -100) {
            // Loaded once here; getNavigationDecorator reads picture.isVideo(), so it needs this
            // load to have happened first.
            picture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoIndex, false);

            TextView duplicatePhotoName = (TextView) findViewById(R.id.DuplicatePhotoName_label);
            duplicatePhotoName.setText(getString(picture.isVideo() ? R.string.RenameVideo_please_rename_video : R.string.RenamePhoto_please_rename_photo));

            TextView renameLabel = (TextView) findViewById(R.id.NewPhotoName_label);
            renameLabel.setText(getString(picture.isVideo() ? R.string.RenameVideo_new_video_name : R.string.RenamePhoto_new_photo_name));

            TextView oldNameLabel = (TextView) findViewById(R.id.old_photo_name_label);
            oldNameLabel.setText(getString(picture.isVideo() ? R.string.RenamePhoto_current_video_name : R.string.RenamePhoto_current_photo_name));

            newPhotoName = (EditText) findViewById(R.id.New_photo_name_editText);
            newPhotoName.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            oldPhotoName = (TextView) findViewById(R.id.old_photo_name);
            oldPhotoName.setText(picture.getName());

            nextButton = (Button) findViewById(R.id.nav_next_button);
            // The field starts empty, so the user cannot go on until the watcher has seen a valid
            // name.
            if (newPhotoName.getText().toString().length() == 0) {
                nextButton.setEnabled(false);
            }

            // This is the same view as the instruction label above, so every warning replaces the
            // instruction text, and the last branch blanks it.
            duplicateName = (TextView) findViewById(R.id.DuplicatePhotoName_label);
            warningImage = (ImageView) findViewById(R.id.Rename_Photo_Warning_imageView);

            newPhotoName.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Runs first on every edit; besides returning the flag, it paints the
                    // duplicate warning itself.
                    isDuplicate = isDuplicatePhotoName();
                    /**check if the user tries to use only a single space as the name**/
                    String photoName = newPhotoName.getText().toString();
                    if (photoName.equals(" ")) {
                        setWarning(MessageFormat.format(getString(R.string.Name_cannot_start_with_space), "Photo"));
                        nextButton.setEnabled(false);
                        isInvalid = true;
                    } else if (containsOnlySpaces(photoName)) {
                        setWarning(MessageFormat.format(getString(R.string.Name_cannot_contain_only_spaces), "Photo"));
                        nextButton.setEnabled(false);
                        isInvalid = true;
                    } else if (isDuplicate) {
                        setWarning(getString(R.string.RenameMedia_media_name_taken));
                        nextButton.setEnabled(false);
                    } else if (!containsOnlySpaces(photoName) && photoName.length() >= MAX_NR_CHARS) {
                        setWarning(getString(R.string.RenameTrip_max_number_characters));
                        if (photoName.trim().equals("")) {
                            nextButton.setEnabled(false);
                        } else {
                            nextButton.setEnabled(true);
                        }
                    } else if (photoName.trim().equals("") || photoName.length() <= 0) {
                        setWarning(getString(picture.isVideo() ? R.string.RenameVideo_please_rename_video : R.string.RenamePhoto_please_rename_photo));
                        // Overrides the red set by setWarning, so the instruction shows in black
                        // while the warning icon stays visible.
                        duplicateName.setTextColor(android.graphics.Color.BLACK);
                        nextButton.setEnabled(false);
                    } else {
                        warningImage.setVisibility(View.INVISIBLE);
                        duplicateName.setText("");
                        isInvalid = false;
                        nextButton.setEnabled(true);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

        } else {
            LoggingUtil.e(TAG, "The trip id or photo id are not set." +
                    "No picture is used for the current screen!!!");
        }

    }

    /**
     * Checks only the plain space character, so a tab counts as content here even though trim
     * removes it.
     */
    private boolean containsOnlySpaces(String name) {
        char[] nameChars = name.toCharArray();
        for (char c : nameChars) {
            if (c != ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * If the entered name is valid, renames the media item and returns the new name as result
     */
    private void validateName() {
        // Reads the flags left by the last watcher run instead of checking the text again.
        if (newPhotoName.getText().toString().length() == 0 || isDuplicate || isInvalid) {
            return;
        } else {
            // The rename is stored before the result is set, so the caller gets a name that has
            // already been saved.
            renamePhoto();

            Bundle bundle = new Bundle();
            bundle.putString(NEW_PHOTO_NAME, newPhotoName.getText().toString());
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Renames the photo
     */
    private void renamePhoto() {
        // Reads the item again from the DAO rather than using the picture field, and passes both
        // its current name and the new name.
        Picture perPicture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoIndex, false);

        PersistenceClient.getDaoFactory().getMediaDao().renameMediaItem(
                perPicture.getId(), perPicture.getName(), newPhotoName.getText().toString());
    }

    /**
     * Checks if the entered photo name is already used by a media item of the current trip.
     *
     * @return true if the name is already taken
     */
    private boolean isDuplicatePhotoName() {
        boolean dataExists = false;
        String[] photoNames = PersistenceClient.getDaoFactory().getMediaDao().getMediaItemsNames(currentTripId);

        for (String photoName : photoNames) {
            // Both sides are trimmed, so "Beach " matches an existing "Beach".
            if (photoName.trim().equals(newPhotoName.getText().toString().trim())) {
                duplicateName.setTextColor(-10214628); // dark red
                duplicateName.setText(R.string.RenameMedia_media_name_taken);
                warningImage.setVisibility(View.VISIBLE);
                nextButton.setEnabled(false);
                // The loop does not stop at the first match; every matching name repeats the same
                // UI updates.
                dataExists = true;
            }
        }
        return dataExists;
    }

    private NavigationDecorator.NavigationItem.Callback getSaveNameCallback() {
        return new NavigationDecorator.NavigationItem.Callback() {

            // Returns true whether or not validateName accepted the name and finished the screen.
            public boolean beforeStartNavigation() {
                validateName();
                return true;
            }
        };
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {

        NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
        // The only navigation item goes back to the previous screen, and its callback saves the
        // name first.
        nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        nextItem.targetLabel = getText(R.string.WriteNote_next_label).toString();
        nextItem.navigationCallback = getSaveNameCallback();

        return new NavigationDecorator(getText(picture.isVideo() ? R.string.RenameVideo_title : R.string.RenamePhoto_title).toString(), nextItem);
    }

    @Override
    public OrientationDecorator getOrientationDecorator() {
        return null;
    }

    private void setWarning(String message) {
        duplicateName.setTextColor(-10214628); // dark red
        duplicateName.setText(message);
        warningImage.setVisibility(View.VISIBLE);
    }
}
