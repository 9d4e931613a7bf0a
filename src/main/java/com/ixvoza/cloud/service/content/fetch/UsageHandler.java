/*
 * Reads a storage usage reply: the allowed and total values, each a string under "$" inside the
 * usage object, are parsed as longs and passed to onRange as allowed and used bytes. A
 * JSONException is routed through onFailure, so the listener then gets onDone with a
 * ContentException.
 */
package com.ixvoza.cloud.service.content.fetch;

import com.ixvoza.cloud.service.content.CompletionListener;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageHandler extends TimedResponseHandler {

	private final CompletionListener callback;
	
	public UsageHandler(CompletionListener callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(String content) {
		// The base class's handling runs before the body is parsed.
		super.onSuccess(content);
		try {
			JSONObject usage = (new JSONObject(content)).getJSONObject("usage");
			String allowed = usage.getJSONObject("allowed").getString("$");
			String total = usage.getJSONObject("total").getString("$");
			long allowedBytes = Long.parseLong(allowed);
			long usedBytes = Long.parseLong(total);
			callback.onRange(allowedBytes, usedBytes);
		} catch (JSONException ex) {
			onFailure(ex, content);
			AppLogger.error(ex);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		ContentException ex = ContentException.fromThrowable(error, content);
		callback.onDone(ex);
	}
}
