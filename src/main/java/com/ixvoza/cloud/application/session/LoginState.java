/*
 * Enumerates four login states as plain constants with no fields or behaviour.
 */
package com.ixvoza.cloud.application.session;

public enum LoginState {
    FIRST_TIME, SIGN_IN_REQUIRED, LOGGED_IN, LOGGED_IN_REFRESH_REQUIRED
}
