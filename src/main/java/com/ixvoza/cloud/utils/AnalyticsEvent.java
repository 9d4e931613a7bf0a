package com.ixvoza.cloud.utils;

import com.ixvoza.lib.sec.SecEvent;

import java.util.Map;

/***************************************************************************/
/* ACTION: Add events in here */
/***************************************************************************/
public enum AnalyticsEvent {
    /**
     * Each constant is (type, event name, context, category, description, use case); type 1 is a
     * client event and type 2 an internal one. UNKNOWN uses the no-arg constructor, so buildEvent
     * returns null for it.
     */
    UNKNOWN,

    /* app launched */
    MOB00100(1, "client-started", "startup", "startup", "Client started from App icon", "Startup"),

    /* splash screen displayed */
    MOB00200(1, "splash-screen-displayed", "startup", "startup", "Splash screen displayed", "Startup"),

    /* Home Screen has been displayed */
    MOB00250(2, "home-screen-displayed", "home-screen", null, "Home screen displayed", "Home"),

    /* 1st tutorial screen displayed */
    MOB00300(1, "tutorial-screen-1-displayed", "tutorial_1", "startup", "tutorial screen 1", "Startup"),

    /* tutorial screen 1 - next button pressed */
    MOB00400(1, "next-button-selected", "tutorial_1", "startup", "tutorial screen 1, next button clicked", "Startup"),

    /* tutorial screen 2 displayed */
    MOB00500(1, "tutorial-screen-2-displayed", "tutorial_2", "startup", "tutorial screen 2 displayed", "Startup"),

    /* tutorial screen 2 - previous button pressed */
    MOB00600(1, "previous-button-selected", "tutorial_2", "startup", "tutorial screen 2, \"screen 1\" button selected", "Startup"),

    /* tutorial screen 2 - next button pressed */
    MOB00700(1, "next-button-selected", "tutorial_2", "startup", "tutorial screen 2, next button selected", "Startup"),

    /* backup connectivity screen - continue button pressed */
    MOB00800(1, "continue-selected", "backup-connectivity", "startup", "Continue button clicked", "Startup"),

    /* backup content screen - continue button pressed */
    MOB01000(1, "continue-selected", "backup-content", "startup", "Contine button clicked", "Startup"),

    /* Backup mobile warning - continue button pressed */
    MOB01200(1, "continue-selected", "backup-mobile-network-warning", "startup", "Warning if backup is to take place on mobile network.  Continue is selected", "Startup"),

    /* Backup mobile warning - cancel button pressed */
    MOB01300(1, "cancel-selected", "backup-mobile-network-warning", "startup", "Warning if backup is to take place on mobile network.  Cancel is selected", "Startup"),

    /* Select your country dialog - OK selected */
    MOB01400(1, "OK-selected", "select-country-dialog", "startup", "Country dialog action - country selected", "Startup"),

    /* What's New Screen Displayed */
    MOB01410(2, "whats-new-displayed", "startup", null, "What's New screen displayed", "Startup"),

    /* What's New Screen, OK button selected*/
    MOB01411(1, "whats-new-acknowledged", "startup", null, "What's New screen, OK selected", "Startup"),

    /* What's New Screen, Feature Link clicked */
    MOB01412(1, "whats-new-feature-selected", "startup", null, "What's New screen, Feature link selected", "Startup"),

    /* home screen, picture pod selected */
    MOB01700(1, "home-screen-picture-pod-selected", "home-screen", "cloud-files", "Home screen, picture pod clicked", "Cloud files"),

    /* video pod selected */
    MOB01800(1, "home-screen-videos-pod-selected", "home-screen", "cloud-files", "Home screen, video pod clicked", "Cloud files"),

    /* music pod selected */
    MOB01900(1, "home-screen-music-pod-selected", "home-screen", "cloud-files", "Home screen, music pod clicked", "Cloud files"),

