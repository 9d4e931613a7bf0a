/*
 * Keeps a database list of media files in step with external storage by putting a file-system
 * observer on every directory under the configured folders. onStartCommand loads the media config
 * (ignore pattern, four extension sets, folder list), stops old watchers and calls watchPath for
 * each storage root joined with each folder. watchPath recurses into subdirectories and registers
 * one FileEventObserver per directory. Those observers feed the onFile and onFolder callbacks,
 * which update BackupListDao through the shared database field, and onFileChanged can also post a
 * delayed message to the handler.
 */
package com.ixvoza.cloud.utils;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.MediaScanner;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.application.filesystem.StoragePaths;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class FileSystemObserverService extends Service {

    /**
     * The extension sets start empty and are replaced from the config in onStartCommand, so until
     * then classifyFile matches nothing. Lookups use a lower-cased ending that keeps its dot, such
     * as ".jpg".
     */
    public Set primaryExtensions = new HashSet();

    public Set conditionalExtensions = new HashSet();

    public Set secondaryExtensions = new HashSet();

    public Set excludedExtensions = new HashSet();

    /**
     * Holds every observer started by watchPath so that stopAllWatchers can stop them all.
     */
    private final HashSet observers = new HashSet();

    private final IBinder binder = new LocalBinder(this);

    private SQLiteDatabase database;

    /**
     * A regular expression from the config. When it is null or empty, nothing is ignored.
     */
    private String ignorePattern;

    /**
     * Created in onStartCommand and cleared in cancelPendingEvents. onFileChanged posts scan
     * messages only while it is non-null.
     */
    private Handler handler;

    public void watchPath(String path, boolean populateToDb) {
        // A matching directory is skipped together with its whole subtree, because the recursion
        // below never runs for it.
        if (!TextUtils.isEmpty(ignorePattern) && path.matches(ignorePattern)) {
            AppLogger.debug("Ignore path: " + path);
        } else {
            // The callbacks build file paths as path + fileName. Without the slash, "/a/b" and
            // "c.jpg" would join to "/a/bc.jpg".
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            File file = new File(path);
            if (file.exists()) {
                AppLogger.debug("FileSystemObserverService: Watching path: " + path);
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        int count = children.length;

                        for (int index = 0; index < count; ++index) {
                            File f = children[index];
                            if (f != null) {
                                if (f.isDirectory()) {
                                    this.watchPath(f.getAbsolutePath(), populateToDb);
                                } else if (populateToDb && (TextUtils.isEmpty(ignorePattern) || !f.getPath().matches(ignorePattern))) {
                                    BackupListDao.updatePath(database, f.getPath(), f.getName(), f.length());
                                }
                            }
                        }
                    }
                }

                // The directory's own observer starts after all its subdirectories have been
                // walked.
                FileEventObserver fileObserver = new FileEventObserver(this, path, path);
                fileObserver.startWatching();
                this.observers.add(fileObserver);
            }
        }
    }

    /**
     * Returns the media type (0 to 3) for the file ending, or -1 if the ending is not handled.
     */
    private int classifyFile(String fileName, String parentFolder) {
        // The order of checks sets precedence: primary wins, then excluded. An ending in both the
        // excluded and secondary sets therefore yields 3. Conditional and secondary endings also
        // need MediaScanner to accept the file.
        int fileType = -1;
        int posOfDot = fileName != null ? fileName.lastIndexOf('.') : -1;
        if (posOfDot != -1) {
            // For example, "IMG.JPG " gives ".jpg": the last dot is kept, and the ending is
            // lower-cased and trimmed.
            String fileEnding = fileName.substring(posOfDot).toLowerCase(Locale.ENGLISH).trim();
            if (this.primaryExtensions.contains(fileEnding)) {
                fileType = 0;
            } else if (this.excludedExtensions.contains(fileEnding)) {
                fileType = 3;
            } else if (this.conditionalExtensions.contains(fileEnding) &&
                    MediaScanner.isMediaFileOfType(1, fileEnding, fileName, parentFolder)) {
                fileType = 1;
            } else if (this.secondaryExtensions.contains(fileEnding) &&
                    MediaScanner.isMediaFileOfType(2, fileEnding, fileName, parentFolder)) {
                fileType = 2;
            }
        }

        return fileType;
    }

    public void onFileChanged(String path, int event, String fileName) {
        File file = new File(path + fileName);
        String absFilePath = file.getAbsolutePath();
        // Here only the bare file name is tested against the ignore pattern, not the full path.
        if (!TextUtils.isEmpty(ignorePattern) && fileName.matches(ignorePattern)) {
            AppLogger.debug("FileObserverService (file create/modify/move to) Ignored. " + file.getAbsolutePath());
        } else {
            int fileType = this.classifyFile(fileName, path);
            if (fileType == -1) {
                AppLogger.debug("FileObserverService (file create/modify/move to) Not valid file ending. " + file.getAbsolutePath());
            } else {
                long mediaId = -1L;
                // Only types 0 and 2 are looked up in the media store. The lookup is retried up to
                // 10 times, 100 ms apart (about one second), while it returns -1. If it is never
                // found, and for types 1 and 3, mediaId stays -1.
                if (fileType == 0 || fileType == 2) {
                    for (int i = 0; i < 10; ++i) {
                        mediaId = MediaScanner.getMediaIdByPath(fileType, absFilePath);
                        if (mediaId != -1L) {
                            break;
                        }

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            AppLogger.error("Interrupted while handling file change event", e);
                        }
                    }
                }

                AppLogger.debug("FileObserverService (file create/modify/move to) [" + absFilePath + "], event: " + event);

                // Removing the key from both the memory and disk caches keeps a changed file from
                // showing its old thumbnail.
                String key = ThumbnailLoader.localThumbnailUri(mediaId, fileType);
                ImageLoader imageLoader = ImageLoader.getInstance();
                MemoryCacheUtil.removeFromCache(key, imageLoader.getMemoryCache());
                DiscCacheUtil.removeFromCache(key, imageLoader.getDiscCache());
                SettingsStore settings = CloudApplication.getInstance().getPreferences();
                // Files modified after the stored skip timestamp become NOT_CHECKED, and all
                // others become IGNORED. For example, with a skip time of 1000, a lastModified of
                // 1500 gives NOT_CHECKED, while 1000 gives IGNORED. The ordinal is what gets
                // stored.
                UploadState insertionState = file.lastModified() > settings.getBackupSelectionSkippedTimestamp() ? UploadState.NOT_CHECKED : UploadState.IGNORED;
                BackupListDao.getOrInsertFile(database, fileName, file.length(), fileType, absFilePath, file.lastModified(), mediaId, insertionState.ordinal());

                if (handler != null) {
                    // No delayed scan for CREATE (0x100) events
                    if ((event & 256) == 0) {
                        // Pending -20 messages are removed first, so a burst of events produces
                        // one message, sent 5000 ms after the last event. Events at 0 s and 3 s
                        // yield one message at 8 s.
                        handler.removeMessages(-20);
                        handler.sendEmptyMessageDelayed(-20, 5000L);
                    }
                }
            }
        }

    }

    public void onFileDeleted(String path, int event, String fileName) {
        File file = new File(path + fileName);
        String absFilePath = file.getAbsolutePath();
        // Unlike onFileChanged, this tests the absolute path against the ignore pattern, then
        // deletes the row stored for that exact path.
        if (!TextUtils.isEmpty(ignorePattern) && absFilePath.matches(ignorePattern)) {
            AppLogger.verbose("FileObserverService (delete/move from) Ignored: " + absFilePath);
        } else {
            AppLogger.debug("FileObserverService (delete/move from) [" + file + "], event: " + event);
            BackupListDao.deleteByPath(database, absFilePath);
        }
    }

    public void onFolderChanged(String path, int event) {
        if (!TextUtils.isEmpty(ignorePattern) && path.matches(ignorePattern)) {
            AppLogger.verbose("FileObserverService (folder create/modify/move to) Ignored: " + path);
        } else {
            AppLogger.debug("FileObserverService (folder create/modify/move to) [" + path + "], event: " + event);
            // A new or moved-in folder is walked with populateToDb true, so its existing files are
            // written to the database and each subfolder gets an observer.
            this.watchPath(path, true);
        }

    }

    public void onFolderMovedFrom(String path, int event) {
        if (!TextUtils.isEmpty(ignorePattern) && path.matches(ignorePattern)) {
            AppLogger.verbose("FileObserverService (move from) Ignored: " + path);
        } else {
            AppLogger.debug("FileObserverService (move from) [" + path + "], event: " + event);
            // Removes every row whose path starts with the folder path, then starts a backup
            // unless automatic backup is paused.
            BackupListDao.deleteByPathPrefix(database, path);
            if (!CloudApplication.getInstance().getPreferences().isAutomaticBackupPaused()) {
                ScanningService.startBackup(true);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("FileObserverService.onDestroy.");
        // Pending messages are cancelled before the watchers stop. With the handler set to null,
        // any late onFileChanged call posts nothing.
        this.cancelPendingEvents();
        this.stopAllWatchers();
    }

    private void stopAllWatchers() {
        Iterator iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            FileObserver observer = (FileObserver) iterator.next();
            observer.stopWatching();
        }

        // Clearing the set after stopping every observer means a later onStartCommand begins with
        // no observers.
        this.observers.clear();
    }

    /**
     * Static, so it can be called without the service; it is true when a media-type config is
     * stored.
     */
    public static boolean hasClientConfig() {
        return CloudApplication.getInstance().getPreferences().getMediaTypeConfig() != null;
    }

    private void cancelPendingEvents() {
        if (this.handler != null) {
            this.handler.removeMessages(-20);
            this.handler = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("FileSystemObserverService.onStartCommand startId " + startId + ": " + intent);
        // The handler is created only when absent, so a repeated start keeps the existing handler
        // and its pending messages.
        if (this.handler == null) {
            this.handler = new ScanMessageHandler(this);
        }

        // The database is fetched on each start, before any watcher is created here, because the
        // callbacks write through this field.
        this.database = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        // Old watchers are stopped first, so a repeated start does not stack a second observer on
        // the same folders.
        this.stopAllWatchers();
        if (StoragePaths.isExternalStorageMounted()) {
            ItemSelection clientConfig = CloudApplication.getInstance().getPreferences().getMediaTypeConfig();
            if (clientConfig != null) {
                // Config mapping: title becomes the ignore pattern, and the first, second, third
                // and fourth sets become the primary (0), conditional (1), secondary (2) and
                // excluded (3) extensions.
                this.ignorePattern = clientConfig.title;
                this.primaryExtensions = clientConfig.firstSet;
                this.conditionalExtensions = clientConfig.secondSet;
                this.secondaryExtensions = clientConfig.thirdSet;
                this.excludedExtensions = clientConfig.fourthSet;
                Set paths = StoragePaths.getStoragePaths();
                if (!paths.isEmpty()) {
                    Iterator pathIterator = paths.iterator();

                    while (pathIterator.hasNext()) {
                        File path = (File) pathIterator.next();
                        String absPath = path.getAbsolutePath();
                        String[] dirs = clientConfig.array;
                        int dirCount = dirs.length;

                        for (int index = 0; index < dirCount; ++index) {
                            String dir = dirs[index];
                            // Each storage root is joined with each configured folder, so two
                            // roots and two folders give four calls. populateToDb is false, so no
                            // files are written to the database at start.
                            this.watchPath(absPath + dir, false);
                        }
                    }
                } else {
                    AppLogger.warn("ExternalStorage not found.");
                }
            } else {
                AppLogger.warn("Client config null...");
            }
        } else {
            AppLogger.warn("ExternalStorage not available.");
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

}
