/*
 * Screen that collects a new waypoint name, checking each edit and showing inline warnings. The
 * intent extras choose the mode. With a WaypointNameFromAdmin extra and no default_waypoint_name,
 * callFromAdmin is true, and the Next item saves the waypoint and renames its matching media in
 * the database. Otherwise the typed name is returned to the caller under the "waypoint_name" key.
 * The text watcher sets the isInvalid and isDuplicate flags and the Next button state, and
 * validateName() acts only when those flags are clear. Outside admin mode the duplicate check
 * first compares against the default name passed in, then against the trip's stored names.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;

/**
 * Lets the user enter a new name for a waypoint. When called from the waypoint
 * administration the renamed waypoint is saved directly; otherwise the new
 * name is handed back to the caller as the activity result.
 */
public class RenameWaypointActivity extends BaseActivity {

  private static final String TAG = "RenameWaypointActivity";
  /**
   * Has the same text as the key used in the result bundles below, though those use the literal.
   */
  public static final String WAYPOINT_NAME = "waypoint_name";
  private boolean isDuplicate = false;
  private boolean isInvalid = false;
  private EditText newWaypointName;
  private Button nextButton;
  private TextView duplicateName;
  private ImageView warningImage;
  private int waypointId;
  private TextView oldWaypointName;
  private final static int MAX_NR_CHARS = 26;
  /**
   * False by default, and it stays false when both name extras are present, in which case only an
   * error is logged.
   */
  private boolean callFromAdmin;
  /**
   * Read only outside admin mode, where it is dereferenced without a null check and so must be
   * present.
   */
  private String waypointNameFromNewWaypoint;
  /**
   * Chooses the count passed to goBack() after an admin save.
   */
  private boolean callingFromContextMenu;

