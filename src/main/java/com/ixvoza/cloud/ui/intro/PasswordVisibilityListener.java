/*
 * Switches the login password field between plain and masked text, driven by a checkbox.
 */
package com.ixvoza.cloud.ui.intro;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

	final LoginActivity activity;

	PasswordVisibilityListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton visibilityBox, boolean shouldBeVisible) {
		// save selection
		int selStart = this.activity.passwordInput.getSelectionStart();
		int selEnd = this.activity.passwordInput.getSelectionEnd();
		// A null transformation shows the raw characters. The selection is read before the swap
		// and reapplied after it, so the cursor or highlighted range stays where the user left it.
		if (shouldBeVisible) {
			this.activity.passwordInput.setTransformationMethod(null);
		} else {
			this.activity.passwordInput.setTransformationMethod(new PasswordTransformationMethod());
		}
		// restore selection
		this.activity.passwordInput.setSelection(selStart, selEnd);
	}

}
