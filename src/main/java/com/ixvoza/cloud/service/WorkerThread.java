/*
 * Runs queued service messages one at a time on a background thread. Each Message's what selects a
 * CloudEventType, and its Bundle obj supplies the arguments for calls into IdentityEngine,
 * ContentEngine, DownloadEngine, UploadService and the application's managers. CloudService adds
 * messages through enqueue and then starts the thread. run takes them in arrival order and
 * releases the queue lock while each one is handled, so more can be added meanwhile. When run
 * finds the queue empty, it marks the worker finished under that lock and stops the service, so
 * enqueue refuses further messages and CloudService must create a new worker.
 */
package com.ixvoza.cloud.service;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.service.content.ContentEngine;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.content.upload.UploadAction;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.service.download.DownloadEngine;
import com.ixvoza.cloud.service.auth.AccountStatus;
import com.ixvoza.cloud.service.auth.IdentityEngine;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkerThread extends Thread {
    /**
     * Set true only inside the messageQueue lock when run finds the queue empty, and never
     * cleared, so each instance serves one run of messages.
     */
    private volatile boolean finished;
    /**
     * Raw list of android.os.Message used as a FIFO: enqueue appends and run removes index 0. Its
     * own monitor guards both the list and the finished flag.
     */
    private final List messageQueue = new ArrayList();
    /**
     * Held only so run can call stopSelf once the queue has drained.
     */
    private CloudService service;

    /**
     * The worker starts unfinished. CloudService enqueues the first message before start();
     * otherwise run could find the queue empty, finish at once and stop the service.
     */
    protected WorkerThread(SettingsStore appSessionManager, UiQueue cloudConfig, CloudService service) {
        this.finished = false;
        this.service = service;
    }

    /**
     * May be called while run() is active, in which case the message is handled on a later pass of
     * the loop. Returns false, queuing nothing, once the worker has finished.
     */
    protected final boolean enqueue(Message message) {
        // Holding the same lock that run uses for its empty check means a message is either queued
        // before run decides to stop, and is then processed, or refused with false so the caller
        // starts another worker. No message can be added to a queue that nobody will drain.
        synchronized (messageQueue) {
            if (finished) {
                return false;
            }
            // fromOrdinal here only feeds the log line; run decodes the event again.
            AppLogger.verbose("WorkerThread.add() Message type[" + CloudEventType.fromOrdinal(message.what) + "]");
            messageQueue.add(message);
            return true;
        }
    }

    @Override
    public final void run() {
        // Names the thread so log output and thread dumps show it as WorkerThread.
        this.setName("WorkerThread");
        // Declared outside the loop so the catch block can name the event that failed.
        CloudEventType eventType = null;
        Bundle bundle;
        while (true) {
            // Cleared on each pass so a message without a Bundle cannot reuse the previous
            // message's arguments.
            bundle = null;
            synchronized (messageQueue) {
                // The empty check and finished are set under the same lock as enqueue.
                if (messageQueue.isEmpty()) {
                    // From here on, enqueue returns false, and a message arriving after this goes
                    // to a new WorkerThread that CloudService creates.
                    this.finished = true;
                    break;
                }
                // Taking from the front keeps arrival order, so UPLOAD followed by SUSPEND_UPLOADS
                // runs in that order.
                Message message = (Message) this.messageQueue.remove(0); // Remove the first message and use it.
                AppLogger.verbose("WorkerThread.run() " + CloudEventType.fromOrdinal(message.what) + "]");

                eventType = CloudEventType.fromOrdinal(message.what);

                // Only an obj whose class is exactly Bundle is used. Any other obj, or none,
                // leaves bundle null, and a case that reads it then throws NullPointerException,
                // which the catch below logs.
                if (message.obj != null && message.obj.getClass() == Bundle.class) {
                    bundle = (Bundle) message.obj;
                }
            }

            // The lock was released above, so the calls below may take long without blocking
            // enqueue. The engines are looked up again for every message.
            CloudApplication application = CloudApplication.getInstance();
            IdentityEngine identityEngine = application.getCloudSync();
            ContentEngine contentEngine = application.getContentManager();

            // A RuntimeException from any case is logged and the loop moves on to the next
            // message, so one bad message does not end the worker.
            try {
            // Event types with no case here are dequeued and dropped without any action.
            switch (eventType) {
                // ----------------------------------------------------------------
                // Services for DOWNLOADS.
                // ----------------------------------------------------------------
                case DOWNLOAD: {
                    // FILE_IDS must hold a serializable List, or the cast throws and the message
                    // is only logged. A missing playlist flag reads as false.
                    List fileIds = (List) bundle.getSerializable(CloudEventType.FILE_IDS.toString());
                    boolean isFileFromPlayList = bundle.getBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST");
                    // A fresh DownloadEngine serves each message. Its second argument is false
                    // here and true in SHARE, which is the only difference between the two cases.
                    new DownloadEngine(CloudApplication.getInstance(), false, isFileFromPlayList).downloadFiles(fileIds);
                    break;
                }

                case SHARE: {
                    List fileIds = (List) bundle.getSerializable(CloudEventType.FILE_IDS.toString());
                    boolean isFileFromPlayList = bundle.getBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST");
                    new DownloadEngine(CloudApplication.getInstance(), true, isFileFromPlayList).downloadFiles(fileIds);
                    break;
                }

                case DOWNLOAD_INDIVIDUAL: {
                    // FILE must hold a serialized BridatoFile, and an absent open flag reads as
                    // false.
                    BridatoFile file = (BridatoFile) bundle.getSerializable(CloudEventType.FILE
                            .toString());
                    boolean openFile = bundle.getBoolean(CloudEventType.OPEN_FILE_FLAG.toString());

                    boolean isFileFromPlayList = bundle.getBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST");
                    new DownloadEngine(CloudApplication.getInstance(), false, isFileFromPlayList).downloadItem(file, openFile);
                    break;
                }

                case SHARE_INDIVIDUAL: {
                    BridatoFile file = (BridatoFile) bundle.getSerializable(CloudEventType.FILE
                            .toString());
                    boolean isFileFromPlayList = bundle.getBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST");
                    // Unlike DOWNLOAD_INDIVIDUAL, this case reads no open flag and always passes
                    // false to downloadItem.
                    new DownloadEngine(CloudApplication.getInstance(), true, isFileFromPlayList).downloadItem(file, false);
                    break;
                }

                case DOWNLOAD_ALBUM: {
                    // A missing ALBUM_ID reads as 0 and is passed on as the album id; both
                    // DownloadEngine flags are false.
                    long album = bundle.getLong(CloudEventType.ALBUM_ID
                            .toString());
                    new DownloadEngine(CloudApplication.getInstance(), false, false).downloadCollection(album);
                    break;
                }

                // ----------------------------------------------------------------
                // Services for LOGIN.
                // ----------------------------------------------------------------

                case REFRESH_SESSION:
                    // This case reads no Bundle, like USAGE, GET_DEVICE_FOLDER, UPDATE_MIME_TYPES,
                    // GET_TARIFF_OPTIONS, TARIFF_DEPROVISION_COMPLETE, RESUME_UPLOADS and
                    // SUSPEND_UPLOADS, so it works for messages sent without one.
                    identityEngine.refreshLoginIfNeeded();
                    break;

                case REGISTER: {

                    // The account state travels as an ordinal. A missing key reads as 0 and picks
                    // the first AccountStatus. An index past the end throws
                    // ArrayIndexOutOfBoundsException, which is logged. Reordering AccountStatus
                    // changes what the senders' numbers mean.
                    int stateInt = bundle.getInt(CloudEventType.DISCOVERY_STATE.toString());
                    AccountStatus state = AccountStatus.values()[stateInt];
                    String msisdn = bundle.getString(CloudEventType.USER_ID.toString());
                    String password = bundle.getString(CloudEventType.PASSWORD.toString());
                    String email = bundle.getString(CloudEventType.EMAIL.toString());
                    String token = bundle.getString(CloudEventType.DISCOVERY_TOKEN.toString());
                    String pin = bundle.getString(CloudEventType.PIN.toString());
                    // Any of the five strings is null when its key is absent, and each is passed
                    // on as read.
                    identityEngine.registerFromState(state, msisdn, password, email, token, pin);
                }
                break;

                case LOGIN: {
                    String sso = bundle.getString(CloudEventType.SSO_TOKEN.toString());
                    // A non-empty SSO token wins. A null or empty one falls back to discovery with
                    // USER_ID and PASSWORD, e.g. SSO_TOKEN "" with a user id set takes the
                    // discovery path.
                    if (!TextUtils.isEmpty(sso)) {
                        identityEngine.requestToken(sso);
                    } else {
                        String msisdn = bundle.getString(CloudEventType.USER_ID.toString());
                        String password = bundle.getString(CloudEventType.PASSWORD.toString());
                        identityEngine.startDiscovery(msisdn, password);
                    }
                }
                break;

                case SEND_PIN:
                    // The number is read from SEND_PIN_MSISDN, not USER_ID.
                    identityEngine.sendPin(bundle.getString(CloudEventType.SEND_PIN_MSISDN.toString()));
                    break;

                case SET_EMAIL: {
                    String newEmail = bundle.getString(CloudEventType.EMAIL.toString());
                    String crId = bundle.getString(CloudEventType.CR_ID.toString());
                    // The values are read as email, then id, but passed as crId first, then
                    // newEmail.
                    identityEngine.sendPassword(crId, newEmail);
                }
                break;

                case RESET_PASSWORD: {
                    String user = bundle.getString(CloudEventType.USER_ID.toString());
                    String crId = bundle.getString(CloudEventType.CR_ID.toString());
                    // The PIN key carries the new password value handed to registerOpco.
                    String newPass = bundle.getString(CloudEventType.PIN.toString());
                    identityEngine.registerOpco(user, crId, newPass);
                }
                break;

                case DISCOVER: {
                    String msisdn = bundle.getString(CloudEventType.DISCOVER_MSISDN.toString());
                    // Presence of DISCOVER_MSISDN chooses the call: when the key is absent,
                    // refreshSession runs, and any string, even an empty one, goes to
                    // discoverByMsisdn.
                    if (msisdn == null) {
                        identityEngine.refreshSession();
                    } else {
                        identityEngine.discoverByMsisdn(msisdn);
                    }
                }
                break;

                // ----------------------------------------------------------------
                // Services for ACCOUNT.
                // ----------------------------------------------------------------

                case USAGE:
                    // Only registers a repository observer on the content manager.
                    application.getContentManager().registerRepositoryObserver();
                    break;

                // ----------------------------------------------------------------
                // Services for CONTENT.
                // ----------------------------------------------------------------

                case PLAYLIST_DEFINITIONS_LIST: {
                    // NETWORK_REQUEST_ID is passed first here, as in the other playlist cases and
                    // SEARCH_FILES, but not in the sync cases or PLAYLIST_DOWNLOAD.
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistMimeType = bundle.getString(CloudEventType.PLAYLIST_MIME_TYPE.toString());
                    contentEngine.createFolder(requestId, playlistMimeType);
                }
                break;

                case PLAYLIST_METADATA: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistpathId = bundle.getString(CloudEventType.PLAYLIST_UID
                            .toString());
                    contentEngine.renameEntry(requestId, playlistpathId);
                }
                break;

                case SYNC_REPOSITORIES: {
                    long oldRepoRevision = bundle.getLong(CloudEventType.SYNC_REPOSITORIES_REVISION
                            .toString());
                    // A missing revision reads as 0 and is passed on to stopSync.
                    contentEngine.stopSync(oldRepoRevision);
                }
                break;

                case SYNC_FOLDER: {
                    // Keys are read in one order but passed as folderId, page, perPageCount,
                    // nodeDepth, lastFolderRevision, useEtags. Missing numbers read as 0 and a
                    // missing etag flag as false.
                    long folderId = bundle.getLong(CloudEventType.SYNC_FOLDER_PATH_ID
                            .toString());
                    int nodeDepth = bundle.getInt(CloudEventType.SYNC_FOLDER_DEPTH.toString());
                    long lastFolderRevision = bundle.getLong(CloudEventType.SYNC_FOLDER_REVISION
                            .toString());
                    int page = bundle.getInt(CloudEventType.SYNC_FOLDER_PAGE
                            .toString());
                    int perPageCount = bundle.getInt(CloudEventType.SYNC_FOLDER_PER_PAGE_COUNT
                            .toString());
                    boolean useEtags = bundle.getBoolean(CloudEventType.SYNC_FOLDER_USE_ETAG
                            .toString());
                    contentEngine.syncRepositoryFolders(folderId, page, perPageCount, nodeDepth, lastFolderRevision, useEtags);
                }
                break;

                // ----------------------------------------------------------------
                // Services for PLAYLIST.
                // ----------------------------------------------------------------

                case PLAYLIST_CREATION: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistName = bundle.getString(CloudEventType.PLAYLIST_NAME.toString());
                    String playlistType = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    // PLAYLIST_FILES_PATHS is a string list here but a HashMap in
                    // PLAYLIST_ADD_FILES and PLAYLIST_REMOVE_FILES, so senders must store the type
                    // that each case expects.
                    ArrayList filePaths = bundle.getStringArrayList(CloudEventType.PLAYLIST_FILES_PATHS.toString());
                    contentEngine.moveEntries(requestId, playlistName, playlistType, filePaths);
                }
                break;

                case PLAYLIST_DELETE: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistUid = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String type = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    contentEngine.copyEntries(requestId, playlistUid, type);
                }
                break;

                case PLAYLIST_ADD_FILES: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistId = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String playlistName = bundle.getString(CloudEventType.PLAYLIST_NAME.toString());
                    String type = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    // A value that is not a HashMap throws ClassCastException, which the catch
                    // below logs; a missing key passes null.
                    HashMap playlistFilesPaths = (HashMap) bundle.getSerializable(CloudEventType.PLAYLIST_FILES_PATHS
                            .toString());
                    contentEngine.addFileToPlaylist(requestId, playlistId, playlistName, type, playlistFilesPaths);
                }
                break;

                case PLAYLIST_REMOVE_FILES: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistId = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String playlistName = bundle.getString(CloudEventType.PLAYLIST_NAME.toString());
                    String type = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    HashMap playlistFilesPaths = (HashMap) bundle.getSerializable(CloudEventType.PLAYLIST_FILES_PATHS
                            .toString());
                    contentEngine.removeFileFromPlaylist(requestId, playlistId, playlistName, type, playlistFilesPaths);
                }
                break;

                case PLAYLIST_RENAME: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistId = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String playlistName = bundle.getString(CloudEventType.PLAYLIST_NAME.toString());
                    String type = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    contentEngine.renameFile(requestId, playlistId, playlistName, type);
                }
                break;

                case PLAYLIST_REORDER: {
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    String playlistId = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String fromPathId = bundle.getString(CloudEventType.PLAYLIST_FROM_PATHID.toString());
                    String toPathId = bundle.getString(CloudEventType.PLAYLIST_TO_PATHID.toString());
                    contentEngine.updatePlaylistEntry(requestId, playlistId, fromPathId, toPathId);
                }
                break;

                case PLAYLIST_DOWNLOAD: {
                    String playlistId = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    String playlistName = bundle.getString(CloudEventType.PLAYLIST_NAME.toString());
                    String type = bundle.getString(CloudEventType.PLAYLIST_TYPE.toString());
                    // Unlike the other playlist cases, this one reads no request id, and both
                    // DownloadEngine flags are false.
                    new DownloadEngine(CloudApplication.getInstance(), false, false).downloadPlaylist(playlistId, playlistName, type);
                }
                break;

                // ----------------------------------------------------------------
                // Services for UPLOADS.
                // ----------------------------------------------------------------

                case UPLOAD: {
                    // UPLOAD_MANUAL is read into isStartInternal and sent on to UploadService
                    // under the same key.
                    List filesPathToUpload = bundle.getStringArrayList(CloudEventType.UPLOAD_FILE_PATH.toString());
                    boolean isStartInternal = bundle.getBoolean(CloudEventType.UPLOAD_MANUAL.toString());

                    SQLiteDatabase writableDatabase = application.getSessionManager().getWritableDatabase();
                    // The status update runs before the null or empty check below, so it receives
                    // the list as read, null included. New upload rows are inserted only for a
                    // non-empty list.
                    BackupListDao.updateStatusByPaths(writableDatabase, filesPathToUpload, UploadState.PENDING_UPLOAD);

                    if (filesPathToUpload != null && !filesPathToUpload.isEmpty()) {
                        FileUploadTable.bulkInsert(writableDatabase, filesPathToUpload, isStartInternal);
                    }

                    // UploadService is started even when no paths were given, after the database
                    // writes above have returned.
                    Intent uploadIntent = new Intent(application, UploadService.class);
                    uploadIntent.putExtra(CloudEventType.UPLOAD_MANUAL.toString(), isStartInternal);
                    // The job travels as an UploadAction ordinal under "ServiceJob", so the order
                    // of UploadAction's constants is part of this message format.
                    uploadIntent.putExtra("ServiceJob", UploadAction.UPLOAD_FILES.ordinal());
                    application.startService(uploadIntent);

                }
                break;

                case CANCEL_UPLOADS: {
                    Intent uploadIntent = new Intent(application, UploadService.class);
                    // With no Bundle, or no KEY_CANCEL_AND_IGNORE in it, the flag defaults to
                    // true; only an explicit false sends false.
                    boolean cancalAndIgnore = bundle == null ? true : bundle.getBoolean("KEY_CANCEL_AND_IGNORE", true);
                    uploadIntent.putExtra("ServiceJob", UploadAction.CANCEL_UPLOADS.ordinal());
                    uploadIntent.putExtra("KEY_CANCEL_AND_IGNORE", cancalAndIgnore);
                    application.startService(uploadIntent);
                }
                break;

                case RESUME_UPLOADS: {
                    // While automatic backup is paused, the resume request is dropped and no
                    // intent is sent.
                    if (!CloudApplication.getInstance().getPreferences().isAutomaticBackupPaused()) {
                        Intent uploadIntent = new Intent(application, UploadService.class);
                        uploadIntent.putExtra("ServiceJob", UploadAction.RESUME_UPLOADS.ordinal());
                        application.startService(uploadIntent);
                    }
                }
                break;

                case SUSPEND_UPLOADS: {
                    Intent uploadIntent = new Intent(application, UploadService.class);
                    // SUSPEND_UPLOADS maps to the PAUSE_UPLOADS action.
                    uploadIntent.putExtra("ServiceJob", UploadAction.PAUSE_UPLOADS.ordinal());
                    application.startService(uploadIntent);
                }
                break;

                // ----------------------------------------------------------------
                // Services for DELETE.
                // ----------------------------------------------------------------

                case DELETE_FILES: {
                    HashMap filesPathsToDelete = (HashMap) bundle.getSerializable(CloudEventType.DELETE_FILE_PATHS.toString());
                    String fileMimeType = bundle.getString(CloudEventType.DELETE_FILE_MIMETYPE.toString());
                    // DELETE_FILE_PATHS must hold a HashMap; it goes with the MIME type to
                    // updateFileMetadata.
                    application.getContentManager().updateFileMetadata(filesPathsToDelete, fileMimeType);
                }
                break;

                // ----------------------------------------------------------------
                // Services for GET_METADATA.
                // ----------------------------------------------------------------

                case GET_DEVICE_FOLDER:
                    contentEngine.syncDeviceFolder();
                    break;

                // ----------------------------------------------------------------
                // Services for SEARCH.
                // ----------------------------------------------------------------

                case SEARCH_FILES: {
                    // Both keys must be present, since getInt would otherwise read 0 silently. The
                    // RuntimeException thrown here is caught below, so the search is skipped and
                    // only logged.
                    if (!bundle.containsKey(CloudEventType.SEARCH_FILES_COUNT.toString())
                            || !bundle.containsKey(CloudEventType.SEARCH_FILES_PAGE.toString())) {
                        throw new RuntimeException("Programming error: searchFilesByMimeType failed, bundle incomplete.");
                    }
                    String[] mimeTypes = bundle.getStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString());
                    String queryString = bundle.getString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString());
                    int page = bundle.getInt(CloudEventType.SEARCH_FILES_PAGE.toString());
                    int numberOfElementsPerPage = bundle.getInt(CloudEventType.SEARCH_FILES_COUNT
                            .toString());
                    long recentSearchRevision = bundle.getLong(CloudEventType.SEARCH_FILES_PAGE_REVISION
                            .toString());
                    String requestId = bundle.getString(CloudEventType.NETWORK_REQUEST_ID.toString());
                    // The flag is inverted: purge is true unless
                    // SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST is present and true.
                    boolean purgeAfterRequest = !bundle.getBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST
                            .toString(), false);
                    AppLogger.debug("purgeAfterRequest " + purgeAfterRequest);
                    // An absent month or year reads as -1 rather than 0.
                    int month = bundle.getInt(CloudEventType.SEARCH_FILES_PAGE_MONTH.toString(), -1);
                    int year = bundle.getInt(CloudEventType.SEARCH_FILES_PAGE_YEAR.toString(), -1);
                    ViewMode currentDisplayMode = null;
                    String currentDisplayModeString = bundle.getString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString());
                    // No display mode leaves null. A name that matches no ViewMode constant makes
                    // valueOf throw IllegalArgumentException, which is logged below, and the
                    // search is not sent.
                    if (currentDisplayModeString != null)
                        currentDisplayMode = ViewMode.valueOf(currentDisplayModeString);
                    contentEngine.searchFiles(requestId, queryString, mimeTypes, page,
                            numberOfElementsPerPage, recentSearchRevision, currentDisplayMode,
                            purgeAfterRequest, month, year);
                }
                break;

                // ----------------------------------------------------------------
                // Services for MIME_TYPES.
                // ----------------------------------------------------------------

                case UPDATE_MIME_TYPES:
                    contentEngine.subscribe();
                    break;

                // ----------------------------------------------------------------
                // Services for CONFIG.
                // ----------------------------------------------------------------

                case UPDATE_CONFIG: {
                    // The stored MCC/MNC is flushed (a retry from the base step) only when the
                    // bundle carries UPDATE_CONFIG_FLUSH as true.
                    boolean isRetry = false;
                    // This case accepts a missing Bundle, which gives isRetry false.
                    if (bundle != null) {
                        isRetry = bundle.getBoolean(CloudEventType.UPDATE_CONFIG_FLUSH.toString(), false);
                    }
                    application.getAccountManager().restartConfigUpdate(isRetry);
                }
                break;

                // ----------------------------------------------------------------
                // Services for TARIFF.
                // ----------------------------------------------------------------

                case GET_TARIFF_OPTIONS:
                    application.getRepository().fetchTariffOptions();
                    break;

                case UPGRADE_TARIFF: {
                    // TARIFF_OPTION must hold a serialized TariffOption; a missing key passes null
                    // to upgradeTariff.
                    TariffOption tariff = (TariffOption) bundle.getSerializable(CloudEventType.TARIFF_OPTION.toString());
                    application.getRepository().upgradeTariff(tariff);
                }
                break;

                case SET_INITIAL_TARIFF: {
                    TariffOption tariff = (TariffOption) bundle.getSerializable(CloudEventType.TARIFF_OPTION.toString());
                    // Same payload rule as UPGRADE_TARIFF, but the option goes to
                    // setInitialTariff.
                    application.getRepository().setInitialTariff(tariff);
                }
                break;

                case TARIFF_DEPROVISION_COMPLETE:
                    application.getRepository().deprovision();
                    break;
            }
            } catch (RuntimeException e) {
                // Logs the event name and the exception. The message is not retried, and the loop
                // continues with the next one.
                AppLogger.error("WorkerThread.run() " + eventType + " failed", e);
            }
        }

        // Queue drained, and finished already set under the queue's lock: stop the service. Because
        // finished is true, a later message makes CloudService start a new worker.
        service.stopSelf();
    }
}
