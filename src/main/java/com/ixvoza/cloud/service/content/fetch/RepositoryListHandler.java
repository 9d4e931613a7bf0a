/*
 * Processes a repository listing for one user: each repository under repositories.repository
 * becomes a UsageEntry that is saved, and each one whose name differs from the default repository
 * name in the preferences is collected as shared, both by saved id and by name. A single object or
 * an array is accepted there, and anything else is rejected. Once all entries are saved, outdated
 * file rows and stale repository folder rows for the user are deleted, and the listener receives
 * the shared ids and names. Any exception goes to onSelectionError instead.
 */
package com.ixvoza.cloud.service.content.fetch;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.ListingListener;
import com.ixvoza.cloud.service.content.model.UsageEntry;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryListHandler extends TimedResponseHandler {

	private final ListingListener callback;
	private final long userId;
	
	public RepositoryListHandler(ListingListener callback, long userId) {
		this.callback = callback;
		this.userId = userId;
	}
	
	@Override
	public void onSuccess(String content) {
		try {
			// equals is called on this value below, so a null default name throws and is reported
			// through onSelectionError.
			String main = CloudApplication.getInstance().getPreferences().getDefaultRepositoryName();
			JSONObject response = new JSONObject(content);
			Object repos = response.getJSONObject("repositories").get("repository");
			// shared gets one id per non-default entry in response order, while names drops
			// repeated names; for example, entries main, team, team with main as default give two
			// ids but one name.
			List<Long> shared = new LinkedList<Long>();
			Set<String> names = new HashSet<String>();
			if (repos.getClass() == JSONObject.class) {
				UsageEntry entry = new UsageEntry((JSONObject)repos, userId);
				long id = entry.save();
				if (!main.equals(entry.name)) {
					shared.add(id);
					names.add(entry.name);
				}
			} else if (repos.getClass() == JSONArray.class) {
				JSONArray array = (JSONArray)repos;
				final int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject item = array.getJSONObject(i);
					UsageEntry entry = new UsageEntry(item, userId);
					long id = entry.save();
					if (!main.equals(entry.name)) {
						shared.add(id);
						names.add(entry.name);
					}				
				}
			} else {
				throw new JSONException("Needed a JSON object or array here.");
			}
			// Cleanup happens only after every entry has been saved; if any parse or save throws,
			// nothing is deleted and the listener gets an error.
			RemoteFileDao.deleteOutdatedFiles(userId);
			FolderDao.deleteStaleRepositoryRows(userId);
			callback.onSelectionChanged(userId, shared, names);
		} catch (Exception e) {
			ContentException ex = ContentException.fromThrowable(e, content);
			callback.onSelectionError(ex, userId);
		}		
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		ContentException ex = ContentException.fromThrowable(error, content);
		callback.onSelectionError(ex, userId);
	}

}
