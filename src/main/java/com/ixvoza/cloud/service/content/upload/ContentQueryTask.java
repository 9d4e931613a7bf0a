/*
 * Runs one round of content checks for pending uploads. runCheck loads rows in
 * CONTENT_QUERY_REQUIRED, records each file id in pendingIds, marks the rows CONTENT_QUERY_SENT
 * and hands an id-to-checksum map to the scheduler, with this object as the callback. The
 * scheduler reports back through the EntryListener methods, which update the upload and
 * backup-list tables and then remove the id from pendingIds under lock. runCheck blocks on lock
 * until the set is empty. An id whose query returns an existing token stays pending through a
 * second metadata step, until onTransferUpdated or onTransferStarted reports on it.
 */
package com.ixvoza.cloud.service.content.upload;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.UploadFileColumn;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.database.FileUploadState;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.ContentListener;
import com.ixvoza.cloud.service.content.EntryListener;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * call delegates to runCheck, whose Boolean is true only when the wait was interrupted.
 */
public class ContentQueryTask implements EntryListener, Callable{


    /**
     * Identifies this task to the scheduler and is the key runCheck uses to cancel this task's
     * network requests.
     */
    private final String tag=getClass().getCanonicalName();

    private final CloudApplication app;

    /**
     * Ids still waiting for a final callback; guarded by lock, and runCheck waits until it is
     * empty.
     */
    private Set pendingIds;

    private ContentListener scheduler;


    public ContentQueryTask(ContentListener scheduler, UploadListener listener){
        pendingIds=new HashSet();
        lock=new Object();
        this.scheduler=scheduler;
        this.listener=listener;
        app= CloudApplication.getInstance();
    }

    @Override
    public Object call(){
        return runCheck();
    }

    /**
     * Returns how many rows were queued: three matching rows add three ids, build a three-entry
     * map, make one scheduler call and return 3. If there are no rows, it returns 0 and the
     * scheduler is not called.
     */
    private int queueContentQueries() {
        Map map = new HashMap();

        SQLiteDatabase database=app.getSessionManager().getWritableDatabase();

        List entries = FileUploadTable.getFileUploadsByStatus(database, FileUploadState.CONTENT_QUERY_REQUIRED, String.valueOf(15));
        if (entries != null && !entries.isEmpty()) {


            for (UploadEntry entry : (List<UploadEntry>) entries) {
                // Ids are added before the scheduler call, so a fast callback cannot try to remove
                // an id that was never added and leave it pending forever.
                addContentCheck(entry.getFileId());
                map.put(entry.getFileId(), entry.getChecksum());
                // Moving the row out of CONTENT_QUERY_REQUIRED keeps a later run from querying it
                // again.
                FileUploadTable.setUploadStatus(database, entry.getFileId(), FileUploadState.CONTENT_QUERY_SENT);
            }

            scheduler.onAlbumUpdated(tag, this, map);
            return entries.size();
        } else {
            return 0;
        }
    }

    /**
     * Second step for a file whose token is already known. If the row is missing, or a SQL error
     * leaves the name empty, the id is dropped from pendingIds. Otherwise it is forwarded and
     * stays pending until a transfer callback reports on it.
     */
    private void checkContentMetadata(long id) {

        SQLiteDatabase db=app.getSessionManager().getWritableDatabase();

        Cursor entry = null;
        String contentName=null;
        String checksum=null;
        long size=0;
        try {

            entry = FileUploadTable.getFileUploadCursor(db, id);

            if (entry!=null && entry.moveToFirst()) {
                checksum=entry.getString(UploadFileColumn.CHECKSUM.ordinal());
                contentName = entry.getString(UploadFileColumn.FILE_NAME.ordinal());
                size =entry.getLong(UploadFileColumn.SIZE.ordinal());
            }
        } catch (SQLException e) {
            AppLogger.error(e);
        } finally {
            CursorUtils.closeQuietly(entry);
        }
        if (!TextUtils.isEmpty(contentName)) {
            scheduler.onUploadComplete(this, tag, contentName, id, checksum, size);
            FileUploadTable.setUploadStatus(db, id, FileUploadState.CONTENT_METADATA_CHECK_SENT);
        } else {
            removeContentCheck(id);
        }

    }

    /**
     * Does nothing once runCheck has been interrupted. notifyAll wakes runCheck so it checks again
     * whether the set is empty.
     */
    private void removeContentCheck(long id) {
        if (!interrupted)
            synchronized (lock) {
                pendingIds.remove(Long.valueOf(id));
                AppLogger.warn((new StringBuilder()).append("Removed content check id: ").append(id).toString());
                lock.notifyAll();
            }
    }

    private void addContentCheck(long id) {
        synchronized(lock)
        {
           pendingIds.add(id);
        }

    }

