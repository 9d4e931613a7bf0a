/*
 * Intent type whose list of required extras, only the force-minimum-one-type key, is checked by
 * SettingsContentTypesBackup before it reads that extra.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.content.Context;

import com.ixvoza.cloud.ui.VerifiableIntent;

public class SettingsContentTypesBackupIntent extends VerifiableIntent {
    @SuppressWarnings("rawtypes")
    public SettingsContentTypesBackupIntent(Context packageContext, Class klass) {
        super(packageContext, klass);
    }

    @Override
    public String[] getRequiredExtras() {
        return new String[]{"FORCE_SETTING_OF_MIN_ONE_TYPE_KEY"};
    }
}
