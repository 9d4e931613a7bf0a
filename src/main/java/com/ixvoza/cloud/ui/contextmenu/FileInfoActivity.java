/*
 * Shows a read-only details dialog for one file, loaded either from playlist elements or from the
 * remote file table. onCreate reads the id list and playlist flag from the intent, loads the
 * single row and passes it to showFile, which picks the rows to fill from the MIME type prefix.
 * Every row goes through showRow, which fills a row only when its text is non-empty, so missing
 * metadata leaves that row as inflated. Back and the button both just finish.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.util.List;

public class FileInfoActivity extends BaseActivity {

	private boolean fromPlaylist = false;
	private List fileIds = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_info_activity);

		if (Build.VERSION.SDK_INT > 11) {
			setFinishOnTouchOutside(false);
		}

    fileIds = (List) getIntent().getSerializableExtra("FILE_DATA");
      fromPlaylist = getIntent().getBooleanExtra("FILE_DATA_FROM_PLAYLIST", false);

    // Details are shown only for exactly one id; an empty or longer list only logs a warning, and
    // a missing list does nothing.
    if(fileIds != null){
      if(fileIds.size() == 1) {
        showFile(loadFile((Long)fileIds.get(0)));
      }else {
        AppLogger.warn("File info was triggered without any files have been selected");
      }
    }
	}

	/**
	 * The playlist flag picks the DAO; the playlist lookup takes the boxed id, the remote one a
	 * primitive long.
	 */
	private BridatoFile loadFile(Long fileId) {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		return fromPlaylist ? PlaylistElementsDao.getById(db, fileId)
                        : RemoteFileDao.getFileById(db, fileId.longValue());
	}

	private void showFile(BridatoFile fileItem) {
		// A null row leaves the layout as inflated.
		if (fileItem != null) {

			String path = fileItem.parentPath;
			// For playlist rows the last name-length plus one characters, the name and its
			// separator, are cut from parentPath before display.
			if (fromPlaylist) {
				path = stripSuffix(path, fileItem.name);
			}

			// Audio, image and video each get their own rows; a null or other MIME type shows only
			// path, upload date and size. The audio track row is always filled, because
			// Long.toString never returns an empty string, even for track 0.
			if ((fileItem.mimeType != null) && fileItem.mimeType.startsWith("audio/")) {
				showRow(R.id.file_info_path_row, R.id.divider_file_info_path_row, R.id.file_info_path_text, path);
				showRow(R.id.file_info_title_row, R.id.divider_file_info_title_row, R.id.file_info_title_text, fileItem.title);
				showRow(R.id.file_info_artist_row, R.id.divider_file_info_artist_row, R.id.file_info_artist_text, fileItem.artist);
				showRow(R.id.file_info_album_row, R.id.divider_file_info_album_row, R.id.file_info_album_text, fileItem.album);
				showRow(R.id.file_info_track_row, R.id.divider_file_info_track_row, R.id.file_info_track_text, Long.toString(fileItem.track));
				showDuration(fileItem.duration);
				showFormattedRow(R.id.file_info_upload_row, R.id.divider_file_info_upload_row, R.id.file_info_upload_text, fileItem.timestamp);
				showSize(fileItem.byteSize);
			} else if ((fileItem.mimeType != null) && fileItem.mimeType.startsWith("image/")) {
				showRow(R.id.file_info_path_row, R.id.divider_file_info_path_row, R.id.file_info_path_text, path);
				showResolution(fileItem.width, fileItem.height);
				showFormattedRow(R.id.file_info_capture_row, R.id.divider_file_info_capture_row, R.id.file_info_capture_text, fileItem.captureDate);
				showFormattedRow(R.id.file_info_upload_row, R.id.divider_file_info_upload_row, R.id.file_info_upload_text, fileItem.timestamp);
				showSize(fileItem.byteSize);
			} else if ((fileItem.mimeType != null) && fileItem.mimeType.startsWith("video/")) {
				showRow(R.id.file_info_path_row, R.id.divider_file_info_path_row, R.id.file_info_path_text, path);
				showResolution(fileItem.width, fileItem.height);
				showDuration(fileItem.duration);
				showFormattedRow(R.id.file_info_capture_row, R.id.divider_file_info_capture_row, R.id.file_info_capture_text, fileItem.captureDate);
				showFormattedRow(R.id.file_info_upload_row, R.id.divider_file_info_upload_row, R.id.file_info_upload_text, fileItem.timestamp);
				showSize(fileItem.byteSize);
			} else {
				showRow(R.id.file_info_path_row, R.id.divider_file_info_path_row, R.id.file_info_path_text, path);
				showFormattedRow(R.id.file_info_upload_row, R.id.divider_file_info_upload_row, R.id.file_info_upload_text, fileItem.timestamp);
				showSize(fileItem.byteSize);
			}

			((TextView) findViewById(R.id.file_info_title)).setText(fileItem.name);

      int defaultDrawableId = IconResolver.getIconResource(fileItem.mimeType, R.drawable.icn_file_generic);
      ThumbnailLoader.displayThumbnail((ImageView) findViewById(R.id.file_info_icon), defaultDrawableId,
        fileItem.squareAlternate, fileItem.repository, fileItem.getPath(false), fileItem.thumbnail);
    }
	}

	/**
	 * Cuts suffix.length() + 1 characters from the end without checking that they match; e.g.
	 * "/music/a.mp3" with "a.mp3" (12 and 5 chars, 6 < 12) becomes "/music". Null, empty or
	 * too-short input returns source unchanged.
	 */
	private String stripSuffix(String source, String suffix) {
		if (source != null && suffix != null && source.length() > 0 && suffix.length() > 0 && suffix.length() + 1 < source.length()) {
			return source.substring(0, source.length() - suffix.length() - 1);
		}
		return source;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onButtonClick(View view) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// UTILS ===========================================================================

	private void showRow(int rowId, int dividerId, int textId, String text) {
		// Null or empty text leaves the row's visibility as it is; a dividerId of 0, as the size
		// row passes, means there is no divider to show.
		if (!TextUtils.isEmpty(text)) {
			findViewById(rowId).setVisibility(View.VISIBLE);
			if (dividerId > 0) {
				findViewById(dividerId).setVisibility(View.VISIBLE);
			}
			((TextView) findViewById(textId)).setText(text);
		}
	}

	/**
	 * Non-positive durations are skipped; DateUtils2.toMinutesAndSeconds supplies the array of
	 * format arguments for the duration string.
	 */
	private void showDuration(int duration) {
		if (duration > 0) {
			showRow(R.id.file_info_duration_row, R.id.divider_file_info_duration_row, R.id.file_info_duration_text, getString(R.string.file_info_duration_value, (Object[]) DateUtils2.toMinutesAndSeconds(duration)));
		}
	}

	private void showResolution(int width, int height) {
		// Shown only when both dimensions are positive.
		if (width > 0 && height > 0) {
			showRow(R.id.file_info_resolution_row, R.id.divider_file_info_resolution_row, R.id.file_info_resolution_text, getResources()
					.getString(R.string.file_info_resolution_value, width, height));
		}
	}

	private void showSize(Long byteSize) {
		if (0 < byteSize) {
			// Picks the plural form: quantity 1 only for exactly one byte, 2 otherwise; e.g. 2048
			// bytes uses the plural text with 2048 as its argument.
			int quantity = 1 < byteSize ? 2 : 1;
			showRow(R.id.file_info_size_row, 0, R.id.file_info_size_text,
                getResources().getQuantityString(R.plurals.file_info_size_value_plural, quantity, byteSize));
		}
	}

	private void showFormattedRow(int rowId, int dividerId, int textId, Long date) {
		// Zero or negative timestamps are skipped.
		if (0 < date) {
			showRow(rowId, dividerId, textId, DateUtils2.formatDateTime(date));
		}
	}

}
