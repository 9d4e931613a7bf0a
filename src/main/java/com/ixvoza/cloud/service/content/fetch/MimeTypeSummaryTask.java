/*
 * Reads a summary reply listing MIME types and makes sure each one has a row in the local MIME
 * type table, then reports the item count through onCode. A parse error, a failed insert or a
 * transport failure is instead wrapped in a ContentException and passed to onException. As a
 * result, onCode is reached only when every listed type was stored.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MimeTypeDao;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.StatusListener;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MimeTypeSummaryTask extends TimedResponseHandler {
	private final StatusListener listener;

	public MimeTypeSummaryTask(StatusListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public void onResponse(String responseText) {
		try {
			JSONObject jSummaryResults = new JSONObject(responseText).getJSONObject("summaryResults");
			int numItems = Integer.parseInt(jSummaryResults.getString("@totalCount"));
			if (numItems > 0) {
				Object jSummaryObj = jSummaryResults.get("summaryResult");
				// summaryResult is a lone object when one type is listed and an array otherwise.
				// If the count is above zero but the field is missing, get throws and the reply
				// goes to onException.
				if (jSummaryObj.getClass() == JSONObject.class) {
					JSONObject jSummary = (JSONObject)jSummaryObj;
					saveMimeType(jSummary);
				} else if (jSummaryObj.getClass() == JSONArray.class) {
					JSONArray jSummaries = (JSONArray)jSummaryObj;
					final int numSummaries = jSummaries.length();
					for (int i = 0; i < numSummaries; i++) {
						JSONObject jSummary = jSummaries.getJSONObject(i);
						saveMimeType(jSummary);
					}
				}
			}
			listener.onCode(numItems);
		} catch (Exception e) {
			final ContentException ce = ContentException.fromThrowable(e, responseText); 
			listener.onException(ce);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		final ContentException ce = ContentException.fromThrowable(error, content); 
		listener.onException(ce);
	}
	
	
	private void saveMimeType(JSONObject jSummary)
	throws JSONException {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
		final String mimeType = jSummary.getJSONObject("value").getString("$");
		final long mimeID = MimeTypeDao.getOrInsertMimeTypeId(db, mimeType);
		// A non-positive id counts as failure. The thrown SQLException is unchecked, so it lands
		// in onResponse's catch.
		if (mimeID <= 0)
			throw new SQLException("Could not put MIME-Type "+mimeType+" into database.");
	}

}
