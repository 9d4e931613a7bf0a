/*
 * Starts file, album and playlist downloads from the cloud repository. Above Honeycomb it uses the
 * system DownloadManager; on older devices it hands the transfer to the app's content manager.
 * Before enqueuing a file, it looks in the download folder for a same-named file whose SHA-256
 * equals the file's checksum and reuses it instead. In share mode, enqueued ids and reused-file
 * URIs go into DownloadTracker, and DownloadBroadcastReceiver finishes batches that needed real
 * downloads. Playlist downloads are recorded in DownloadRegistry so a repeat request while one is
 * active only shows a toast.
 */
package com.ixvoza.cloud.service.download;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.session.DownloadIds;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.FileHasher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * share and useOldQuery are fixed at construction. share silences toasts and routes results
 * through DownloadTracker. useOldQuery selects the playlist-elements table and the path form
 * passed to BridatoFile.getPath.
 */
@SuppressLint("NewApi")
public class DownloadEngine {
	
    /**
     * Package-visible because ToastRunnable reads it to build the toast.
     */
    Context context;
    private boolean share = false;
    private boolean useOldQuery = false;

    public DownloadEngine(Context context, boolean share, boolean isOldLibrary) {
        this.context = context;
        this.share = share;
        this.useOldQuery = isOldLibrary;
    }

    /**
     * Posting to the main looper lets background callers show a toast. In share mode toasts are
     * dropped.
     */
    private void showToast(String text) {
        if (!share) {
            new Handler(context.getMainLooper()).post(new ToastRunnable(this, text));
        }
    }

