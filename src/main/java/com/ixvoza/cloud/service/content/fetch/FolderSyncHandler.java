/*
 * Stores one folder listing returned as JSON under a "folder" object. The folder itself, its child
 * folders and its files are upserted in that order, then the DAO cleanup calls run for folderId,
 * and the Last-Modified and ETag headers are saved on the folder's row. saveFolder runs first
 * because its row id is needed for the headers, and every stored folder is reported through
 * onStatsRecorded. Any exception on this path, or a failed request other than 304, reaches the
 * listener through onTimed; a 304 calls onStatsToggled with false instead of true.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.StatsListener;
import com.ixvoza.cloud.service.content.model.FileParser;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.utils.AppLogger;

import java.text.ParseException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSyncHandler extends TimedResponseHandler {
    private final StatsListener syncListener;
    private final long folderId;
    private final int mode;
    private final long sourceId;
    /**
     * Stays 0 when the four-argument constructor is used; it is passed to the page-aware upserts,
     * the cleanup calls, onCounted and onTimed.
     */
    private int repositoryId;

    public FolderSyncHandler(StatsListener syncListener, long folderId, int mode, long sourceId) {
        this.syncListener = syncListener;
        this.folderId = folderId;
        this.mode = mode;
        this.sourceId = sourceId;
    }

    public FolderSyncHandler(StatsListener syncListener, long folderId, int mode, int repositoryId, long sourceId) {
        this(syncListener, folderId, mode, sourceId);
        this.repositoryId = repositoryId;
    }

    @Override
    public void onSuccess(Header[] headers, String data) {
        try {
            JSONObject root = new JSONObject(data);

            // The variable now holds the inner folder object, which all three save steps read.
            root = root.getJSONObject("folder");

            FolderInfo folderInfo = saveFolder(root);
            saveSubFolders(root);
            saveFiles(root);

            SQLiteDatabase wdb = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            // Cleanup runs only after every upsert above succeeded; a throw earlier skips it.
            RemoteFileDao.deleteOutdatedFilesInFolder(wdb, folderId, sourceId, repositoryId);
            FolderDao.deleteFolderSubtree(wdb, folderId, sourceId, repositoryId);

            saveHttpHeaders(folderInfo.rowId, headers);

            // Sends the value saveFolder stored as remoteId, which is the entry's item count,
            // narrowed to int like folderId.
            syncListener.onCounted((int) folderId, repositoryId, (int) folderInfo.remoteId);
            syncListener.onStatsToggled(folderId, mode, sourceId, true);
        } catch (Exception e) {
            ContentException contentException;

            contentException = ContentException.fromThrowable(e, data);
            syncListener.onTimed(contentException, folderId, mode, repositoryId, -1234567891, sourceId);
        }
    }

    private FolderInfo saveFolder(JSONObject root) throws ParseException, JSONException {
        FolderEntry fe = FileParser.parseFile(root, this.sourceId);

        long localId = FolderDao.upsertFolder(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), fe);

        // A non-positive row id counts as a failed upsert; the unchecked SQLException is caught in
        // onSuccess and reported through onTimed.
        if (0 >= localId) {
            throw new SQLException("Could not put folder into database.");
        }

        // The folder itself is reported with mode 0, while child folders use this handler's mode.
        syncListener.onStatsRecorded(folderId, 0, localId, sourceId);
        FolderInfo fi = new FolderInfo(this, localId, fe.getItemCount());
        return fi;
    }

    private void saveHttpHeaders(long folderRowId, Header[] headers) {
        String lastModified = null;
        String eTag = null;

        // The loop stops once both headers are found. Names match case-sensitively, the first of
        // each wins, and an absent header is stored as null.
        for(int i = 0; i < headers.length && (lastModified == null || eTag == null); i++){
            Header h = headers[i];
            String n = h.getName();
            if(n.equals("Last-Modified")){
                lastModified = h.getValue();
            }else if(n.equals("ETag")){
                eTag = h.getValue();
            }
        }

        FolderDao.updateFolderETag(CloudApplication.getInstance().getSessionManager().getWritableDatabase(), folderRowId, lastModified, eTag);
    }

    private void saveSubFolders(JSONObject root) throws ParseException, JSONException {
        if (root.has("folder")) {
            Object fld = root.get("folder");
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

            // One child arrives as a bare object and several as an array; the class is compared
            // exactly, so any other value type throws JSONException.
            if (fld.getClass() == JSONObject.class) {
                JSONObject jsf = (JSONObject) fld;

                FolderEntry fe = FileParser.parseFile(jsf, sourceId);
                long localId = FolderDao.upsertFolderWithPage(db, fe, repositoryId);

                if (0 >= localId) {
                    throw new SQLException("Could not put folder into database.");
                }

                syncListener.onStatsRecorded(folderId, mode, localId, sourceId);
            } else if (fld.getClass() == JSONArray.class) {
                JSONArray jsa = (JSONArray) fld;
                int n = jsa.length();

                for (int i = 0; i < n; i++) {
                    FolderEntry fe = FileParser.parseFile(jsa.getJSONObject(i), sourceId);
                    AppLogger.warn("folder:" + fe.toString());
                    long localId = FolderDao.upsertFolderWithPage(db, fe, repositoryId);

                    if (0 >= localId) {
                        throw new SQLException("Could not put folder into database.");
                    }

                    syncListener.onStatsRecorded(folderId, mode, localId, sourceId);
                }
            } else {
                throw new JSONException("Needed a JSON object or array here.");
            }
        } else if (Integer.MIN_VALUE == mode) {
            AppLogger.verbose("Sending repository sync extra event for id " + folderId);
            syncListener.onStatsRecorded(folderId, mode, folderId, sourceId);
        }
    }

    private void saveFiles(JSONObject root) throws ParseException, JSONException {
        // With no "file" key no file rows are written, but the cleanup in onSuccess still runs.
        if (root.has("file")) {
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            Object fil = root.get("file");

            if (fil.getClass() == JSONObject.class) {
                JSONObject jso = (JSONObject) fil;

                BridatoFile rnf = new BridatoFile(jso, sourceId);
                rnf.parseProperties(jso);
                RemoteFileDao.insertOrUpdateOnPage(db, rnf, repositoryId);
            } else if (fil.getClass() == JSONArray.class) {
                JSONArray jsa = (JSONArray) fil;
                int n = jsa.length();

                for (int i = 0; i < n; i++) {
                    JSONObject jso = jsa.getJSONObject(i);

                    BridatoFile nf = new BridatoFile(jso, sourceId);
                    nf.parseProperties(jso);
                    RemoteFileDao.insertOrUpdateOnPage(db, nf, repositoryId);
                }
            } else {
                throw new JSONException("Needed a JSON object or array here.");
            }
        }
    }

    @Override
    public void onFailure(Throwable throwable, String message) {
        ContentException contentException;

        // 304 means the folder is unchanged, so there is no database work and onStatsToggled gets
        // false.
        if(throwable instanceof HttpResponseException
                && ((HttpResponseException)throwable).getStatusCode() == 304){
            syncListener.onStatsToggled(folderId, mode, sourceId, false);
        }else{
            contentException = ContentException.fromThrowable(throwable, message);
            syncListener.onTimed(contentException, folderId, mode, repositoryId, -1234567891, sourceId);
        }
    }
}
