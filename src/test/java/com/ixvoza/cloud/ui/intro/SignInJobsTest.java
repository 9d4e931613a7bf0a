package com.ixvoza.cloud.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.stubs.IdentityStub;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Log in, reset a forgotten password, add the e-mail; and the mistakes checked there. */
public class SignInJobsTest extends SignInScreens {

    /** The detected number and its password go to the operator login, whose token buys the session. */
    @Test
    public void logInWithNumberAndPassword() {
        signIn();

        SettingsStore settings = app.getPreferences();
        assertEquals(LoginState.LOGGED_IN, settings.getRegistrationState());
        assertEquals("+" + MSISDN, settings.getMsisdn());
        assertEquals(MSISDN, servers.identity.user(settings.getAccessToken()));
        assertEquals(MSISDN, settings.getUserId());
        assertEquals(MSISDN, settings.getUserCrid());
        assertNotNull(settings.getRefreshToken());
        assertTrue(settings.getAccessTokenExpiry() > System.currentTimeMillis());
        assertNull("the one-time operator token is used up", settings.getSsoToken());
    }

    /** Mistake: the operator refuses a wrong password; no session starts. */
    @Test
    public void wrongPasswordIsRefusedByTheServer() {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        LoginActivity login = login();
        fill(login, R.id.login_password_input, "wrong1");
        login.onLoginButtonClick(null);

        assertEquals(R.string.dialog_incorrect_credentials_content, content(notice(login)));
        assertEquals(LoginState.FIRST_TIME, app.getPreferences().getRegistrationState());
        assertNull(app.getPreferences().getAccessToken());
    }

    /** Mistake: an empty or too short phone number is refused before any search. */
    @Test
    public void emptyOrInvalidPhoneNumberIsRefused() {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        LoginActivity login = login();
        login.findViewById(R.id.login_different_number_button).performClick();
        HelpSetupActivity help = next(login, HelpSetupActivity.class, 5000);
        for (String number : new String[] {"", "12"}) {
            fill(help, R.id.msisdn_input_field, number);
            help.onNextButtonClick(null);
            NotificationActivity refused = notice(help);
            assertEquals(R.string.dialog_incorrect_msisdn_content, content(refused));
            refused.onRightButtonClick(null);
        }
        assertEquals(View.GONE, help.findViewById(R.id.discovery_indicators).getVisibility());
        assertNull(app.getPreferences().getInputMsisdn());
    }

    /** A detected account asks for a new password, which the operator sends by SMS. */
    @Test
    public void resetForgottenPassword() {
        IdentityStub.Account account = servers.identity.addAccount(MSISDN, PASSWORD);
        account.imsi = IMSI;
        LoginActivity login = login();
        login.findViewById(R.id.login_forgot_password).performClick();
        notice(login).onRightButtonClick(null);

        assertEquals(R.string.dialog_forgot_password_sent_sms_content, content(notice(login)));
        assertNotEquals(PASSWORD, account.password);
    }

    /**
     * With a typed number: the forgotten password asks for an SMS code first; the reset
     * stays disabled until all four PIN boxes are filled, then the operator sends the new password.
     */
    @Test
    public void resetWithSmsCodeNeedsTheWholePin() {
        IdentityStub.Account other = servers.identity.addAccount(OTHER, PASSWORD);
        LoginActivity login = loginWithTypedNumber(OTHER);
        login.findViewById(R.id.login_forgot_password).performClick();
        RegistrationActivity reset = afterCodeSent(login);
        View next = reset.findViewById(R.id.registration_next_button);
        String pin = servers.identity.pins.get(OTHER);
        for (int i = 0; i < 4; i++) {
            assertFalse("PIN incomplete", next.isEnabled());
            fill(reset, PIN_BOXES[i], pin.substring(i, i + 1));
        }
        assertTrue(next.isEnabled());
        // The keyboard's delete in an empty box goes back one box, not two.
        fill(reset, PIN_BOXES[2], "");
        fill(reset, PIN_BOXES[3], "");
        EditText last = (EditText) reset.findViewById(PIN_BOXES[3]);
        last.requestFocus();
        // The screen's window has input focus, as on a phone (Robolectric gives it none), so the keyboard's keys reach it.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(last, "getViewRootImpl"), "windowFocusChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        last.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.findViewById(PIN_BOXES[2]).hasFocus());
        fill(reset, PIN_BOXES[2], pin.substring(2, 3));
        fill(reset, PIN_BOXES[3], pin.substring(3));
        next.performClick();

        assertEquals(R.string.dialog_forgot_password_sent_sms_content, content(notice(reset)));
        assertNotEquals(PASSWORD, other.password);
    }

    /** An account without e-mail is asked for one after the login, and the server stores it. */
    @Test
    public void addEmailAfterSigningIn() {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        LoginActivity login = login();
        fill(login, R.id.login_password_input, PASSWORD);
        login.onLoginButtonClick(null);
        EmailInputActivity email = next(login, EmailInputActivity.class, 20000);
        fill(email, R.id.email_input_email_input, "added@example.com");
        email.onSendButtonClick(null);

        assertEquals(R.string.dialog_set_email_success_content, content(notice(email)));
        assertEquals("added@example.com", servers.identity.accounts.get(MSISDN).email);
    }
}
