/*
 * Holds the views of a trip-editing overlay so they can be handed around as one object: a
 * name-editing layout, a delete-trip dialog layout, a text field for the new trip name and six
 * buttons. Each field starts null and is filled only by its setter. Each getter returns whatever
 * was last set, with no checks.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Package-private, so only classes in this package can create or use it.
 */
class EditTripOverlay {

	private RelativeLayout editNameLayout;

	private RelativeLayout deleteTripDialog;

	private EditText newTripName;

	private Button doneButton;
	private Button cancelButton;
	private Button deleteButton;
	private Button endButton;
	private Button deleteTripDialogOk;
	private Button deleteTripDialogCancel;

	/**
	 * The accessors below neither copy nor validate, and passing null to a setter clears that
	 * reference.
	 */
	public RelativeLayout getEditNameLayout() {
		return editNameLayout;
	}

	public void setEditNameLayout(RelativeLayout editNameLayout) {
		this.editNameLayout = editNameLayout;
	}

	public RelativeLayout getDeleteTripDialog() {
		return deleteTripDialog;
	}

	public void setDeleteTripDialog(RelativeLayout deleteTripDialog) {
		this.deleteTripDialog = deleteTripDialog;
	}

	public EditText getNewTripName() {
		return newTripName;
	}

	public void setNewTripName(EditText newTripName) {
		this.newTripName = newTripName;
	}

	public Button getDoneButton() {
		return doneButton;
	}

	public void setDoneButton(Button doneButton) {
		this.doneButton = doneButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public void setCancelButton(Button cancelButton) {
		this.cancelButton = cancelButton;
	}

	public Button getDeleteButton() {
		return deleteButton;
	}

	public void setDeleteButton(Button deleteButton) {
		this.deleteButton = deleteButton;
	}

	public Button getEndButton() {
		return endButton;
	}

	public void setEndButton(Button endButton) {
		this.endButton = endButton;
	}


	public Button getDeleteTripDialogOk() {
		return deleteTripDialogOk;
	}

	public void setDeleteTripDialogOk(Button deleteTripDialogOk) {
		this.deleteTripDialogOk = deleteTripDialogOk;
	}

	public Button getDeleteTripDialogCancel() {
		return deleteTripDialogCancel;
	}

	public void setDeleteTripDialogCancel(Button deleteTripDialogCancel) {
		this.deleteTripDialogCancel = deleteTripDialogCancel;
	}


}
