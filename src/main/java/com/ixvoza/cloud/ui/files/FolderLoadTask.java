/*
 * Loads the database cursors for the folder the activity points at on a background thread, then
 * hands them to the activity's files adapter on the main thread. The activity's folderId picks the
 * query: -1 loads an album and its elements, the root id loads device and standard child folders,
 * image albums, files and orphaned folder ids, -3 loads only the orphaned folders, and any other
 * id loads that folder with its children and files. The constructor cancels the previous task and
 * onPreExecute registers the new one in activity.loadTask. The task owns its cursors until
 * onPostExecute passes them to setCursors.
 */
package com.ixvoza.cloud.ui.files;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.FolderType;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;

/**
 * Loads the cursors of the current folder in the background
 * and hands them to the adapter of the activity.
 */
class FolderLoadTask extends AsyncTask<Void, Void, Void> {

	final FilesActivity activity;
	private Cursor folderCursor         = null;
	private Cursor deviceFolderCursor   = null;
	private Cursor standardFolderCursor = null;
	private Cursor albumCursor          = null;
	private Cursor itemCursor	 		= null;
	private Long[] folderIds            = null;
	private boolean refreshFolders		= false;
	private boolean scrollToTop			= false;

	/**
	 * Cancelling first stops an older load from later pushing stale cursors into the adapter,
	 * because a cancelled AsyncTask gets onCancelled instead of onPostExecute.
	 */
	public FolderLoadTask(final FilesActivity activity, final boolean refreshFolders, final boolean scrollToTop) {
		// Cancel any previous task
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
		}
		this.activity = activity;
		this.refreshFolders = refreshFolders;
		this.scrollToTop = scrollToTop;

	}

	protected void onPreExecute() {
		activity.loadTask = this;
	}

	@Override
	protected void onCancelled() {
		// A newer task may already hold the slot, so the reference is cleared only while it still
		// points at this task.
		if (activity.loadTask == this)
			activity.loadTask = null;

		// Clean-up resources
		CursorUtils.close(folderCursor);
		CursorUtils.close(deviceFolderCursor);
		CursorUtils.close(standardFolderCursor);
		CursorUtils.close(albumCursor);
		CursorUtils.close(itemCursor);
		folderIds = null;

		// Attaching the adapter here keeps the list bound even if the first load is cancelled.
		if (activity.listView.getAdapter() == null) {
			activity.listView.setAdapter(activity.filesAdapter);
		}
	}

	@Override
	protected Void doInBackground(final Void... dummy) {
		AppLogger.info("Showing Folder[" + activity.folderId + "]");
		// A fresh list is built on each load; the -3 branch adds no ids, so the list stays empty
		// there.
		activity.allFiles = new ArrayList<Long>();

		// Accessing the database
		final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();

		if (-1 == activity.folderId) {
			/*
			 * Album. Load all of its files
			 */
			folderCursor = PlaylistTable.queryByUid(db, activity.albumUid);
			itemCursor = PlaylistElementsDao.queryByPlaylistUid(db, activity.albumUid);
			collectIds(itemCursor);
		} else if (activity.rootFolderId == activity.folderId) {
			/*
			 * Root folder. It's Cloud. Any orphaned folders must be
			 * shown in the root level, so it doesn't appear to the
			 * user that some folders have gone missing.
			 */
			folderIds = FolderDao.findOrphanedFolderIds(db, activity.getCachedUids());

			deviceFolderCursor = FolderDao.queryChildFolders(db, activity.folderId, FolderType.DEVICE_FOLDER);
			standardFolderCursor = FolderDao.queryChildFolders(db, activity.folderId, FolderType.STANDARD_FOLDER);
			albumCursor = PlaylistTable.queryByType(db, "image");
			itemCursor = RemoteFileDao.queryFilesByIds(db, activity.folderId);
			collectIds(itemCursor);
		}
		else if (-3 == activity.folderId) {
			/*
			 * Show the orphaned folders
			 */
			folderIds = FolderDao.findOrphanedFolderIds(db, activity.getCachedUids());
			standardFolderCursor = FolderDao.queryFoldersByIds(db, folderIds);
		} else {
			/*
			 * So look up a generic child folder
			 */
			folderCursor = FolderDao.queryFolderById(db, activity.folderId);

			deviceFolderCursor = FolderDao.queryChildFolders(db, activity.folderId, FolderType.DEVICE_FOLDER);
			standardFolderCursor = FolderDao.queryChildFolders(db, activity.folderId, FolderType.STANDARD_FOLDER);
			itemCursor = RemoteFileDao.queryFilesByIds(db, activity.folderId);
			collectIds(itemCursor);
		}

        if (refreshFolders) {
            activity.loadVisiblePages();
        }

		return null;
	}

	/**
	 * Appends the id column of each row in order; a null or empty cursor adds nothing, since
	 * moveToFirst fails on zero rows. A three-row cursor appends the ids at positions 0, 1 and 2.
	 */
	private void collectIds(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					activity.allFiles.add(cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString())));
				}
			}
		}
	}

	@Override
	protected void onPostExecute(final Void dummy) {
		// No reference to this task since its about to die
		activity.loadTask = null;

		synchronized (activity) {
			activity.filesAdapter.setCursors(folderCursor, deviceFolderCursor, standardFolderCursor,
					albumCursor, itemCursor, folderIds);

            // Mode -2 at depth 0 is the adapter's starting state, so only other saved states are
            // restored. This must run before getFooterText, which picks its text by mode: state -3
            // reports files plus standard folders only.
            if (-2 != activity.currentState || 0 != activity.currentDepth) {
                AppLogger.info("FilesActivity: Restoring state: " + activity.currentState + " and depth: " + activity.currentDepth);
                activity.filesAdapter.setModeAndDepth(activity.currentState, activity.currentDepth);
            }
            activity.backupStatusView.init(ViewMode.ALLFILES_MODE, activity.filesAdapter.getFooterText());

			if (activity.listView.getAdapter() == null) {
				activity.listView.setAdapter(activity.filesAdapter);
			}

			if (scrollToTop) {
				activity.listView.setSelection(0);
			} else {
				// The saved list state is applied once and then dropped, so later loads do not
				// jump back to it.
				if (activity.savedListState != null) {
					activity.listView.onRestoreInstanceState(activity.savedListState);
					activity.savedListState = null;
				}
			}
		}

	}

}