    /* files pod selected */
    MOB02000(1, "home-screen-files-pod-selected", "home-screen", "cloud-files", "Home screen, other files pod clicked", "Cloud files"),

    /* fixed pane clicked, triggering a backup screen */
    MOB03100(1, "backup-selected", null, "cloud-files", "The fixed pain is clicked, triggering a backup screen", "Cloud files"),

    /* Cancel button has been selected in the file deletion dialog box */
    MOB06100(1, "cancel-selected", "delete-file-dialog", "cloud-files", "The cancel button is clicked on the delete file dialog, cancelling the deletion", "Cloud files"),

    /* when backup now button selected on backup status page */
    MOB06200(1, "backup-now-selected", "backup-status", "backup-history", "Select to start a backup", "Backup"),

    /* Back Up now selected */
    MOB06500(1, "back-up-now-selected", "backup-items", null, "Starts a backup with current selection", "Backup"),

    /* select all backup items */
    MOB06600(1, "select-all-selected", "backup-items", null, "Select all items", "Backup"),

    /* backup ended, items backed up */
    MOB06610(2, "backup-completed", "backup-items", null, "Backup Ended", "Backup"),

    /* select change automatic backup */
    MOB06700(1, "automatic-backup-selected", "settings", "settings", null, "Manage Settings"),

    /* Set Content to backup selected */
    MOB06800(1, "set-content-types-to-backup-selected", "settings", "settings", null, "Manage Settings"),

    /* Upgrade Clicked */
    MOB06900(1, "upgrade-selected", "upgrade-to-screen", "upsell-downsell", null, "Subscription Up/Down"),

    /* Photos option selected from top menu */
    MOB07000(1, "top-menu-photos-selected", null, null, "Photos selected from top menu", "Navigation Drawer"),

    /* Videos option selected from top menu */
    MOB07100(1, "top-menu-videos-selected", null, null, "Videos selected from top menu", "Navigation Drawer"),

    /* Music option selected from top menu */
    MOB07200(1, "top-menu-music-selected", null, null, "Music selected from top menu", "Navigation Drawer"),

    /* Files option from top menu selected */
    MOB07300(1, "top-menu-files-selected", null, null, "All files selected from top menu", "Navigation Drawer"),

    /* Main menu option is selected */
    MOB07400(1, "sliding-menu-main-menu-selected", null, null, null, "Common - Sliding menu"),

    /* Settings option is selected */
    MOB07500(1, "sliding-menu-Settings-selected", null, null, null, "Common - Sliding menu"),

    /* Search option is selected */
    MOB07600(1, "sliding-menu-Search-selected", null, null, null, "Common - Sliding menu"),

    /* Backup option from top menu selected */
    MOB07610(1, "top-menu-backups-selected", null, null, "Backup selected from top menu", "Navigation Drawer"),

    /* automatic backup started */
    MOB07900(2, "auto-backup-started", "auto-backup", "auto-backup", "Automatic backup initiated", "Auto-backup"),

    /* login button selected */
    MOB08100(1, "login-selected", "login", "login", "Login button selected", "Login"),

    /* authentication using a token */
    MOB08200(1, "authentication-using-token", "login", null, "Authentication using token", "Login"),

    /* forgot my password pop-up, send clicked */
    MOB08300(1, "user-clicks-send", "login", "login", "Forgot my password pop-up", "Login"),

    /* login with a different number button clicked */
    MOB08400(1, "login-different-number", "login", "login", "Login with a different number button clicked", "Login"),

    /* sign up screen then loaded */
    MOB08500(1, "sign-up-selected", "signup", "sign-up", "Sign-up screen", "Signup"),

    /* FAQ option selected in settings */
    MOB08600(1, "faq-selected", "settings", null, "FAQ selected", "Manage Settings"),

    /* Terms of Use option selected in settings */
    MOB08700(1, "terms-of-use-selected", "settings", null, "Terms of Use selected", "Manage Settings"),

