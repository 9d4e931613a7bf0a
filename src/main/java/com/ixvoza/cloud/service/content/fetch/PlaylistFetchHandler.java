package com.ixvoza.cloud.service.content.fetch;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FileOperationListener;
import com.ixvoza.cloud.service.content.model.ItemParser;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one playlist definition, stores it, and raises the stored playlist count for this name.
 */
public class PlaylistFetchHandler extends TimedResponseHandler {
    private final FileOperationListener playlistListener;
    private final long playlistId;
    private final String playlistName;
    private final String requestKey;

    public PlaylistFetchHandler(FileOperationListener playlistListener, String requestKey, String playlistName, long playlistId) {
        this.playlistListener = playlistListener;
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.requestKey = requestKey;
    }

    @Override
    public void onSuccess(Header[] headers, String data) {
        PlayListDefinition pld;

        try {
            JSONObject root = new JSONObject(data);
            // getJSONObject throws when the key is missing, which leads to the JSONException path.
            pld = parsePlaylist(root.getJSONObject("playlistDefinition"));

            // pld is null when the insert returned no row. The listener is then called with null.
            if (null != playlistListener) {
                this.playlistListener. onRequest(pld);
            }

        } catch (JSONException e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.requestKey);
            }
        } catch (ParseException e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.requestKey);
            }
        } catch (OutOfMemoryError e){
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.requestKey);
            }
        }
    }

    private PlayListDefinition parsePlaylist(JSONObject json) throws ParseException, JSONException {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

        if (null != json) {
            // The exact class match rejects subclasses of JSONObject.
            if (json.getClass() != JSONObject.class) {
                throw new JSONException("Needed a JSON object here.");
            }

            // The count is raised before parsing and storing, so a later failure leaves it one
            // higher.
            long total = TotalCountTable.getTotalCount(db, true, playlistName);
            TotalCountTable.insertOrUpdate(db, playlistName, true, total + 1);

            PlayListDefinition pld = ItemParser.parse(json, playlistId);

            long exit = PlaylistTable.insertOrUpdate(db, pld, playlistId);

            // A non-positive result from the insert yields null.
            if (exit > 0) {
                return pld;
            }
        }

        return null;
    }

    @Override
    public void onFailure(java.lang.Throwable throwable, java.lang.String message) {
        ContentException contentException;
        contentException = ContentException.fromThrowable(throwable, message);
        if (null != playlistListener) {
            this.playlistListener. onRemoved(contentException, this.requestKey);
        }
    }
}
