/*
 * Handles the reply to a playlist update: the body is parsed as JSON and its playlistDefinition
 * object is stored through PlaylistTable in the session's writable database under the playlist id
 * given at construction. After a successful store the listener's onDeleted receives the uid. Any
 * parse, storage or transport failure, including running out of memory, is wrapped in a
 * ContentException and passed to onUpdated with the uid instead. The listener may be null, in
 * which case the result is only stored.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FileOperationListener;
import com.ixvoza.cloud.service.content.model.ItemParser;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistUpdateHandler extends TimedResponseHandler
{
    private final FileOperationListener callback;
    
	private final long playlistId;
	
	/** Uid passed back to the callback */
	private final String uid;

    public PlaylistUpdateHandler(FileOperationListener callback, String uid, long playlistId)
    {
    	this.callback = callback;
    	this.playlistId = playlistId;
    	this.uid = uid; 
    }

	@Override
	public void onSuccess(Header[] headers, String content)
	{
		try	{
			JSONObject playlist = new JSONObject(content);
			AppLogger.verbose("BridatoPlaylistUpdateResponseHandler: Response on sucess: " + playlist.toString());
			storePlaylistDefinition(playlist.getJSONObject("playlistDefinition"));
			if (callback != null)
				callback.onDeleted(uid);


		} catch (Exception e) {
			ContentException ex = ContentException.fromThrowable(e, content);
			if (callback != null)
				callback.onUpdated(ex, uid);
		} catch (OutOfMemoryError e) {
			ContentException ex = ContentException.fromThrowable(e, content);
			if (callback != null)
				callback.onUpdated(ex, uid);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		ContentException ex = ContentException.fromThrowable(error, content);
		if (callback != null)
			callback.onUpdated(ex, uid);
	}

	private void storePlaylistDefinition(final JSONObject playlistDefinition) throws ParseException, JSONException
	{
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

		if (playlistDefinition != null) {
			if (playlistDefinition.getClass() == JSONObject.class)
			{
				JSONObject newRow = playlistDefinition;
				// The same playlistId from the constructor goes both to ItemParser.parse and to
				// insertOrUpdate.
				PlaylistTable.insertOrUpdate(db, ItemParser.parse(newRow, playlistId), playlistId);
			}
			else
			{
				// A playlistDefinition of any class other than exactly JSONObject ends up at
				// onSuccess's catch and is reported through onUpdated.
				throw new JSONException("Needed a JSON object here.");
			}
		}
	}
}