    /* Logout screen selected button */
    MOB08800(1, "Logout-selected", "logout", null, "Logout screen", "Logout"),

    /* Logout screen cancelled button */
    MOB08900(1, "Logout-cancelled", "logout", null, "Logout screen", "Logout"),

    /* Update activity */
    MOB09000(1, "UpdateActivity", "startup", null, "Update application chosen", "Startup"),

    /* Sign in required */
    MOB09100(2, "SplashActivity.SIGN_IN_REQUIRED", "login", null, "Showing the login page (user is required to login)", "Login"),

    /* First time requested */
    MOB09200(2, "SplashActivity.FIRST_TIME", "startup", null, "Splash screen on first time use", "Startup"),

    /* Prompting for PIN */
    MOB09300(2, "RegistrationActivity", "signup", null, "PIN entry page shown", "Signup"),

    /* Notification dialog shown */
    MOB09400(2, "NotificationActivity", null, null, "Dialog box shown", null),

    /* Login screen shown */
    MOB09500(2, "LoginActivity", "login", null, "Login screen shown", "Login"),

    /* Help us set you up ... registration */
    MOB09600(2, "HelpSetupActivity", "signup", null, "Display \"Help us set you up\" screen", "Signup"),

    /* Setup wizard token usage */
    MOB09700(2, "FirstUsageActivity.SetupWizard", "login", null, "Requested login using Setup Wizard token", "Login"),

    /* Checking account details (first usage) */
    MOB09800(2, "FirstUsageActivity", "login", null, "Checking the user account", "Login"),

    /* An error has been logged */
    MOB09900(2, "ErrorHandler", null, null, "Error logged", null),

    /* Popup shown requesting email address */
    MOB10000(2, "EmailInputActivity", "login", null, "Popup shown requesting email address", "Login"),

    /* Not a customer of the operator */
    MOB10100(2, "CustomersOnlyActivity", "startup", null, "MSISDN detected is not Examplenet", "Startup"),

    /* IdentityEngine.onSetEmailFailed */
    MOB10200(2, "IdentityEngine.onSetEmailFailed", "login", null, "Error setting email address", "Login"),

    /* IdentityEngine.onSetEmailSuccess */
    MOB10300(2, "IdentityEngine.onSetEmailSuccess", "login", null, "Email address set successfully", "Login"),

    /* IdentityEngine.onResetPasswordFailed */
    MOB10400(2, "IdentityEngine.onResetPasswordFailed", null, null, "Reset password - Error during request", "PasswordReset"),

    /* IdentityEngine.onResetPasswordSuccess */
    MOB10500(2, "IdentityEngine.onResetPasswordSuccess", null, null, "Reset password - Successful request", "PasswordReset"),

    /* IdentityEngine.onTokenFailed */
    MOB10600(2, "IdentityEngine.onTokenFailed", null, null, "Failed to retrieve token during login or registration", null),

    /* IdentityEngine.onTokenSuccess */
    MOB10700(2, "IdentityEngine.onTokenSuccess", null, null, "Successfully retrieved token for login or registration", null),

    /* IdentityEngine.onRegisterOpCoFailed */
    MOB10800(2, "IdentityEngine.onRegisterOpCoFailed", null, null, "Opco registration failed", "Signup"),

    /* IdentityEngine.onRegisterOpCoSuccess */
    MOB10900(2, "IdentityEngine.onRegisterOpCoSuccess", null, null, "Opco registration successful", "Signup"),

    /* IdentityEngine.onSendPinFailed */
    MOB11000(2, "IdentityEngine.onSendPinFailed", null, null, "Request to send pin failed", null),

    /* IdentityEngine.onSendPinSuccess */
    MOB11100(2, "IdentityEngine.onSendPinSuccess", null, null, "Request to send pin successful", null),

    /* IdentityEngine.onDiscoveryFailed */
    MOB11200(2, "IdentityEngine.onDiscoveryFailed", null, null, "Attempt to discover account in Cloud failed", "First_use"),

