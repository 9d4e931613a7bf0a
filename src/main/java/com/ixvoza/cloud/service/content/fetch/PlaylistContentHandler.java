/*
 * Handles the response to a timed HTTP request for one playlist uid. onSuccess parses the JSON
 * playlist, stores it and reports the uid through onPathChanged; any failure or parse error
 * becomes a ContentException reported through onLabelChanged. storePlaylist calls
 * resetOrderByPlaylistUid, upserts each returned element with its 1-based position, calls
 * deleteUnorderedByPlaylistUid, writes the summary into the definition row and then deletes
 * elements listed as invalid. upsertElement matches elements to existing rows by parent path and
 * name, and uses a map so that repeated paths claim distinct rows.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FileOperationListener;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.CursorUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistContentHandler extends TimedResponseHandler
{

	/**
	 * Optional; every use is null-checked, so a null listener simply drops results.
	 */
	private final FileOperationListener callback;
	/** Uid of this playlist */
	private final String uid;
	
	/**
	 * Passed to every BridatoFile built from the response.
	 */
	private final long sessionHashCode;

    public PlaylistContentHandler(FileOperationListener callback, String uid, long sessionHashCode)
    {
    	this.callback = callback;
    	this.uid = uid;
    	this.sessionHashCode = sessionHashCode;
    }

	@Override
	public void onSuccess(Header[] headers, String content)
	{
		try {
			// The body must be an object with a "playlist" object member; anything else throws
			// JSONException and takes the error path.
			JSONObject playlist = new JSONObject(content).getJSONObject("playlist");
			// The total that storePlaylist returns is discarded; success is signalled only by
			// reaching the callback.
			storePlaylist(playlist);
			// Runs only after every write in storePlaylist has finished without throwing.
			if (callback != null)
				callback.onPathChanged(uid);
		} catch (Exception e) {
			// No transaction is opened here, so writes that storePlaylist made before the
			// exception are not undone by this handler.
			ContentException ex = ContentException.fromThrowable(e, content);
			if (callback != null)
				callback.onLabelChanged(ex, uid);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is not an Exception, so it needs its own catch to reach the
			// listener.
			ContentException ex = ContentException.fromThrowable(e, content);
			if (callback != null)
				callback.onLabelChanged(ex, uid);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		// Transport failures use the same listener method as parse and storage errors.
		ContentException ex = ContentException.fromThrowable(error, content);
		if (callback != null)
			callback.onLabelChanged(ex, uid);
	}
	
	private int storePlaylist(final JSONObject playlist) throws ParseException, JSONException
	{
		// Stays 0 when @totalCount is absent, and the summary then records 0 items.
		int total = 0;
		
		// upsertElement calls the same accessor again for each element.
		final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
		Cursor cursor = null;
		try {
			if (playlist.has("@totalCount"))
			{
				// The count is read as a string and parsed; a non-numeric value throws
				// NumberFormatException, which onSuccess reports as a failure.
				total = Integer.parseInt(playlist.getString("@totalCount"));
			}

			// opt returns null when the key is missing, which selects the no-elements branch
			// below.
			final Object jsonElement = playlist.opt("playlistElement");

			// Must run before any element is upserted. deleteUnorderedByPlaylistUid runs only
			// after all upserts, so the two calls bracket the update.
			PlaylistElementsDao.resetOrderByPlaylistUid(db, uid);

			// Queried once and reused for every element. upsertElement rewinds it with moveToFirst
			// on each call.
			cursor = db.query("PlaylistElementsTable", PlaylistElementsDao.qualifiedColumns, PlaylistElementsColumns.PLAYLIST_UID + " = ?", new String[] { uid }, null, null, null);

			if (jsonElement != null)
			{
				// A single element arrives as an object and several as an array. The class must
				// match exactly.
				if (jsonElement.getClass() == JSONObject.class)
				{
					JSONObject newRow = (JSONObject) jsonElement;
					BridatoFile file = new BridatoFile(newRow, sessionHashCode);
					JSONObject searchResult = newRow;
					file.parseSearchResult(searchResult, uid);
					// A fresh map is passed, since a single element cannot repeat a path.
					upsertElement(cursor, file, new HashMap<String, Long>(), 1);

					PlaylistElementsDao.deleteUnorderedByPlaylistUid(db, uid);
					// The single element supplies the whole summary; its own size becomes the
					// playlist size.
					PlaylistTable.updateContent(db, uid, file.byteSize, file.repository, file.parentPath, file.name, file.thumbnail, total);
				}
				else if (jsonElement.getClass() == JSONArray.class)
				{
					JSONArray newRows = (JSONArray) jsonElement;
					long totalSize = 0;
					String repository = null, path = null, name = null, thumbnail = null;
					// Maps an element path to the row id already claimed in this pass, so
					// duplicate entries do not overwrite the same row.
					HashMap<String, Long> insertedPaths = new HashMap<String, Long>();
					
					for (int row = 0; row < newRows.length(); row++)
					{
						// getJSONObject throws if an entry is not an object, ending the store
						// after earlier rows were written.
						JSONObject newRow = newRows.getJSONObject(row);
						BridatoFile file = new BridatoFile(newRow, sessionHashCode);
						JSONObject searchResult = newRow;
						file.parseSearchResult(searchResult, uid);
						// Order is 1-based, following the response order.
						upsertElement(cursor, file, insertedPaths, row + 1);

						// The summary takes repository, path, name and thumbnail from the first
						// element but sums the size over all of them. For example, sizes 100 and
						// 250 give 350.
						if (row == 0)
						{
							repository = file.repository;
							path = file.parentPath;
							name = file.name;
							thumbnail = file.thumbnail;
						}
						totalSize += file.byteSize;
					}

					PlaylistElementsDao.deleteUnorderedByPlaylistUid(db, uid);
					PlaylistTable.updateContent(db, uid, totalSize, repository, path, name, thumbnail, total);
				}
				else
				{
					// Reached when the value is neither a JSONObject nor a JSONArray, for example
					// a string or number; resetOrderByPlaylistUid has already run, but no delete
					// or summary update follows.
					throw new JSONException("Needed a JSON object or array here.");
				}
			}
			else
			{
				// With no elements, every row left after the reset is removed and the summary is
				// zeroed, including the total count.
				PlaylistElementsDao.deleteUnorderedByPlaylistUid(db, uid);
				PlaylistTable.updateContent(db, uid, 0L, null, null, null, null, 0);
			}
		}
		finally
		{
			// Closes the shared element cursor before the invalid-element pass, which does not use
			// it.
			CursorUtils.close(cursor);
		}
		
		//delete playlist elements with invalid status
		final Object jsonInvalidElement = playlist.opt("invalidPlaylistElement");
		// Entries without pathId are skipped. Any other type than object or array fails after the
		// main rows are already stored.
		if (jsonInvalidElement != null)
		{
			List<String> invalidPathIds = new ArrayList<String>();
			
			if (jsonInvalidElement.getClass() == JSONObject.class)
			{
				JSONObject newRow = (JSONObject) jsonInvalidElement;
				
				if(newRow.has("pathId")){
					// The path id is the string under "$" inside the pathId object; a pathId that
					// is not an object throws and fails the handler.
					String path = newRow.getJSONObject("pathId").getString("$");
					invalidPathIds.add(path);
				}
			}
			else if (jsonInvalidElement.getClass() == JSONArray.class)
			{
				JSONArray newRows = (JSONArray) jsonInvalidElement;
				
				final int len = newRows.length();
				for (int row = 0; row < len; row++)
				{
					JSONObject newRow = newRows.getJSONObject(row);
					if(newRow.has("pathId"))
					{
						String path = newRow.getJSONObject("pathId").getString("$");
						invalidPathIds.add(path);
					}
				}
			}
			else
			{
				throw new JSONException("Needed a JSON object or array here.");
			}
			
			//delete all records with these paths in PlaylistElements table
			PlaylistElementsDao.deleteByOrderPathIds(db, uid, invalidPathIds);
		}
        
		// Returns the parsed total, or 0 when the response lacked it.
		return total;
	}

	/**
	 * Incremental table update for the playlist elements
	 * @param cursor The current playlist element rows
	 * @param file The parsed playlist element
	 * @param index The current index to be used for sorting purpose.
	 */
	private void upsertElement(Cursor cursor, BridatoFile file, HashMap<String, Long> insertedPaths, int index)
	{
		final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

		// Each call rewinds to the first row, so every element is compared against all rows in the
		// cursor.
		if (cursor.moveToFirst())
		{
			int columnId = cursor.getColumnIndex(PlaylistElementsColumns.ID.toString());
			int columnPath = cursor.getColumnIndex(PlaylistElementsColumns.PATH.toString());
			int columnName = cursor.getColumnIndex(PlaylistElementsColumns.NAME.toString());
			boolean found = false;
			do {
				// A stored row and an element match when parent path and name, joined by "/", are
				// equal; for example, "docs" and "a.mp3" give "docs/a.mp3" on both sides.
				String path = cursor.getString(columnPath) + "/" + cursor.getString(columnName);
				String backendPath = file.parentPath + "/" + file.name;
				if (path.equals(backendPath))
				{
					Long unchangedInsertId = null;
					if(insertedPaths != null)
					{
						unchangedInsertId = insertedPaths.get(backendPath);
					}
					Long currentInsertId = cursor.getLong(columnId);

					// A row is taken only if no earlier element claimed this path, or if its id is
					// higher than the claimed one. Repeated paths therefore bind to different
					// rows.
					if(unchangedInsertId == null || (unchangedInsertId != null && currentInsertId > unchangedInsertId))
					{
						// Rewrites the matched row from the element, passing its position index.
						int updated = PlaylistElementsDao.updateElement(db, file, uid, currentInsertId, index);

						// found stays false when no row was updated. After the break, the element
						// is then inserted as a new row.
						if(insertedPaths != null && updated > 0)
						{
							insertedPaths.put(backendPath, currentInsertId);
							found = true;
						}
						// Stop at the first matching row, inserting a new one if it was not updated
						break;
					}
				}
			} while (cursor.moveToNext());

			// Also true when the path matched no row at all, or matched only rows with ids at or
			// below the claimed one.
			if (!found)
			{
				// A negative result counts as a failed insert and is left out of the map.
				long insertId = PlaylistElementsDao.insertElement(db, file, uid, index);
				if(insertedPaths != null && insertId > -1)
				{
					insertedPaths.put(file.parentPath, insertId);
				}
			}
		}
		else
		{
			// An empty cursor means the playlist had no stored elements, so every element is
			// inserted.
			long insertId = PlaylistElementsDao.insertElement(db, file, uid, index);
			if(insertedPaths != null && insertId > -1)
			{
				insertedPaths.put(file.parentPath, insertId);
			}
		}
	}

}
