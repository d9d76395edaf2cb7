package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Holds the views of the waypoint administration overlay: the name field, its layout and the
 * delete, cancel and done buttons. Nothing here checks that they are set, and AdminWaypointHandler
 * uses them unchecked.
 */
class AdminWaypointOverlay {
  private Button deleteButton;
  private Button cancelButton;
  private Button doneButton;
  private EditText newWaypointName;
  private RelativeLayout editNameLayout;

  /**
   * @param deleteButton
   *          the deleteButton to set
   */
  public final void setDeleteButton(Button deleteButton) {
    this.deleteButton = deleteButton;
  }

  /**
   * @return the deleteButton
   */
  public final Button getDeleteButton() {
    return deleteButton;
  }

  /**
   * @return the editNameLayout
   */
  public RelativeLayout getEditNameLayout() {
    return editNameLayout;
  }

  /**
   * @param editNameLayout
   *          the editNameLayout to set
   */
  public void setEditNameLayout(RelativeLayout editNameLayout) {
    this.editNameLayout = editNameLayout;
  }

  /**
   * @return the newWaypointName
   */
  public EditText getNewWaypointName() {
    return newWaypointName;
  }

  /**
   * @param newWaypointName
   *          the newWaypointName to set
   */
  public void setNewWaypointName(EditText newWaypointName) {
    this.newWaypointName = newWaypointName;
  }

  public Button getDoneButton() {
    return doneButton;
  }

  /**
   * @param doneButton
   *          the doneButton to set
   */
  public void setDoneButton(Button doneButton) {
    this.doneButton = doneButton;
  }

  /**
   * @return the cancelButton
   */
  public Button getCancelButton() {
    return cancelButton;
  }

  /**
   * @param cancelButton
   *          the cancelButton to set
   */
  public void setCancelButton(Button cancelButton) {
    this.cancelButton = cancelButton;
  }
}
