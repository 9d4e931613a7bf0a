/*
 * Stores the folder returned by a create-folder call and reports to the listener with the parent
 * ID. Success calls onStatus. A bad reply, a JSON error or a failed write is wrapped in a
 * ContentException and sent to onResult, the same path as a network failure.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.RequestListener;
import com.ixvoza.cloud.service.content.model.FileParser;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

import org.json.JSONObject;

public class FolderCreateResponseHandler extends TimedResponseHandler {
    private final RequestListener callback;
    private final String parentId;

    public FolderCreateResponseHandler(RequestListener callback, String parentId) {
        this.callback = callback;
        this.parentId = parentId;
    }

    @Override
    public void onSuccess(String result) {
        try {
            final JSONObject json = new JSONObject(result);
            // The reply's "folder" object is parsed with parent 0.
            final FolderEntry folder = FileParser.parseFile(json.getJSONObject("folder"), 0);
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            // An ID of 0 or less from the upsert counts as a failure, and the thrown SQLException
            // is routed to onFailure by the catch.
            if (0 >= FolderDao.upsertFolder(db, folder)) {
                throw new SQLException("Could not put folder into database.");
            }
            callback.onStatus(parentId);

        } catch (Exception error) {
            onFailure(error, result);
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        final ContentException exception = ContentException.fromThrowable(error, content);
        callback.onResult(exception, parentId);
    }
}
