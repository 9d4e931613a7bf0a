/*
 * Collects an email address, checks it against a pattern held in the app state, and posts a
 * set-email request to the service through the event bus. The reply comes back through
 * handleEvent: a failure hides the progress overlay and shows an error, while a success opens a
 * notification screen that leads on to the splash screen. The overlay's visibility survives
 * recreation through the saved state. The back key is swallowed, so back cannot dismiss the
 * screen.
 */
package com.ixvoza.cloud.ui.intro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

public class EmailInputActivity extends BaseActivity {

    private EditText emailInput = null;

    private View progressIndicators = null;

    /**
     * Starts as this screen's own name, then onCreate replaces it with the intent's smapi_context
     * extra, which is null when the extra is absent. It tags the set-email analytics events and is
     * passed on to the notification screen.
     */
    private String smapiContext = getScreenName();

    @Override
    @SuppressLint("NewApi")
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_input_activity);

        emailInput = (EditText) findViewById(R.id.email_input_email_input);
        progressIndicators = findViewById(R.id.email_input_progress_indicators);

        // Stops a touch outside a dialog-styled window from finishing the activity; the call
        // exists only from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        if (savedInstanceState != null) {
            int progressVisibility = savedInstanceState.getInt("PROGRESS_INDICATOR_STATE",
                    View.GONE);
            progressIndicators.setVisibility(progressVisibility);
        }

        Intent intent = getIntent();
        if (intent != null) {
            smapiContext = intent.getStringExtra("smapi_context");
        }

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB10000);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putInt("PROGRESS_INDICATOR_STATE", progressIndicators.getVisibility());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(final CloudEventType eventType, final Bundle eventData) {

        switch (eventType) {
            case SET_EMAIL_FAILED:

                progressIndicators.setVisibility(View.GONE);

                ErrorDialogs.showSetEmailError(this, eventType, eventData);

                // The error code and message come from the same bundle the error dialog used, and
                // are sent with the failure event.
                int errorCode = eventData.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
                String errorMessage = eventData.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10200, smapiContext,
                        new String[]{ "errorCode", String.valueOf(errorCode), "errorMessage", errorMessage });

                break;

            case SET_EMAIL_SUCCESSFUL:

                Intent intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("TITLE_ID",
                        R.string.dialog_set_email_success_title);
                intent.putExtra("CONTENT_ID",
                        R.string.dialog_set_email_success_content);
                intent.putExtra("BUTTON_ID",
                        R.string.dialog_default_error_right);
                // The notification screen is given the splash screen as the next screen, with
                // clear-top and single-top flags for that launch.
                intent.putExtra("NEXT_SCREEN",
                        SplashActivity.class.getCanonicalName());
                intent.putExtra("NEXT_SCREEN_FLAGS",
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("START_THROUGH", true);
                intent.putExtra("Smapi_Context", smapiContext);
                startActivity(intent);

                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10300, smapiContext, new String[0]);

                break;

            default:
                super.handleEvent(eventType, eventData);
                break;
        }

    }

    public void onSendButtonClick(final View view) {

        Intent intent = getIntent();
        // The CR id sent with the request comes from the intent's DISCOVERY_CRID extra, not from
        // user input.
        String msisdn = intent.getStringExtra(CloudEventType.DISCOVERY_CRID.toString());
        String email = emailInput.getText().toString();

        String regex = getAppState().getOpcoWantsEmailValidationRegExp();

        // String.matches requires the whole address to fit the pattern. An empty address gets its
        // own message, and anything else that fails gets the invalid-email message.
        if (!TextUtils.isEmpty(email) && email.matches(regex)) {

            // The overlay stays visible until a failure event hides it; the success branch leaves
            // it shown.
            progressIndicators.setVisibility(View.VISIBLE);

            Bundle eventData = new Bundle();
            eventData.putString(CloudEventType.EMAIL.toString(), email);
            eventData.putString(CloudEventType.CR_ID.toString(), msisdn);
            getEventBus().postToService(CloudEventType.SET_EMAIL, eventData);
        } else if (TextUtils.isEmpty(email)) {
            NotificationActivity.showError(this, R.string.dialog_invalid_email_empty);
        } else {
            NotificationActivity.showError(this, R.string.dialog_invalid_email_content);
        }

    }

    public void onProgressIndicatorsClick(final View view) {
    }

    @Override
    public String getScreenName() {
        return "email-input";
    }

}
