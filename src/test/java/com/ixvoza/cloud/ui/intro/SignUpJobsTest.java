package com.ixvoza.cloud.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.stubs.IdentityStub;

import org.junit.Test;
import org.robolectric.Shadows;

/** Sign up, get a verification code by SMS; and the mistakes the sign-up form checks. */
public class SignUpJobsTest extends SignInScreens {
    private static final String TERMS_CHECKBOX =
            "<opco_wants_signup_terms_and_conditions_checkbox>true</opco_wants_signup_terms_and_conditions_checkbox>";

    /** A detected number without account signs up with password, e-mail and terms; the account then exists. */
    @Test
    public void signUp() {
        signupForm("Secret#12", "Secret#12", "new@example.com", true);

        reach(SplashBackupChoicesActivity.class, 20000);
        assertNull("sign-up reminder cancelled", signUpReminder());
        IdentityStub.Account account = servers.identity.accounts.get(MSISDN);
        assertEquals(IdentityStub.GROUP, account.status);
        assertEquals("Secret#12", account.password);
        assertEquals("new@example.com", account.email);
        assertEquals(LoginState.LOGGED_IN, app.getPreferences().getRegistrationState());
        assertEquals(MSISDN, servers.identity.user(app.getPreferences().getAccessToken()));
    }

    /** Sign-up for an operator customer without the cloud service, number typed: SMS code, PIN and terms add it. */
    @Test
    public void signUpOperatorCustomerWithSmsCode() {
        IdentityStub.Account other = servers.identity.addAccount(OTHER, PASSWORD, IdentityStub.OPCO_ONLY);
        overrideConfig(TERMS_CHECKBOX);
        LoginActivity login = loginWithTypedNumber(OTHER);
        login.findViewById(R.id.login_signup_button).performClick();
        RegistrationActivity signup = afterCodeSent(login);
        enterPin(signup, servers.identity.pins.get(OTHER));
        signup.findViewById(R.id.registration_terms_and_conditions_checkbox).performClick();
        signup.findViewById(R.id.registration_next_button).performClick();

        assertEquals(R.string.dialog_password_sent_content, content(notice(signup)));
        assertEquals(IdentityStub.GROUP, other.status);
    }

    /** Sign-up for a cloud account without a password: the server makes one and sends it by SMS, as the app then says. */
    @Test
    public void signUpWithoutPasswordGetsOneBySms() {
        servers.identity.addAccount(MSISDN, null, IdentityStub.GHOST).imsi = IMSI;
        overrideConfig(TERMS_CHECKBOX);
        RegistrationActivity signup = registration();
        signup.findViewById(R.id.registration_terms_and_conditions_checkbox).performClick();
        signup.findViewById(R.id.registration_signup_button).performClick();

        assertEquals(R.string.dialog_my_vodafone_password_sent_content, content(notice(signup)));
        IdentityStub.Account account = servers.identity.accounts.get(MSISDN);
        assertEquals(IdentityStub.GROUP, account.status);
        assertNotNull(account.password);
        assertEquals(servers.identity.passwords.get(MSISDN), account.password);
    }

    /** The sign-up screen asks for a new code, which the server sends by SMS. */
    @Test
    public void getVerificationCodeBySms() {
        servers.identity.addAccount(MSISDN, null, IdentityStub.NOT_EXISTING).imsi = IMSI;
        RegistrationActivity signup = registration();
        signup.findViewById(R.id.registration_resend_code_button).performClick();

        NotificationActivity sent = notice(signup);
        assertEquals(R.string.dialog_code_sent_title, sent.getIntent().getIntExtra("TITLE_ID", -1));
        assertNotNull(servers.identity.pins.get(MSISDN));
    }

    /** Mistake: the repeated password differs; nothing is sent. */
    @Test
    public void passwordsThatDifferAreRefused() {
        RegistrationActivity signup = signupForm("Secret#12", "Secret#13", "new@example.com", true);
        assertEquals(R.string.dialog_register_passwords_not_matching_content, content(notice(signup)));
        assertEquals(IdentityStub.NOT_EXISTING, servers.identity.accounts.get(MSISDN).status);
    }

    /** Mistake: an e-mail address that does not match the operator's pattern; nothing is sent. */
    @Test
    public void emailNotMatchingThePatternIsRefused() {
        RegistrationActivity signup = signupForm("Secret#12", "Secret#12", "new@example", true);
        assertEquals(R.string.dialog_invalid_email_content, content(notice(signup)));
        assertEquals(IdentityStub.NOT_EXISTING, servers.identity.accounts.get(MSISDN).status);
    }

    /** Mistake: the terms are not ticked; nothing is sent. */
    @Test
    public void untickedTermsAreRefused() {
        RegistrationActivity signup = signupForm("Secret#12", "Secret#12", "new@example.com", false);
        assertEquals(R.string.dialog_accept_terms_and_conditions_content, content(notice(signup)));
        assertEquals(IdentityStub.NOT_EXISTING, servers.identity.accounts.get(MSISDN).status);
    }

    /**
     * The sign-up screen that account detection opens for a number without account (the operator
     * wants the terms ticked), filled in and sent.
     */
    private RegistrationActivity signupForm(String password, String repeated, String email, boolean terms) {
        servers.identity.addAccount(MSISDN, null, IdentityStub.NOT_EXISTING).imsi = IMSI;
        overrideConfig(TERMS_CHECKBOX);
        RegistrationActivity signup = registration();
        fill(signup, R.id.registration_password_input, password);
        fill(signup, R.id.registration_password_repeat, repeated);
        fill(signup, R.id.registration_email_input, email);
        View tick = signup.findViewById(R.id.registration_terms_and_conditions_checkbox);
        assertEquals(View.VISIBLE, ((View) tick.getParent()).getVisibility());
        if (terms) {
            tick.performClick();
        }
        assertNotNull(signUpReminder());
        signup.findViewById(R.id.registration_signup_button).performClick();
        return signup;
    }

    /** The sign-up screen that account detection opens for a number without account. */
    private RegistrationActivity registration() {
        return next(reachFirstUse(), RegistrationActivity.class, 20000);
    }

    private Notification signUpReminder() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(notifications).getNotification(123);
    }
}