    /**
     * Each album track either reuses a matching local file, registered as a completed download, or
     * is enqueued. DownloadTracker is never touched here, whatever the share flag.
     */
    public void downloadCollection(long albumId) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor tracks = RemoteFileDao.queryTracksInAlbum(db, albumId);
        showToast(context.getString(R.string.download_file_in_progress));
        try {
            if (tracks != null && tracks.moveToFirst()) {
                do {
                    BridatoFile file = new BridatoFile(tracks);
                    File existing = findExistingFile(file);
                    if (existing != null) {
                        registerCompletedDownload(existing);
                    } else {
                        enqueueItem(file);
                    }
                } while (tracks.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when enqueueItem throws, for example on an
            // invalid file name.
            CursorUtils.close(tracks);
        }
    }
    
    public void downloadPlaylist(String playlistUid, String playlistName, String playlistType) {
    	schedulePlaylistDownload(playlistUid, playlistName, playlistType);
    }
    
    public void downloadFiles(List<Long> ids) {
        CloudApplication cloudApp = CloudApplication.getInstance();
        DownloadTracker tracker = DownloadTracker.getInstance();
        showToast(context.getString(R.string.download_file_in_progress));
        // A second share is refused while the tracker still expects downloads from an earlier one.
        if (share && tracker.getExpectedCount() != 0) {
            cloudApp.getUiQueue().postToUi(CloudEventType.SHARE_DENIED, null);
        } else {
            if (share) {
                // Update expected count
                tracker.setExpectedCount(ids.size());
            }
            boolean finished = false;
            int index = 0;
            List<String> idlist = new ArrayList<String>();
            List<Long> idsChunk = null;
            int nextIndex = 100;
            // Queries ids in slices of at most 100. With 250 ids it queries [0,100), then
            // [100,200); nextIndex then becomes 300 > 250 and [200,250) ends the loop. With
            // exactly 200 ids, or with none, the last slice is empty.
            do {
                if (nextIndex > ids.size()) {
                    idsChunk = ids.subList(index, ids.size());
                    finished = true;
                } else {
                    idsChunk = ids.subList(index, nextIndex);
                    index = nextIndex;
                    nextIndex += 100;
                }
                Cursor files = queryItems(idsChunk);
                try {
                    if (files != null && files.moveToFirst()) {
                        do {
                            BridatoFile file = new BridatoFile(files);
                            File existing = findExistingFile(file);
                            if (existing != null) {
                                // A reused file adds its URI to the share batch. Outside share
                                // mode it is registered with the system downloads list instead.
                                if (share) {
                                    tracker.addUri(Uri.fromFile(existing));
                                }
                                if (!share) {
                                    registerCompletedDownload(existing);
                                }
                            } else {
                                // enqueueItem records the id in the tracker itself in share mode.
                                // The list is only checked here for emptiness.
                                idlist.add(enqueueItem(file));
                            }
                        } while (files.moveToNext());
                    }
                } finally {
                    CursorUtils.close(files);
                }
            } while (!finished);
            if (share) {
                // Success is posted now only when nothing was enqueued or the tracker already
                // reports completion. Otherwise the broadcast receiver completes the batch.
                if (idlist == null || idlist.isEmpty() || tracker.isComplete()) {
                    Bundle b = new Bundle();
                    b.putParcelableArrayList(CloudEventType.URIS.toString(), tracker.getUris());
                    cloudApp.getUiQueue().postToUi(CloudEventType.SHARE_SUCCESSFUL, b);
                    tracker.reset();
                }
            }
        }
    }

    /**
     * Above HONEYCOMB_MR1 the file is added to the system downloads list as media-scannable with a
     * notification. Older devices get the app's own completion notification.
     */
    private void registerCompletedDownload(File existing) {
    	CloudApplication app = CloudApplication.getInstance();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            String extension = FilenameUtils.getExtension(existing.getName());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Extensions the MIME map does not know fall back to a generic binary type.
            if (type == null) {
                type = "application/octet-stream";
            }
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).addCompletedDownload(existing.getName(), app.getString(R.string.download_file_downloaded), true, type, existing.getAbsolutePath(), existing.length(), true);
        } else {
            DownloadNotifier notifier = new DownloadNotifier(app);
            notifier.showDownloadComplete(existing, null);
        }
    }

    /**
     * For a file already present, a share posts SHARE_SUCCESSFUL at once with a one-URI list and
     * no tracker use. sendSuccessEvent posts the URI as DOWNLOAD_INDIVIDUAL_SUCCESSFUL. Any other
     * case registers the file as completed.
     */
    public void downloadItem(BridatoFile file, boolean sendSuccessEvent) {
        File existing = findExistingFile(file);
        showToast(context.getString(R.string.download_file_in_progress));
        if (existing != null) {
        	UiQueue uiQueue = CloudApplication.getInstance().getUiQueue();
            if (share) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(existing));
                Bundle b = new Bundle();
                b.putParcelableArrayList(CloudEventType.URIS.toString(), uris);
                uiQueue.postToUi(CloudEventType.SHARE_SUCCESSFUL, b);
            } else if (sendSuccessEvent) {
                Bundle b = new Bundle();
                b.putParcelable(CloudEventType.URI.toString(), Uri.fromFile(existing));
                uiQueue.postToUi(CloudEventType.DOWNLOAD_INDIVIDUAL_SUCCESSFUL, b);
            } else {
                registerCompletedDownload(existing);
            }
        } else if (share) {
            // File was not found in download directory -- download it
            DownloadTracker tracker = DownloadTracker.getInstance();
            // While another share is pending, this request is dropped without any event, unlike
            // downloadFiles, which posts SHARE_DENIED.
            if (tracker.getExpectedCount() == 0) {
                // Only start a share download when none is pending
                tracker.setExpectedCount(1);
                tracker.addDownloadId(enqueueItem(file));
            }
        } else {
            // sendSuccessEvent has no effect when the file has to be downloaded.
            enqueueItem(file);
        }
    }

    /**
     * Searches the download folder and its subfolders for the exact name, optionally followed by a
     * dash and digits. For song.mp3 it matches song.mp3 and song.mp3-2, but not song-2.mp3. Only
     * the first file that listFiles returns is hashed. It is returned only if its hex SHA-256
     * equals the checksum as a string. An empty checksum or a hashing error returns null, so the
     * file is downloaded.
     */
    private File findExistingFile(BridatoFile file) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), CloudApplication.getInstance().getPreferences().getDownloadFolder());
        File existingFile = null;
        if (dir.exists() && !TextUtils.isEmpty(file.checksum)) {
            // \Q and \E quote the name, so regex characters in it match literally.
            List<File> matches = new ArrayList<File>(FileUtils.listFiles(dir, new RegexFileFilter("^\\Q" + file.name + "\\E(\\-\\d+)?$"), TrueFileFilter.INSTANCE));
            if (matches != null && !matches.isEmpty()) {
                File match = matches.get(0);
                try {
                    String hexHash = FileHasher.computeSha256(match);
                    if (file.checksum.equals(hexHash)) {
                        // File matches, so there's no need to enqueue this download
                        existingFile = match;
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }
        }
        return existingFile;
    }

    private void addRequestHeaders(DownloadManager.Request request) {
        SettingsStore prefs = CloudApplication.getInstance().getPreferences();
        request.addRequestHeader("X-Scope-Service", "cbs");
        request.addRequestHeader("X-Client-Platform", "handset");
        request.addRequestHeader("X-Application-Identifier", prefs.getApplicationId());
        request.addRequestHeader("user-agent", NetworkUtils.userAgent);
        request.addRequestHeader("Accept-Encoding", "gzip,deflate");
        request.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        // The Authorization value is read when the request is built and stays fixed in that
        // request.
        request.addRequestHeader("Authorization", NetworkUtils.getAuthorizationHeader());
        request.addRequestHeader("Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8");
    }

    /**
     * Returns the DownloadManager id as a string above Honeycomb. Older devices get an id built
     * from repository and path, prefixed share- in share mode. The output file always sits
     * directly in the download folder under the file's base name.
     */
    private String enqueueItem(BridatoFile file) {
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore prefs = app.getPreferences();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), prefs.getDownloadFolder());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File out = resolveInDownloadFolder(dir, file.name);
        String downloadId = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            StringBuilder builder = new StringBuilder();
            // URL shape: content URL + user id + /repository/ + encoded repository +
            // /file/content?path= + encoded path. URLEncoder turns / into %2F and a space into +.
            builder.append(prefs.getBridatoContentUrl()).append(prefs.getUserId()).append("/repository").append("/");
            try {
                builder.append(URLEncoder.encode(file.repository, "UTF-8"));
            } catch (UnsupportedEncodingException e) {}
            builder.append("/file/content").append("?").append("path").append("=");
            try {
                builder.append(URLEncoder.encode(file.getPath(useOldQuery), "UTF-8"));
            } catch (UnsupportedEncodingException e) {}
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(builder.toString()));
            request.setDestinationUri(Uri.fromFile(out));
            String extension = FilenameUtils.getExtension(file.name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // An unknown extension yields a null MIME type, which is passed on as is.
            request.setMimeType(mimeType);
            addRequestHeaders(request);
            if (share) {
                // Share downloads show a notification only while running. Other downloads keep one
                // after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = downloadManager.enqueue(request);

            downloadId = String.valueOf(id);
            if (share) {
                DownloadTracker.getInstance().addDownloadId(downloadId);
            }
        } else {
            String path = file.getPath(useOldQuery);
            downloadId = DownloadIds.createDownloadId(file.repository, path);
            if (share) {
                downloadId = "share-" + downloadId;
                DownloadTracker.getInstance().addDownloadId(downloadId);
            }
            app.getContentManager().uploadFile(downloadId, out.getAbsolutePath(), file.repository, path, file.byteSize, true, downloadId);
        }
        
        return downloadId;
    }
    
    /**
     * Saves the zip as playlistName.zip in the download folder. type must not be null, because it
     * is compared with equals. An already registered playlist blocks a new download unless the
     * system reports its previous download as paused. A paused download is removed and then
     * enqueued again.
     */
    public void schedulePlaylistDownload(String uid, String playlistName, String type) {
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore prefs = app.getPreferences();
        String repo = prefs.getUserId();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), prefs.getDownloadFolder());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File out = resolveInDownloadFolder(dir, playlistName + ".zip");
        DownloadRegistry registry = DownloadRegistry.getInstance();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            boolean canAdd = true;
            if (registry.containsPlaylistUid(uid)) {
                long id = registry.getDownloadId(uid);
                if (id > 0) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);
                    Cursor c = downloadManager.query(q);
                    // If the system has no row for the recorded id, canAdd stays true and a new
                    // download is enqueued.
                    if (c != null && c.moveToFirst()) {
                        int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(statusIdx);
                        if (status == DownloadManager.STATUS_PAUSED) {
                            downloadManager.remove(id);
                            registry.removeDownloadId(id);
                        } else {
                            canAdd = false;
                        }
                    }
                }
            }
            if (canAdd) {
                StringBuffer url = new StringBuffer();
                url.append(prefs.getBridatoExtendedContentUrl()).append(repo).append("/playlist").append("/").append(uid);
                if (type.equals("music")) {
                    // %2B is an encoded +, so music playlists request format zip+m3u.
                    url.append("/download?format=zip%2Bm3u");
                } else {
                    url.append("/download?format=zip");
                }
                // The stored playlist-elements revision goes up by one for each enqueued playlist
                // download, so 7 becomes 8.
                long rev = prefs.getPlaylistElementsRevision();
                rev++;
                prefs.setPlaylistElementsRevision(rev);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()));
                request.setTitle(playlistName);
                request.setDestinationUri(Uri.fromFile(out));
                addRequestHeaders(request);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                long id = downloadManager.enqueue(request);
                // The id and uid are stored as a pair, which DownloadBroadcastReceiver matches
                // when the download completes.
                registry.register(id, uid);
            } else {
                // Show toast
                String message = null;
                // The image type gets the album message. Any other type gets the playlist message.
                if ("image".equals(type)) {
                    message = context.getString(R.string.album_download_ongoing_message, playlistName);
                } else {
                    message = context.getString(R.string.playlist_download_ongoing_message, playlistName);
                }
                showToast(message);
            }
        } else {
            // Older devices record only the uid, with no download id, and pass the transfer to the
            // content manager.
            if (!registry.containsPlaylistUid(uid)) {
                registry.addPlaylistUid(uid);
                app.getContentManager().uploadLocalFile(uid, playlistName, out.getAbsolutePath());
            } else {
                // Show toast
                String message = null;
                if ("image".equals(type)) {
                    message = context.getString(R.string.album_download_ongoing_message, playlistName);
                } else {
                    message = context.getString(R.string.playlist_download_ongoing_message, playlistName);
                }
                showToast(message);
            }
        }
        AppLogger.verbose("DownloadEngine: Scheduled playlist download for playlist Uid:" + uid);
    }

    /**
     * Keeps only the last path element, so ../x.mp3 becomes x.mp3 and a/b.zip becomes b.zip. An
     * empty name, . or .. throws IllegalArgumentException to the caller.
     */
    private static File resolveInDownloadFolder(File dir, String name) {
        String baseName = new File(name).getName();
        if (baseName.length() == 0 || ".".equals(baseName) || "..".equals(baseName)) {
            throw new IllegalArgumentException("Invalid download file name: " + name);
        }
        return new File(dir, baseName);
    }

    private Cursor queryItems(List<Long> ids) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor files;
        // The same ids are looked up in the playlist-elements table or the remote-file table,
        // depending on useOldQuery.
        if (useOldQuery) {
            files = PlaylistElementsDao.queryByIds(db, ids);
        } else {
            files = RemoteFileDao.queryFilesByIds(db, ids);
        }
        return files;
    }
}
