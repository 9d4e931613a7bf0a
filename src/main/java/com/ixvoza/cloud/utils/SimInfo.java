/*
 * Takes a one-time snapshot of the SIM state, subscriber ID, serial number and operator code from
 * the telephony service, and offers length and emptiness checks on them. checkSimChanged keeps a
 * record of these values in the app preferences. It first fills in any recorded value that is
 * still empty, then compares the current SIM against the record and, on a mismatch, replaces the
 * whole record.
 */
package com.ixvoza.cloud.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;

public class SimInfo {

    private int simState = TelephonyManager.SIM_STATE_UNKNOWN;
    private String subscriberId = null;
    private String simSerialNumber = null;
    private String simOperator = null;

    /**
     * A null context or a missing telephony service leaves the defaults, so isSimReady and every
     * has check return false. Values are read once here and never refreshed.
     */
    public SimInfo(Context ctx) {

        TelephonyManager tel = null;
        if (ctx != null)
            tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (tel != null) {
            simState = tel.getSimState();
            subscriberId = tel.getSubscriberId();
            simSerialNumber = tel.getSimSerialNumber();
            simOperator = tel.getSimOperator();
        }
    }

    public final boolean isSimReady() {
        return TelephonyManager.SIM_STATE_READY == simState;
    }

    public final String getSubscriberId() {
        return subscriberId;
    }

    public final String getSimOperator() {
        return simOperator;
    }

    public final String getSimSerialNumber() {
        return simSerialNumber;
    }

    /**
     * A null IMSI or one shorter than 15 characters counts as invalid. hasValidSerial applies the
     * same 15-character minimum to the serial number.
     */
    public final boolean hasValidImsi() {
        return (subscriberId != null) && ((subscriberId.length() >= 15));
    }

    public final boolean hasSimOperator() {
        return !TextUtils.isEmpty(simOperator);
    }

    public final boolean hasValidSerial() {
        return (simSerialNumber != null) && simSerialNumber.length() >= 15;
    }

    /**
     * Builds a fresh snapshot on each call, so the result reflects the SIM at call time rather
     * than any stored value.
     */
    public static String getCurrentSimOperator() {
        CloudApplication app = CloudApplication.getInstance();

        SimInfo simInfo = new SimInfo(app);
        return simInfo.getSimOperator();
    }

    /**
     * Records missing SIM details in the preferences and compares the current
     * SIM serial, IMSI and MCC/MNC with the recorded ones, storing the new
     * details when they differ.
     *
     * @return boolean indicating if the given device states changed to other recorded ones
     */
    public static boolean checkSimChanged() {
        CloudApplication app = CloudApplication.getInstance();

        boolean bWasResetNeeded = false;
        SettingsStore preferences = app.getPreferences();
        SimInfo simInfo = new SimInfo(app);

        // Both warnings only log, and the method carries on with whatever values were readable.
        if (!simInfo.isSimReady()) {
            AppLogger.warn("SimSnapshot: Error due to SIM not readable");
        }
        if (!simInfo.hasValidImsi() && !simInfo.hasValidSerial()) {
            AppLogger.warn("SimSnapshot: Error due to device not supported");
        }

        // Missing values are recorded before the comparison, so on the first run each recorded
        // value equals the current one and that run reports no change.
        if (TextUtils.isEmpty(preferences.getSimSerial()) && simInfo.hasValidSerial()) {
            preferences.setSimSerial(simInfo.getSimSerialNumber());
        }
        if (TextUtils.isEmpty(preferences.getImsi()) && simInfo.hasValidImsi()) {
            preferences.setImsi(simInfo.getSubscriberId());
        }
        if (TextUtils.isEmpty(preferences.getSimMccMnc()) && simInfo.hasSimOperator()) {
            preferences.setSimMccMnc(simInfo.getSimOperator());
        }
        // This second MCC/MNC preference is filled only when CarrierTable.hasCarrierForTenantId
        // accepts the operator, unlike the SIM MCC/MNC entry above.
        if (TextUtils.isEmpty(preferences.getMccMnc()) && simInfo.hasSimOperator() && CarrierTable.hasCarrierForTenantId(simInfo.getSimOperator())) {
            preferences.setMccMnc(simInfo.getSimOperator());
        }

        // The checks run in the order serial, IMSI, operator and stop at the first mismatch. A
        // current value that fails its check, or an empty record, skips that comparison, so a new
        // readable serial triggers a reset even when the IMSI matches.
        if (simInfo.hasValidSerial() && !TextUtils.isEmpty(preferences.getSimSerial()) &&
                !simInfo.getSimSerialNumber().equals(preferences.getSimSerial())) {
            bWasResetNeeded = true;
            AppLogger.warn("SimSnapshot: Reset due to different SIM serial detected");
        } else if (simInfo.hasValidImsi() && !TextUtils.isEmpty(preferences.getImsi()) &&
                !simInfo.getSubscriberId().equals(preferences.getImsi())) {
            bWasResetNeeded = true;
            AppLogger.warn("SimSnapshot: Reset due to different SIM IMSI detected");
        } else if (simInfo.hasSimOperator() && !TextUtils.isEmpty(preferences.getSimMccMnc()) &&
                !simInfo.getSimOperator().equals(preferences.getSimMccMnc())) {
            bWasResetNeeded = true;
            AppLogger.warn("SimSnapshot: Reset due to different SIM MCC/MNC detected");
        }

        AppLogger.debug("Sim changed? " + bWasResetNeeded);

        // On a reset all four preferences are overwritten with the current snapshot, so the next
        // call compares against this SIM and returns false unless it changes again.
        if (bWasResetNeeded) {
            // store the new SIM details
            preferences.setSimSerial(simInfo.getSimSerialNumber());
            preferences.setSimMccMnc(simInfo.getSimOperator());
            preferences.setMccMnc(simInfo.getSimOperator());
            preferences.setImsi(simInfo.getSubscriberId());
        }
        return bWasResetNeeded;
    }
}
