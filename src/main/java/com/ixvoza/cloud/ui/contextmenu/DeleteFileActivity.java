/*
 * Shows a confirmation for deleting one file, several files or every track of an album, then shows
 * progress and the result as delete events arrive. onCreate reads the intent extras, or the saved
 * bundle, and loads rows through one long-lived cursor field. It then shows the single file, a
 * file count or the album; the three buttons are wired to separate listener classes. The state
 * field drives what onResume redraws and whether back is allowed, and handleEvent can move it to a
 * finished state. The same cursor is read again for analytics after each delete event and is
 * closed only in onDestroy.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.AlbumTable;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.ShareItem;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TransferStats;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteFileActivity extends BaseActivity {

	/**
	 * Album whose tracks are deleted; equal to unsetId (-1) when plain files are deleted, which is
	 * how every show* method chooses between album and file wording.
	 */
	long albumId;
	private Button doneButton;
	private Button okButton;
	private Button cancelButton;
	private BridatoFile fileItem;
	private ShareItem album;
	private String albumName;
	/**
	 * Ids of the rows to delete, from the intent or the saved bundle; in album mode loadAlbum
	 * appends the album's track ids, and its size feeds the plural messages.
	 */
	List fileIds;
	/**
	 * Analytics event ordinals read from the intent, defaulting to the ordinal of
	 * AnalyticsEvent.UNKNOWN.
	 */
	int confirmationId;
	int cancellationId;
    String analyticsLabel;
	/**
	 * Analytics payload; reportAnalytics adds transfer stats to it before sending, which is why a
	 * missing extra is replaced by an empty map.
	 */
	Map contentMap;
	private TextView titleText;
	private ImageView icon;
	private View progressBar;

	Long unsetId = -1L;

	/**
	 * Progress of the delete; it is saved and restored across recreation, so onResume and
	 * onBackPressed act on it rather than on the first dialog.
	 */
	DeleteStatus state = DeleteStatus.NOT_STARTED;
	private boolean fromPlaylist = false;
	//We need this addicional variable to retrieve the information about what kind of file we are going to delete.
	String mimeType = "";
	//We need to preserver it's only one cursor to allow us to retrieve the file information, build the first dialog
	//and to predict the final scenario to report Analytics
	Cursor cursor = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_file_activity);

		titleText = (TextView) findViewById(R.id.delete_file_text);
		icon = (ImageView) findViewById(R.id.delete_file_icon);
		progressBar = findViewById(R.id.delete_file_progressbar);

		// Keeps the window open when the user touches outside it; the call is gated on API levels
		// above 11.
		if (Build.VERSION.SDK_INT > 11) {
			setFinishOnTouchOutside(false);
		}

		confirmationId = getIntent().getIntExtra("DELETE_FILE_SMAPI_CONFIRMATION_ID", AnalyticsEvent.UNKNOWN.ordinal());
		cancellationId = getIntent().getIntExtra("DELETE_FILE_SMAPI_CANCELLATION_ID", AnalyticsEvent.UNKNOWN.ordinal());
		contentMap = (Map) getIntent().getSerializableExtra("DELETE_FILE_SMAPI_CONTENT_MAP");
		if (contentMap == null) {
			contentMap = new HashMap();
		}

		fileIds = (List) getIntent().getSerializableExtra("DELETE_FILE_DATA");
		fromPlaylist = getIntent().getBooleanExtra("DELETE_FILE_DATA_FROM_PLAYLIST", false);
		albumId = getIntent().getLongExtra("DELETE_ALBUM_ID", unsetId);
    mimeType = getIntent().getStringExtra("DELETE_MIMETYPE");

		// Saved values override the intent ones, so a recreated dialog keeps its album, ids and
		// state; mimeType is restored only here, not in onRestoreInstanceState.
		if (savedInstanceState != null) {
			state = DeleteStatus.valueOf(savedInstanceState.getString("SAVE_I_STATE_DELETE"));
			album = (ShareItem) savedInstanceState.getSerializable("SAVE_ALBUM");
			albumId = savedInstanceState.getLong("SAVE_ALBUM_ID", unsetId);
			fileIds = (List) savedInstanceState.getSerializable("SAVE_FILE_IDS");
			albumName = savedInstanceState.getString("SAVE_ALBUM_NAME");
			fileItem = (BridatoFile) savedInstanceState.getSerializable("SAVE_FILE");
      mimeType = savedInstanceState.getString("SAVE_MIMETYPE");
		}

		// Album mode wins over file mode. The album and its track cursor are loaded only before
		// the delete starts; after a restore in any other state the saved album is shown and
		// cursor stays null.
		if (albumId != unsetId) {
			if (state == DeleteStatus.NOT_STARTED) {
				album = loadAlbum();
			}
			showAlbum(album);
		} else if (fileIds != null &&!fileIds.isEmpty()) {
			// The cursor is kept in the field for the icon, the grouping and analytics. Exactly
			// one id shows that file's name and thumbnail; more than one shows only a count, and
			// only if the query returned a row.
			cursor = queryFiles();
      if(fileIds.size() == 1) {
        if (cursor != null && cursor.moveToFirst()) {
            fileItem = new BridatoFile(cursor);
				    showFile(fileItem);
			   }
      }else if(fileIds.size() > 1){
            if(cursor != null && cursor.moveToFirst()) showFilesCount();
      }

		}

		bindButtons();
	}

	/**
	 * Opens the album's track cursor into the cursor field and appends each track id to fileIds,
	 * so fileIds must already hold a list; the cursor stays open for showAlbumIcon and later
	 * analytics.
	 */
	private ShareItem loadAlbum() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        cursor = RemoteFileDao.queryTracksInAlbum(db, albumId);
        ShareItem album = AlbumTable.getById(db, albumId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long id = cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString()));
                fileIds.add(id);
            } while (cursor.moveToNext());
        }
        return album;
	}

    /**
     * Rewinds the given cursor and builds one BridatoFile per row; a null or empty cursor yields
     * an empty list.
     */
    private List toFileItems(Cursor cur) {
        List ret = new ArrayList();
        if (cur != null && cur.moveToFirst()) {
            do {
                BridatoFile nf = new BridatoFile(cur);
                ret.add(nf);
            } while (cur.moveToNext());
        }
        return ret;
    }

	/**
	 * Reads playlist elements when opened from a playlist, otherwise remote files; groupPaths
	 * needs rows of one repository to be adjacent in this cursor.
	 */
	private Cursor queryFiles() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
    return fromPlaylist ? PlaylistElementsDao.queryByIdsOrderedByRepository(db, fileIds)
                      : RemoteFileDao.queryFilesByIdsOrderByRepository(db, fileIds);
	}

	private void showFile(BridatoFile fileItem) {
		titleText.setText(getString(R.string.delete_file_are_your_sure, fileItem.name));

    int defaultDrawableId = IconResolver.getIconResource(fileItem.mimeType, R.drawable.icn_file_generic);
    ThumbnailLoader.displayThumbnail(icon, defaultDrawableId, fileItem.squareAlternate,
        fileItem.repository, fileItem.getPath(false), fileItem.thumbnail);
	}

	/**
	 * An empty title falls back to the unknown-album string; albumName is kept for the deleting,
	 * deleted and failed messages. Artwork is only loaded before the delete starts, when the track
	 * cursor exists.
	 */
	private void showAlbum(ShareItem albumItem) {
		String albumTitle = albumItem.getTitle();
    albumName = TextUtils.isEmpty(albumTitle) ? getString(R.string.music_item_unknown_album) : albumTitle;
		titleText.setText(getString(R.string.delete_album_are_your_sure, albumName));

		if (state == DeleteStatus.NOT_STARTED) {
			showAlbumIcon(cursor, icon);
		}
	}

	/**
	 * Uses the first track's large alternate, repository, full path and thumbnail as the album
	 * art, scaled to fit, with the large album icon as default.
	 */
	private void showAlbumIcon(Cursor cursor, ImageView imageView) {
    if (cursor != null && this.cursor.moveToFirst()) {
        String largeAlternate = cursor.getString(cursor.getColumnIndex(MediaItemColumn.LARGE_ALTERNATE.toString()));
        String repository = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
        String parentPath = cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
        String fileName = cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString()));
        String thumbnailId = cursor.getString(cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));
        ThumbnailLoader.displayThumbnailScaled(imageView, R.drawable.icn_album_large, largeAlternate,
          repository, new File(parentPath, fileName).getAbsolutePath(), ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_CENTER, thumbnailId);
		}
	}

	private void showFilesCount() {
		titleText.setText(getString(R.string.delete_files_are_your_sure, fileIds.size()));
		icon.setVisibility(View.GONE);
	}

	/**
	 * Each listener receives this activity, so it can call back into the package-visible methods
	 * here.
	 */
	private void bindButtons() {
		doneButton = (Button) findViewById(R.id.delete_file_done_button);
		doneButton.setOnClickListener(new DeleteFileDoneClickListener(this));

		okButton = (Button) findViewById(R.id.delete_file_ok_button);
		okButton.setOnClickListener(new DeleteFilesClickListener(this));

		cancelButton = (Button) findViewById(R.id.delete_file_cancel_button);
		cancelButton.setOnClickListener(new CancelDeleteClickListener(this));
	}

	/**
	 * Function grouping paths list by repository
	 */
	final HashMap groupPaths(Cursor cursor) {
        // Maps each repository to the absolute paths of its rows. Only consecutive rows are
        // merged, so rows must be sorted by repository: repositories A, A, B give {A: [p1, p2], B:
        // [p3]}, while A, B, A would replace A's list with [p3]. Playlist rows use their stored
        // path; other rows join parent path and name.
        HashMap grouper = new HashMap();
        List pathList = new ArrayList();
        if (fileIds != null && cursor != null && cursor.moveToFirst()) {
            String currentRepo = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
            do {
                String repository = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
                String path = fromPlaylist ? new File(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.PATH.toString()))).getAbsolutePath()
                            :  new File(cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString())),
                                        (cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString())))).getAbsolutePath();
                // A repository change stores the current list under the previous repository and
                // starts a new list; the last list is stored after the loop.
                if (!currentRepo.equals(repository)) {
                    grouper.put(currentRepo, pathList);
                    pathList = new ArrayList();
                    currentRepo = repository;
                }
                pathList.add(path);
            } while (cursor.moveToNext());
            grouper.put(currentRepo, pathList);
        }
		return grouper;
	}

	/**
	 * Message priority is single file, then album, then file count; the progress bar replaces the
	 * ok and cancel buttons.
	 */
	final void showDeleting() {
		if (fileItem != null) {
			titleText.setText(getString(R.string.delete_file_deleting, fileItem.name));
		} else if (albumId != unsetId) {
			titleText.setText(getString(R.string.delete_album_deleting, albumName));
		} else if (fileIds != null) {
			icon.setVisibility(View.GONE);
			titleText.setText(getString(R.string.delete_files_deleting, fileIds.size()));
		}
		progressBar.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	/**
	 * Uses the same priority as showDeleting and leaves the done button as the only visible
	 * button.
	 */
	private void showDeleted() {
		if (fileItem != null) {
			titleText.setText(getString(R.string.delete_file_deleted, fileItem.name));
		} else if (albumId != unsetId) {
			titleText.setText(getString(R.string.delete_album_files_deleted, albumName));
		} else if (fileIds != null && !fileIds.isEmpty()) {
			icon.setVisibility(View.GONE);
			titleText.setText(getString(R.string.delete_files_deleted, fileIds.size()));
		}

		resetButtons();
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	/**
	 * The single-file failure message carries no name, unlike the album and multi-file messages.
	 */
	private void showDeleteFailed() {
		if (fileItem != null) {
			titleText.setText(getString(R.string.delete_file_failed_deleting));
		} else if (albumId != unsetId) {
			titleText.setText(getString(R.string.delete_album_failed_deleting, albumName));
		} else if (fileIds != null && !fileIds.isEmpty()) {
			icon.setVisibility(View.GONE);
			titleText.setText(getString(R.string.delete_files_failed_deleting, fileIds.size()));
		}

		resetButtons();
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		// Redraws the view matching the restored state; NOT_STARTED keeps the confirmation built
		// in onCreate.
		if (state == DeleteStatus.ONGOING) {
			showDeleting();
		} else if (state == DeleteStatus.DONE_FAIL) {
			showDeleteFailed();
		} else if (state == DeleteStatus.DONE_SUCCESS) {
			showDeleted();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("SAVE_I_STATE_DELETE", state.toString());
		savedInstanceState.putLong("SAVE_ALBUM_ID", albumId);
		savedInstanceState.putString("SAVE_ALBUM_NAME", albumName);
		savedInstanceState.putSerializable("SAVE_ALBUM", album);
		savedInstanceState.putString("SAVE_MIMETYPE", mimeType);
		// fileIds is cast to Serializable, so the list passed in the intent must be serializable,
		// as ArrayList is.
		savedInstanceState.putSerializable("SAVE_FILE_IDS", (Serializable) fileIds);
		savedInstanceState.putSerializable("SAVE_FILE", fileItem);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Repeats the restore done in onCreate, except for mimeType, after onStart has run.
		state = DeleteStatus.valueOf(savedInstanceState.getString("SAVE_I_STATE_DELETE"));
		album = (ShareItem) savedInstanceState.getSerializable("SAVE_ALBUM");
		albumName = savedInstanceState.getString("SAVE_ALBUM_NAME");
		albumId = savedInstanceState.getLong("SAVE_ALBUM_ID", unsetId);
		fileIds = (List) savedInstanceState.getSerializable("SAVE_FILE_IDS");
		fileItem = (BridatoFile) savedInstanceState.getSerializable("SAVE_FILE");
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the delete is running; otherwise it finishes with RESULT_OK only
		// after a successful delete.
		if (state != DeleteStatus.ONGOING) {
			finishWithResult(state == DeleteStatus.DONE_SUCCESS);
		}
	}

	void finishWithResult(boolean result) {
		if (result) {
			setResult(RESULT_OK, new Intent());
		} else {
			setResult(RESULT_CANCELED, new Intent());
		}
		finish();
	}

	@Override
	public void handleEvent(CloudEventType eventType, Bundle extras) {
		switch (eventType) {
			case DELETE_SUCCESSFUL:
				// UI and state advance only when BusyCounter reports idle; otherwise the deleting
				// view stays. Analytics are sent for every delete event either way.
				if (BusyCounter.getInstance().isIdle()) {
					showDeleted();
					state = DeleteStatus.DONE_SUCCESS;
				}
        reportAnalytics();
				break;
			case DELETE_FAILED:
				if (BusyCounter.getInstance().isIdle()) {
					showDeleteFailed();
					state = DeleteStatus.DONE_FAIL;
				}
        reportAnalytics();
				break;
			default:
				super.handleEvent(eventType, extras);
		}
	}

  /**
   * Rebuilds one BridatoFile per cursor row, records each mime type and byte size in
   * TransferStats, merges them into contentMap and sends MOB20110 with analyticsLabel. If the
   * cursor was never loaded, the stats come from an empty list.
   */
  private void reportAnalytics(){
    TransferStats stats = new TransferStats();
    for(BridatoFile nf: (List<BridatoFile>)toFileItems(cursor)) {
            stats.recordTransfer(nf.mimeType, nf.byteSize);
    }
    stats.putCloudStats(contentMap);
    AnalyticsUtils.sendEventWithAction(AnalyticsEvent.MOB20110, contentMap, analyticsLabel);
  }

	/**
	 * Once the delete has finished, the done button is the only way out.
	 */
	private void resetButtons() {
		doneButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    // The shared cursor lives until here, since analytics can read it on any later delete event.
    CursorUtils.close(cursor);
	}
}
