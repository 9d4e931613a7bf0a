/*
 * Reduces a phone number to its local digits, and validates such a local part against a pattern
 * and length limits read from the app's settings.
 */
package com.ixvoza.cloud.utils;

import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;

import java.util.Locale;

/**
 * Phone numbers (MSISDN): the local part that follows the international calling code (ICC), and
 * its validation against the operator's configured pattern.
 */
public final class MsisdnUtils {

    private MsisdnUtils() {
    }

    /**
     * Returns the local part of a number: digits only, without the calling code (when icc is given
     * and the number starts with it) and without a leading trunk zero. "+49 170 1234567" with icc
     * "49" and "01701234567" both give "1701234567". Null gives null.
     */
    public static String normalize(String msisdn, String icc) {
        if (msisdn == null) {
            return null;
        }
        String digits = msisdn.replaceAll("\\D", "");
        // The calling code is matched only at the start of the digits, and only before trunk zeros
        // are dropped; an empty icc skips this step.
        if (!TextUtils.isEmpty(icc) && digits.startsWith(icc)) {
            digits = digits.substring(icc.length());
        }
        // Input with no digits at all gives an empty string.
        return digits.replaceFirst("^0+", "");
    }

    /**
     * Checks a local part against the operator's MSISDN pattern, whose placeholders are the minimum
     * and maximum length.
     */
    public static boolean isValid(String localNumber) {
        if (TextUtils.isEmpty(localNumber)) {
            return false;
        }
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        // The settings are read on every call, so config changes apply at once. A pattern such as
        // "\d{%d,%d}" with limits 9 and 11 becomes "\d{9,11}", and matches requires the whole
        // string to fit it.
        String regex = String.format(Locale.US, settings.getOpcoWantsMsisdnValidationRegExp(),
                settings.getOpcoWantsMsisdnMinLength(), settings.getOpcoWantsMsisdnMaxLength());
        return localNumber.matches(regex);
    }
}