    /* IdentityEngine.onDiscoverySuccess */
    MOB11300(2, "IdentityEngine.onDiscoverySuccess", null, null, "Attempt to discover account in Cloud successful", "First_use"),

    /* IdentityEngine.onAuthenticationFailed */
    MOB11400(2, "IdentityEngine.onAuthenticationFailed", null, null, "Login failed", "Login"),

    /* IdentityEngine.onAuthenticationSuccess */
    MOB11500(2, "IdentityEngine.onAuthenticationSuccess", null, null, "Login successful", "Login"),

    /* Auto login */
    MOB11600(1, "AutoLogin", null, null, null, "AutoLogin"),

    /* set grid or list setting */
    MOB20000(1, "display-format-selected", null, "cloud-files", "Display format button tapped (e.g. grid, list)", "Cloud files"),

    /* grouping changed */
    MOB20010(1, "display-mode-selected", null, "cloud-files", "Grouping changed", "Cloud files"),

    /* download selected */
    MOB20020(1, "download-selected", null, "cloud-files", "Download file(s) selected", "Cloud files"),

    /* share selected */
    MOB20030(1, "share-selected", null, "cloud-files", "Share file(s) selected", "Cloud files"),

    /* delete selected */
    MOB20040(1, "delete-selected", null, "cloud-files", "Delete file(s) selected", "Cloud files"),

    /* delete confirmed */
    MOB20050(1, "delete-confirmed", null, "cloud-files", "Confirmed file deletion is required", "Cloud files"),

    /* delete cancelled */
    MOB20060(1, "delete-cancelled", null, "cloud-files", "File deletion cancelled", "Cloud files"),

    /* info selected */
    MOB20070(1, "info-selected", null, "cloud-files", "File info selected", "Cloud files"),

    /* open file selected */
    MOB20080(1, "open-selected", null, "cloud-files", "Open file", "Cloud files"),

    /* open group selected */
    MOB20090(1, "open-group-selected", null, "cloud-files", "Open a group (album/playlist etc.)", "Cloud files"),

    /* open repository selected */
    MOB20100(1, "open-repository-selected", null, "cloud-files", "Open a repository", "Cloud files"),

    /* deletion operation completed */
    MOB20110(2, "deletion-completed", null, "cloud-files", "File deletion completed", "Cloud files"),

    /* sharing operation completed */
    MOB20111(2, "sharing-completed", null, "cloud-files", "File sharing completed", "Cloud files"),

    /* download operation completed */
    MOB20112(2, "download-completed", null, "cloud-files", "File download completed", "Cloud files"),

    /* add to group selected */
    MOB20120(1, "add-items-to-group", null, "cloud-files", "Add items to group", "Cloud files"),

    /* items added to group */
    MOB20121(2, "items-added-to-group", null, "cloud-files", "Items added to group", "Cloud files"),

    /* removed from group confirmed */
    MOB20125(1, "remove-items-from-group-confirmed", null, "cloud-files", "Remove items from group", "Cloud files"),

    /* items removed from group */
    MOB20126(2, "items-removed-from-group", null, "cloud-files", "Items removed from group", "Cloud files"),

    /* create group selected */
    MOB20130(1, "create-group", null, "cloud-files", "Create album", "Cloud files"),

    /* delete group selected */
    MOB20135(1, "delete-group", null, "cloud-files", "Delete Album", "Cloud files"),

    /* re-order items selected */
    MOB20140(1, "re-order-items", null, "cloud-files", "Re-order items in a group", "Cloud files"),

    /* rename group selected */
    MOB20145(1, "rename group", null, "cloud-files", "Rename group", "Cloud files"),

    /* download group selected */
    MOB20150(1, "download-group", null, "cloud-files", "Download Album (group)", "Cloud files"),

