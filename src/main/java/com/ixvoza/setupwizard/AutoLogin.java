/*
 * Handles a login hand-off intent on the IntentService worker thread. It first checks the
 * "package" extra against a fixed package name, then refuses if an access or SSO token is already
 * stored, and otherwise validates a Credentials parcelable before saving its four fields to
 * SettingsStore. Every branch ends in exactly one broadcast through sendLoginResult. Only the
 * success path then tracks an analytics event and cancels the sign-up notification, both after the
 * broadcast is sent.
 */
package com.ixvoza.setupwizard;

import android.app.IntentService;
import android.content.Intent;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.intro.SignUpNotifier;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Stores the credentials handed over by the updates app, unless a token already exists,
 * and broadcasts the login result.
 */
public class AutoLogin extends IntentService {
    /**
     * IntentService takes the name for its worker thread; the simple class name is used.
     */
    public AutoLogin() {
        super(AutoLogin.class.getSimpleName());
        AppLogger.verbose("AutoLogin: Created.");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AppLogger.verbose("AutoLogin: Handling intent.");

        // The constant is placed first, so a missing extra (null) counts as an invalid sender
        // instead of throwing.
        if (!"com.ixvoza.vodafone360updates".equals(intent.getStringExtra("package"))) {
            AppLogger.verbose("AutoLogin: Invalid sender.");
            sendLoginResult("error","1",getString(R.string.auto_login_description_invalid_sender_error));
        } else {
            SettingsStore preferences = CloudApplication.getInstance().getPreferences();
            // Either stored token blocks the hand-off, so existing login state is never
            // overwritten.
            if (preferences.getAccessToken() != null || preferences.getSsoToken() != null) {
                AppLogger.verbose("AutoLogin: Token existing.");
                sendLoginResult("error","1",getString(R.string.auto_login_description_token_exists_error));
            } else {
                // A field that failed to decrypt, or is missing, reads as null: invalid data.
                Credentials credentials = intent.getParcelableExtra("object");
                // All four fields must be non-null; if any one is null, the whole parcel is
                // rejected and nothing is stored.
                if (credentials != null && credentials.getMsisdn() != null && credentials.getEmail() != null
                        && credentials.getPassword() != null && credentials.getToken() != null) {
                    String msisdn = credentials.getMsisdn();
                    String ssoToken = credentials.getToken();
                    String email = credentials.getEmail();
                    String pin = credentials.getPassword();

                    // The credentials token is saved as the SSO token, and the password is saved
                    // as the PIN.
                    preferences.setMsisdn(msisdn);
                    preferences.setSsoToken(ssoToken);
                    preferences.setEmail(email);
                    preferences.setPin(pin);

                    sendLoginResult("success","0",getString(R.string.auto_login_description_success));

                    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB11600, new String[]{"msisdn", msisdn, "email", email});

                    SignUpNotifier.cancelSignUpNotification(getApplicationContext());
                } else {
                    AppLogger.verbose("AutoLogin: Invalid data.");
                    sendLoginResult("error","1",getString(R.string.auto_login_description_invalid_data_error));
                }
            }
        }
    }

    /**
     * Callers pair "success" with "0" and "error" with "1". The broadcast also carries this app's
     * package name.
     */
    private void sendLoginResult(String result, String resultCode, String resultDescription) {
        AppLogger.verbose("AutoLogin: Sending result.");
        Intent intent = new Intent("com.ixvoza.setupwizard.LOGINRESULT");
        intent.putExtra("package", CloudApplication.getInstance().getPackageName());
        intent.putExtra("result", result);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("result_desc", resultDescription);
        sendBroadcast(intent);
        AppLogger.verbose("AutoLogin: Sent result.");
    }
}
