/*
 * Declares the callbacks for content events. Every method except onAuthChanged and onAuthResult
 * takes a listener from this package, such as FolderListener, FileOperationListener, StatsListener
 * or DownloadListener, next to the event data. An implementation therefore gets the result and
 * that listener in the same call.
 */
package com.ixvoza.cloud.service.content;

import com.ixvoza.cloud.ui.ViewMode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listener interface for content event callbacks
 * 
 */
public interface ContentListener {
    
    void onMetadataLoaded(FolderListener requester, HashMap data, String who);
    
    void onShareResult(RequestListener requester, String uuid, String status);
    
    void onSyncFinished(CompletionListener requester);
    
    void onSyncStarted(StatusListener requester);
    
    void onSyncProgress(ListingListener requester, long total);
    
    /**
     * Besides the ids array, total and count, this passes both lastDataVersion and dataVersion,
     * along with the ViewMode and the sort direction.
     */
    void onPhotosLoaded(MediaListener requester, String kind, String album, String[] ids, int total, int count, 
                        long start, final ViewMode viewMode, final boolean ascending, 
                        final int lastDataVersion, final int dataVersion);
    
    /**
     * change is one of the four ChangeType values; the call passes both oldPath and newPath, plus
     * the old label.
     */
    void onFileChanged(FileOperationListener requester, String query, ChangeType change, String oldPath, String newPath,
            String oldLabel, HashMap entries);
    
    void onFolderCreated(FileOperationListener requester, String folderPath, long version, String code);
    
    void onFileCopied(FileOperationListener requester, String filePath, String oldPath, String label, String code);
    
    void onFileMoved(FileOperationListener requester, String filePath, String oldPath, String code);
    
    void requestPlaylistContent(FileOperationListener requester, String tag, String uid);
    
    void onFilesListed(FileOperationListener requester, String filePath, String label, String code, List list);
    
    void onFileDeleted(FileOperationListener requester, String tag, String uid, String localRoot);
    
    /**
     * Unlike most callbacks here, the error arrives as a String rather than a ContentException.
     */
    void onUploadComplete(TransferListener requester, String filePath, String state, long bytes, String error, long version);
    
    /**
     * The SyncListener comes in as the syncer parameter, after the upload, file and version
     * arguments rather than first.
     */
    void onChunkUploaded(String uploadUid, String filePath, long version, SyncListener syncer, int fileHandle, long timestamp, int size, int code);

    /**
     * onAuthChanged and onAuthResult take no listener from this package.
     */
    void onAuthChanged(String userId, String password, String token, String state, com.a.a.a.g toNotify);
    
    void onAuthResult(String title, String mime, com.a.a.a.g toNotify);
    
    void onVersionSaved(String weight, String mark, String recordName, String caption, StatsListener requester, 
             long version, int dataVersion, int dataIndex, int newIndex, long seed, boolean invalidate);
    
    void onVersionRestored(String user, String id, String property, String value, StatsListener requester, 
             long plays, int flags, long time);
    
    /**
     * public_ has a trailing underscore because public is a Java keyword.
     */
    void onItemCreated(ShareListener requester, String uuid, String title, String job, long ttl, String path, 
                       String active, boolean public_);
            
    void onAlbumUpdated(String title, EntryListener requester, Map models);
    
    /**
     * The add and remove maps match the argument shape of EntryListener.onMapChanged.
     */
    void onAlbumChanged(String oldTitle, EntryListener requester, Map add, Map remove);
    
    void onBatchDownloaded(String who, DownloadListener requester, long expected, String status, String uri, 
            String glob, String dst, List files);
    
    void onStreamStarted(String context, DownloadListener requester, String who, long when);
    
    /**
     * Takes the same parameters as onBatchDownloaded, except for a single target File in place of
     * the files list.
     */
    void onDownloadFinished(String who, DownloadListener requester, long expected, String status, String uri, 
                                                  String glob, String dst, File target);
    
    void onDataReceived(String who, DownloadListener requester, long expected, byte[] caption);
    
}
