/*
 * Keeps the create button in step with the name field by passing the trimmed text to the activity
 * on every change. Trimming means text of only spaces counts as empty. The before and after
 * callbacks do nothing.
 */
package com.ixvoza.cloud.ui.playlist;

import android.text.Editable;
import android.text.TextWatcher;

class CreateNewPlaylistTextWatcher implements TextWatcher {

    final CreateNewPlaylistActivity activity;

    CreateNewPlaylistTextWatcher(CreateNewPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.updateCreateButton(s.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