  @Override
  protected void finishViewUpdate(Bundle savedInstanceState) {

    // getExtras() is dereferenced directly, so the launching intent must carry extras.
    String waypointNameFromAdmin = getIntent().getExtras().getString(
        "WaypointNameFromAdmin");

    waypointNameFromNewWaypoint = getIntent().getExtras().getString(
        "default_waypoint_name");

    if (waypointNameFromAdmin == null) {
      callFromAdmin = false;
    } else if (waypointNameFromNewWaypoint == null) {
      callFromAdmin = true;
    } else {
      LoggingUtil.e(TAG,
          "Call to rename waypoint activity with unhandled intent");
    }

    // Set to -100 when absent. In that case no old name is shown, nothing is saved, and the
    // duplicate check takes the trip from the TRIP_ID extra.
    waypointId = getIntent().getExtras().getInt("WAYPOINT_ID",
        -100);
    callingFromContextMenu = getIntent().getBooleanExtra(
        WaypointListActivity.CALLING_FROM_CONTEXT_MENU, false);

    duplicateName = (TextView) findViewById(R.id.DuplicateName_label);
    warningImage = (ImageView) findViewById(R.id.RenameWarning_imageView);
    nextButton = (Button) findViewById(R.id.nav_next_button);
    oldWaypointName = (TextView) findViewById(R.id.old_waypoint_name);
    if (waypointId != -100) {
      Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao()
          .getWaypoint(waypointId);
      oldWaypointName.setText(waypoint.getName());
    }
    newWaypointName = (EditText) findViewById(R.id.newWaypointName_editText);
    // The field normally starts empty, so Next starts disabled until the watcher enables it.
    if (newWaypointName.getText().toString().length() == 0) {
      nextButton.setEnabled(false);
    }
    newWaypointName.setBackgroundColor(Color.TRANSPARENT);
    newWaypointName.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The checks run in order: a single space, then only spaces or empty, then a name clash,
        // then length. Warnings go to the inline label and icon through setWarning(). Only a
        // passing name under 26 characters clears the label, hides the icon and clears isInvalid.
        String waypointName = newWaypointName.getText().toString();
        if (waypointName.equals(" ")) {
          setWarning(MessageFormat.format(
              getString(R.string.Name_cannot_start_with_space), "Waypoint"));
          nextButton.setEnabled(false);
          isInvalid = true;
        } else if (containsOnlySpaces(waypointName)) {
          setWarning(MessageFormat.format(
              getString(R.string.Name_cannot_contain_only_spaces), "Waypoint"));
          nextButton.setEnabled(false);
          isInvalid = true;
        }

        else {
          isDuplicate = isDuplicateWaypointName();
          if (isDuplicate) {
            setWarning(getString(R.string.RenameWaypoint_waypoint_name_taken));
            nextButton.setEnabled(false);
          } else if (!containsOnlySpaces(waypointName)) {
            // A long name warns but keeps Next enabled when it has non-blank text; for example, 30
            // letters show the warning and leave Next enabled.
            if (waypointName.length() >= MAX_NR_CHARS) {
              setWarning(getString(R.string.RenameTrip_max_number_characters));
              if (waypointName.trim().equals(""))
                nextButton.setEnabled(false);
              else
                nextButton.setEnabled(true);
            } else if (!waypointName.trim().equals("") && waypointName.length() > 0) {
              warningImage.setVisibility(View.INVISIBLE);
              duplicateName.setText("");
              isInvalid = false;
              nextButton.setEnabled(true);
            } else {
              setWarning(getString(R.string.RenameWaypoint_please_rename_waypoint));
              // Overrides the warning colour that setWarning() just applied, so this message shows
              // in black.
              duplicateName.setTextColor(Color.BLACK);
              nextButton.setEnabled(false);
            }
          }
        }
      }
    });
  }

  /**
   * Empty input returns true, since the loop body never runs.
   */
  private boolean containsOnlySpaces(String name) {
    for (char c : name.toCharArray()) {
      if (c != ' ') {
        return false;
      }
    }
    return true;
  }

  private void validateName() {
    // Reached through the Next item's callback. In admin mode the change is written, and goBack()
    // gets 1 when the screen was opened from the context menu and 2 otherwise. In the other mode
    // the untrimmed text is returned as an OK result and the activity finishes.
    if (!newWaypointName.getText().toString().equals("") && !isDuplicate
        && !isInvalid) {
      if (callFromAdmin) {
        saveRenamedWaypoint();
        if (callingFromContextMenu)
          goBack(1);
        else
          goBack(2);
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("waypoint_name", newWaypointName.getText().toString());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
      }
    }
  }

  @Override
  protected int[] getBackgrounds() {
    return new int[] { R.drawable.book_background_left,
        R.drawable.book_background_right };
  }

  @Override
  protected int getContentViewId() {
    return R.layout.rename_waypoint;
  }

  @Override
  protected int getLayoutId() {
    return R.id.rename_waypoint_layout;
  }

  private NavigationDecorator.NavigationItem.Callback getRenameNewWaypointCallback(
      final boolean commitChanges) {
    return new NavigationDecorator.NavigationItem.Callback() {

      @Override
      public boolean beforeStartNavigation() {
        // The typed name is returned under either result code, so a caller can read it even on
        // cancel, before goBack(1) runs.
        Bundle bundle = new Bundle();
        bundle.putString("waypoint_name", newWaypointName.getText().toString());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (commitChanges)
          setResult(RESULT_OK, intent);
        else
          setResult(RESULT_CANCELED, intent);
        goBack(1);
        return false;
      }
    };
  }

  private void saveRenamedWaypoint() {

    // now save the updated waypoint name to the database
    if (waypointId != -100) {
      Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao()
          .getWaypoint(waypointId);
      // Media are renamed while the loaded waypoint still has its old name, because
      // renameWaypointPhotos() matches on that name.
      this.renameWaypointPhotos(waypoint);
      waypoint.setName(newWaypointName.getText().toString());
      PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(waypoint);
    }
  }

  /**
   * Gives the new waypoint name to all media items of the waypoint that are
   * named after it or whose name starts with "Photo " (or "Video "
   * for videos).
   */

  private void renameWaypointPhotos(Waypoint waypoint) {
    // Loops over all media of the trip and waypoint. A picture named "Photo 3", a video named
    // "Video 1", or any item exactly matching the old waypoint name gets the new text. "Photos"
    // does not match, since the prefix includes the space. The cursor is closed after the loop,
    // including when it is empty.
    MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();

    Cursor waypointPhotos = pictureDao.getMediaItems(waypoint.getTripId(),
        waypoint.getId());
        
    if (waypointPhotos.moveToFirst()) {
      do {
        Picture picture = ObjectMapper.mapPicture(waypointPhotos, false);
        if (picture.getName().equals(waypoint.getName())
            || picture.getName().startsWith(
                (!picture.isVideo() ? "Photo " : "Video "))) {
          picture.setName(newWaypointName.getText().toString());
          pictureDao.saveMediaItem(picture, false);
        }
      } while (waypointPhotos.moveToNext());
    }

    waypointPhotos.close();
  }

  private boolean isDuplicateWaypointName() {
    boolean found = false;

    int tripId = -100;

    final String newName = newWaypointName.getText().toString().trim();

    // Outside admin mode, typing the default name counts as a duplicate without a database query;
    // the comparison uses the trimmed text.
    if (!callFromAdmin && waypointNameFromNewWaypoint.equals(newName))
      found = true;
    else {
      // A stored waypoint supplies its own trip id, and tripId stays -100 if the lookup returns
      // null. Without a waypoint id, the trip comes from the TRIP_ID extra, which Bundle.getInt
      // reads as 0 when it is absent.
      if (waypointId >= 0) {
        Waypoint wp = PersistenceClient.getDaoFactory().getWaypointDao()
            .getWaypoint(waypointId);
        if (wp != null)
          tripId = wp.getTripId();
      } 
      else
        tripId = getIntent().getExtras().getInt("TRIP_ID");

      String[] waypointNames = PersistenceClient.getDaoFactory().getWaypointDao()
          .getWaypointNames(tripId);

      for (String existingName : waypointNames) {
        if (newName.equals(existingName.trim())) {
          found = true;
        }
      }
    }

    return found;
  }

  private NavigationDecorator.NavigationItem.Callback getSaveNameCallback() {
    return new NavigationDecorator.NavigationItem.Callback() {

      @Override
      public boolean beforeStartNavigation() {
        // Validation runs first, and true is returned to the decorator whether or not the name was
        // accepted.
        validateName();
        return true;
      }
    };
  }

  @Override
  protected NavigationDecorator getNavigationDecorator() {
    NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
    // Both items target the previous-screen intent; the Next item runs getSaveNameCallback()
    // before navigating.
    previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
    previousItem.targetLabel = getText(R.string.RenameScreen_previous_label)
        .toString();

    NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
    nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
    nextItem.targetLabel = getText(R.string.WriteNote_next_label)
        .toString();
    nextItem.navigationCallback = getSaveNameCallback();

    NavigationDecorator navigationDecorator;
    if (callFromAdmin)
      navigationDecorator = new NavigationDecorator(
          getText(R.string.RenameWaypoint_title).toString(),
          nextItem);
    else {
      previousItem.navigationCallback = getRenameNewWaypointCallback(false);
      navigationDecorator = new NavigationDecorator(
          getText(R.string.RenameWaypoint_title).toString(),
          nextItem);
    }

    return navigationDecorator;
  }

  @Override
  public OrientationDecorator getOrientationDecorator() {
    return null;
  }

  private void setWarning(String message) {
    // Shows the message in the inline label in a fixed warning colour and reveals the icon; both
    // stay until the passing-name branch clears them.
    duplicateName.setTextColor(Color.parseColor("#64231C"));
    duplicateName.setText(message);
    warningImage.setVisibility(View.VISIBLE);
  }
}
