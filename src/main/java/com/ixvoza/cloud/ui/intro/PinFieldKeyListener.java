package com.ixvoza.cloud.ui.intro;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Handle DEL key differently on the PIN fields: Navigate to previous field if
 * current one is empty and focus the next field if 1 digit was entered
 */
class PinFieldKeyListener implements View.OnKeyListener {

	final RegistrationActivity activity;
	final EditText previousField;
	final EditText nextField;

	PinFieldKeyListener(RegistrationActivity activity, EditText previousField,
			EditText nextField) {
		this.activity = activity;
		this.previousField = previousField;
		this.nextField = nextField;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		final int action = event.getAction();
		final int key = event.getKeyCode();
		final int fieldSize = ((EditText) v).length();
		// Only key-down counts, so each press moves focus once; DEL in an empty field goes back
		// and is consumed.
		if (action == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == key && fieldSize == 0
				&& this.previousField != null) {
			this.previousField.requestFocus();
			return true;
		} else if (action == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL != key && fieldSize == 1
				&& this.nextField != null) {
			// Any other key with one digit present moves focus on and is consumed, so it does not
			// reach this field.
			this.nextField.requestFocus();
			return true;
		} else {
			// A null neighbour, or any other case, lets the field handle the key.
			return false;
		}
	}
}