    @Override
    public synchronized void onEntryAdded(long id, String toke){

        SQLiteDatabase db=app.getSessionManager().getWritableDatabase();
        if(toke==null)
        {
            AppLogger.verbose((new StringBuilder()).append("Content query succeeded, file is new: ").append(id).toString());
            FileUploadTable.setUploadStatus(db, id, FileUploadState.CONTENT_UPLOAD_REQUIRED);
            if(listener!=null)
               listener.onUploadStateChanged(true, false, id, 0);
            removeContentCheck(id);
        }
        else
        {
            AppLogger.verbose((new StringBuilder()).append("Content query succeeded, file exists: ").append(id).toString());
            FileUploadTable.updateContentToken(db, toke, id);
            checkContentMetadata(id);
        }
    }

    @Override
    public synchronized void onEntryError(ContentException e, long id){

        AppLogger.verbose((new StringBuilder())
                .append("Content query failed, abort the upload: ").append(id)
                .toString());

        SQLiteDatabase db=app.getSessionManager().getWritableDatabase();

        // HTTP and I/O error domains keep the entry queued for another attempt
        if(e.getDomain()==1073741824 || e.getDomain()==1342177280){
            FileUploadTable.setUploadStatus(db, id, FileUploadState.CONTENT_QUERY_REQUIRED);
        }
        else
        {
           Cursor cursor=null;
           try {

               cursor=FileUploadTable.getFileUploadCursor(db, id);

               if(cursor!=null && cursor.moveToFirst()){
                   // Builds the backup-list key from the directory and the file name, joined by a
                   // slash.
                   String path=cursor.getString(UploadFileColumn.FILE_DIR_PATH.ordinal())+"/"+cursor.getString(UploadFileColumn.FILE_NAME.ordinal());
                   BackupListDao.updateStatusByPath(db,path,UploadState.NOT_UPLOADED);

               }

           }catch (SQLException exe){
               AppLogger.error("onContentQueryReportFailure() failed:",exe);
           }finally {
               CursorUtils.closeQuietly(cursor);
               // The delete sits in finally, so the upload row is removed even when the lookup
               // throws.
               FileUploadTable.deleteFileUpload(db, id);
           }

        }
        if(listener!=null)
           listener.onUploadError(e,id);
        removeContentCheck(id);
    }

    @Override
    public synchronized void onMapChanged(Map m1, Map m2){

        scheduler.onAlbumChanged(tag, this, m1, m2);

    }

    @Override
    public synchronized void onTransferUpdated(String contentName, long id, long total, boolean l){

        AppLogger.verbose((new StringBuilder())
                .append("Search for similiarities succeeded, file: ").append(id)
                .append(", exists: ").append(l)
                .toString());

        SQLiteDatabase db= CloudApplication.getInstance().getSessionManager().getWritableDatabase();


       if(l){
           FileUploadTable.setUploadStatus(db,id,FileUploadState.DONE);
           BackupListDao.updateStatusByNameAndSize(db,contentName,total,UploadState.DONE);
       }
        else
       {
           FileUploadTable.setUploadStatus(db,id,FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED);
       }

        if(listener!=null)
           listener.onUploadStateChanged(false,!l,id,total);

        removeContentCheck(id);
    }

    @Override
    public synchronized void onTransferStarted(ContentException e,String path, long id, long fileSize){

        SQLiteDatabase db=app.getSessionManager().getWritableDatabase();

        // HTTP and I/O error domains keep the entry queued for another attempt
        if(e.getDomain()==1073741824 || e.getDomain()==1342177280){
            FileUploadTable.setUploadStatus(db,id,FileUploadState.CONTENT_METADATA_CHECK_REQUIRED);
        }
        else
        {
           FileUploadTable.deleteFileUpload(db,id);
           BackupListDao.updateStatusByNameAndSize(db,path,fileSize,UploadState.NOT_UPLOADED);
        }

        if(listener!=null)
           listener.onUploadError(e,id);

        removeContentCheck(id);
    }

    /**
     * The wait happens only when something was queued and the network reports a connection.
     * Without a connection, the queued rows stay CONTENT_QUERY_SENT and the method returns at
     * once.
     */
    public Boolean runCheck() {
        int count =queueContentQueries();
        if (count > 0 && app.getNetworkStateManager().isConnected(app)) {
            try {
                // Wait until every queued content query has reported back
                synchronized (lock) {
                    // The loop guards against spurious wakeups and against notifyAll calls made
                    // while other ids are still pending.
                    while (!pendingIds.isEmpty())
                        lock.wait();
                }
            } catch (InterruptedException e) {
                // Setting the flag makes later callbacks leave pendingIds alone. The listener is
                // not told that uploads started.
                interrupted = true;
                app.getNetworkManager().cancelRequests(tag, true);
                return Boolean.valueOf(true);
            }
        }
        if (listener != null)
            listener.onUploadsStarted();
        return Boolean.valueOf(false);
    }

    private UploadListener listener;

    private boolean interrupted;

    /**
     * A monitor separate from this, so callbacks synchronized on this can run and notify while
     * runCheck waits here.
     */
    private Object lock;
}
