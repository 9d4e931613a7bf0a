/*
 * Runs one registration screen that, based on an integer screen mode in the launching intent, acts
 * as a sign-up form, a reset-password form or a PIN-and-next form. onCreate finds the views and
 * sets each show* flag from the screen mode. It then narrows the flags with settings-based feature
 * flags, turns them into view visibility, fills the texts and wires the four PIN fields. Button
 * handlers check the phone number, password, email and terms checkbox in turn, then post REGISTER,
 * RESET_PASSWORD or SEND_PIN to a service over the event bus and show a progress overlay.
 * handleEvent receives the replies, drops the overlay state, opens notification or follow-up
 * screens and records analytics. indicatorState and passwordSentPending survive recreation through
 * the saved instance state.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.service.auth.AccountStatus;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.BrowserLauncher;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.MsisdnUtils;
import com.ixvoza.lib.sec.SecLib;

public class RegistrationActivity extends BaseActivity {
    private View signupTitle = null;
    private View forgotPasswordTitle = null;
    private View pinInputContainer = null;
    /**
     * The four PIN fields, in left-to-right index order; getPinCode joins them in that order, and
     * updateButtonsEnabled needs each to be non-empty while the PIN container is shown.
     */
    private EditText[] pinInputs = null;
    private TextView userIdInfo = null;
    private TextView userIdPasswordInfo = null;
    private TextView userIdMyAccountInfo = null;
    private EditText emailInput = null;
    /**
     * Package-private, unlike the other views, so other classes in this package can reach the two
     * password fields directly.
     */
    EditText passwordInput = null;
    EditText passwordRepeatInput = null;
    private CheckBox showPasswordCheckBox = null;
    private View showPasswordContainer2 = null;
    private TextView resendCodeButton = null;
    private View termsContainer = null;
    private CheckBox termsCheckBox = null;
    private TextView termsWithCheckboxButton = null;
    private View signupButton = null;
    private View nextButton = null;
    private TextView differentNumberButton = null;
    private TextView termsWithoutCheckboxButton = null;
    /**
     * Progress overlay shown while a request is posted to the service.
     */
    private View indicators = null;
    /**
     * Mirrors the overlay's visibility as a View constant; -1 only until onCreate sets it to GONE.
     * While it is VISIBLE the back key is swallowed, and onResume reapplies it to the overlay
     * view.
     */
    private int indicatorState = -1;

    /**
     * Visibility flags: the true defaults are overwritten by applyScreenMode on every
     * updateVisibility call, then ANDed with feature flags, so settings can only hide an element
     * that the screen mode shows.
     */
    private boolean showSignupTitle = true;
    private boolean showForgotPasswordTitle = true;
    private boolean showPinContainer = true;
    private boolean showEmailInput = true;
    private boolean showPasswordContainer = true;
    private boolean showUserIdInfo = true;
    private boolean showUserIdPasswordInfo = true;
    private boolean showUserIdMyAccountInfo = true;
    private boolean showPasswordFields = true;
    private boolean showTermsContainer = true;
    private boolean showSignupButton = true;
    private boolean showNextButton = true;
    private boolean showDifferentNumberButton = true;
    private boolean showTermsButtons = true;

    /**
     * Set from a TOKEN_SUCCESSFUL reply; the next LOGIN_SUCCESSFUL or LOGIN_EMAIL_MISSING shows a
     * password-sent notification before moving on, which clears the flag again.
     */
    private boolean passwordSentPending = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        loginCheckEnabled = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09300);
        // Order matters: initViews must fill the view fields before updateVisibility and
        // populateTexts use them, and populateTexts ends with updateButtonsEnabled, which reads
        // showPinContainer as set by updateVisibility.
        initViews();
        updateVisibility();
        populateTexts();
        // Gives each PIN field its neighbours so the listeners can move focus between them: for
        // i=0 previous is null and next is pinInputs[1]; for i=3 previous is pinInputs[2] and next
        // is null.
        for (int i = 0; i < 4; i++) {
            EditText previousPin = (i > 0) ? pinInputs[i - 1] : null;
            EditText nextPin = (3 > i) ? pinInputs[i + 1] : null;
            EditText currentPin = pinInputs[i];
            pinInputs[i].setOnKeyListener(new PinFieldKeyListener(this, previousPin, nextPin));
            pinInputs[i].addTextChangedListener(new PinTextWatcher(this, nextPin, currentPin));
        }
        showPasswordCheckBox.setOnCheckedChangeListener(new RegistrationPasswordToggleListener(this));

        // Default for a fresh start; the bundle values below replace it on recreation, and
        // onResume applies it to the overlay view.
        indicatorState = View.GONE;

        if (savedInstanceState != null) {
            // The keys here must match those written in onSaveInstanceState, or the pending
            // notification and overlay state are lost on rotation.
            passwordSentPending = savedInstanceState.getBoolean("PASSWORD_SENT_NOTIFICATION_PENDING", false);
            indicatorState = savedInstanceState.getInt("SIGNUP_INDICATOR_STATE", View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the network type changed since the intro, handleConnectionChange has already opened
        // an error screen, so the overlay is not restored; otherwise the overlay shows whatever
        // indicatorState says.
        if (!handleConnectionChange()) {
            indicators.setVisibility(indicatorState);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SIGNUP_INDICATOR_STATE", indicatorState);
        outState.putBoolean("PASSWORD_SENT_NOTIFICATION_PENDING", passwordSentPending);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a request is outstanding the overlay is visible and back is consumed, so the
            // user cannot leave before the reply arrives.
            if (indicatorState == View.VISIBLE) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(final CloudEventType event, final Bundle params) {
        // Each branch below answers a request posted by this screen; most set indicatorState to
        // GONE, and because only the field changes, the overlay view itself is hidden by onResume
        // when this activity comes back to the front.
        SettingsStore settings = getAppState();

        switch (event) {
        case REGISTER_OPCO_SUCCESSFUL:
            // Registration done: a notification explains the password was sent, and its button
            // leads to LoginActivity with SINGLE_TOP and CLEAR_TOP so the existing login screen is
            // reused and screens above it are dropped.
            indicatorState = View.GONE;
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_password_sent_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_password_sent_content);
            intent.putExtra("BUTTON_ID", R.string.dialog_password_sent_right);
            intent.putExtra("NEXT_SCREEN", LoginActivity.class.getCanonicalName());
            intent.putExtra("NEXT_SCREEN_FLAGS",
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Smapi_Context", getScreenName());
            startActivity(intent);
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10900, getScreenName(), new String[0]);
            break;
        case TOKEN_SUCCESSFUL:
            if (params != null) {
                // Remembers whether a password was sent, so the login result that follows first
                // shows the password-sent notification.
                passwordSentPending = params.getBoolean(CloudEventType.TOKEN_PASSWORD_SENT.toString());
            }
            // tracking
            String successfulPasswordSent = getScreenName();
            Boolean passwordSent = params.getBoolean(CloudEventType.TOKEN_PASSWORD_SENT.toString());
            AnalyticsUtils.trackEventWithActionAndCategory(AnalyticsEvent.MOB10700, successfulPasswordSent,
                    successfulPasswordSent, new String[]{"PasswordSent", Boolean.toString(passwordSent)});
            break;
        case REGISTER_OPCO_FAILED:
            indicatorState = View.GONE;
            ErrorDialogs.showCredentialsError(this, event, params);
            int code = params.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
            String message = params.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10800, getScreenName(), new String[]{"errorCode",
                    String.valueOf(code), "errorMessage", message});
            break;
        case TOKEN_FAILED:
            indicatorState = View.GONE;
            ErrorDialogs.showCredentialsError(this, event, params);
            // tracking
            String passwordSent2 = getScreenName();
            Boolean tracking = params.getBoolean(CloudEventType.RESET_PASSWORD_SMS.toString());
            String recipient = params.getString(CloudEventType.RESET_PASSWORD_RECIPIENT.toString());
            AnalyticsUtils.trackEventWithActionAndCategory(AnalyticsEvent.MOB10600, passwordSent2, passwordSent2,
                    new String[]{"PasswordSms", Boolean.toString(tracking), "Recipient", recipient});
            break;
        case LOGIN_SUCCESSFUL:
            // Stores the number this screen displays, with its '+' prefix, as the account number
            // before leaving.
            settings.setMsisdn(getUserMsisdn());
            // With a pending notification, the notification is shown first and forwards to
            // SplashActivity with START_THROUGH; without one, SplashActivity is started directly.
            if (passwordSentPending) {
                Bundle bundle = new Bundle();
                bundle.putString("NEXT_SCREEN", SplashActivity.class.getCanonicalName());
                bundle.putInt("NEXT_SCREEN_FLAGS",
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putBoolean("START_THROUGH", true);
                showPasswordSentNotification(bundle);
            } else {
                SplashActivity.startThrough(this);
            }
            AnalyticsUtils
                    .trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(),
                            new String[]{"RegisteredState", settings.getRegistrationState().name()});
            SecLib.flush();
            break;
        case LOGIN_EMAIL_MISSING:
            settings.setMsisdn(getUserMsisdn());
            if (passwordSentPending) {
                // bundle is the same object as params, so NEXT_SCREEN is written into the reply
                // bundle itself, which then travels as the notification's extras and leads on to
                // EmailInputActivity.
                Bundle bundle = params;
                bundle.putString("NEXT_SCREEN", EmailInputActivity.class.getCanonicalName());
                showPasswordSentNotification(params);
            } else {
                // No notification pending: the email screen opens straight away and gets the
                // reply's extras.
                Intent intent2 = new Intent(this, EmailInputActivity.class);
                intent2.putExtras(params);
                intent2.putExtra("smapi_context", getScreenName());
                startActivity(intent2);
            }
            AnalyticsUtils
                    .trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(),
                            new String[]{"RegisteredState", settings.getRegistrationState().name()});
            SecLib.flush();
            break;
        case LOGIN_FAILED:
            indicatorState = View.GONE;
            ErrorDialogs.showLoginError(this, event, params);
            // tracking
            int errorCode = params.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
            String errorMessage = params.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11400, getScreenName(), new String[]{"errorCode",
                    String.valueOf(errorCode), "errorMessage", errorMessage, "RegisteredState", settings
                            .getRegistrationState().name()});
            break;
        case SEND_PIN_SUCCESSFUL:
            indicatorState = View.GONE;
            // The PIN was sent again; only an informational dialog is shown and the user stays on
            // this screen.
            NotificationActivity.show(this, R.string.dialog_code_sent_title, R.string.dialog_code_sent_content,
                    R.string.dialog_code_sent_right);
            // tracking pin
            String pinTrack = getScreenName();
            AnalyticsUtils.trackEventWithActionAndCategory(AnalyticsEvent.MOB11100, pinTrack, pinTrack, new String[0]);
            break;
        case SEND_PIN_FAILED:
            indicatorState = View.GONE;
            ErrorDialogs.showIdentityError(this, event, params);
            // tracking pin
            String pinTrackFail = getScreenName();
            int errorCode1 = params.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
            String errorMessage1 = params.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
            AnalyticsUtils.trackEventWithActionAndCategory(AnalyticsEvent.MOB11000, pinTrackFail, pinTrackFail,
                    new String[]{"errorCode", String.valueOf(errorCode1), "errorMessage", errorMessage1});
            break;
        case RESET_PASSWORD_SUCCESSFUL:
            indicatorState = View.GONE;
            // The sms flag picks the message text, defaulting to the email wording when the key is
            // absent: true gives the SMS content, false or missing gives the email content.
            boolean sms = params.getBoolean(CloudEventType.RESET_PASSWORD_SMS.toString(), false);
            int contentId = sms ? R.string.dialog_forgot_password_sent_sms_content
                    : R.string.dialog_forgot_password_sent_email_content;
            Intent intent2 = new Intent(this, NotificationActivity.class);
            // This screen's own extras are copied first, so the explicit extras put afterwards win
            // for any key of the same name.
            intent2.putExtras(getIntent());
            intent2.putExtra("TITLE_ID", R.string.dialog_password_sent_title);
            intent2.putExtra("CONTENT_ID", contentId);
            intent2.putExtra("BUTTON_ID", R.string.dialog_password_sent_right);
            intent2.putExtra("NEXT_SCREEN", LoginActivity.class.getCanonicalName());
            intent2.putExtra("NEXT_SCREEN_FLAGS",
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.putExtra("Smapi_Context", getScreenName());
            startActivity(intent2);
            // tracking
            Boolean tracking2 = params.getBoolean(CloudEventType.RESET_PASSWORD_SMS.toString());
            String recipient2 = params.getString(CloudEventType.RESET_PASSWORD_RECIPIENT.toString());
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10500, getScreenName(), new String[]{"PasswordSms",
                    Boolean.toString(tracking2), "Recipient", recipient2});
            break;
        case RESET_PASSWORD_FAILED:
            indicatorState = View.GONE;
            ErrorDialogs.showEmailVerificationError(this, event, params);
            //tracking
            int errorCode2 = params.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
            String errorMessage2 = params.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10400, getScreenName(), new String[]{"errorCode",
                    String.valueOf(errorCode2), "errorMessage", errorMessage2});
            break;
        default:
            // Events this screen does not handle fall back to the base class.
            super.handleEvent(event, params);
            break;
        }
    }

    /**
     * Looks up every view once; the other methods assume these fields are set and would throw on a
     * null view.
     */
    private void initViews() {
        signupTitle = findViewById(R.id.registration_signup_title);
        forgotPasswordTitle = findViewById(R.id.registration_forgot_password_title);
        userIdInfo = (TextView) findViewById(R.id.registration_userid_info);
        userIdPasswordInfo = (TextView) findViewById(R.id.registration_userid_password_info);
        userIdMyAccountInfo = (TextView) findViewById(R.id.registration_userid_my_vodafone_info);
        pinInputContainer = findViewById(R.id.registration_pin_input_container);
        pinInputs = new EditText[4];
        // The PIN fields are searched inside their container rather than the whole layout.
        pinInputs[0] = (EditText) pinInputContainer.findViewById(R.id.registration_code_input1);
        pinInputs[1] = (EditText) pinInputContainer.findViewById(R.id.registration_code_input2);
        pinInputs[2] = (EditText) pinInputContainer.findViewById(R.id.registration_code_input3);
        pinInputs[3] = (EditText) pinInputContainer.findViewById(R.id.registration_code_input4);
        resendCodeButton = (TextView) findViewById(R.id.registration_resend_code_button);
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        boolean pin_with_char = settings.isOpcoWantsAlphaPin();
        // An alphanumeric PIN setting picks a text keyboard, otherwise a numeric one; in both
        // cases the characters are masked like a password.
        for (EditText input : pinInputs) {
            if (pin_with_char) {
                input.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        signupButton = (Button) findViewById(R.id.registration_signup_button);
        nextButton = (Button) findViewById(R.id.registration_next_button);
        emailInput = (EditText) findViewById(R.id.registration_email_input);
        passwordInput = (EditText) findViewById(R.id.registration_password_input);
        passwordRepeatInput = (EditText) findViewById(R.id.registration_password_repeat);
        showPasswordContainer2 = findViewById(R.id.registration_show_password_container);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.registration_show_password_checkbox);
        termsContainer = findViewById(R.id.registration_terms_and_conditions_container);
        termsCheckBox = (CheckBox) findViewById(R.id.registration_terms_and_conditions_checkbox);
        termsWithoutCheckboxButton = (TextView) findViewById(R.id.registration_terms_and_conditions_w_o_checkbox_button);
        termsWithCheckboxButton = (TextView) findViewById(R.id.registration_terms_and_conditions_w_checkbox_button);
        differentNumberButton = (TextView) findViewById(R.id.registration_different_number_button);
        indicators = findViewById(R.id.registration_indicators);
    }

    /**
     * Recomputes all flags from the current intent and settings, then maps each flag to VISIBLE or
     * GONE; the two password fields share one flag.
     */
    private void updateVisibility() {
        applyScreenMode();
        applyFeatureFlags();

        // GONE rather than INVISIBLE, so hidden elements take no layout space.
        if (showSignupTitle) {
            signupTitle.setVisibility(View.VISIBLE);
        } else {
            signupTitle.setVisibility(View.GONE);
        }

        if (showForgotPasswordTitle) {
            forgotPasswordTitle.setVisibility(View.VISIBLE);
        } else {
            forgotPasswordTitle.setVisibility(View.GONE);
        }

        if (showUserIdInfo) {
            userIdInfo.setVisibility(View.VISIBLE);
        } else {
            userIdInfo.setVisibility(View.GONE);
        }

        if (showUserIdPasswordInfo) {
            userIdPasswordInfo.setVisibility(View.VISIBLE);
        } else {
            userIdPasswordInfo.setVisibility(View.GONE);
        }

        if (showUserIdMyAccountInfo) {
            userIdMyAccountInfo.setVisibility(View.VISIBLE);
        } else {
            userIdMyAccountInfo.setVisibility(View.GONE);
        }

        if (showPinContainer) {
            pinInputContainer.setVisibility(View.VISIBLE);
        } else {
            pinInputContainer.setVisibility(View.GONE);
        }

        if (showEmailInput) {
            emailInput.setVisibility(View.VISIBLE);
        } else {
            emailInput.setVisibility(View.GONE);
        }

        if (showPasswordFields) {
            passwordInput.setVisibility(View.VISIBLE);
            passwordRepeatInput.setVisibility(View.VISIBLE);
        } else {
            passwordInput.setVisibility(View.GONE);
            passwordRepeatInput.setVisibility(View.GONE);
        }

        if (showPasswordContainer) {
            showPasswordContainer2.setVisibility(View.VISIBLE);
        } else {
            showPasswordContainer2.setVisibility(View.GONE);
        }

        if (showTermsContainer) {
            termsContainer.setVisibility(View.VISIBLE);
        } else {
            termsContainer.setVisibility(View.GONE);
        }

        if (showSignupButton) {
            signupButton.setVisibility(View.VISIBLE);
        } else {
            signupButton.setVisibility(View.GONE);
        }

        if (showNextButton) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        if (showDifferentNumberButton) {
            differentNumberButton.setVisibility(View.VISIBLE);
        } else {
            differentNumberButton.setVisibility(View.GONE);
        }

        if (showTermsButtons) {
            termsWithoutCheckboxButton.setVisibility(View.VISIBLE);
        } else {
            termsWithoutCheckboxButton.setVisibility(View.GONE);
        }
    }

    private void populateTexts() {
        // All three info lines embed the same number from getUserMsisdn, which may be null when no
        // number is stored.
        String userId = getUserMsisdn();
        userIdInfo.setText(String.format(getString(R.string.registration_page_detected_userid), userId));
        userIdPasswordInfo.setText(String.format(getString(R.string.registration_page_detected_userid_password), userId));
        userIdMyAccountInfo.setText(String.format(getString(R.string.registration_page_detected_userid_my_vodafone), userId));

        String resendCodeText = String.format(getResources().getString(R.string.registration_page_resend_code_link),
                getResources().getString(R.string.registration_page_resend_code_url));
        // Html.fromHtml turns the formatted resource text, with its URL filled in, into styled
        // text for the link views.
        resendCodeButton.setText(Html.fromHtml(resendCodeText));

        String termsText = String
                .format(getResources().getString(R.string.registration_page_terms_conditions_link_w_o_checkbox),
                        getResources().getString(R.string.registration_page_terms_conditions_url));
        termsWithoutCheckboxButton.setText(Html.fromHtml(termsText));


        termsText = String
                .format(getResources().getString(R.string.registration_page_terms_conditions_link_w_checkbox),
                        getResources().getString(R.string.registration_page_terms_conditions_url));
        termsWithCheckboxButton.setText(Html.fromHtml(termsText));

        String differentNumberText = String.format(
                getResources().getString(R.string.registration_page_different_number_link),
                getResources().getString(R.string.registration_page_different_number_url));
        differentNumberButton.setText(Html.fromHtml(differentNumberText));

        // Sets the buttons' initial enabled state, since the PIN fields may already hold restored
        // text.
        updateButtonsEnabled();
    }

    /**
     * Non-private so other classes in the package can re-check the buttons as the PIN fields
     * change.
     */
    final void updateButtonsEnabled() {
        boolean codesEntered = true;
        for (EditText pin : pinInputs) {
            // Stays true only if every field has text: "1","2","","4" gives false.
            codesEntered &= pin.length() > 0;
        }
        // A hidden PIN container forces true, so the same "1","2","","4" case enables the buttons
        // when no PIN is required.
        codesEntered |= !showPinContainer;
        signupButton.setEnabled(codesEntered);
        nextButton.setEnabled(codesEntered);
    }

    /**
     * Prefers the number the user entered and falls back to the alternate stored number; the
     * result is null only when both are null.
     */
    private String getUserMsisdn() {
        SettingsStore settings = getAppState();
        String userId = settings.getInputMsisdn();
        if (userId == null) {
            userId = settings.getMsisdnAlt();
        }
        // Adds a leading '+' once: "123" becomes "+123", while "+123" is left as is.
        if (userId != null && !userId.startsWith("+")) {
            userId = "+" + userId;
        }
        return userId;
    }

    /**
     * Returns null when the discovery bundle lacks a token; callers use TextUtils.isEmpty, which
     * treats null as empty.
     */
    private String getDiscoveryToken() {
        return getDiscoveryBundle().getString(CloudEventType.DISCOVERY_TOKEN.toString());
    }

    /**
     * Joins all four fields whether or not they are shown; empty fields add nothing, so
     * "1","","3","4" gives "134".
     */
    private String getPinCode() {
        StringBuffer pin = new StringBuffer(4);
        for (int i = 0; i < 4; i++) {
            pin.append(pinInputs[i].getText().toString());
        }
        return pin.toString();
    }

    /**
     * Never returns null: a missing intent, extras or discovery bundle yields an empty Bundle, so
     * callers can read keys without null checks.
     */
    private Bundle getDiscoveryBundle() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Bundle bundle = extras.getBundle(CloudEventType.DISCOVERY_SUCCESSFUL.toString());
                if (bundle != null) {
                    return bundle;
                }
            }
        }
        return new Bundle();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so no mode and mode 0 both reach the default
     * branch of applyScreenMode.
     */
    private int getScreenMode() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                return extras.getInt("REGISTRATION_SCREEN_MODE");
            }
        }
        return 0;
    }

    /**
     * Starts at the UNKNOWN ordinal when there is no discovery bundle; if the bundle exists but
     * lacks the state key, getInt returns 0 instead.
     */
    private int getDiscoveryState() {
        int discoveryState = AccountStatus.UNKNOWN.ordinal();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Bundle bundle = extras.getBundle(CloudEventType.DISCOVERY_SUCCESSFUL.toString());
                if (bundle != null) {
                    discoveryState = bundle.getInt(CloudEventType.DISCOVERY_STATE.toString());
                }
            }
        }
        return discoveryState;
    }

    /**
     * Sets every flag outright for the current mode, so no value from an earlier call survives;
     * showPasswordContainer always copies showPasswordFields here and only the feature flags can
     * split them.
     */
    private void applyScreenMode() {
        boolean discoveryTokenMissing = TextUtils.isEmpty(getDiscoveryToken());
        switch (getScreenMode()) {
        // Mode 1 shows the PIN, the password info line and the next button; submitting in this
        // mode calls resetPassword instead of register.
        case 1:
            // reset password
            showSignupTitle = false;
            showForgotPasswordTitle = true;
            showUserIdInfo = false;
            showUserIdPasswordInfo = true;
            showUserIdMyAccountInfo = false;
            showPinContainer = true;
            showEmailInput = false;
            showPasswordFields = false;
            showPasswordContainer = showPasswordFields;
            showTermsContainer = false;
            showSignupButton = false;
            showNextButton = true;
            showDifferentNumberButton = false;
            showTermsButtons = false;
            break;
        case 2:
            showSignupTitle = true;
            showForgotPasswordTitle = false;
            showUserIdInfo = true;
            showUserIdPasswordInfo = false;
            showUserIdMyAccountInfo = false;
            // A discovery token replaces the PIN, so with a token the PIN container is hidden and
            // updateButtonsEnabled enables the buttons at once.
            showPinContainer = discoveryTokenMissing;
            showEmailInput = false;
            showPasswordFields = false;
            showPasswordContainer = showPasswordFields;
            showTermsContainer = true;
            showSignupButton = true;
            showNextButton = false;
            showDifferentNumberButton = true;
            showTermsButtons = true;
            break;
        // Mode 3 asks for the PIN and terms but uses the next button; submitting still calls
        // register.
        case 3:
            showSignupTitle = true;
            showForgotPasswordTitle = false;
            showUserIdInfo = false;
            showUserIdPasswordInfo = false;
            showUserIdMyAccountInfo = true;
            showPinContainer = true;
            showEmailInput = false;
            showPasswordFields = false;
            showPasswordContainer = showPasswordFields;
            showTermsContainer = true;
            showSignupButton = false;
            showNextButton = true;
            showDifferentNumberButton = false;
            showTermsButtons = false;
            break;
        default:
            SettingsStore settings = CloudApplication.getInstance().getPreferences();
            showSignupTitle = true;
            showForgotPasswordTitle = false;
            showUserIdInfo = true;
            showUserIdPasswordInfo = false;
            showUserIdMyAccountInfo = false;
            showPinContainer = discoveryTokenMissing;
            showEmailInput = true;
            // Password fields appear only when the implicit sign-up setting is off; when they are
            // hidden the password checks in onSignupButtonClick are skipped.
            showPasswordFields = !settings.isOpcoWantsSignupImplicit();
            showPasswordContainer = showPasswordFields;
            showTermsContainer = true;
            showSignupButton = true;
            showNextButton = false;
            showDifferentNumberButton = true;
            showTermsButtons = true;
            break;
        }
    }

    /**
     * Must run after applyScreenMode: the AND can only clear flags, so the default mode's
     * showEmailInput=true becomes false when the email setting is off, while mode 1's false stays
     * false either way.
     */
    private void applyFeatureFlags() {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        showUserIdInfo &= settings.isOpcoWantsSignupMsisdn();
        showUserIdPasswordInfo &= settings.isOpcoWantsSignupMsisdn();
        showUserIdMyAccountInfo &= settings.isOpcoWantsSignupMsisdn();
        showPasswordContainer &= settings.isOpcoWantsSignupPasswordCheckbox();
        showEmailInput &= settings.isOpcoWantsSignupEmailInput();
        showTermsContainer &= settings.isOpcoWantsSignupTermsAndConditionsCheckbox();
        showTermsButtons &= settings.isOpcoWantsSignupTermsAndConditionsLink();
        showDifferentNumberButton &= settings.isOpcoWantsSignupLoginLink();
    }

    /**
     * Fixed title, content and button are set first and the bundle is merged last, so keys of the
     * same name in the bundle win.
     */
    private void showPasswordSentNotification(final Bundle bundle) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("TITLE_ID", R.string.dialog_my_vodafone_password_sent_title);
        intent.putExtra("CONTENT_ID", R.string.dialog_my_vodafone_password_sent_content);
        intent.putExtra("BUTTON_ID", R.string.dialog_my_vodafone_password_sent_right);
        intent.putExtra("Smapi_Context", getScreenName());
        intent.putExtras(bundle);
        startActivity(intent);
        // Cleared here so the notification appears only once per password-sent reply.
        passwordSentPending = false;
    }

    private void resetPassword(final String userId) {
        // Shows the overlay and records it in indicatorState, which blocks the back key and
        // survives rotation until a reply resets it.
        indicators.setVisibility(View.VISIBLE);
        indicatorState = View.VISIBLE;
        // The CR_ID value comes from the discovery bundle and is null when the intent carried
        // none.
        String crId = getDiscoveryBundle().getString(CloudEventType.DISCOVERY_CRID.toString());
        String pin = getPinCode();
        Bundle bundle = new Bundle();
        bundle.putString(CloudEventType.USER_ID.toString(), userId);
        bundle.putString(CloudEventType.CR_ID.toString(), crId);
        bundle.putString(CloudEventType.PIN.toString(), pin);
        // The result comes back through handleEvent as RESET_PASSWORD_SUCCESSFUL or
        // RESET_PASSWORD_FAILED.
        getEventBus().postToService(CloudEventType.RESET_PASSWORD, bundle);
    }

    private void register(final String userId, final String password) {
        indicators.setVisibility(View.VISIBLE);
        indicatorState = View.VISIBLE;
        Bundle bundle = new Bundle();
        bundle.putString(CloudEventType.USER_ID.toString(), userId);
        bundle.putString(CloudEventType.PASSWORD.toString(), password);
        // Sends the email text, discovery token and PIN even when their views are hidden; hidden
        // fields usually contribute an empty string and a missing token is null.
        bundle.putInt(CloudEventType.DISCOVERY_STATE.toString(), getDiscoveryState());
        bundle.putString(CloudEventType.EMAIL.toString(), emailInput.getText().toString());
        bundle.putString(CloudEventType.DISCOVERY_TOKEN.toString(), getDiscoveryToken());
        bundle.putString(CloudEventType.PIN.toString(), getPinCode());
        // The service's reply arrives later through handleEvent, whose result branches reset
        // indicatorState.
        getEventBus().postToService(CloudEventType.REGISTER, bundle);
    }

    /**
     * Returns true when the network type differs from the one the intro ran on, for example intro
     * on mobile (true) and now not on mobile (false), after opening an error notification; callers
     * must stop their own work on true.
     */
    private boolean handleConnectionChange() {
        final CloudApplication app = CloudApplication.getInstance();
        final SettingsStore settings = app.getPreferences();
        final NetworkStateMonitor networkState = app.getNetworkStateManager();
        boolean connectionSwitched = settings.isIntroUsingOperatorNetwork() != networkState.isMobileNetwork();
        if (connectionSwitched) {
            // The entered number is cleared, so getUserMsisdn falls back to the alternate stored
            // number afterwards.
            settings.setInputMsisdn(null);
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_default_error_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_connection_issue_content);
            intent.putExtra("BUTTON_ID", R.string.dialog_default_error_right);
            intent.putExtra("NEXT_SCREEN_FLAGS",
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Smapi_Context", getScreenName());
            LoginState registrationState = settings.getRegistrationState();
            // Users past the first start go through SplashActivity with START_THROUGH; first-time
            // users go to SplashscreenAutomaticUploadActivity as if its next button were pressed.
            if (LoginState.FIRST_TIME != registrationState) {
                intent.putExtra("NEXT_SCREEN", SplashActivity.class.getCanonicalName());
                intent.putExtra("START_THROUGH", true);
            } else {
                intent.putExtra("NEXT_SCREEN", SplashscreenAutomaticUploadActivity.class
                        .getCanonicalName());
                intent.putExtra("NEXT_BUTTON_PRESSED", true);
            }
            startActivity(intent);
        }
        return connectionSwitched;
    }

    @SuppressWarnings("unused")
    public void onDifferentNumberButtonClicked(final View view) {
        Intent helpSetupIntent = new Intent(this, HelpSetupActivity.class);
        helpSetupIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(helpSetupIntent);
    }

    @SuppressWarnings("unused")
    public void onRegistrationIndicatorsClick(final View view) {
    }

    /**
     * Checks the number, then asks the service to send a new PIN; the reply arrives as
     * SEND_PIN_SUCCESSFUL or SEND_PIN_FAILED.
     */
    @SuppressWarnings("unused")
    public void onResendButtonClicked(final View view) {
        String userId = getUserMsisdn();
        // The prefix from CarrierTable for the current tenant is used to normalise the number and
        // is prepended again when it is sent.
        String mcc = CarrierTable.getIccByTenantId(getAppState().getMccMnc());
        String msisdn = MsisdnUtils.normalize(userId, mcc);
        if (!MsisdnUtils.isValid(msisdn)) {
            NotificationActivity.show(this, R.string.dialog_incorrect_msisdn_title,
                    R.string.dialog_incorrect_msisdn_content, R.string.dialog_incorrect_msisdn_right);
        } else {
            // The overlay is only shown after the number check passes; an invalid number just
            // shows a dialog.
            indicators.setVisibility(View.VISIBLE);
            indicatorState = View.VISIBLE;
            Bundle bundle = new Bundle();
            bundle.putString(CloudEventType.SEND_PIN_MSISDN.toString(), mcc + msisdn);
            getEventBus().postToService(CloudEventType.SEND_PIN, bundle);
        }
    }

    @SuppressWarnings("unused")
    public void onSignupButtonClick(final View view) {
        // screen mode 2 skips the connection change check
        final boolean isBlockedSignup = 2 == getScreenMode();
        // Checks run in order (number, password rule, password match, email, terms) and the first
        // failure shows its own message and stops.
        if (isBlockedSignup || !handleConnectionChange()) {
            String userId = getUserMsisdn();
            SettingsStore settings = getAppState();
            // Recorded before any check, so every tap is counted, including ones that fail.
            AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08500, new String[]{"MSISDN_detected", String.valueOf(userId != null),
                    "explicit", String.valueOf(!settings.isOpcoWantsLoginImplicit()), "Password_shown",
                    String.valueOf(showPasswordFields), "Federated", String.valueOf(settings.isOpcoIsFederated())});
            String mcc = CarrierTable.getIccByTenantId(getAppState().getMccMnc());
            String msisdn = MsisdnUtils.normalize(userId, mcc);
            String password = passwordInput.getText().toString();
            String repeatedPassword = passwordRepeatInput.getText().toString();
            if (!MsisdnUtils.isValid(msisdn)) {
                NotificationActivity.show(this, R.string.dialog_incorrect_msisdn_title,
                        R.string.dialog_incorrect_msisdn_content, R.string.dialog_incorrect_msisdn_right);
            } else {
                String passwordRegex = getAppState().getOpcoWantsPasswordValidationRegExp();
                // String.matches needs the whole password to match the rule from settings; the
                // empty check comes first so an empty password always fails.
                if (showPasswordFields && (TextUtils.isEmpty(password) || !password.matches(passwordRegex))) {
                    NotificationActivity.showError(this, R.string.dialog_register_invalid_password_content);
                } else if (showPasswordFields && !password.equals(repeatedPassword)) {
                    NotificationActivity.showError(this, R.string.dialog_register_passwords_not_matching_content);
                } else {
                    String email = emailInput.getText().toString();
                    String emailRegex = getAppState().getOpcoWantsEmailValidationRegExp();
                    // An empty email gets its own message; a non-empty one that fails the rule
                    // gets the format message.
                    if (showEmailInput && (TextUtils.isEmpty(email) || !email.matches(emailRegex))) {
                        if (TextUtils.isEmpty(email)) {
                            NotificationActivity.showError(this, R.string.dialog_invalid_email_empty);
                        } else {
                            NotificationActivity.showError(this, R.string.dialog_invalid_email_content);
                        }
                    } else if (showTermsContainer && !termsCheckBox.isChecked()) {
                        NotificationActivity.showError(this, R.string.dialog_accept_terms_and_conditions_content);
                    } else {
                        // Mode 1 sends a reset request built from the number and PIN only; every
                        // other mode registers with the number and the typed password, which is an
                        // empty string when the password fields are hidden.
                        if (1 == getScreenMode()) {
                            resetPassword(mcc + msisdn);
                        } else {
                            register(mcc + msisdn, password);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onTermsAndConditionsButtonClicked(final View view) {
        // Opens the terms link read from settings through BrowserLauncher.
        BrowserLauncher.open(this, getAppState().getVodafoneCloudTermsAndConditionsLink());
    }

    @Override
    public String getScreenName() {
        // Used as the analytics action and category in handleEvent and passed as the context extra
        // to the notification screens.
        return "signup";
    }
}
