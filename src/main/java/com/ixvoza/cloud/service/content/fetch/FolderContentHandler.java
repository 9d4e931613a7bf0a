/*
 * Stores one page of a folder listing during a sync, then reports progress. onSuccess saves the
 * folder itself, its child folders and its files, in that order. It then calls the DAO cleanup for
 * this folder with the handler's flags, and records the response's ETag and Last-Modified on the
 * stored folder. Any exception on that path ends in onFailure, which wraps it and reports it to
 * the listener together with the token. The constructor's name, token, depth and count are passed
 * back unchanged in the progress callback.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.SyncListener;
import com.ixvoza.cloud.service.content.model.FileParser;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderContentHandler extends TimedResponseHandler {
    private final SyncListener callback;
    private final long folderId;
    private final int depth;
    private final long parentFolderId;
    /**
     * Handed to the subfolder and file upserts and to both cleanup calls, so they all work with
     * the same value.
     */
    private int flags;
    private int count;
    private String name;
    private String token;

    public FolderContentHandler(String name,
                                String token,
                                long folderId,
                                SyncListener callback,
                                int depth,
                                long parentFolderId,
                                int flags,
                                int count) {
        this.callback = callback;
        this.folderId = folderId;
        this.depth = depth;
        this.parentFolderId = parentFolderId;
        this.flags = flags;
        this.count = count;
        this.name = name;
        this.token = token;
    }

    @Override
    public void onSuccess(Header[] headers, String content) {
        try {
            final JSONObject json = new JSONObject(content);
            final JSONObject folder = json.getJSONObject("folder");
            // Each save throws on a JSON error, a parse error or a non-positive database ID. The
            // cleanup and header steps below run only if all three saves succeed.
            final FolderSaveResult save = saveFolder(folder);
            saveSubFolders(folder);
            saveFiles(folder);
            //Clean up files and folders of this folder that were not part of this sync
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            RemoteFileDao.deleteOutdatedFilesInFolder(db, folderId, parentFolderId, flags);
            FolderDao.deleteFolderSubtree(db, folderId, parentFolderId, flags);

            // Headers are stored against the ID returned by the folder upsert. The cleanup calls
            // above use the folderId given to the constructor.
            saveHttpHeaders(save.folderId, headers);

            // The folder's item count is cast to int when it is reported, so a value beyond the
            // int range would wrap.
            callback.onProgressChanged(name, token, folderId, depth, parentFolderId, flags, (int) save.folderSize, count);
        } catch (Exception exception) {
            // Routing parse and database errors through onFailure means the listener always gets a
            // ContentException together with this handler's token.
            onFailure(exception, content);
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        final ContentException exception = ContentException.fromThrowable(error, content);
        callback.onFailure(exception, token);
    }

    /**
     * The local folderId hides the field of the same name. A non-positive result from upsertFolder
     * counts as a failed write.
     */
    private FolderSaveResult saveFolder(JSONObject json) throws ParseException, JSONException {
        // Parse and persist the folder.
        final FolderEntry folder = FileParser.parseFile(json, parentFolderId);
        final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        final long folderId = FolderDao.upsertFolder(db, folder);
        if (0 >= folderId) {
            throw new SQLException("Could not put folder into database.");
        }
        return new FolderSaveResult(this, folderId, folder.getItemCount());
    }

    private void saveHttpHeaders(long folderId, Header[] headers) {
        String etag = null;
        String lastModified = null;
        // Stops as soon as both headers are found. Names are compared case-sensitively, so a
        // header spelled in other case is not matched and its value stays null. A missing header
        // is stored as null.
        for (int i = 0; i < headers.length && (etag == null || lastModified == null); ++i) {
            final Header header = headers[i];
            String headerName = header.getName();
            if (headerName.equals("Last-Modified")) {
                lastModified = header.getValue();
            } else if (headerName.equals("ETag")) {
                etag = header.getValue();
            }
        }
        // Update the folder with the Last-Modified and ETag values.
        final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        FolderDao.updateFolderETag(db, folderId, lastModified, etag);
    }

    private void saveSubFolders(JSONObject json) throws ParseException, JSONException {
        // Child folders sit under a nested "folder" key, as one object or as an array. The first
        // child that fails to store aborts the sync page with an SQLException.
        if (json.has("folder")) {
            final Object rawFolders = json.get("folder");
            final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            if (rawFolders.getClass() == JSONObject.class) {
                if (0 >= FolderDao.upsertFolderWithPage(db, FileParser.parseFile((JSONObject) rawFolders, parentFolderId), flags)) {
                    throw new SQLException("Could not put folder into database.");
                }
            } else if (rawFolders.getClass() == JSONArray.class) {
                final JSONArray folders = (JSONArray) rawFolders;
                for (int i = 0, size = folders.length(); i < size; ++i) {
                    if (0 >= FolderDao.upsertFolderWithPage(db, FileParser.parseFile(folders.getJSONObject(i), parentFolderId), flags)) {
                        throw new SQLException("Could not put folder into database.");
                    }
                }
            } else {
                throw new JSONException("Needed a JSON object or array here.");
            }
        }
    }

    private void saveFiles(JSONObject json) throws ParseException, JSONException {
        // Like the subfolders, "file" can be one object or an array. Each descriptor is built with
        // parentFolderId and upserted using this handler's flags.
        if (json.has("file")) {
            final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            final Object rawFiles = json.get("file");
            if (rawFiles.getClass() == JSONObject.class) {
                final JSONObject fileDescriptor = (JSONObject) rawFiles;
                final BridatoFile file = new BridatoFile(fileDescriptor, parentFolderId);
                file.parseProperties(fileDescriptor);
                RemoteFileDao.insertOrUpdateOnPage(db, file, flags);
            } else if (rawFiles.getClass() == JSONArray.class) {
                final JSONArray files = (JSONArray) rawFiles;
                for (int i = 0, size = files.length(); i < size; ++i) {
                    final JSONObject fileDescriptor = files.getJSONObject(i);
                    final BridatoFile file = new BridatoFile(fileDescriptor, parentFolderId);
                    file.parseProperties(fileDescriptor);
                    RemoteFileDao.insertOrUpdateOnPage(db, file, flags);
                }
            } else {
                throw new JSONException("Needed a JSON object or array here.");
            }
        }
    }
}