    /* cancellation option selected in settings */
    MOB20800(1, "cancellation-option-selected", "settings", "cancellation", "Cancellation option selected", "Manage Settings"),

    /* cancellation request confirmed in settings */
    MOB20810(1, "cancellation-request-confirmed", "settings", "cancellation", "Cancellation dialog - cancellation request confirmed", "Manage Settings"),

    /* cancellation request cancelled in settings */
    MOB20820(1, "cancellation-request-cancelled", "settings", "cancellation", "Cancellation dialog - cancellation request cancelled", "Manage Settings");

    /**
     * Builds the event for this constant, or returns null for UNKNOWN or any type other than 1 or
     * 2. Callers must check for null before using the result.
     */
    public SecEvent buildEvent() {
        SecEvent evt = null;

        if (this != AnalyticsEvent.UNKNOWN) {
            // Event names are not unique across constants, e.g. "next-button-selected" is used by
            // both MOB00400 and MOB00700. The "vf-cloud-event-id" attribute added below tells them
            // apart.
            if (eventType == 1) {
                evt = SecEvent.createClientEvent(eventName, context, category);
                // A null description is allowed for client events, e.g. MOB06700; the attribute is
                // then left off.
                if (description != null) {
                    AppLogger.debug("[SecLib] " + eventName + " Description: " + description);
                    evt.putAttribute("event-description", description);
                }
            } else if (eventType == 2) {
                AppLogger.debug("[SecLib] " + eventName + " Description: " + description);
                AppLogger.debug("[SecLib] " + eventName + " Context: " + context);
                // Internal events take the description as their name, and context is only logged.
                // Every type-2 constant here supplies a description, so keep it non-null when
                // adding one.
                evt = SecEvent.createInternalEvent(description, null);
            } else {
                return null;
            }
        } else {
            return null;
        }

        // evt is non-null here because every path that leaves it null has already returned. The
        // use case applies to both event types.
        if (useCase != null) {
            AppLogger.debug("[SecLib] " + eventName + " UseCase: " + useCase + "(false)");
            evt.setUseCase(useCase, false);
        }
        // No toString override exists, so this is the constant name, e.g. "MOB00100".
        AppLogger.debug("[SecLib] " + eventName + " EventID: " + toString());
        evt.putAttribute("vf-cloud-event-id", toString());

        return evt;
    }

    /**
     * Copies each key/value pair onto evt as an attribute, except for the constants listed below,
     * which never carry a payload. Keys and values must be Strings, or the casts below throw
     * ClassCastException.
     */
    public void addPayload(SecEvent evt, Map pairs) {
        switch (this) {
            case MOB07400:
            case MOB07500:
            case MOB07600:
            // UNKNOWN is listed so its null event from buildEvent is never dereferenced, as long
            // as callers pass that result straight in.
            case UNKNOWN:
                pairs = null;
                break;
        }

        // A null map adds nothing. An empty map adds only nothing and logs nothing.
        if (pairs != null) {
            for (Object key : pairs.keySet()) {
                AppLogger.debug("[SecLib] " + eventName + " Payload(" + (String) key + "," + (String) pairs.get(key) + ")");
                evt.putAttribute((String) key, (String) pairs.get(key));
            }
        }
    }


    /***************************************************************************/
    /* All the code below this is framework code ...                           */
    /***************************************************************************/
    AnalyticsEvent() {
    }

    /**
     * eventType should be 1 or 2; any other value makes buildEvent return null.
     */
    AnalyticsEvent(int type, String eventname, String ctx, String cat, String desc, String usecase) {
        eventType = type;
        eventName = eventname;
        context = ctx;
        category = cat;
        description = desc;
        useCase = usecase;
    }

    /**
     * These fields are public and not final, so a change here alters the constant for the whole
     * process.
     */
    public int eventType;      //1 = client event, 2 = internal event
    public String eventName;
    public String context;
    public String category;
    public String description;
    public String useCase;
}
