/*
 * ContentEngine passes requests for folder sync, search, upload and download, playlist edits and
 * usage figures to one ContentListener created in the constructor, always handing itself over as
 * the callback target. The callbacks it receives become Bundles posted on the application's UI
 * queue, or become ScanningService intents and download notifications. Folder sync is recursive:
 * folder rows are read from the local database and sent to the engine, and the completion
 * callbacks lower recursionLevel and go on until it reaches zero. Integer.MIN_VALUE marks a
 * multi-repository search, which ends in checkRecursion. repositoryIds is the only shared mutable
 * state and is only touched under synchronized(this).
 */
package com.ixvoza.cloud.service.content;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.FolderType;
import com.ixvoza.cloud.application.database.ItemColumn;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.filesystem.ScanType;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.service.download.DownloadNotifier;
import com.ixvoza.cloud.service.download.DownloadRegistry;
import com.ixvoza.cloud.service.download.DownloadTracker;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.BusyCounter;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One object acts as every listener type that the engine calls back, so each request below passes
 * this as the listener.
 */
public class ContentEngine implements RequestListener, FolderListener, SyncListener, ShareListener, FileOperationListener, 
MediaListener, StatsListener, ListingListener, StatusListener, CompletionListener {
	/**
	 * The backend for every outbound request. It is assigned once in the constructor and never
	 * reassigned.
	 */
	private ContentListener syncEngine = null;
	/**
	 * Null means no multi-repository search is running. onSelectionChanged installs the set and
	 * checkRecursion removes repositories as they finish; every read and write happens inside
	 * synchronized(this).
	 */
	private Set repositoryIds = null;

    public ContentEngine() {
        syncEngine = new BridatoContentImplementation();
    }

	/**
	 * Returns an item for the known device folder. If none exists, it returns null and requests
	 * the root "/" of the default repository with id Long.MIN_VALUE and depth 0. When
	 * onStatsToggled sees that id, it creates the device folder and starts the device-folder scan.
	 */
	public ContentItem resolveDeviceFolder() {
		ContentItem item = null;
		final String currentFolderName = getDeviceFolderName();
		if (currentFolderName == null) {
			SettingsStore prefs = CloudApplication.getInstance().getPreferences();
			// The revision is stored before the request so the request carries the new value, for
			// example stored 7 gives a request with 8 and 8 stored.
			long revision = prefs.getSyncRevision() + 1;
			prefs.setSyncRevision(revision);
			syncEngine.onVersionRestored(CloudApplication.getInstance().getPreferences().getDefaultRepositoryName(), "/", 
					null, null, this, Long.MIN_VALUE, 0, revision);
		} else {
			item = new ContentItem(this);
			item.name = currentFolderName;
			// path holds the default repository name, not a filesystem path, and peekDeviceFolder
			// fills it the same way.
			item.path = CloudApplication.getInstance().getPreferences().getDefaultRepositoryName();
		}
		return item;
	}
	
	/**
	 * Uses the same lookup as resolveDeviceFolder but has no side effects: nothing is stored or
	 * requested, and null means no device folder was found.
	 */
	public ContentItem peekDeviceFolder() {
		ContentItem result;
		final String currentFolderName = getDeviceFolderName();
		if (currentFolderName == null) {
			result = null;
		} else {
			result = new ContentItem(this);
			result.name = currentFolderName;
			result.path = CloudApplication.getInstance().getPreferences().getDefaultRepositoryName();
		}
		return result;
	}
	
	/**
	 * Hands back a new HashSet so callers can iterate without holding the lock; the result is
	 * empty rather than null when no search is running.
	 */
	public Set getRepositoryIds() {
		synchronized (this) {
			if (repositoryIds == null) {
				return new HashSet();
			} else {
				return new HashSet(repositoryIds);
			}
		}
	}

    public void stopSync(long revision) {
    	syncEngine.onSyncProgress(this,  revision);
    }
    
	/**
	 * Sends one restore request per child of folder id, each child getting the same remaining
	 * depth. The finally block closes the cursor even if a request throws.
	 */
	private void syncFolderTree(long id, int recursionLevel, long revision) {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		Cursor childrenCursor = null;
		try {
			childrenCursor = FolderDao.queryChildFolders(db, id, FolderType.ALL);
			if (childrenCursor != null) {
				while (childrenCursor.moveToNext()) {
					syncCursorEntryDepth(childrenCursor, recursionLevel, revision);
				}
			}
		} finally {
			CursorUtils.close(childrenCursor);
		}	
	}

    /**
     * Looks up the row for id and dispatches it through syncCursorEntry. Type 0 means a restore
     * request; any other type sends a paged save request with page and append. onStatus, for
     * example, calls this with id 0, type 1, page 0 and depth 0.
     */
    public void syncRepositoryFolders(long id, final int type, final int page, int recursionLevel, long revision, boolean append) {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		Cursor folderCursor = null;
		try {
			folderCursor = FolderDao.queryFolderById(db, id);
			if (folderCursor != null) {
				while (folderCursor.moveToNext()) {
					syncCursorEntry(folderCursor, recursionLevel, revision, type, page, append);
				}
			}
		} finally {
			CursorUtils.close(folderCursor);
		}	
    }
    
	/**
	 * Ends or continues one step of the repository search. If the folder has a follow-up folder,
	 * that folder is synced with the Integer.MIN_VALUE marker so the loop continues. Otherwise the
	 * folder's repository is dropped from repositoryIds and REPOSITORIES_SUCCESS is posted with
	 * the folder id.
	 */
	private void checkRecursion(long id, long revision) {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		Cursor folderCursor = null;
		Cursor childrenCursor = null;
		try {
			childrenCursor = FolderDao.queryFollowUpFolder(db, id);
			if (childrenCursor != null) {
				if (childrenCursor.moveToFirst()) {
					AppLogger.warn("Recursing deeper...");
					// The follow-up folder is synced as type 1, page 2, and keeps the
					// Integer.MIN_VALUE marker, which onStatsToggled and onStatsRecorded route
					// back to checkRecursion.
					syncCursorEntry(childrenCursor, Integer.MIN_VALUE, revision, 1, 2, false);
				} else {
					folderCursor = FolderDao.queryFolderById(db, id);
					String repository = null;
					synchronized (this) {
						// The removal needs a running search (non-null repositoryIds) and a
						// readable row, and it is done under the lock that getRepositoryIds and
						// onSelectionChanged also use.
						if ((folderCursor != null) && folderCursor.moveToFirst() && (repositoryIds != null)) {
							repository = folderCursor.getString(ItemColumn.REPOSITORY.ordinal());
							repositoryIds.remove(repository);
							AppLogger.warn("No need to recurse deeper, done with " + repository);					
						} else {
							AppLogger.warn("No need to recurse deeper...");				
						}
					}
					// Success is posted whether or not a repository was removed, so the UI hears
					// of every finished branch.
					final Bundle data = new Bundle();
					data.putLong(CloudEventType.FOLDER_ID.toString(), id);
	    			CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REPOSITORIES_SUCCESS, data);
				}
			}
		} finally {
			CursorUtils.close(childrenCursor);
			CursorUtils.close(folderCursor);
		}
	}
	
	/**
	 * Builds the remote path from the parent path and the name, for example parent "a/b" and name
	 * "c" give "a/b/c". Type 0 goes to onVersionRestored and every other type to onVersionSaved
	 * with page and append.
	 */
	private void syncCursorEntry(Cursor folderCursor, int recursionLevel, long revision, int type, final int page, boolean append) {
		String repository = folderCursor.getString(ItemColumn.REPOSITORY.ordinal());
		long id = folderCursor.getLong(ItemColumn.ID.ordinal());
		String path = folderCursor.getString(ItemColumn.PARENT_PATH.ordinal());
		String name = folderCursor.getString(ItemColumn.NAME.ordinal());
		String time = folderCursor.getString(ItemColumn.LAST_MODIFIED.ordinal());
		String etag = folderCursor.getString(ItemColumn.ETAG.ordinal());
		StringBuilder sb = new StringBuilder();
		// An empty parent path means a top-level folder, so no separator is added and "c" stays
		// "c" instead of "/c".
		if (path.length() != 0) {
			sb.append(path).append('/');
		}
		sb.append(name);
		if (type == 0) {
			syncEngine.onVersionRestored(repository, sb.toString(), time, etag, 
					this, id, recursionLevel, revision);
		} else {
			AppLogger.warn("Sync requested for path:" + id + ", page:" + type);
			syncEngine.onVersionSaved(repository, sb.toString(), time, etag, 
					this, id, recursionLevel, type, page, revision, append);
		}
	}
	
	/**
	 * Builds the path the same way as syncCursorEntry but always sends a restore request, which is
	 * what the depth-limited tree walk in syncFolderTree needs.
	 */
	private void syncCursorEntryDepth(Cursor folderCursor, int recursionLevel, long revision) {
		String repository = folderCursor.getString(ItemColumn.REPOSITORY.ordinal());
		long id = folderCursor.getLong(ItemColumn.ID.ordinal());
		String path = folderCursor.getString(ItemColumn.PARENT_PATH.ordinal());
		String name = folderCursor.getString(ItemColumn.NAME.ordinal());
		String time = folderCursor.getString(ItemColumn.LAST_MODIFIED.ordinal());
		String etag = folderCursor.getString(ItemColumn.ETAG.ordinal());
		StringBuilder sb = new StringBuilder();
		if (path.length() != 0) {
			sb.append(path).append('/');
		}
		sb.append(name);
		AppLogger.warn("Sync requested for path " + id + ", remaining depth " + recursionLevel);	
		syncEngine.onVersionRestored(repository, sb.toString(), time, etag, 
				this, id, recursionLevel, revision);
	}	

	/**
	 * Completion of a folder sync. Id Long.MIN_VALUE is the root request from resolveDeviceFolder,
	 * so the device folder is created (suffix count 0) and a DOWNLOAD_DEVICE_FOLDER scan is
	 * started. Then, unless checkNotification is set, depth decides what follows: depth 2 syncs
	 * the children at 1, their completions sync grandchildren at 0, and those stop.
	 */
	@Override
	public void onStatsToggled(long id, int recursionLevel, long revision, boolean checkNotification) {
	    if (Long.MIN_VALUE == id) {
            createDeviceFolder(0);
            final CloudApplication inner = CloudApplication.getInstance();
    		Intent scanningIntent = new Intent(inner, ScanningService.class);
    		scanningIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.DOWNLOAD_DEVICE_FOLDER.ordinal());
    		inner.startService(scanningIntent);  	        
	    }
		// checkNotification suppresses any further recursion, but FOLDER_UPDATE_SUCCESS below is
		// still posted for every call.
		if (!checkNotification) {
			if (Integer.MIN_VALUE == recursionLevel) {
				AppLogger.warn("Checking to recurse deeper here, parent is " + id + ", searching non default repositories.");				
				checkRecursion(id, revision);
			} else if (recursionLevel != 0) {
				AppLogger.warn("Recurse deeper here, parent is " + id + ", remaining depth " + (recursionLevel - 1));
				syncFolderTree(id, recursionLevel - 1, revision);
			} else {
				AppLogger.warn("Not going deeper here, parent is " + id + ", remaining depth " + recursionLevel);
			}
		}
		final Bundle data = new Bundle();
		data.putLong(CloudEventType.FOLDER_ID.toString(), id);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.FOLDER_UPDATE_SUCCESS, data);
	}

	/**
	 * Finds the device folder row by '/' plus the device folder name in the default repository and
	 * starts a paged listing. The counter starts at 1 with 20 per page, and the revision is one
	 * past the stored value. Any exception is logged and swallowed, and the cursor is closed in
	 * finally.
	 */
	public void syncDeviceFolder() {
		final CloudApplication inner = CloudApplication.getInstance();
		long id;
		long revision = inner.getPreferences().getSyncRevision() + 1;
		Cursor dataCursor = null;
		try {
			final String username = inner.getPreferences().getDefaultRepositoryName();
			final String dirName = '/' + getDeviceFolderName();
			dataCursor = FolderDao.queryFolderByNameAndPath(inner.getSessionManager().getReadableDatabase(), 
					username, dirName);
			if (dataCursor != null) {
				if (dataCursor.moveToFirst()) {
					// The column index is looked up by name here, while the other queries read
					// columns by ordinal.
					id = dataCursor.getLong(dataCursor.getColumnIndex(ItemColumn.ID.toString()));
					// The arguments 0, revision, 1 and 20 come back in onProgressChanged as
					// recursionPage, revision, recursionType (page counter) and recursionLevel
					// (page size).
					syncEngine.onChunkUploaded(username, dirName, id, this, 0, 
							revision, 1, 20);
				}
			}
		} catch (Exception e) {
			AppLogger.error(e);
		} finally {
			CursorUtils.close(dataCursor);
		}
	}

    /**
     * The failure Bundle carries the folder id, depth, page, per-page count, error code and
     * revision. recursionType is stored under SYNC_FOLDER_PAGE and recursionPage under
     * SYNC_FOLDER_PER_PAGE_COUNT.
     */
    @Override
    public void onTimed(ContentException ex, long id, int recursionLevel, int recursionType, int recursionPage, long revision) {
		final Bundle data = new Bundle();
		data.putLong(CloudEventType.FOLDER_ID.toString(), id);
		data.putInt(CloudEventType.SYNC_FOLDER_DEPTH.toString(), recursionLevel);
		data.putInt(CloudEventType.SYNC_FOLDER_PAGE.toString(), recursionType);
		data.putInt(CloudEventType.SYNC_FOLDER_PER_PAGE_COUNT.toString(), recursionPage);
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());		
		data.putLong(CloudEventType.SYNC_FOLDER_REVISION.toString(), revision);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.FOLDER_UPDATE_FAILURE, data);
	}

	/**
	 * The int folderId is widened to long so FOLDER_ID has the same type as in the other folder
	 * events.
	 */
	@Override
	public void onCounted(int folderId, int page, int totalItems) {
		final Bundle data = new Bundle();
		data.putLong(CloudEventType.FOLDER_ID.toString(), folderId);
		data.putInt(CloudEventType.SYNC_FOLDER_PAGE.toString(), page);
		data.putInt(CloudEventType.SYNC_FOLDER_TOTAL_ITEMS_COUNT.toString(), totalItems);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SYNC_FILES_PAGE_RECEIVED, data);
	}

	/**
	 * Called when a sync finds a subfolder. It routes by depth like onStatsToggled, but a non-zero
	 * depth syncs only subFolderId, as a type 0 restore with depth minus one. FOLDER_MODIFIED is
	 * always posted, with no Bundle.
	 */
	@Override
	public void onStatsRecorded(long parentId, int recursionLevel, long subFolderId, long revision) {
		if (Integer.MIN_VALUE == recursionLevel) {
			AppLogger.warn("Checking to recurse deeper here, parent is " + parentId + ", searching non default repositories.");
			checkRecursion(parentId, revision);
		} else if (recursionLevel != 0) {
			AppLogger.warn("Recurse deeper here, parent is " + parentId + ", new sub is " + subFolderId + ", remaining depth " + (recursionLevel - 1));
			syncRepositoryFolders(subFolderId, 0, 0, recursionLevel - 1, revision, false);
		} else {
			AppLogger.warn("Not going deeper here, parent is " + parentId + ", remaining depth " + recursionLevel);
		}
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.FOLDER_MODIFIED, null);
	}

	/**
	 * Starts a COMPARISON scan for "/" plus folderName and then resyncs folder id 0 as type 1 with
	 * depth 0. createDeviceFolder calls this when the chosen name already belongs to this device.
	 */
	@Override
	public void onStatus(String folderName) {
		CloudApplication inner = CloudApplication.getInstance();
		Intent comparisonIntent = new Intent(inner, ScanningService.class);
		comparisonIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.COMPARISON.ordinal());
		comparisonIntent.putExtra(CloudEventType.DEVICE_FOLDER_NAME.toString(), "/" + folderName);
		inner.startService(comparisonIntent);
		syncRepositoryFolders(0L, 1, 0, 0, 0L, false);
	}

    /**
     * Results of this kind are ignored.
     */
    @Override
    public void onResult(ContentException ex, String path) {
    }  

	/**
	 * Pure pass-through. onPhotosPageLoaded and onPageLoaded in this class post the success and
	 * failure events using the same page keys.
	 */
	public void searchFiles(String filename, String albumUid, String[] types, int start, final int amount, 
			long pageRev, ViewMode mode, boolean append, int comparatorSelection, int sorterSelection) {
		syncEngine.onPhotosLoaded(this, filename, albumUid, types, start, amount, 
				pageRev, mode, append, comparatorSelection, sorterSelection);
	}

    /**
     * The display mode is sent as its toString value; the failure event in onPageLoaded does not
     * include it.
     */
    @Override
    public void onPhotosPageLoaded(String filename, String[] types, final int start, final int amount, long pageRev, long totalAmount, ViewMode mode) {
		final Bundle data = new Bundle();
		data.putString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString(), filename);
		data.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), types);
		data.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), start);
		data.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), amount);
		data.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), pageRev);
    	data.putLong(CloudEventType.SEARCH_FILES_TOTAL_COUNT.toString(), totalAmount);
    	data.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), mode.toString());
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SEARCH_FILES_SUCCESSFUL, data);
    }
    
    /**
     * Mirrors the success Bundle and adds the error code, but has no display mode.
     */
    @Override
    public void onPageLoaded(ContentException ex, String filename, String[] types, final int start, final int amount, long pageRev, long totalAmount) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());		
		data.putString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString(), filename);
		data.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), types);
		data.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), start);
		data.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), amount);
		data.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), pageRev);	
    	data.putLong(CloudEventType.SEARCH_FILES_TOTAL_COUNT.toString(), totalAmount);    	
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SEARCH_FILES_FAILED, data);		
    }

	public void subscribe() {
		syncEngine.onSyncStarted(this);
	}

	/**
	 * Reports how many MIME types were updated; onException is the failure counterpart and sends
	 * only the error code.
	 */
	@Override
	public void onCode(int updatedCount) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.UPDATE_MIME_TYPES_COUNT_VALUE.toString(), updatedCount);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPDATE_MIME_TYPES_SUCCESSFUL, data);
	}
	
    @Override
    public void onException(ContentException ex) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());		
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPDATE_MIME_TYPES_FAILED, data);		
	}

	public void updateFileMetadata(HashMap fileDataHashMap, String albumListXml) {
		syncEngine.onMetadataLoaded(this, fileDataHashMap, albumListXml);
	}

	/**
	 * Requires filepaths to be an ArrayList, because of the cast. The busy counter is decremented
	 * before DELETE_SUCCESSFUL is posted, and a USAGE request then goes to the service queue.
	 * albumUid is stored under the DELETE_FILE_MIMETYPE key.
	 */
	public void onDeleteSucceeded(String email, List filepaths, String albumUid) {
		final CloudApplication inner = CloudApplication.getInstance();
		final Bundle data = new Bundle();
		data.putStringArrayList(CloudEventType.DELETE_FILE_PATHS.toString(), (ArrayList) filepaths);
		data.putString(CloudEventType.DELETE_FILE_REPOSITORY.toString(), email);
		data.putString(CloudEventType.DELETE_FILE_MIMETYPE.toString(), albumUid);
		BusyCounter.getInstance().decrement();
		inner.getUiQueue().postToUi(CloudEventType.DELETE_SUCCESSFUL, data);
		inner.getServiceQueue().postToService(CloudEventType.USAGE, null);		
	}

	/**
	 * Failure counterpart of onDeleteSucceeded. It also decrements the busy counter, and it logs
	 * the error, but it posts no USAGE request.
	 */
	@Override
	public void onListResult(ContentException ex, String email, List filepaths, String albumUid) {
		final CloudApplication inner = CloudApplication.getInstance();
		final Bundle data = new Bundle();
		data.putStringArrayList(CloudEventType.DELETE_FILE_PATHS.toString(), (ArrayList) filepaths);
		data.putString(CloudEventType.DELETE_FILE_REPOSITORY.toString(), email);
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
		BusyCounter.getInstance().decrement();
		AppLogger.error(ex);
		inner.getUiQueue().postToUi(CloudEventType.DELETE_FAILED, data);
	}
    
    /**
     * If uploadInfo or foldername is empty, the upload is reported as failed at once through
     * onFlagChanged with a null exception, foldername as the filename and uploadInfo as the
     * download id. Otherwise everything goes to the engine.
     */
    public void uploadFile(String filename, String foldername, String bucket, String dir, long size, boolean overwrite, String uploadInfo) {
		if (TextUtils.isEmpty(uploadInfo) || TextUtils.isEmpty(foldername)) {
			onFlagChanged(null, foldername, uploadInfo, overwrite);
		} else {
            syncEngine.onItemCreated(this, filename, uploadInfo, foldername, size, bucket, dir, overwrite);
		}
    }

	/**
	 * The arguments are passed through unchanged; queueDownload below does the same with its three
	 * arguments.
	 */
	public void downloadFile(String filename, String size, String cookie, String handler, com.a.a.a.g headers) {
		syncEngine.onAuthChanged(filename, size, cookie, handler, headers);
	}
	
	public void queueDownload(String filename, String contentId, com.a.a.a.g headers) {
		syncEngine.onAuthResult(filename, contentId, headers);
	}

	
	/**
	 * A finished transfer. DOWNLOAD_SUCCESSFUL is always posted; notifications depend on notify. A
	 * file in a tracked share batch has its progress notification cancelled and its URI collected.
	 * When the batch is complete, SHARE_SUCCESSFUL is posted in debug builds, or a share
	 * notification is shown otherwise, and the tracker is reset. Untracked files get a
	 * download-complete notification.
	 */
	@Override
	public void onToggled(String filename, String destinationFilename, final boolean notify) {
		final CloudApplication inner = CloudApplication.getInstance();
    	final Bundle data = new Bundle();
    	data.putString(CloudEventType.DOWNLOAD_ID.toString(), destinationFilename);
    	inner.getUiQueue().postToUi(CloudEventType.DOWNLOAD_SUCCESSFUL, data);
		DownloadTracker tracker = DownloadTracker.getInstance();
		DownloadNotifier notifier = new DownloadNotifier(inner);
		if (notify) {
			if (tracker.containsDownloadId(destinationFilename)) {
				notifier.cancelNotification(destinationFilename);
				tracker.addUri(Uri.fromFile(new File(filename)));
				if (tracker.isComplete()) {
					if (CloudApplication.isDebugEnabled()) {
						final Bundle successData = new Bundle();
						successData.putParcelableArrayList(CloudEventType.URIS.toString(), tracker.getUris());
						inner.getUiQueue().postToUi(CloudEventType.SHARE_SUCCESSFUL, successData);
					} else {
						notifier.showShareSuccessNotification(tracker.getUris());
					}					
					// Resetting only after the batch completes lets later files keep adding their
					// URIs to the same batch.
					tracker.reset();
				}
			} else {
				notifier.showDownloadComplete(new File(filename), destinationFilename);
			}
		}		
	}

	/**
	 * A failed transfer. A tracked share failure cancels and resets the whole batch and shows the
	 * share error even when notify is false. An untracked failure shows a notification only when
	 * notify is set.
	 */
	@Override
	public void onFlagChanged(ContentException ex, String filename, String destinationFilename, final boolean notify) {
		final CloudApplication inner = CloudApplication.getInstance();
    	final Bundle data = new Bundle();
    	data.putString(CloudEventType.DOWNLOAD_ID.toString(), destinationFilename);
    	// uploadFile reports a failure without an error object
    	if (ex != null) {
    		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
    	}
    	inner.getUiQueue().postToUi(CloudEventType.DOWNLOAD_FAILED, data);
		DownloadTracker tracker = DownloadTracker.getInstance();
		DownloadNotifier notifier = new DownloadNotifier(inner);
    	if (tracker.containsDownloadId(destinationFilename)) {
			notifier.cancelNotification(destinationFilename);
			tracker.reset();
    		notifier.showShareErrorNotification();
    	} else if (notify) {
			notifier.showDownloadFailed(new File(filename), destinationFilename);			
		}		
	}
	
	/**
	 * Progress is shown only when notify is set, and then part and total must be non-null because
	 * they are unboxed.
	 */
	@Override
	public void onRangeSet(String filename, String destinationFilename, Long total, Long part, final boolean notify) {
	    if (notify) {
    		final CloudApplication inner = CloudApplication.getInstance();
    		DownloadNotifier notifier = new DownloadNotifier(inner);
	    	notifier.showDownloadProgress(new File(filename), destinationFilename, part.longValue(), total.longValue());
		}
	}
	
	/**
	 * Looks up the device folder first by the stored device id and then, if that finds nothing, by
	 * the Android ID. It returns null when neither matches a top-level folder of the default
	 * repository.
	 */
	public String getDeviceFolderName() {
        final CloudApplication inner = CloudApplication.getInstance();
		final SettingsStore prefs = inner.getPreferences();
		final SQLiteDatabase db = inner.getSessionManager().getReadableDatabase();
		final String deviceId = prefs.getDeviceId();
		final String email = prefs.getDefaultRepositoryName();
		String currentFolderName = findFolderNameByPath(db, deviceId, email);
		if (TextUtils.isEmpty(currentFolderName)) {
    		//fall back to the Android ID
    		String androidId = Settings.Secure.getString(inner.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		if (!TextUtils.isEmpty(androidId)) {
    			currentFolderName = findFolderNameByPath(db, androidId, email);
    		}
    	}
		return currentFolderName;
	}
	
	/**
	 * Only the first matching row counts, and its name is returned only when its parent path is
	 * exactly "/"; any other parent gives null.
	 */
	protected String findFolderNameByPath(SQLiteDatabase db, final String deviceId, final String email) {
		Cursor c  = null;
		String currentFolderName = null;
		try {
			c = FolderDao.queryFoldersByDeviceId(db, deviceId, email); 
    		if (c != null) {
	    		if (c.moveToNext()) {
	    			String path = c.getString(ItemColumn.PARENT_PATH.ordinal());
	    			String name = c.getString(ItemColumn.NAME.ordinal());
	    			if (path.equals("/")) {
	    				currentFolderName = name;
	    			}
	    		}    			
    		}			
		} finally {
			CursorUtils.close(c);
		}
		return currentFolderName;
	}
		
	/**
	 * Count 0 uses the plain model name and returns early if a device folder already exists. If
	 * the name is taken by another device's folder, it retries with a suffix: MODEL, then "MODEL
	 * 1", then "MODEL 2". If the name is this device's own folder, onStatus starts a comparison;
	 * if the name is free, the engine is asked to create it.
	 */
	private void createDeviceFolder(final int count) {
		String realModel = Build.MODEL;
    	if (count == 0) {
    		if (getDeviceFolderName() != null) {
    			return;
    		}    		
    	} else {
    		realModel = realModel + ' ' + count;
    	}
    	final CloudApplication inner = CloudApplication.getInstance();
    	Cursor c = null;
    	final SQLiteDatabase db = inner.getSessionManager().getReadableDatabase();
    	try {
        	c = FolderDao.queryFolderByNameAndPath(db, 
        			CloudApplication.getInstance().getPreferences().getDefaultRepositoryName(), 
        			'/' + realModel);
        	// Ownership is decided by the row's DEVICE_ID against the stored device id only; the
        	// Android ID fallback of getDeviceFolderName is not consulted here.
        	if ((c != null) && c.moveToNext()) {
        	    //if this folder is device specific a rescan is needed
        	    String product = c.getString(ItemColumn.DEVICE_ID.ordinal());
        	    String identifier = inner.getPreferences().getDeviceId();
        	    if ((product != null) && product.equals(identifier)) {
        	        onStatus(realModel);
        	    } else {
        	        createDeviceFolder(count + 1);
        	    }
        	} else {
        		syncEngine.onShareResult(this, inner.getPreferences().getDefaultRepositoryName(), realModel);
        	}
    	} finally {
        	CursorUtils.close(c);
        }
	}
	
	/**
	 * Delegates to the network manager's cancelRequests with the folder name and flag.
	 */
	public void updateFlag(String foldername, final boolean value) {
		CloudApplication.getInstance().getNetworkManager().cancelRequests(foldername, value);
	}

	/**
	 * The playlist revision is raised and stored before the request, for example 4 becomes 5, so
	 * the engine receives the new value.
	 */
	public void createFolder(String repositoryName, String folderName) {
		SettingsStore prefs = CloudApplication.getInstance().getPreferences();
    	long revision = prefs.getPlaylistRevision();
    	revision = revision + 1;
    	prefs.setPlaylistRevision(revision);
    	syncEngine.onFolderCreated(this, repositoryName, revision, folderName);
	}

	/**
	 * Posts an empty Bundle; folderId is not passed on.
	 */
	@Override
	public void onIdChanged(long folderId) {
		final Bundle data = new Bundle();
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_RECEIVED, data);			
	}

	@Override
	public void onReset(ContentException ex) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_FAILED, data);	
	}

	@Override
	public void onPathChanged(String albumUid) {
		final Bundle data = new Bundle();
		data.putString(CloudEventType.PLAYLIST_UID.toString(), albumUid);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_METADATA_RECEIVED, data);	
	}
	
	/**
	 * Failure counterpart of onPathChanged, adding the error code to the playlist uid.
	 */
	@Override
	public void onLabelChanged(ContentException ex, String albumUid) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
		data.putString(CloudEventType.PLAYLIST_UID.toString(), albumUid);
		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_METADATA_FAILED, data);	
	}
	
	/**
	 * The playlist operations below only forward to the engine. The rename, add and remove calls
	 * differ only in the ChangeType they pass to onFileChanged.
	 */
	public void renameEntry(String albumUid, String albumLabel) {
		syncEngine.requestPlaylistContent(this, albumUid, albumLabel);
	}

	public void moveEntries(String albumUid, String oldAlbumUri, String newAlbumUri, List playlistUids) {
		syncEngine.onFilesListed(this, albumUid, oldAlbumUri, newAlbumUri, playlistUids);
	}
	
	public void copyEntries(String identifier, String albumUid, String albumLabel) {
		syncEngine.onFileMoved(this, identifier, albumUid, albumLabel);
	}

	public void renameFile(String contentId, String filename, String albumUid, String albumLabel) {
		// Rename passes null file parameters, while add and remove forward fileParams.
		syncEngine.onFileChanged(this, contentId, ChangeType.RENAME, filename, albumUid, albumLabel, null);
	}
	
	public void addFileToPlaylist(String contentId, String filename, String albumUid, String albumLabel, HashMap fileParams) {
		syncEngine.onFileChanged(this, contentId, ChangeType.ADD_FILE, filename, albumUid, albumLabel, fileParams);		
	}
	
	public void removeFileFromPlaylist(String contentId, String filename, String albumUid, String albumLabel, HashMap fileParams) {
		syncEngine.onFileChanged(this, contentId, ChangeType.REMOVE_FILE, filename, albumUid, albumLabel, fileParams);
    }
    
	public void updatePlaylistEntry(String oldAlbumUid, String albumUid, String oldModel, String model) {
		syncEngine.onFileCopied(this, oldAlbumUid, albumUid, oldModel, model);
	}

	/**
	 * The progress notification is shown before the request is handed off, and albumUid is passed
	 * twice.
	 */
	public void uploadLocalFile(String albumUid, String albumLabel, String albumUri) {
		new DownloadNotifier(CloudApplication.getInstance()).showPlaylistDownloadProgress(new File(albumUri), albumUid, albumLabel);
		syncEngine.onFileDeleted(this, albumUid, albumUid, albumUri);
	}

    public void registerRepositoryObserver() {
        syncEngine.onSyncFinished(this);
    }

    /**
     * The totals are written to preferences before USAGE_RETRIEVED_SUCCESSFUL is posted, so a
     * handler reading preferences on that event sees the new values.
     */
    @Override
    public void onRange(long totalAmount, long usedAmount) {
    	SettingsStore prefs = CloudApplication.getInstance().getPreferences();
        prefs.setUsageTotalAmountSpace(totalAmount);
        prefs.setUsageUsedSpace(usedAmount); 
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.USAGE_RETRIEVED_SUCCESSFUL, null);
    }

    @Override
    public void onDone(ContentException ex) {
    	final Bundle data = new Bundle();
    	data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.USAGE_RETRIEVED_FAIL, data);	
    }
    
    /**
     * Keeps requesting pages while the counter is below recursionAmount / recursionLevel + 1,
     * using integer division. With 45 items and 20 per page the limit is 3, so counters 1 and 2
     * ask for pages 2 and 3, and counter 3 starts the COMPARISON scan. An amount of 0 goes
     * straight to the scan.
     */
    @Override
	public void onProgressChanged(String username, String dirName, long id, int recursionPage, long revision, int recursionType,
			int recursionAmount, int recursionLevel) {
		if ((recursionAmount != 0) && (recursionType < ((recursionAmount / recursionLevel) + 1))) {
			syncEngine.onChunkUploaded(username, dirName, id, this, recursionPage, revision, recursionType + 1, recursionLevel);
		} else {
			CloudApplication inner = CloudApplication.getInstance();
			Intent comparisonIntent = new Intent(inner, ScanningService.class);
			comparisonIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.COMPARISON.ordinal());
			comparisonIntent.putExtra(CloudEventType.DEVICE_FOLDER_NAME.toString(), dirName);
			inner.startService(comparisonIntent);
		}
	}

	/**
	 * A listing failure still starts the COMPARISON scan, passing the error code as an extra.
	 */
	@Override
	public void onFailure(ContentException ex, String dirName) {
		CloudApplication inner = CloudApplication.getInstance();
		Intent comparisonIntent = new Intent(inner, ScanningService.class);
		comparisonIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.COMPARISON.ordinal());
		comparisonIntent.putExtra(CloudEventType.DEVICE_FOLDER_NAME.toString(), dirName);
		comparisonIntent.putExtra(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
		inner.startService(comparisonIntent);
	}

	@Override
	public void onRecordSaved(String fileName, String revision, Long size) {
	}
	
	/**
	 * Clears repositoryIds first. A non-empty list then installs the caller's own set, not a copy,
	 * so checkRecursion's removals change it. Each repository id, which must be a Long, is synced
	 * as type 1, page 2 with the Integer.MIN_VALUE marker. A null or empty list posts
	 * REPOSITORIES_SUCCESS with no Bundle.
	 */
	@Override
    public void onSelectionChanged(long revision, List repositories, Set repositoryIds) {
        synchronized (this) {
            this.repositoryIds = null;
        }
        if ((repositories != null) && (repositories.size() > 0)) {
            synchronized (this) {
                this.repositoryIds = repositoryIds;
            }
            AppLogger.debug("Found multiple repositories, digging deeper.");
            for (Iterator i = repositories.iterator(); i.hasNext();) {
                long id = ((Long) i.next()).longValue();
                syncRepositoryFolders(id, 1, 2, Integer.MIN_VALUE, revision, false);
            }
        } else {
            CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REPOSITORIES_SUCCESS, null);            
        }
    }

    @Override
    public void onSelectionError(ContentException ex, long revision) {
		final Bundle data = new Bundle();
		data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
		data.putLong(CloudEventType.SYNC_REPOSITORIES_REVISION.toString(), revision);	
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REPOSITORIES_FAILED, data);
    }

    /**
     * Playlist creation failed; the error code and the requested playlist name are posted.
     */
    @Override
    public void onRemoved(ContentException ex, String playlistName) {
    	final Bundle data = new Bundle();
    	data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
    	data.putString(CloudEventType.PLAYLIST_NAME.toString(), playlistName);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_CREATION_FAILED, data);
    }

	/**
	 * The created definition is sent as a Serializable extra.
	 */
	@Override
    public void onRequest(PlayListDefinition definition) {
    	final Bundle data = new Bundle();
    	data.putSerializable(CloudEventType.PLAYLIST_DEFINITION.toString(), definition);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_CREATION_SUCCEEDED, data);	  	
    }

    public void onPlaylistDeleted(String uid) {
    	final Bundle data = new Bundle();
    	data.putString(CloudEventType.PLAYLIST_UID.toString(), uid);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_DELETE_SUCCEEDED, data);        	
    }

	/**
	 * Posts PLAYLIST_DELETE_FAILED with the error code and uid. onDeleted below posts
	 * PLAYLIST_UPDATE_SUCCEEDED and onUpdated posts PLAYLIST_UPDATE_FAILED.
	 */
	@Override
	public void onRenamed(ContentException ex, String uid) {
		final Bundle data = new Bundle();
    	data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
    	data.putString(CloudEventType.PLAYLIST_UID.toString(), uid);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_DELETE_FAILED, data);		
	}

	@Override
	public void onDeleted(String uid) {
		final Bundle data = new Bundle();
    	data.putString(CloudEventType.PLAYLIST_UID.toString(), uid);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_UPDATE_SUCCEEDED, data);		
	}

	@Override
	public void onUpdated(ContentException ex, String uid) {
		final Bundle data = new Bundle();
    	data.putInt(CloudEventType.CONTENT_ERROR_CODE.toString(), ex.getCode());
    	data.putString(CloudEventType.PLAYLIST_UID.toString(), uid);
    	CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.PLAYLIST_UPDATE_FAILED, data);		
	}

	/**
	 * Same onFileChanged route as the playlist edits, with ChangeType.UPDATE_FILE and no playlist
	 * fields.
	 */
	public void updateFile(String contentId, String filename) {
		syncEngine.onFileChanged(this, contentId, ChangeType.UPDATE_FILE, filename, null, null, null);
	}

	/**
	 * Looks up the playlist by uid and, if found, shows a success notification with the path
	 * shortened to the parent directory and file name, for example "/storage/Music/list.m3u"
	 * becomes "Music/list.m3u". The cursor is closed and the uid is removed from the registry
	 * whether or not a row was found.
	 */
	@Override
	public void onFileReady(File file, String uid) {
		AppLogger.warn("ContentEngine: Playlist download success : " + file);
		final Cursor c = PlaylistTable.queryByUid(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), uid);
		if ((c !=  null) && c.moveToFirst()) {
			PlayListDefinition item = PlaylistTable.fromCursor(c);			
			new DownloadNotifier(CloudApplication.getInstance()).showAlbumPlaylistSuccess(item, new File(file.getParentFile().getName(), file.getName()).getPath());
		}
		CursorUtils.close(c);
    	DownloadRegistry.getInstance().removePlaylistUid(uid);
	}

	/**
	 * Error counterpart of onFileReady. The registry entry for uid is removed even when no
	 * playlist row exists.
	 */
	@Override
	public void onNameSet(ContentException ex, String filename, String uid) {
		AppLogger.warn("ContentEngine: Playlist download fail for file: " + filename);
		final Cursor c = PlaylistTable.queryByUid(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), uid);
		if ((c !=  null) && c.moveToFirst()) {
			PlayListDefinition item = PlaylistTable.fromCursor(c);
			new DownloadNotifier(CloudApplication.getInstance()).showAlbumPlaylistError(item);
		}
		CursorUtils.close(c);
    	DownloadRegistry.getInstance().removePlaylistUid(uid);		
	}
	
}
