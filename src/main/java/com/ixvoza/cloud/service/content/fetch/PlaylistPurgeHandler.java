/*
 * Refreshes the stored playlists for ownerId from a "playlistDefinitions" listing. The reported
 * total is written as the count, and each listed definition is upserted with playlistId as its
 * revision. Then PlaylistTable.deleteByTypeBeforeRevision runs with ownerId and playlistId. The
 * listener, if any, then gets onIdChanged; any exception or out-of-memory error on the way, and
 * any failed request, reach it as onReset.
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
import com.ixvoza.cloud.utils.AppLogger;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistPurgeHandler extends TimedResponseHandler {
    private final FileOperationListener listener;
    /**
     * Used as the revision value in parsing and storage, the role PlaylistCreateHandler gives its
     * revision field.
     */
    private final long playlistId;
    private final String ownerId;

    public PlaylistPurgeHandler(FileOperationListener listener, String ownerId, long playlistId) {
        this.listener = listener;
        this.playlistId = playlistId;
        this.ownerId = ownerId;
    }

    @Override
    public void onSuccess(Header[] headers, String data) {
        try {
            JSONObject root = new JSONObject(data);
            purgeStalePlaylists(root.getJSONObject("playlistDefinitions"));

            if (null != listener) {
                listener.onIdChanged(playlistId);
            }

        } catch (Exception e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != listener) {
                listener.onReset(contentException);
            }
        }catch (OutOfMemoryError e){
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != listener) {
                listener.onReset(contentException);
            }
        }
    }

    @Override
    public void onFailure(java.lang.Throwable throwable, java.lang.String message) {
        ContentException contentException;
        contentException = ContentException.fromThrowable(throwable, message);
        if(null != listener) {
            listener.onReset(contentException);
        }
    }

    private int purgeStalePlaylists(JSONObject container) throws ParseException, JSONException {
        int total = 0;

        if (container.has("@totalCount")) {
            // "@totalCount" arrives as a string; when absent the total is 0, and a non-numeric
            // value throws NumberFormatException, which onSuccess reports through onReset.
            total = Integer.parseInt(container.getString("@totalCount"));
        }

        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        // The count is overwritten with the server total, not adjusted, and is written even when
        // 0.
        TotalCountTable.insertOrUpdate(db, ownerId, true, total);

        // With a total of 0, any listed definitions are skipped, but the deletion below still
        // runs.
        if (total > 0) {
            Object pld = container.opt("playlistDefinition");
            PlayListDefinition parsed;

            if (null != pld) {
                // A single definition comes as an object and several as an array; opt gives null
                // when the key is absent, so nothing is stored then.
                if (pld.getClass() == JSONObject.class) {
                    parsed = ItemParser.parse((JSONObject) pld, playlistId);
                    PlaylistTable.insertOrUpdate(db, parsed, playlistId);
                } else if (pld.getClass() == JSONArray.class) {
                    JSONArray arr = (JSONArray) pld;
                    int l = arr.length();

                    for (int i = 0; i < l; i++) {
                        parsed = ItemParser.parse(arr.getJSONObject(i), playlistId);
                        PlaylistTable.insertOrUpdate(db, parsed, playlistId);
                    }
                } else {
                    throw new JSONException("Needed a JSON object or array here.");
                }
            }
        }

        // Runs on every pass that gets this far, whether or not definitions were stored; its
        // result is only logged.
        AppLogger.warn("Playlist purge: deleted playlist " + PlaylistTable.deleteByTypeBeforeRevision(db, ownerId, playlistId));
        return total;
    }
}
