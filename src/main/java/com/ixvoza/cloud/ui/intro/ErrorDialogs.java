/*
 * Turns failure events carried in a Bundle into user-facing dialogs. Each public method reads an
 * integer error code and a message from the bundle, then logs and reports them through
 * reportError. It then maps the code to title, content and button string resources, and unlisted
 * codes get a per-method fallback text. Most results go to NotificationActivity.show, but the
 * login and set-email paths can build the NotificationActivity intent themselves so that a
 * follow-up screen travels in its extras. Every method is static and keeps no state.
 */
package com.ixvoza.cloud.ui.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

public class ErrorDialogs {

    public static void showUpdateConfigError( Activity activity, CloudEventType eventType, Bundle params ) {
        // Bundle.getInt returns 0 when the key is absent, so a missing code lands in the case 0
        // branch below.
        int errorCode = params.getInt( CloudEventType.UPDATE_CONFIG_ERROR_CODE.toString() );

        // Low 28 bits hold the error code, high 4 bits the service domain
        reportError( activity,
                eventType,
                params.getString( CloudEventType.UPDATE_CONFIG_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // Server-issue text is the default, and only the listed codes replace it; 0 shares the
        // client-issue text with one other code.
        int content = R.string.dialog_server_issue_content;
        switch (errorCode) {
            case 0:
            case 1342181376:
                content = R.string.dialog_client_issue_content;
                break;
            case 1342177312:
                content = R.string.dialog_invalid_operator_content;
                break;
            case 1342178304:
                content = R.string.dialog_connection_issue_content;
                break;
            default:
                break;
        }
        NotificationActivity.show( activity, R.string.dialog_default_error_title, content, R.string.dialog_default_error_right );
    }

    public static void showIdentityError( Activity activity, CloudEventType eventType, Bundle params ) {
        // Reads the identity error keys, which the credentials, login, email-verification and
        // set-email handlers read as well.
        int errorCode = params.getInt( CloudEventType.IDENTITY_ERROR_CODE.toString() );

        reportError( activity,
                eventType,
                params.getString( CloudEventType.IDENTITY_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // Only the content text varies here, while title and button stay at their defaults.
        int content = R.string.dialog_server_issue_content;
        switch (errorCode) {
            case 0:
                content = R.string.dialog_client_issue_content;
                break;
            case 1342178304:
            case 1342179072:
                content = R.string.dialog_connection_issue_content;
                break;
            default:
                break;
        }
        NotificationActivity.show( activity, R.string.dialog_default_error_title, content, R.string.dialog_default_error_right );
    }

    public static void showCredentialsError( Activity activity, CloudEventType eventType, Bundle params ) {
        int errorCode = params.getInt( CloudEventType.IDENTITY_ERROR_CODE.toString() );

        reportError( activity,
                eventType,
                params.getString( CloudEventType.IDENTITY_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // Title and button start at their defaults and change only for the PIN codes, which swap
        // all three strings together.
        int title = R.string.dialog_default_error_title;
        int content = R.string.dialog_server_issue_content;
        int button = R.string.dialog_default_error_right;

        // Many distinct codes share one message. To add a code, place it in the case group whose
        // text it should show; unlisted codes keep the server-issue text.
        switch (errorCode) {
            case 0:
                content = R.string.dialog_client_issue_content;
                break;
            case 268436559:
                content = R.string.dialog_set_email_in_use_content;
                break;
            case 268439579:
            case 268439605:
            case 268439607:
            case 268439610:
            case 268439612:
            case 1342177296:
                content = R.string.dialog_invalid_country_config_content;
                break;
            case 268439580:
                content = R.string.dialog_customer_inactive_content;
                break;
            case 268439603:
            case 271177513:
                content = R.string.dialog_credentials_in_use_content;
                break;
            case 268439611:
            case 271175457:
            case 271175458:
            case 271177467:
            case 271181457:
            case 1342177282:
            case 1342177295:
            case 1610613738:
                content = R.string.dialog_incorrect_credentials_content;
                break;
            case 268440577:
            case 1342177281:
            case 1610614746:
                title = R.string.dialog_incorrect_pin_title;
                content = R.string.dialog_incorrect_pin_content;
                button = R.string.dialog_incorrect_pin_right;
                break;
            case 271176457:
                content = R.string.dialog_customer_misconfigured_content;
                break;
            case 271177514:
            case 271177515:
                content = R.string.dialog_credentials_blacklisted_content;
                break;
            case 272547459:
            case 1610614758:
            case 1610614762:
                content = R.string.dialog_invalid_credentials_content;
                break;
            case 1342178304:
            case 1342179072:
                content = R.string.dialog_connection_issue_content;
                break;
            default:
                break;
        }

        NotificationActivity.show( activity, title, content, button );
    }

    public static void showLoginError( Activity activity, CloudEventType eventType, Bundle params ) {
        int errorCode = params.getInt( CloudEventType.IDENTITY_ERROR_CODE.toString() );

        reportError( activity,
                eventType,
                params.getString( CloudEventType.IDENTITY_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // The sandbox flag chooses between two mappings. One is a full switch that assigns all
        // three strings. The other is a shorter path that mostly varies the content by which
        // screen failed.
        SettingsStore settings = CloudApplication.getInstance().getPreferences();

        int title;
        int content;
        int button;

        // Every case, default included, assigns title, content and button, which the compiler
        // requires before the show call at the end.
        if (settings.isBridatoSandbox()) {
            switch (errorCode) {
                case 0:
                case 1342177328:
                    title = R.string.dialog_default_error_title;
                    content = R.string.dialog_client_issue_content;
                    button = R.string.dialog_default_error_right;
                    break;
                case 1342177281:
                case 1610614746:
                    title = R.string.dialog_incorrect_pin_title;
                    content = R.string.dialog_incorrect_pin_content;
                    button = R.string.dialog_incorrect_pin_right;
                    break;
                case 1342177282:
                case 1342177295:
                case 1610613738:
                    title = R.string.dialog_default_error_title;
                    content = R.string.dialog_incorrect_credentials_content;
                    button = R.string.dialog_default_error_right;
                    break;
                case 1342178304:
                case 1342179072:
                    title = R.string.dialog_default_error_title;
                    content = R.string.dialog_connection_issue_content;
                    button = R.string.dialog_default_error_right;
                    break;
                case 1610614758:
                case 1610614762:
                    title = R.string.dialog_default_error_title;
                    content = R.string.dialog_invalid_credentials_content;
                    button = R.string.dialog_default_error_right;
                    break;
                default:
                    title = R.string.dialog_default_error_title;
                    content = R.string.dialog_server_issue_content;
                    button = R.string.dialog_default_error_right;
                    break;
            }
        } else {
            // Outside the sandbox only this code gets the connection text, and every other code
            // goes through the screen-dependent text below.
            if (1342178304 == errorCode) {
                title = R.string.dialog_default_error_title;
                content = R.string.dialog_connection_issue_content;
                button = R.string.dialog_default_error_right;
            } else {
                // NOTE: button has always the same text, so reuse content differences
                if (activity instanceof RegistrationActivity) {
                    content = R.string.dialog_login_after_signup_error_content;
                } else {
                    content = R.string.dialog_login_after_login_error_content;
                }
                // The too-many-sessions code overrides the screen-based text on both registration
                // and login screens.
                switch (errorCode) {
                    case 1610614768:
                        content = R.string.dialog_too_many_sessions_content;
                        break;
                    default:
                        break;
                }

                // First time the user continues to the automatic upload screen afterwards
                if (LoginState.FIRST_TIME == settings.getRegistrationState()) {
                    // Builds the intent by hand instead of calling show, so that extras naming the
                    // automatic upload screen and its flags go along with the dialog.
                    Intent intent = new Intent( activity, NotificationActivity.class );
                    intent.putExtra( "TITLE_ID", R.string.dialog_default_error_title );
                    intent.putExtra( "CONTENT_ID", content );
                    intent.putExtra( "BUTTON_ID", R.string.dialog_default_error_right );
                    intent.putExtra( "NEXT_SCREEN", SplashscreenAutomaticUploadActivity.class.getCanonicalName() );
                    intent.putExtra( "NEXT_SCREEN_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    intent.putExtra( "NEXT_BUTTON_PRESSED", true );
                    if (activity instanceof BaseActivity) {
                        intent.putExtra( "Smapi_Context", ((BaseActivity) activity).getScreenName() );
                    }
                    activity.startActivity( intent );
                    // Returning here skips the show call at the end, so only one notification
                    // screen is started.
                    return;
                }
                // Title and button are assigned only after the first-time branch, since that
                // branch puts its own values straight into the intent.
                title = R.string.dialog_default_error_title;
                button = R.string.dialog_default_error_right;
            }
        }

        NotificationActivity.show( activity, title, content, button );
    }

    public static void showEmailVerificationError( Activity activity, CloudEventType eventType, Bundle params ) {
        int errorCode = params.getInt( CloudEventType.IDENTITY_ERROR_CODE.toString() );

        reportError( activity,
                eventType,
                params.getString( CloudEventType.IDENTITY_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // Starts from the client-issue text instead of the server-issue text. Case 0 and
        // 1342177295 keep it by breaking with no assignment, while default switches to the
        // server-issue text.
        int title = R.string.dialog_default_error_title;
        int content = R.string.dialog_client_issue_content;
        int button = R.string.dialog_default_error_right;

        switch (errorCode) {
            case 0:
                break;
            case 268439580:
                content = R.string.dialog_customer_inactive_content;
                break;
            case 268439590:
            case 271181457:
                content = R.string.dialog_no_verified_email_content;
                break;
            case 268439600:
                content = R.string.dialog_no_verified_msisdn_content;
                break;
            case 268439605:
            case 268439607:
                content = R.string.dialog_invalid_country_config_content;
                break;
            case 268439606:
            case 268439613:
                content = R.string.dialog_msisdn_mismatch_content;
                break;
            case 268440577:
            case 1342177281:
                title = R.string.dialog_incorrect_pin_title;
                content = R.string.dialog_incorrect_pin_content;
                button = R.string.dialog_incorrect_pin_right;
                break;
            case 271176457:
                content = R.string.dialog_customer_misconfigured_content;
                break;
            case 272547459:
                content = R.string.dialog_invalid_credentials_content;
                break;
            case 1342177295:
                break;
            case 1342178304:
            case 1342179072:
                content = R.string.dialog_connection_issue_content;
                break;
            case 1342178560:
                content = R.string.dialog_not_sent_content;
                break;
            default:
                content = R.string.dialog_server_issue_content;
                break;
        }

        NotificationActivity.show( activity, title, content, button );
    }

    public static void showSetEmailError( Activity activity, CloudEventType eventType, Bundle params ) {
        int errorCode = params.getInt( CloudEventType.IDENTITY_ERROR_CODE.toString() );

        reportError( activity,
                eventType,
                params.getString( CloudEventType.IDENTITY_ERROR_MESSAGE.toString() ),
                0xfffffff & errorCode,
                0xf0000000 & errorCode );

        // The fallback here is the set-email general message, not the server-issue text used by
        // the other handlers.
        int content = R.string.dialog_set_email_general_content;
        // Whether the splash screen follows the dialog
        boolean showNextScreen = false;

        // Only the connection codes and the in-use code stop at the dialog. Any other code, 0
        // included, sets showNextScreen so the splash screen is named as the follow-up.
        switch (errorCode) {
            case 1342178304:
            case 1342179072:
                content = R.string.dialog_connection_issue_content;
                break;
            case 1610616745:
                content = R.string.dialog_set_email_in_use_content;
                break;
            default:
                showNextScreen = true;
                break;
        }

        // The intent is always started directly, and the follow-up extras are added only when
        // showNextScreen is set.
        Intent intent = new Intent( activity, NotificationActivity.class );
        intent.putExtra( "TITLE_ID", R.string.dialog_default_error_title );
        intent.putExtra( "CONTENT_ID", content );
        intent.putExtra( "BUTTON_ID", R.string.dialog_default_error_right );

        if (showNextScreen) {
            intent.putExtra( "NEXT_SCREEN", SplashActivity.class.getCanonicalName() );
            intent.putExtra( "NEXT_SCREEN_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP );
            if (activity instanceof BaseActivity) {
                intent.putExtra( "Smapi_Context", ((BaseActivity) activity).getScreenName() );
            }
            // START_THROUGH is only ever sent together with NEXT_SCREEN.
            intent.putExtra( "START_THROUGH", true );
        }
        activity.startActivity( intent );
    }

    /**
     * Writes a warning log line of the form "<simple class name>'s <event>,
     * 0x<domain>/0x<code>/<code>/<message>". When the activity is a BaseActivity, it also sends an
     * analytics event whose action and category are both the screen name. Example: errorCode
     * 1342178304 is 0x50000400, so callers pass code 0x400 (1024) and domain 0x50000000, logged as
     * "0x50000000/0x400/1024/..."; the domain is masked but not shifted down.
     */
    private static void reportError( Activity activity, CloudEventType eventType, String message, int code, int domain ) {
        AppLogger.warn( activity.getClass().getSimpleName() + "'s " + eventType.toString() + ", " + "0x" + Integer.toHexString( domain ) + "/" + "0x" + Integer
                .toHexString( code ) + "/" + code + "/" + message );
        // source_name carries the fully qualified class name, while the log line above uses the
        // simple name.
        String tag = activity != null ? activity.getClass().getName() : null;
        // Callers that are not a BaseActivity are only logged, not tracked.
        if (activity instanceof BaseActivity) {
            AnalyticsUtils.trackEventWithActionAndCategory(
                    AnalyticsEvent.MOB09900,
                    ((BaseActivity) activity).getScreenName(),
                    ((BaseActivity) activity).getScreenName(),
                    new String[]{
                            "source_name", tag,
                            "name", eventType.name(),
                            "message", message,
                            "code", String.valueOf( code ),
                            "domain", String.valueOf( domain ) } );
        }
    }
}
