/*
 * Handles the server reply for one block. The reply's "content" object becomes a FileInfo tied to
 * blockId, which is then saved locally. A saved block is reported through onProgress with its
 * size. A parse error, a failed save or a transport failure instead ends the block through
 * onCompleted with a ContentException.
 */
package com.ixvoza.cloud.service.content.fetch;

import org.json.JSONObject;

import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.DownloadListener;
import com.ixvoza.cloud.service.content.model.FileInfo;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

public class BlockUpdateTask extends TimedResponseHandler {
	private final DownloadListener listener;
	private final long blockId;
	
	public BlockUpdateTask(DownloadListener listener, long blockId) {
		this.listener = listener;
		this.blockId = blockId;
	}
	
	@Override
	public void onResponse(String responseText) {
		try {
			JSONObject jContent = new JSONObject(responseText).getJSONObject("content");
			final FileInfo fileInfo = new FileInfo(jContent, blockId);
			// save() returning false is not an exception, so it is turned into one here. That
			// sends the block down the same onCompleted path as a parse error.
			if (fileInfo.save()) {
				listener.onProgress(blockId, fileInfo.size);
			} else {
				// Could not update block in database
				final ContentException ce = ContentException.fromThrowable
						(new Throwable("Failed to update block with id "+blockId+" in the database"), responseText);
				listener.onCompleted(ce, blockId);
			}
		} catch (Exception e) {
			AppLogger.error("Unparseable response " + responseText, e);
			final ContentException ce = ContentException.fromThrowable(e, responseText);
			listener.onCompleted(ce, blockId);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		AppLogger.debug("Could not upload block " + content + " - " + error.getMessage());
		final ContentException ce = ContentException.fromThrowable(error, content);
		listener.onCompleted(ce, blockId);
	}
}
