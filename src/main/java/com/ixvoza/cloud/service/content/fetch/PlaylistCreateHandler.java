/*
 * onSuccess reads the "playlistDefinition" object from the response. parsePlaylist parses it with
 * the handler's revision and stores it, then bumps the count kept under playlistType with the true
 * flag. The listener is optional and every callback is null-checked. onRequest gets the result,
 * which is null when nothing was stored, while JSON, parse and out-of-memory errors go to
 * onRemoved with the playlist name. Other exceptions are not caught here.
 */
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
 * Parses the playlist definition a creation returns, stores it, and raises the stored playlist count
 * for its type.
 */
public class PlaylistCreateHandler extends TimedResponseHandler {
    private final FileOperationListener playlistListener;
    /**
     * Passed both to the parser and to the table insert.
     */
    private final long revision;
    private final String playlistType;
    private final String playlistName;

    public PlaylistCreateHandler(FileOperationListener playlistListener, String playlistName, String playlistType, long revision) {
        this.playlistListener = playlistListener;
        this.revision = revision;
        this.playlistType = playlistType;
        this.playlistName = playlistName;
    }

    @Override
    public void onSuccess(Header[] headers, String data) {
        PlayListDefinition pld;

        try {
            JSONObject root = new JSONObject(data);
            // getJSONObject throws JSONException when the key is missing or not an object, which
            // lands in the first catch.
            pld = parsePlaylist(root.getJSONObject("playlistDefinition"));

            if (null != playlistListener) {
                this.playlistListener. onRequest(pld);
            }

        } catch (JSONException e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.playlistName);
            }
        } catch (ParseException e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.playlistName);
            }
        } catch (OutOfMemoryError e){
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != playlistListener) {
                this.playlistListener. onRemoved(contentException, this.playlistName);
            }
        }
    }

    private PlayListDefinition parsePlaylist(JSONObject json) throws ParseException, JSONException {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

        if (null != json) {
            // The exact class is compared, so a subclass of JSONObject is rejected too.
            if (json.getClass() != JSONObject.class) {
                throw new JSONException("Needed a JSON object here.");
            }

            PlayListDefinition pld = ItemParser.parse(json, revision);

            long exit = PlaylistTable.insertOrUpdate(db, pld, revision);

            // A non-positive result from the insert yields null. The count is raised only for a
            // stored playlist, so a failure leaves it as it was.
            if (exit > 0) {
                // Read and written as two calls; with 4 stored, 5 is written.
                long total = TotalCountTable.getTotalCount(db, true, playlistType);
                TotalCountTable.insertOrUpdate(db, playlistType, true, total + 1);
                return pld;
            }
        }

        return null;
    }

    @Override
    public void onFailure(java.lang.Throwable throwable, java.lang.String message) {
        // A failed request reports through the same onRemoved callback as a bad response.
        ContentException contentException;
        contentException = ContentException.fromThrowable(throwable, message);
        if (null != playlistListener) {
            this.playlistListener. onRemoved(contentException, this.playlistName);
        }
    }
}
