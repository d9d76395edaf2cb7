/*
 * Drives an inline rename-and-delete panel for one waypoint, built from the overlay's buttons and
 * name field. enable() attaches click and text listeners and shows the panel; disable() detaches
 * the text watcher, hides the panel and closes the keyboard. Each edit of the name runs the text
 * watcher, which checks for spaces, length and clashes with the trip's stored waypoint names,
 * toggles the Done button and sets the isInvalid and isDuplicate flags. Done saves only when those
 * flags are clear, renaming the waypoint and its matching media before the rename callback runs.
 * Delete asks for confirmation, deletes on a worker thread and then runs the delete callback
 * through a Handler.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.text.MessageFormat;

public class AdminWaypointHandler {
  /**
   * Length at which the watcher starts warning. A name of 26 or more characters shows the warning,
   * but if it holds any non-blank character Done stays enabled, so the limit does not block
   * saving.
   */
  private final static int MAX_NR_CHARS = 26;
  /**
   * Both flags are set by the text watcher and read by validateName(). isDuplicate is recomputed
   * on every edit that is not blank-only. isInvalid is set by blank-only edits and cleared only
   * when a name under the length limit passes.
   */
  private boolean isDuplicate = false;
  private boolean isInvalid = false;
  /**
   * Run on the thread that built the delete Handler once the background delete finishes. It is
   * called without a null check, so it must be set by then.
   */
  private Runnable waypointDeleteCallback;
  /**
   * Optional; run after a successful save and skipped when null.
   */
  private Runnable waypointRenameCallback;
  private AdminWaypointOverlay adminWaypointOverlay;
  private Activity parentActivity;
  private Waypoint currentWaypoint;
  private TextWatcher newWaypointTextWatcher;

  public AdminWaypointHandler(AdminWaypointOverlay editWaypointOverlay, Activity parentActivity,
      Waypoint currentWaypoint) {
    this.adminWaypointOverlay = editWaypointOverlay;
    this.parentActivity = parentActivity;
    this.currentWaypoint = currentWaypoint;
  }

  /**
   * @param waypointDeleteCallback
   *          the waypointDeleteCallback to set
   */
  public final void setWaypointDeleteCallback(Runnable waypointDeleteCallback) {
    this.waypointDeleteCallback = waypointDeleteCallback;
  }

  /**
   * @return the waypointDeleteCallback
   */
  public final Runnable getWaypointDeleteCallback() {
    return waypointDeleteCallback;
  }

  /**
   * @param waypointRenameCallback
   *          the waypointRenameCallback to set
   */
  public void setWaypointRenameCallback(Runnable waypointRenameCallback) {
    this.waypointRenameCallback = waypointRenameCallback;
  }

  /**
   * @return the currentWaypoint
   */
  public Waypoint getCurrentWaypoint() {
    return currentWaypoint;
  }

  /**
   * @param currentWaypoint
   *          the currentWaypoint to set
   */
  public void setCurrentWaypoint(Waypoint currentWaypoint) {
    this.currentWaypoint = currentWaypoint;
  }

  /**
   * Each call registers a fresh text watcher, so calls should be paired with disable();
   * unregistering removes only the most recent watcher.
   */
  public void enable() {
    registerEventHandlers();
    adminWaypointOverlay.getEditNameLayout().setVisibility(View.VISIBLE);
  }

  public void disable() {
    unregisterEventHandlers();
    adminWaypointOverlay.getEditNameLayout().setVisibility(View.INVISIBLE);
    hideKeyboard();
  }

  private void registerEventHandlers() {
    // Cancel only closes the panel. Done goes through validateName(), which saves nothing unless
    // the last text check passed.
    adminWaypointOverlay.getCancelButton().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        disable();
      }
    });

    adminWaypointOverlay.getDoneButton().setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        validateName();
      }
    });

    // Shown first so that a hide left over from an earlier waypoint does not stick. It is hidden
    // again when this waypoint is the trip's first one, which then gets no delete listener and
    // cannot be deleted from here.
    adminWaypointOverlay.getDeleteButton().setVisibility(View.VISIBLE);
    if (currentWaypoint.getId() == PersistenceClient.getDaoFactory().getWaypointDao()
        .getFirstWaypointForTrip(currentWaypoint.getTripId()).getId())
      adminWaypointOverlay.getDeleteButton().setVisibility(View.INVISIBLE);
    else
      adminWaypointOverlay.getDeleteButton().setOnClickListener(new View.OnClickListener() {

        // Created when the listener is built, so the no-argument constructor binds it to that
        // thread's Looper. The message carries no data and only triggers the delete callback
        // there.
        Handler handler = new Handler() {
          @Override public void handleMessage(Message msg) {

            waypointDeleteCallback.run();
          }
        };

        @Override public void onClick(View view) {
          // All dialog texts come from string resources. currentWaypoint is read when the button
          // is clicked, so it is whatever setCurrentWaypoint() last stored.
          startDeleteWaypoint(handler, parentActivity, parentActivity
              .getString(com.fenlatro.mobile.tripjournalfull.R.string.Warning_title),
              parentActivity
                  .getString(com.fenlatro.mobile.tripjournalfull.R.string.WaypointAdmin_delete_waypoint_dialog_message),
              parentActivity
                  .getString(com.fenlatro.mobile.tripjournalfull.R.string.Warning_no_button_label),
              parentActivity
                  .getString(com.fenlatro.mobile.tripjournalfull.R.string.Warning_yes_button_label),
              parentActivity.getString(com.fenlatro.mobile.tripjournalfull.R.string.deleting),
              parentActivity.getString(com.fenlatro.mobile.tripjournalfull.R.string.deleting_waypoint),
              currentWaypoint);
        }
      });
    // Kept in a field so that unregisterEventHandlers() can remove this same object.
    newWaypointTextWatcher = new NewWaypointTextWatcher();
    adminWaypointOverlay.getNewWaypointName().addTextChangedListener(newWaypointTextWatcher);
  }

  private void unregisterEventHandlers() {
    // Null only before the first enable(), when there is nothing to remove.
    if (newWaypointTextWatcher != null)
      adminWaypointOverlay.getNewWaypointName().removeTextChangedListener(newWaypointTextWatcher);
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) parentActivity
        .getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(adminWaypointOverlay.getNewWaypointName().getWindowToken(),
        0);
  }

  /**
   * Public and static so other screens can reuse it with their own Handler and texts. The negative
   * button adds nothing to the dialog's own dismissal; only the positive button starts the delete.
   */
  public static void startDeleteWaypoint(final Handler handler, final Context context,
      final String title, final String message, final String cancel, final String ok,
      final String deleting, final String deletingWaypoint, final Waypoint waypoint) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int whichButton) {

      }
    });
    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {

        deleteWaypoint(handler, context, deleting, deletingWaypoint, waypoint);
      }
    });
    builder.show();
  }

  private static void deleteWaypoint(final Handler handler, final Context context,
      final String deleting, final String deletingWaypoint, final Waypoint waypoint) {
    // Indeterminate and not cancelable, so the user waits until the worker thread dismisses it.
    final ProgressDialog pd = ProgressDialog.show(context, deleting, deletingWaypoint, true,
        false);

    // The DAO delete runs off the UI thread. Afterwards the empty message hands control back to
    // the Handler's thread, where the caller's follow-up runs. If deleteWaypoint throws, the
    // dialog is not dismissed and no message is sent.
    Thread startDelete = new Thread() {
      @Override public void run() {

        PersistenceClient.getDaoFactory().getWaypointDao()
            .deleteWaypoint(waypoint);

        pd.dismiss();
        handler.sendEmptyMessage(0);
      }
    };
    startDelete.start();
  }

  /**
   * Only the space character counts, and the empty string returns true because the loop never
   * runs. For example, "" and "  " give true, while " a" and a lone tab give false.
   */
  private boolean containsOnlySpaces(String name) {
    for (char c : name.toCharArray()) {
      if (c != ' ') {
        return false;
      }
    }
    return true;
  }

  private void saveRenamedWaypoint() {

    // now save the updated waypoint name to the database
    if (currentWaypoint.getId() != -100) {
      // Nothing is saved when the current waypoint's id is -100. Otherwise the stored copy is
      // loaded fresh by id.
      Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao()
          .getWaypoint(currentWaypoint.getId());
      // Media are renamed before setName so the matching still compares against the old stored
      // name. Reversing the two would match only media that already carry the new name.
      this.renameWaypointPhotos(waypoint);
      waypoint.setName(adminWaypointOverlay.getNewWaypointName().getText().toString());
      PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(waypoint);
    }
  }

  /**
   * Gives the new waypoint name to all media items of the waypoint that are
   * named after it or whose name starts with "Photo " (or "Video "
   * for videos).
   */

  private void renameWaypointPhotos(Waypoint waypoint) {
    // Walks each media item of this trip and waypoint with a Cursor. An empty result skips the
    // loop because moveToFirst() returns false, and the cursor is closed either way. Example: with
    // the old name "Lake" and new text "Summit", a picture "Lake" and a picture "Photo 3" become
    // "Summit", while "Sunset" keeps its name.
    MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();

    Cursor waypointPhotos = pictureDao.getMediaItems(waypoint.getTripId(),
        waypoint.getId());

    if (waypointPhotos.moveToFirst()) {
      do {
        Picture picture = ObjectMapper.mapPicture(waypointPhotos, false);
        // The prefix check includes the trailing space, so "Photo 1" matches but "Photos" does
        // not. A video is matched only by "Video " or the waypoint's own name.
        if (picture.getName().equals(waypoint.getName())
            || picture.getName().startsWith(
                (!picture.isVideo() ? "Photo " : "Video "))) {
          // The raw, untrimmed field text is stored, the same value the waypoint itself gets.
          picture.setName(adminWaypointOverlay.getNewWaypointName().getText().toString());
          pictureDao.saveMediaItem(picture, false);
        }
      } while (waypointPhotos.moveToNext());
    }

    waypointPhotos.close();
  }

  private boolean isDuplicateWaypointName() {
    boolean found = false;

    // Stays -100 when the current waypoint's id is negative or no stored waypoint is found, and
    // that value is passed to the name lookup as it is.
    int tripId = -100;

    // Both sides are trimmed before comparing, so a typed "Lake " clashes with a stored " Lake".
    final String newName = adminWaypointOverlay.getNewWaypointName().getText().toString().trim();

    if (currentWaypoint.getId() >= 0) {
      Waypoint wp = PersistenceClient.getDaoFactory().getWaypointDao()
          .getWaypoint(currentWaypoint.getId());
      if (wp != null)
        tripId = wp.getTripId();
    }

    String[] waypointNames = PersistenceClient.getDaoFactory().getWaypointDao()
        .getWaypointNames(tripId);

    // The loop does not stop at a match; found only ever changes from false to true.
    for (String existingName : waypointNames) {
      if (newName.equals(existingName.trim())) {
        found = true;
      }
    }

    return found;
  }

  private void validateName() {
    // Only empty text is checked here; everything else relies on the flags left by the last text
    // change.
    if (!adminWaypointOverlay.getNewWaypointName().getText().toString().equals("")
        && !isDuplicate && !isInvalid) {
      saveRenamedWaypoint();
      if (waypointRenameCallback != null)
        waypointRenameCallback.run();
    }
  }

  /**
   * Shows the message as a long Toast over the parent activity.
   */
  private void setWarning(String message) {
    Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show();

  }

  private final class NewWaypointTextWatcher implements TextWatcher {

    @Override public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override public void afterTextChanged(Editable s) {
      // The branches run in order: exactly one space, then only spaces or empty, then a name
      // clash, then length. The first two disable Done and set isInvalid without a database
      // lookup; every other edit queries the trip's names. Example: an unused "Lake" enables Done
      // and clears isInvalid. A lone tab passes the space checks, trims to empty and ends in the
      // please-rename warning with Done disabled.
      String waypointName = adminWaypointOverlay.getNewWaypointName().getText()
          .toString();
      if (waypointName.equals(" ")) {
        setWarning(MessageFormat
            .format(
                parentActivity
                    .getString(com.fenlatro.mobile.tripjournalfull.R.string.Name_cannot_start_with_space),
                "Waypoint"));
        adminWaypointOverlay.getDoneButton().setEnabled(false);
        isInvalid = true;
      } else if (containsOnlySpaces(waypointName)) {
        setWarning(MessageFormat
            .format(
                parentActivity
                    .getString(com.fenlatro.mobile.tripjournalfull.R.string.Name_cannot_contain_only_spaces),
                "Waypoint"));
        adminWaypointOverlay.getDoneButton().setEnabled(false);
        isInvalid = true;
      }

      else {
        isDuplicate = isDuplicateWaypointName();
        if (isDuplicate) {
          setWarning(parentActivity
              .getString(com.fenlatro.mobile.tripjournalfull.R.string.RenameWaypoint_waypoint_name_taken));
          adminWaypointOverlay.getDoneButton().setEnabled(false);
        } else if (!containsOnlySpaces(waypointName)) {
          if (waypointName.length() >= MAX_NR_CHARS) {
            setWarning(parentActivity
                .getString(com.fenlatro.mobile.tripjournalfull.R.string.RenameTrip_max_number_characters));
            if (waypointName.trim().equals(""))
              adminWaypointOverlay.getDoneButton().setEnabled(false);
            else
              adminWaypointOverlay.getDoneButton().setEnabled(true);
          } else if (!waypointName.trim().equals("") && waypointName.length() > 0) {
            isInvalid = false;
            adminWaypointOverlay.getDoneButton().setEnabled(true);
          } else {
            setWarning(parentActivity
                .getString(com.fenlatro.mobile.tripjournalfull.R.string.RenameWaypoint_please_rename_waypoint));
            adminWaypointOverlay.getDoneButton().setEnabled(false);
          }
        }
      }
    }
  }
}
