/*
 * Checks a new playlist name when a rename is confirmed. The outcome is an error toast, the
 * name-in-use screen, or the rename itself. The checks run in this order: empty, forbidden
 * character, already used. Only a name that passes all three reaches startRename() and the
 * analytics event.
 */
package com.ixvoza.cloud.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

import java.util.regex.Pattern;

class RenamePlaylistConfirmListener implements android.view.View.OnClickListener {
	
	final RenamePlaylistActivity activity;
	
	RenamePlaylistConfirmListener(RenamePlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		// The trimmed text is stored in newName before any check, so newName holds even rejected
		// input. For example, "  Mix  " becomes "Mix", and an entry of only spaces becomes empty
		// and fails the first check.
		activity.newName = activity.nameField.getText().toString().trim();
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden on every click, whatever the check result.
		imm.hideSoftInputFromWindow(activity.nameField.getWindowToken(), 0);
		
		if (TextUtils.isEmpty(activity.newName)) {
			String message = activity.getResources().getString(R.string.name_cannot_be_empty);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		} else if (Pattern.compile("[\\*\\?\\|:;!@#\\$\\(\\)<>\\/\\\\\"\\'\\`~\\{\\}\\[\\]=\\+&\\^]").matcher(activity.newName).find()) {
			// One character from the class is enough, since find() matches anywhere in the name.
			// For example, "Rock+Pop" is rejected because of its '+'.
			String message = activity.getResources().getString(R.string.name_cannot_use_special_characters);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		} else if (activity.isNameUsed(activity.newName)) {
			// We need to choose another playlist name
			Intent intent = new Intent(activity, PlaylistNameUsedActivity.class);
			intent.putExtra("EXTRA_PLAYLIST_TYPE", activity.playlistType);
			// The name-in-use screen's OK listener sets RESULT_OK, which comes back to this
			// activity's onActivityResult with request code 36859.
			activity.startActivityForResult(intent, 36859);
		} else {
			activity.startRename();
			// smapiId indexes AnalyticsEvent.values() by ordinal, and the shared constant's
			// context is cleared after sending, the same as in the delete confirm.
			AnalyticsEvent event = AnalyticsEvent.values()[activity.smapiId];
			AnalyticsUtils.sendEvent(event, activity.smapiContent);
			event.context = null;
		}
	}
}
