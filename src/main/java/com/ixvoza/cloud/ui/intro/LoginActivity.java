/*
 * Runs the login screen of the intro flow. It decides which fields and links to show from intent
 * extras and operator settings, then checks the phone number, password and terms checkbox before
 * posting LOGIN, RESET_PASSWORD, REGISTER or SEND_PIN requests to the service over the event bus.
 * Results come back through handleEvent, which hides the loading overlay, shows a dialog and
 * records an analytics event. The overlay's visibility also acts as the "request in flight" flag:
 * result dialogs appear only while it is visible, and it is saved across recreation along with
 * pinSmsPurpose. Most actions first call checkConnectionAndRedirect, which stops the flow if the
 * network type changed since the intro began.
 */
package com.ixvoza.cloud.ui.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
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
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.BrowserLauncher;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.MsisdnUtils;
import com.ixvoza.lib.sec.SecLib;

public class LoginActivity extends BaseActivity {

  /**
   * Request codes for the confirmation dialogs started with startActivityForResult. They are also
   * stored in pinSmsPurpose, so the SEND_PIN result knows whether to continue signup or password
   * recovery.
   */
  static final int FORGOT_PASSWORD = 324501;
  static final int SIGNUP = 32450;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private final static String LOGIN_INDICATOR_STATE = "LOGIN_INDICATOR_STATE";
  private final static String FORCED_PIN_SMS_PURPOSE_STATE = "FORCED_PIN_SMS_PURPOSE_STATE";

  private TextView userIdInfoView = null;
  EditText passwordInput = null;
  private View showPasswordContainer = null;
  private CheckBox showPasswordCheckbox = null;
  private TextView forgotPasswordView = null;
  private TextView differentNumberButton = null;
  private View termsContainer = null;
  private TextView termsWithoutCheckboxButton = null;
  private TextView termsWithCheckboxButton = null;
  private CheckBox termsCheckbox = null;
  private View signupContainer = null;
  private TextView signupButton = null;

  private View loginIndicators = null;

  /**
   * These defaults are overwritten by initVisibilityFlags and then narrowed by
   * updateVisibilityFromSession, so only the combined result matters. passwordVisible also decides
   * whether an empty password is rejected at login, and it is reported to analytics.
   */
  private boolean userIdVisible = true;
  private boolean passwordVisible = true;
  private boolean showPasswordVisible = true;
  private boolean forgotPasswordVisible = true;
  private boolean differentNumberVisible = true;
  private boolean termsWithoutCheckboxVisible = true;
  private boolean termsWithCheckboxVisible = false;
  private boolean signupVisible = true;

  /**
   * -1 means no PIN SMS has been requested; otherwise it holds SIGNUP or FORGOT_PASSWORD from
   * requestPinSms and is restored after recreation.
   */
  private int pinSmsPurpose = -1;

  @Override
  public final void onCreate(final Bundle bundle) {

    // Set before super.onCreate runs, so the base class's creation already sees false.
    loginCheckEnabled = false;
    super.onCreate(bundle);

    setContentView(R.layout.login_activity);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09500);

    // Views must be bound before applyVisibility, setTextLabels and the checkbox listener touch
    // them, or those calls would hit null fields.
    bindViews();
    applyVisibility();
    setTextLabels();

    showPasswordCheckbox.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

    // If a request was in flight when the activity was destroyed, the overlay and disabled inputs
    // come back, so the late result event still shows its dialog. A fresh start defaults to GONE.
    int loginIndicatorState = View.GONE;
    if (bundle != null) {

      loginIndicatorState = bundle.getInt(LOGIN_INDICATOR_STATE, View.GONE);
      pinSmsPurpose = bundle.getInt(FORCED_PIN_SMS_PURPOSE_STATE, -1);
    }

