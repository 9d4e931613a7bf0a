/*
 * Watches one PIN box: once the box holds a single character, focus moves to the next box, and
 * every change asks RegistrationActivity to recompute which buttons are enabled.
 */
package com.ixvoza.cloud.ui.intro;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one PIN field: focuses the next field once 1 digit was entered and
 * re-evaluates the sign-up/next buttons (companion of {@link PinFieldKeyListener}).
 */
class PinTextWatcher implements TextWatcher {

	final RegistrationActivity activity;
	final EditText nextField;
	final EditText currentField;

	PinTextWatcher(RegistrationActivity activity, EditText nextField, EditText currentField) {
		this.activity = activity;
		this.nextField = nextField;
		this.currentField = currentField;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length comes from currentField, not from s. The last box has no nextField, so focus
		// stays there.
		if (this.currentField.length() == 1 && this.nextField != null) {
			this.nextField.requestFocus();
		}
		// Runs on every edit, including deletions, so buttons are evaluated again when a box is
		// emptied.
		this.activity.updateButtonsEnabled();
	}
}
