/*
 * Click handler that makes the content-types backup screen re-evaluate its OK button after each
 * click.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

class ContentTypesBackupClickListener implements View.OnClickListener {

    final SettingsContentTypesBackup backup;

    ContentTypesBackupClickListener(SettingsContentTypesBackup backup) {
        this.backup = backup;
    }

    @Override
    public void onClick(final View v) {
        backup.updateOkButton();
    }

}