    setLoading(loginIndicatorState == View.VISIBLE);
  }

  @Override
  protected void onResume() {

    super.onResume();

    // The flag is set before the dialog is shown, so the decommission notice appears once and not
    // on every resume.
    if (!getAppState().isDecommissionDialogShown()) {
      getAppState().setDecommissionDialogShown(true);
      NotificationActivity.show(this, R.string.dialog_decommission_title, R.string.dialog_decommission_content, R.string.dialog_decommission_right);
    }
    if (checkConnectionAndRedirect()) {
      return;
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle bundle) {

    // Stores the raw visibility int; onCreate treats only View.VISIBLE as loading.
    bundle.putInt(LOGIN_INDICATOR_STATE, loginIndicators.getVisibility());
    bundle.putInt(FORCED_PIN_SMS_PURPOSE_STATE, pinSmsPurpose);

    super.onSaveInstanceState(bundle);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Only a confirmed dialog (RESULT_OK) continues. SIGNUP leads to openRegistration and
    // FORGOT_PASSWORD to resetPassword; a cancelled dialog does nothing.
    if (SIGNUP == requestCode && Activity.RESULT_OK == resultCode) {
      openRegistration();
    } else if (FORGOT_PASSWORD == requestCode && Activity.RESULT_OK == resultCode) {
      resetPassword();
    }
  }

  @Override
  public void handleEvent(final CloudEventType eventType, final Bundle data) {

    // RELOGIN_REQUIRED is dropped completely and never reaches the base class. Every other event
    // goes to the base handler first and then to the switch below.
    if (CloudEventType.RELOGIN_REQUIRED != eventType) {
      super.handleEvent(eventType, data);
    } else {
      return;
    }

    switch (eventType) {

      case TOKEN_FAILED:
        // Same pattern in each result case: the dialog shows only while the overlay is visible,
        // meaning this screen started the request and is still waiting. The analytics event is
        // recorded either way.
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          ErrorDialogs.showCredentialsError(this, eventType, data);
        }

        // Error code and message come from the event bundle under the identity error keys; data is
        // read here without a null check.
        final int tokenErrorCode = data.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
        final String tokenErrorMsg = data.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());

        AnalyticsUtils.trackEventWithActionAndCategory(
            AnalyticsEvent.MOB10600,
            getScreenName(),
            getScreenName(),
            "errorCode",
            String.valueOf(tokenErrorCode),
            "errorMessage",
            tokenErrorMsg);
        break;
      case LOGIN_SUCCESSFUL:
        // The resolved msisdn (with its "+" prefix) is saved to preferences before handing over to
        // SplashActivity.
        final String loggedMsisdn = getMsisdn();
        CloudApplication.getInstance().getPreferences().setMsisdn(loggedMsisdn);
        SplashActivity.startThrough(this);

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB11500, getScreenName(), "RegisteredState", getAppState().getRegistrationState().name());

        SecLib.flush();
        break;

      case LOGIN_EMAIL_MISSING:
        final String emailMissingMsisdn = getMsisdn();
        CloudApplication.getInstance().getPreferences().setMsisdn(emailMissingMsisdn);
        // Forwards every extra from the event bundle, plus this screen's name, to
        // EmailInputActivity.
        final Intent intent = new Intent(this, EmailInputActivity.class);
        intent.putExtras(data);
        intent.putExtra("smapi_context", getScreenName());
        startActivity(intent);

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB11500, getScreenName(), "RegisteredState", getAppState().getRegistrationState().name());

        SecLib.flush();
        break;

      case LOGIN_FAILED:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          ErrorDialogs.showLoginError(this, eventType, data);
        }

        final int loginResultCode = data.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
        final String loginResultMessage = data.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB11400,
            getScreenName(),
            "errorCode",
            String.valueOf(loginResultCode),
            "errorMessage",
            loginResultMessage,
            "RegisteredState",
            getAppState().getRegistrationState().name());

        break;
      case REGISTER_OPCO_SUCCESSFUL:
        // After the operator account is registered, a password-sent notice appears and
        // onLoginButtonClick(null) starts a login straight away with the current password field.
        // The null view is accepted because that handler never reads its parameter. It turns the
        // overlay back on for the login request.
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          NotificationActivity.show(
              this,
              R.string.dialog_password_sent_title,
              R.string.dialog_password_sent_content,
              R.string.dialog_password_sent_right);

          onLoginButtonClick(null);
        }

        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB10900, getScreenName());
        break;

      case REGISTER_OPCO_FAILED:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          ErrorDialogs.showCredentialsError(this, eventType, data);
        }

        final int regOpcoResultCode = data.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
        final String regOpcoResultMessage = data.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB10800,
            getScreenName(),
            "errorCode",
            String.valueOf(regOpcoResultCode),
            "errorMessage",
            regOpcoResultMessage);
        break;

      case SEND_PIN_SUCCESSFUL:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          // Uses the purpose stored by requestPinSms to choose the registration screen mode.
          showPinSentNotification(pinSmsPurpose);
        }

        final String sendPinSmapiCtx = getScreenName();
        AnalyticsUtils.trackEventWithActionAndCategory(
            AnalyticsEvent.MOB11100, sendPinSmapiCtx, sendPinSmapiCtx);
        break;

      case SEND_PIN_FAILED:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          ErrorDialogs.showIdentityError(this, eventType, data);
        }
        final String sendPinFailedSmapiCtx = getScreenName();

        final int sendPinResultCode = data.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
        final String sendPinResultMessage = data.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());

        AnalyticsUtils.trackEventWithActionAndCategory(
            AnalyticsEvent.MOB11000,
            sendPinFailedSmapiCtx,
            sendPinFailedSmapiCtx,
            "errorCode",
            String.valueOf(sendPinResultCode),
            "errorMessage",
            sendPinResultMessage);
        break;

      case RESET_PASSWORD_SUCCESSFUL:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          // The message depends on RESET_PASSWORD_SMS: true gives the SMS text; false or missing
          // gives the email text.
          NotificationActivity.show(
              this,
              R.string.dialog_password_sent_title,
              data.getBoolean(CloudEventType.RESET_PASSWORD_SMS.toString(), false)
                  ? R.string.dialog_forgot_password_sent_sms_content
                  : R.string.dialog_forgot_password_sent_email_content,
              R.string.dialog_password_sent_right);
          setLoading(false);
        }

        // getBoolean without a default returns false when the key is missing, so analytics then
        // records "false".
        final Boolean isSms = data.getBoolean(CloudEventType.RESET_PASSWORD_SMS.toString());
        final String recipient = data.getString(CloudEventType.RESET_PASSWORD_RECIPIENT.toString());

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB10500,
            getScreenName(),
            "PasswordSms",
            Boolean.toString(isSms.booleanValue()),
            "Recipient",
            recipient);
        break;
      case RESET_PASSWORD_FAILED:
        if (loginIndicators.getVisibility() == View.VISIBLE) {
          setLoading(false);
          ErrorDialogs.showEmailVerificationError(this, eventType, data);
        }
        final int passResultCode = data.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
        final String passResultMessage = data.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());

        AnalyticsUtils.trackEventWithAction(
            AnalyticsEvent.MOB10400,
            getScreenName(),
            "errorCode",
            String.valueOf(passResultCode),
            "errorMessage",
            passResultMessage);
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK && loginIndicators.getVisibility() == View.VISIBLE) {
      // Back down on Device disabled during loading!
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  // ===========================================================
  // Button Handlers (Callbacks)
  // ===========================================================

  public void onForgotPasswordButtonClick(final View view) {

    // Three paths. With no CRID in the discovery result, the recovery page opens in the browser.
    // With a CRID but no typed msisdn, a confirmation dialog opens, and a confirmed result reaches
    // resetPassword through onActivityResult. With a typed msisdn, a PIN SMS is requested for
    // FORGOT_PASSWORD.
    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08300);

    final Bundle discoveryResult = getDiscoveryBundle();
    // getDiscoveryBundle never returns null, so a missing discovery result also takes the browser
    // path.
    if (TextUtils.isEmpty(discoveryResult.getString(CloudEventType.DISCOVERY_CRID.toString()))) {
      BrowserLauncher.open(this, getAppState().getVodafoneCloudPasswordRecoveryUrl());
    } else if (TextUtils.isEmpty(getAppState().getInputMsisdn())) {
      if (!checkConnectionAndRedirect()) {
        Intent intent = new Intent(LoginActivity.this, NotificationActivity.class);
        intent.putExtra("TITLE_ID", R.string.dialog_forgot_password_title);
        intent.putExtra("CONTENT_ID", R.string.dialog_forgot_password_content);
        intent.putExtra("LEFT_ID", R.string.dialog_forgot_password_left);
        intent.putExtra("RIGHT_ID", R.string.dialog_forgot_password_right);
        intent.putExtra("Smapi_Context", getScreenName());
        startActivityForResult(intent, FORGOT_PASSWORD);
      }
    } else {
      requestPinSms(FORGOT_PASSWORD);
    }
  }

  public void onLoginButtonClick(final View view) {

    // Checks run in order: network, phone number, password (only when the field is shown), terms
    // checkbox (only when shown). The first failure shows its dialog and nothing is posted.
    if (!checkConnectionAndRedirect()) {
      final String msisdn = getMsisdn();
      final SettingsStore settings = getAppState();
      // Analytics is sent before validation, so rejected attempts are counted too.
      AnalyticsUtils.trackEvent(
          AnalyticsEvent.MOB08100,
          "MSISDN_detected",
          String.valueOf(msisdn != null),
          "explicit",
          String.valueOf(!settings.isOpcoWantsLoginImplicit()),
          "Password_shown",
          String.valueOf(passwordVisible),
          "Federated",
          String.valueOf(settings.isOpcoIsFederated()));

      final String password = passwordInput.getText().toString();
      final String mccMnc = getAppState().getMccMnc();
      // The ICC code is looked up from the carrier table by the stored MCC/MNC. The service user
      // id is that code followed by the normalized phone number.
      final String iccCode = CarrierTable.getIccByTenantId(mccMnc);
      final String phone = MsisdnUtils.normalize(msisdn, iccCode);

      if (!MsisdnUtils.isValid(phone)) {
        NotificationActivity.show(
            this,
            R.string.dialog_incorrect_msisdn_title,
            R.string.dialog_incorrect_msisdn_content,
            R.string.dialog_incorrect_msisdn_right);
      } else if (passwordVisible && TextUtils.isEmpty(password)) {
        NotificationActivity.show(
            this,
            R.string.dialog_default_error_title,
            R.string.dialog_empty_password_login_error_content,
            R.string.dialog_default_error_right);
      } else if (termsWithCheckboxVisible && !termsCheckbox.isChecked()) {
        NotificationActivity.show(
            this,
            R.string.dialog_default_error_title,
            R.string.dialog_accept_terms_and_conditions_content,
            R.string.dialog_default_error_right);
      } else {

        // The password is sent even when its field is hidden, in which case it is whatever the
        // hidden field holds.
        final Bundle loginBundle = new Bundle();
        loginBundle.putString(CloudEventType.USER_ID.toString(), iccCode + phone);
        loginBundle.putString(CloudEventType.PASSWORD.toString(), password);

        getEventBus().postToService(CloudEventType.LOGIN, loginBundle);
        // The overlay goes up right after posting, so the matching result event shows its dialog.
        setLoading(true);
      }
    }
  }

  public void onDifferentNumberButtonClicked(final View v) {

    Intent intent = new Intent(this, HelpSetupActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing HelpSetupActivity and finishes the activities
    // above it, including this one, instead of stacking a new instance.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);

    final String msisdn = getMsisdn();
    final SettingsStore settings = getAppState();
    AnalyticsUtils.trackEvent(
        AnalyticsEvent.MOB08400,
        "MSISDN_detected",
        String.valueOf(msisdn != null),
        "explicit",
        String.valueOf(!settings.isOpcoWantsLoginImplicit()),
        "Password_shown",
        String.valueOf(passwordVisible),
        "Federated",
        String.valueOf(settings.isOpcoIsFederated()));
  }

  public void onTermsAndConditionsButtonClicked(final View v) {

    BrowserLauncher.open(this, getAppState().getVodafoneCloudTermsAndConditionsLink());
  }

  public void onSignupButtonClicked(final View v) {

    final SettingsStore settings = getAppState();

    // "Foreign" means no msisdn was typed. The network check runs only in that case. Foreign users
    // on the operator network first confirm through a dialog, which leads to openRegistration;
    // everyone else gets a PIN SMS for SIGNUP.
    boolean isOverMobileNet = settings.isIntroUsingOperatorNetwork();
    boolean isForeign = TextUtils.isEmpty(settings.getInputMsisdn());

    if (isForeign && checkConnectionAndRedirect()) {
      // checkConnectionAndRedirect() has already shown the connection issue notification
      return;
    }

    if (isOverMobileNet && isForeign) {
      Intent intent = new Intent(this, NotificationActivity.class);
      intent.putExtra("TITLE_ID", R.string.dialog_proceed_opco_account_creation_title);
      intent.putExtra("CONTENT_ID", R.string.dialog_proceed_opco_account_creation_content);
      intent.putExtra("LEFT_ID", R.string.dialog_proceed_opco_account_creation_left);
      intent.putExtra("RIGHT_ID", R.string.dialog_proceed_opco_account_creation_right);
      intent.putExtra("Smapi_Context", getScreenName());
      startActivityForResult(intent, SIGNUP);
    } else {
      requestPinSms(SIGNUP);
    }
  }

  /**
   * Click handler for the login indicators; intentionally does nothing.
   */
  @SuppressWarnings ({ "PMD.UncommentedEmptyMethodBody", "UnusedParameters" })
  public void onLoginIndicatorsClick(final View v) {

    // Noop
  }

  // ===========================================================
  // Helper Methods
  // ===========================================================

  private void openRegistration() {

    // getIntExtraFromIntent returns 0 when the extra is absent. Mode 1 registers the operator
    // account through the service; any other value opens RegistrationActivity in screen mode 0.
    final int signupMode = getIntExtraFromIntent("LOGIN_SIGNUP_MODE");

    switch (signupMode) {

      case 1:
        registerOpco();
        break;
      default:
        final Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("REGISTRATION_SCREEN_MODE", 0);
        // Copying this intent's extras after setting REGISTRATION_SCREEN_MODE means an incoming
        // extra with the same key replaces the 0.
        intent.putExtras(getIntent());
        startActivity(intent);
        break;
    }
  }

  private void resetPassword() {

    final SettingsStore settings = getAppState();

    // Builds the user id from the alternate msisdn rather than getMsisdn. crId is null when the
    // discovery result has no CRID.
    final String msisdn = settings.getMsisdnAlt();
    final String crId = getDiscoveryBundle().getString(CloudEventType.DISCOVERY_CRID.toString());
    final String mccMnc = settings.getMccMnc();
    final String iccCode = CarrierTable.getIccByTenantId(mccMnc);
    final String phone = MsisdnUtils.normalize(msisdn, iccCode);

    if (!MsisdnUtils.isValid(phone)) {
      NotificationActivity.show(
          this,
          R.string.dialog_incorrect_msisdn_title,
          R.string.dialog_incorrect_msisdn_content,
          R.string.dialog_incorrect_msisdn_right);
    } else {

      final Bundle resetBundle = new Bundle();
      resetBundle.putString(CloudEventType.USER_ID.toString(), iccCode + phone);
      resetBundle.putString(CloudEventType.CR_ID.toString(), crId);

      getEventBus().postToService(CloudEventType.RESET_PASSWORD, resetBundle);
      setLoading(true);
    }
  }

  /**
   * Same checks as login except the password. The REGISTER request marks the account state with
   * the ordinal of OPCO_ONLY, so the receiving side depends on the declaration order of
   * AccountStatus; reordering its constants changes the value sent.
   */
  private void registerOpco() {

    if (!checkConnectionAndRedirect()) {
      final String msisdn = getMsisdn();
      final String mccMnc = getAppState().getMccMnc();
      final String iccCode = CarrierTable.getIccByTenantId(mccMnc);
      final String phone = MsisdnUtils.normalize(msisdn, iccCode);

      if (!MsisdnUtils.isValid(phone)) {
        NotificationActivity.show(
            this,
            R.string.dialog_incorrect_msisdn_title,
            R.string.dialog_incorrect_msisdn_content,
            R.string.dialog_incorrect_msisdn_right);
      } else if (termsWithCheckboxVisible && !termsCheckbox.isChecked()) {
        NotificationActivity.show(
            this,
            R.string.dialog_default_error_title,
            R.string.dialog_accept_terms_and_conditions_content,
            R.string.dialog_default_error_right);
      } else {
        final Bundle registerData = new Bundle();
        registerData.putString(CloudEventType.USER_ID.toString(), iccCode + phone);
        // Sent as an int ordinal rather than a name; see the ordering rule above.
        registerData.putInt(
            CloudEventType.DISCOVERY_STATE.toString(),
            AccountStatus.OPCO_ONLY.ordinal());

        getEventBus().postToService(CloudEventType.REGISTER, registerData);
        setLoading(true);
      }
    }
  }

  /**
   * Does no network check of its own; onSignupButtonClicked checks only for foreign users, and the
   * forgot-password path does not check.
   */
  private void requestPinSms(final int requestCode) {

    final String msisdn = getMsisdn();
    final String mccMnc = getAppState().getMccMnc();
    final String iccCode = CarrierTable.getIccByTenantId(mccMnc);
    final String phone = MsisdnUtils.normalize(msisdn, iccCode);

    if (!MsisdnUtils.isValid(phone)) {
      NotificationActivity.show(
          this,
          R.string.dialog_incorrect_msisdn_title,
          R.string.dialog_incorrect_msisdn_content,
          R.string.dialog_incorrect_msisdn_right);
    } else {
      setLoading(true);
      // The purpose is stored before posting, so the SEND_PIN result, which may arrive after
      // recreation via the saved state, finds it.
      pinSmsPurpose = requestCode;
      final Bundle bundle = new Bundle();
      bundle.putString(CloudEventType.SEND_PIN_MSISDN.toString(), iccCode + phone);
      getEventBus().postToService(CloudEventType.SEND_PIN, bundle);
    }
  }

  /**
   * Screen mode: FORGOT_PASSWORD gives 1. SIGNUP gives 3 when LOGIN_SIGNUP_MODE is 1, otherwise 0.
   * Any other purpose, such as -1, logs an error and shows nothing. The notice then continues to
   * RegistrationActivity.
   */
  private void showPinSentNotification(final int requestCode) {

    int screenMode = 1;

    final Intent intent = new Intent(LoginActivity.this, NotificationActivity.class);
    intent.putExtra("TITLE_ID", R.string.dialog_code_sent_title);
    intent.putExtra("CONTENT_ID", R.string.dialog_code_sent_content);
    intent.putExtra("BUTTON_ID", R.string.dialog_code_sent_right);
    intent.putExtra("Smapi_Context", getScreenName());
    // Incoming extras are copied after the dialog extras, so same-named keys from the intent
    // replace them. REGISTRATION_SCREEN_MODE is set afterwards, so it always wins.
    intent.putExtras(getIntent());
    intent.putExtra(
        "NEXT_SCREEN",
        RegistrationActivity.class.getCanonicalName());

    if (SIGNUP == requestCode) {
      screenMode = 1 == getIntExtraFromIntent("LOGIN_SIGNUP_MODE") ? 3 : 0;
    } else if (FORGOT_PASSWORD != requestCode) {
      AppLogger.error("LoginActivity: Forced SMS received in unknown state.", null);
      return;
    }

    intent.putExtra("REGISTRATION_SCREEN_MODE", screenMode);

    startActivity(intent);
  }

  /**
   * The casts assume the layout declares each id with the matching widget type.
   */
  private void bindViews() {

    this.userIdInfoView = (TextView) findViewById(R.id.login_userid_info);

    this.passwordInput = (EditText) findViewById(R.id.login_password_input);
    this.showPasswordContainer = findViewById(R.id.login_show_password_container);
    this.showPasswordCheckbox = (CheckBox) findViewById(R.id.login_show_password_checkbox);
    this.forgotPasswordView = (TextView) findViewById(R.id.login_forgot_password);

    this.differentNumberButton = (TextView) findViewById(R.id.login_different_number_button);
    this.termsContainer = findViewById(R.id.login_terms_and_conditions_container);
    this.termsCheckbox = (CheckBox) findViewById(R.id.login_terms_and_conditions_checkbox);
    this.termsWithoutCheckboxButton =
        (TextView) findViewById(R.id.login_terms_and_conditions_w_o_checkbox_button);
    this.termsWithCheckboxButton =
        (TextView) findViewById(R.id.login_terms_and_conditions_w_checkbox_button);

    this.signupContainer = findViewById(R.id.login_signup_container);
    this.signupButton = (TextView) findViewById(R.id.login_signup_button);

    this.loginIndicators = findViewById(R.id.login_indicators);
  }

  /**
   * Each view becomes VISIBLE or GONE from its final flag. termsContainer follows the
   * with-checkbox flag, because it holds the checkbox that onLoginButtonClick and registerOpco
   * require to be ticked.
   */
  private void applyVisibility() {

    initVisibilityFlags();
    updateVisibilityFromSession();

    if (userIdVisible) {
      userIdInfoView.setVisibility(View.VISIBLE);
    } else {
      userIdInfoView.setVisibility(View.GONE);
    }

    if (passwordVisible) {
      passwordInput.setVisibility(View.VISIBLE);
    } else {
      passwordInput.setVisibility(View.GONE);
    }

    if (showPasswordVisible) {
      showPasswordContainer.setVisibility(View.VISIBLE);
    } else {
      showPasswordContainer.setVisibility(View.GONE);
    }

    if (forgotPasswordVisible) {
      forgotPasswordView.setVisibility(View.VISIBLE);
    } else {
      forgotPasswordView.setVisibility(View.GONE);
    }

    if (differentNumberVisible) {
      differentNumberButton.setVisibility(View.VISIBLE);
    } else {
      differentNumberButton.setVisibility(View.GONE);
    }

    if (termsWithCheckboxVisible) {
      termsContainer.setVisibility(View.VISIBLE);
    } else {
      termsContainer.setVisibility(View.GONE);
    }

    if (termsWithoutCheckboxVisible) {
      termsWithoutCheckboxButton.setVisibility(View.VISIBLE);
    } else {
      termsWithoutCheckboxButton.setVisibility(View.GONE);
    }

    if (signupVisible) {
      signupContainer.setVisibility(View.VISIBLE);
    } else {
      signupContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Each link label is a format string filled with a URL resource and rendered as HTML. The user
   * id label is filled with the result of getMsisdn.
   */
  private void setTextLabels() {

    final String msisdn = getMsisdn();
    userIdInfoView.setText(
        String.format(getString(R.string.login_page_detected_userid), msisdn));

    final String forgotPasswordText =
        String.format(
            getResources().getString(R.string.login_page_forgot_password_link),
            getResources().getString(R.string.login_page_forgot_password_url));
    forgotPasswordView.setText(Html.fromHtml(forgotPasswordText));

    final String differentNumber =
        String.format(
            getResources().getString(R.string.login_page_different_number_link),
            getResources().getString(R.string.login_page_different_number_url));
    differentNumberButton.setText(Html.fromHtml(differentNumber));

    final String termsAndCondsText1 =
        String.format(
            getResources().getString(R.string.login_page_terms_conditions_link_w_o_checkbox),
            getResources().getString(R.string.login_page_terms_conditions_url));
    termsWithoutCheckboxButton.setText(Html.fromHtml(termsAndCondsText1));

    final String termsAndCondsText2 =
        String.format(
            getResources().getString(R.string.login_page_terms_conditions_link_w_checkbox),
            getResources().getString(R.string.login_page_terms_conditions_url));
    termsWithCheckboxButton.setText(Html.fromHtml(termsAndCondsText2));

    final String signupNow =
        String.format(
            getResources().getString(R.string.login_page_signup_link),
            getResources().getString(R.string.login_page_signup_url));
    signupButton.setText(Html.fromHtml(signupNow));
  }

  /**
   * The typed msisdn wins and the alternate one is the fallback. A "+" is added when missing, so
   * "12345" becomes "+12345" and "+12345" stays as it is. Returns null only when both stored
   * values are null.
   */
  private String getMsisdn() {

    final SettingsStore settings = getAppState();
    String msisdn = settings.getInputMsisdn();
    if (msisdn == null) {
      msisdn = settings.getMsisdnAlt();
    }
    if (msisdn != null && !msisdn.startsWith("+")) {
      msisdn = "+" + msisdn;
    }
    return msisdn;
  }

  /**
   * Never returns null: it returns the nested bundle stored under DISCOVERY_SUCCESSFUL, or a new
   * empty bundle when the intent, its extras or that entry is missing. Callers can read keys
   * directly and get null for absent strings.
   */
  private Bundle getDiscoveryBundle() {

    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle bundle = intent.getExtras();
      if (bundle != null) {
        final Bundle extra = bundle.getBundle(CloudEventType.DISCOVERY_SUCCESSFUL.toString());
        if (extra != null) {
          return extra;
        }
      }
    }
    return new Bundle();
  }

  /**
   * Returns 0 when the intent, its extras or the key is missing, so an explicit 0 looks the same
   * as an absent extra.
   */
  private int getIntExtraFromIntent(final String key) {

    int ret = 0;

    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle bundle = intent.getExtras();
      if (bundle != null) {
        ret = bundle.getInt(key);
      }
    }

    return ret;
  }

  /**
   * The password is hidden only when the operator wants implicit login and no msisdn was typed.
   * Implicit false: shown. Implicit true with "12345" typed: shown. Implicit true with nothing
   * typed: hidden, and the show-password and forgot-password controls follow it.
   */
  private void initVisibilityFlags() {

    final int signupMode = getIntExtraFromIntent("LOGIN_SIGNUP_MODE");

    final SettingsStore settings = getAppState();

    this.userIdVisible = true;
    this.passwordVisible =
        !settings.isOpcoWantsLoginImplicit()
            || !TextUtils.isEmpty(settings.getInputMsisdn());
    this.showPasswordVisible = this.passwordVisible;
    this.forgotPasswordVisible = this.passwordVisible;
    this.differentNumberVisible = true;
    this.termsWithoutCheckboxVisible = true;
    this.termsWithCheckboxVisible = true;
    // signup mode 4 hides the signup link
    this.signupVisible = 4 != signupMode;
  }

  /**
   * The &= operations can only turn flags off, never on; passwordVisible is not narrowed here. The
   * signup link is also hidden while registration is closed.
   */
  private void updateVisibilityFromSession() {

    final SettingsStore settings = CloudApplication.getInstance().getPreferences();

    this.userIdVisible &= settings.isOpcoWantsLoginMsisdn();
    this.showPasswordVisible &= settings.isOpcoWantsLoginPasswordCheckbox();
    this.forgotPasswordVisible &= settings.isOpcoWantsLoginForgotPasswordLink();
    this.differentNumberVisible &= settings.isOpcoWantsLoginChangeAccountLink();
    this.termsWithCheckboxVisible &= settings.isOpcoWantsLoginTermsAndConditionsCheckbox();
    this.termsWithoutCheckboxVisible &= settings.isOpcoWantsLoginTermsAndConditionsLink();
    this.signupVisible &= settings.isOpcoWantsLoginSignupLink();

    this.signupVisible &= !settings.isCloseRegistration();
  }

  /**
   * Compares the network type recorded when the intro started with the current one. On a mismatch
   * it clears the typed msisdn and shows a connection notice. That notice continues to
   * SplashActivity for returning users, or to the automatic-upload splash on first run. Returns
   * true so callers stop their action.
   */
  private boolean checkConnectionAndRedirect() {

    final CloudApplication application = CloudApplication.getInstance();
    final SettingsStore settings = application.getPreferences();
    final NetworkStateMonitor networkState = application.getNetworkStateManager();

    // the network type changed since the intro started
    if (settings.isIntroUsingOperatorNetwork() != networkState.isMobileNetwork()) {
      // With the typed number cleared, later logic treats the user as foreign, and the password
      // may become hidden on the next layout.
      settings.setInputMsisdn(null);
      Intent intent = new Intent(LoginActivity.this, NotificationActivity.class);
      intent.putExtra("TITLE_ID", R.string.dialog_default_error_title);
      intent.putExtra("CONTENT_ID", R.string.dialog_connection_issue_content);
      intent.putExtra("BUTTON_ID", R.string.dialog_default_error_right);
      intent.putExtra(
          "NEXT_SCREEN_FLAGS",
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("Smapi_Context", getScreenName());
      final LoginState loginState = settings.getRegistrationState();
      if (LoginState.FIRST_TIME != loginState) {
        intent.putExtra(
            "NEXT_SCREEN",
            SplashActivity.class.getCanonicalName());
        intent.putExtra("START_THROUGH", true);
      } else {
        intent.putExtra(
            "NEXT_SCREEN",
            SplashscreenAutomaticUploadActivity.class.getCanonicalName());
        intent.putExtra("NEXT_BUTTON_PRESSED", true);
      }
      startActivity(intent);
      return true;
    }
    return false;
  }

  /**
   * Switches the overlay, up navigation and password input together. The overlay's VISIBLE state
   * is what handleEvent, onKeyDown and onSaveInstanceState read as "request in flight".
   */
  private void setLoading(final boolean value) {

    ActionBar actionBar = getSupportActionBar();

    if (value) {
      loginIndicators.setVisibility(View.VISIBLE);
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setHomeButtonEnabled(false);
      passwordInput.setEnabled(false);
      passwordInput.setFocusableInTouchMode(false);
    } else {
      loginIndicators.setVisibility(View.GONE);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      passwordInput.setEnabled(true);
      passwordInput.setFocusableInTouchMode(true);
    }
  }

  @Override
  public String getScreenName() {

    // Used as the analytics context and as the Smapi_Context extra on dialogs started from this
    // screen.
    return "login";
  }
}
