/*
 * Starts from the launcher and drives a new user through sign-in with AppTestBase's signIn. The
 * test then checks three things: it ends on LandingPageActivity, the stored registration state is
 * LOGGED_IN, and the replacement identity server knows the stored access token.
 */
package com.ixvoza.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;

import org.junit.Test;

/**
 * Starts the app from its launcher against the replacement servers and goes through the screens a new
 * user passes to reach the cloud home (README: the start command prints them).
 */
public class LauncherTest extends AppTestBase {
    @Test
    public void newUserReachesTheCloudHomeFromTheLauncher() {
        LandingPageActivity home = signIn();

        assertNotNull(home);
        assertEquals(LoginState.LOGGED_IN, app.getPreferences().getRegistrationState());
        assertNotNull(servers.identity.user(app.getPreferences().getAccessToken()));
    }
}
