package com.ixvoza.cloud.ui.intro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;



/** The ways to the sign-in screens that SignInJobsTest and SignUpJobsTest share. */
abstract class SignInScreens extends AppTestBase {
    /** A second number, typed by the user instead of the detected one. */
    static final String OTHER = "15551230002";
    static final int[] PIN_BOXES = {R.id.registration_code_input1, R.id.registration_code_input2,
            R.id.registration_code_input3, R.id.registration_code_input4};

    /** The login screen that account detection opens, its one-time notice closed. */
    LoginActivity login() {
        LoginActivity login = reachLogin();
        notice(login).onRightButtonClick(null);
        return login;
    }

    /**
     * The detected account's login screen, then "different number": the number typed, and the login
     * screen its search opens.
     */
    LoginActivity loginWithTypedNumber(String msisdn) {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        LoginActivity login = login();
        login.findViewById(R.id.login_different_number_button).performClick();
        HelpSetupActivity help = next(login, HelpSetupActivity.class, 5000);
        fill(help, R.id.msisdn_input_field, msisdn.substring(1)); // without the calling code "1"
        help.onNextButtonClick(null);
        return next(help, LoginActivity.class, 20000);
    }

    /** The "code sent" notice that a request from the login screen brings, then the PIN screen it leads to. */
    RegistrationActivity afterCodeSent(LoginActivity login) {
        NotificationActivity sent = notice(login);
        assertEquals(R.string.dialog_code_sent_title, sent.getIntent().getIntExtra("TITLE_ID", -1));
        sent.onRightButtonClick(null);
        return next(sent, RegistrationActivity.class, 5000);
    }

    void enterPin(RegistrationActivity screen, String pin) {
        for (int i = 0; i < 4; i++) {
            fill(screen, PIN_BOXES[i], pin.substring(i, i + 1));
        }
    }

    static void fill(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    NotificationActivity notice(Activity from) {
        return next(from, NotificationActivity.class, 20000);
    }

    static int content(NotificationActivity notice) {
        return notice.getIntent().getIntExtra("CONTENT_ID", -1);
    }
}
