/*
 * Applies a confirmed server-side delete to the local database. It lowers the folder's stored file
 * count by the number of deleted paths, then removes each path's remote-file row. For paths under
 * the device folder, it also marks the matching backup entry ignored. The content engine is told
 * only after every path is handled, and a failure skips the database and goes to the error
 * listener.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.service.content.ContentEngine;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FolderListener;
import com.ixvoza.lib.sec.util.Logger;

import java.util.Iterator;
import java.util.List;

public class DeletedFilesHandler extends TimedResponseHandler {
    private final FolderListener errorListener;
    /**
     * Read as String paths; its size is the amount taken from the count, whether or not each row
     * exists locally.
     */
    private final List deletedPaths;
    private final String folderId;
    private final String ownerId;

    public DeletedFilesHandler(FolderListener errorListener, String ownerId, List deletedPaths, String folderId) {
        this.errorListener = errorListener;
        this.folderId = folderId;
        this.deletedPaths = deletedPaths;
        this.ownerId = ownerId;
    }

    @Override
    public void onComplete(String message) {
        super.onComplete(message);

        SQLiteDatabase wdb = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        long total = TotalCountTable.getTotalCount(wdb, false, folderId);
        // Keyed by folderId with the false flag; with a stored total of 10 and three paths, 7 is
        // written.
        TotalCountTable.insertOrUpdate(wdb, folderId, false, total - deletedPaths.size());
        TotalCountTable.getTotalCount(wdb, false, folderId);
        ContentEngine ce = CloudApplication.getInstance().getContentManager();

        for(Iterator item = deletedPaths.iterator(); item.hasNext();) {
            String path = (String)item.next();
            int lastIx = path.lastIndexOf('/');
            // For "/a/b.txt" lastIx is 2, giving folder "/a" and name "b.txt"; for "/b.txt" lastIx
            // is 0 and the folder is "/". A path with no slash makes substring throw.
            String folderPath = (lastIx == 0 ? "/" : path.substring(0, lastIx));
            String name = path.substring(lastIx + 1);

            if(!TextUtils.isEmpty(folderPath) && folderPath.contains(ce.getDeviceFolderName())) {
                // The byte size is read from the remote-file row, so this must run before
                // deleteFile below removes it.
                BackupListDao.updateStatusByNameAndSize(wdb, name, RemoteFileDao.getByteSize(wdb, ownerId, folderPath, name), UploadState.IGNORED);
            }

            long rowsDeleted = RemoteFileDao.deleteFile(wdb, ownerId, folderPath, name);
            // A missing row is only logged and the loop goes on.
            if(rowsDeleted == 0L){
                Logger.logDebug("File " + path + " was deleted in the Cloud but wasn't found in our DB");
            }
        }

        ce.onDeleteSucceeded(ownerId, deletedPaths, folderId);
    }

    @Override
    public void onFailure(java.lang.Throwable throwable, java.lang.String message) {
        ContentException contentException;
        contentException = ContentException.fromThrowable(throwable, message);
        errorListener.onListResult(contentException, ownerId, deletedPaths, folderId);
    }
}
