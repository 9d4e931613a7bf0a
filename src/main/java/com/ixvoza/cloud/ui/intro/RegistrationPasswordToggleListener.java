/*
 * Shows or masks both registration password fields together from one checkbox, so the password and
 * its repeat always share the same visibility.
 */
package com.ixvoza.cloud.ui.intro;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

class RegistrationPasswordToggleListener implements
		CompoundButton.OnCheckedChangeListener {

	final RegistrationActivity activity;

	RegistrationPasswordToggleListener(RegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton visibilityBox,
			boolean shouldBeVisible) {
		// save selection
		int pwdSelStart = activity.passwordInput.getSelectionStart();
		int pwdSelEnd = activity.passwordInput.getSelectionEnd();
		int pwd2SelStart = activity.passwordRepeatInput.getSelectionStart();
		int pwd2SelEnd = activity.passwordRepeatInput.getSelectionEnd();
		// change visibility
		if (shouldBeVisible) {
			activity.passwordInput.setTransformationMethod(null);
			activity.passwordRepeatInput.setTransformationMethod(null);
		} else {
			activity.passwordInput
					.setTransformationMethod(new PasswordTransformationMethod());
			activity.passwordRepeatInput
					.setTransformationMethod(new PasswordTransformationMethod());
		}
		// restore selection
		activity.passwordInput.setSelection(pwdSelStart, pwdSelEnd);
		activity.passwordRepeatInput.setSelection(pwd2SelStart, pwd2SelEnd);
	}
}
