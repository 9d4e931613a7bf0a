/*
 * Builds short text descriptions of the device's network and SIM: the active network type, the
 * device identifiers, the subscriber's codes and the roaming operator's codes. The three
 * identifier methods share one shape. Each rejects a null context, returns null when there is no
 * telephony service, and joins labelled fields with commas, with orUnknown filling any missing
 * field. getTac, getMcc and getMnc cut fixed prefixes from the raw strings.
 */
package com.ixvoza.lib.sec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixvoza.lib.sec.platform.NetworkState;

import java.security.InvalidParameterException;
import java.util.Set;

/**
 * Utility methods to obtain network related information.
 */
public final class NetworkInfoUtils {
    /**
     * Wi-Fi is reported by its type name and other networks by their subtype name, followed by any
     * subtypes in parentheses joined by "|". For example, value "X" with subtypes {a, b} gives
     * "X(a|b)". With no active network the result is "NONE_ACTIVE".
     */
    public static String describeNetwork(final Context context) {
        // NetworkState gives null when no network is active.
        final NetworkState networkState = NetworkState.fromContext(context);

        if (networkState == null) {
            return "NONE_ACTIVE";
        }

        // On Wi-Fi the type name is used; on any other network, such as mobile, the subtype name
        // is used.
        String value = networkState.getType() == ConnectivityManager.TYPE_WIFI ?
                networkState.getTypeName() : networkState.getSubtypeName();

        Set<String> subtypes = networkState.getSubtypes();

        StringBuilder builder = new StringBuilder();

        // The value is appended as it is, so a null name gives the text "null".
        builder.append(value);

        // getSubtypes must not return null. An empty set adds no parentheses.
        if (subtypes.size() > 0) {
            builder.append("(");
            // The flag only becomes true after the first subtype is appended, so "|" goes between
            // entries and never before the first one.
            boolean first = false;
            for (String subtype : subtypes) {
                if (first) {
                    builder.append("|");
                }
                builder.append(subtype);
                first = true;
            }
            builder.append(")");
        }

        return builder.toString();
    }

    /**
     * Returns the IMEI, TAC and Android ID wrapped in a comma separated string.
     * <p>
     * Missing values are reported as "Unknown".
     *
     * @return device specific info, or null if no telephony service is available
     */
    public static String getDeviceInfo(final Context context) {
        if (context == null) {
            // A null context fails here with InvalidParameterException rather than later inside
            // getSystemService.
            throw new InvalidParameterException("context must not be NULL");
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a telephony service get null rather than a string of "Unknown" fields.
        if (telephonyManager == null) {
            return null;
        }

        // A null or empty IMEI gives "Unknown" for both imei and tac, as in
        // "imei:Unknown,tac:Unknown,android-id:...".
        String imei = telephonyManager.getDeviceId();

        //Take the first 8 digits of the IMEI to get the device's TAC
        String deviceIdentifier = "imei:" + orUnknown(imei) + "," +
                "tac:" + orUnknown(getTac(imei)) + "," +
                "android-id:" + orUnknown(Settings.Secure.
                        getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        return deviceIdentifier;
    }

    /**
     * Returns null for null or empty input. Input shorter than 8 characters is returned whole,
     * otherwise only the first 8 are kept, e.g. "123456789012345" gives "12345678".
     */
    public static String getTac(String imei) {
        String tac = null;
        if ((imei != null) && (imei.length() != 0)) {
            // The IMEI is not checked for digits, so any string is cut the same way.
            tac = imei;
            //Extract the TAC from IMEI
            if (tac.length() >= 8) {
                tac = tac.substring(0, 8);
            }
        }
        return tac;
    }

    /**
     * Returns the subscriber's MCC, MNC and IMSI wrapped in a comma separated string.
     */
    public static String getSubscriberInfo(final Context context) {
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Same rule as getDeviceInfo: with no telephony service there is no string at all.
            return null;
        }

        // A null IMSI gives "mcc:Unknown,mnc:Unknown,imsi:Unknown". A 4-character IMSI gives
        // Unknown codes but still reports the IMSI itself.
        String imsi = telephonyManager.getSubscriberId();

        // If MCC or MNC values are missing, the IMSI is in an invalid state and they are reported
        // as "Unknown".
        String subtrackerId =
                "mcc:" + orUnknown(getMcc(imsi)) + "," +
                        "mnc:" + orUnknown(getMnc(imsi)) + "," +
                        "imsi:" + orUnknown(imsi);

        return subtrackerId;
    }

    /**
     * Returns the current network operator's MCC and MNC wrapped in a comma separated string,
     * or null if the device is not roaming.
     */
    public static String getRoamingInfo(final Context context) {
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        // Returns null when not roaming, before the operator is read, so the result is non-null
        // only while roaming.
        if (!telephonyManager.isNetworkRoaming()) {
            return null;
        }

        // The network operator string holds the MCC followed by the MNC, so the same prefix cuts
        // work here; "12345" gives "mcc:123,mnc:45".
        String networkOperator = telephonyManager.getNetworkOperator();

        // If MCC or MNC values are missing, the Network Operator is in an invalid state and they
        // are reported as "Unknown".
        String roamingId =
                "mcc:" + orUnknown(getMcc(networkOperator)) + "," +
                        "mnc:" + orUnknown(getMnc(networkOperator));

        return roamingId;
    }

    /**
     * Returns the MCC (first 3 characters), or null if the value is shorter than 5 characters.
     */
    public static String getMcc(String imsi) {
        String mcc = null;
        if ((imsi != null) && (imsi.length() != 0)) {
            // Values of 1 to 4 characters give null. For "12345678" the MCC is "123".
            if (imsi.length() >= 5) {
                // getMnc uses the same five-character threshold, so for any input the MCC and MNC
                // are either both present or both null.
                mcc = imsi.substring(0, 3);
            }
        }
        return mcc;
    }

    /**
     * Returns the MNC (characters 4 and 5), or null if the value is shorter than 5 characters.
     */
    public static String getMnc(String imsi) {
        String mnc = null;
        if ((imsi != null) && (imsi.length() != 0)) {
            // The MNC is always taken as exactly two characters, so "12345678" gives "45" and any
            // third MNC digit is left out.
            if (imsi.length() >= 5) {
                // substring(3, 5) needs at least five characters, which the check above ensures.
                mnc = imsi.substring(3, 5);
            }
        }
        return mnc;
    }

    /**
     * Null and empty both map to "Unknown", so callers never emit an empty field.
     */
    private static String orUnknown(final String in) {
        if (in == null || in.length() == 0) {
            return "Unknown";
        }
        return in;
    }
}
