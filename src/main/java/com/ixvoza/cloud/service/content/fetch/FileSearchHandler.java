package com.ixvoza.cloud.service.content.fetch;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.TransferListener;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Reports whether any search result has a checksum equal to searchName, ignoring case.
 */
public class FileSearchHandler extends TimedResponseHandler 
{
	/** Holds file identifier passed back to the callback */
	protected final long fileId;
	
	/** Called when async calls are finished */
	protected final TransferListener callback;
	
	/** Value compared against the checksum of each search result */
	protected final String searchName;
	
	/** Request id passed back to the callback */
	protected final String requestId;	
	
	/** Holds position of current object */
	protected final long position;	
	
	public FileSearchHandler(TransferListener callback, String requestId, long fileId, String searchName, long position) {					
		this.callback = callback;
		this.requestId = requestId;
		this.searchName = searchName;
		this.fileId = fileId;
		this.position = position;
	}
	
	@Override
	public void onSuccess(String content) 
	{
		try {
			// try search response content
			JSONObject searchResults = (new JSONObject(content)).getJSONObject("searchResults");
			// A zero count or a missing file entry reports false. A missing or non-numeric count
			// throws and is reported as an error.
			if (Integer.parseInt(searchResults.getString("@totalCount")) > 0 && searchResults.has("file")) {
				Object duplicates = searchResults.get("file");
				if (duplicates.getClass() == JSONObject.class) {
					JSONObject searchResult = (JSONObject)duplicates;
					// Only the result's properties and checksum are read, so 0L is passed as the
					// session value.
					BridatoFile file = new BridatoFile(searchResult, 0L);
					file.parseProperties(searchResult);
					
					// With a single result, that one comparison is the answer either way.
					callback.onTransferUpdated(requestId, fileId, position, searchName.equalsIgnoreCase(file.checksum));
					return;
				} else if (duplicates.getClass() == JSONArray.class) {
					JSONArray array = (JSONArray)duplicates;
					final int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject searchResult = array.getJSONObject(i);
						BridatoFile file = new BridatoFile(searchResult, 0L);
						file.parseProperties(searchResult);
						
						// Match found
						if (searchName.equalsIgnoreCase(file.checksum)) {
							callback.onTransferUpdated(requestId, fileId, position, true);
							return;
						}
					}
				}
			}

			// no results or no matching checksum
			callback.onTransferUpdated(requestId, fileId, position,false); // Assume it's false
		} catch (Exception e) {
			AppLogger.error("SearchFilesByNameFail", e);
			ContentException ex = ContentException.fromThrowable(e, content);
			// Parse errors are reported through onTransferStarted, the same path as an HTTP
			// failure.
			callback.onTransferStarted(ex, requestId, fileId, position);
		} 
	}

	@Override
	public void onFailure(Throwable error, String content) 
	{																
		// search request failed at level of HTTP transaction
		AppLogger.error("Could not search for files like file id: "+fileId+", "+searchName, new Exception(error));
		ContentException ex = ContentException.fromThrowable(error, content);
		callback.onTransferStarted(ex, requestId, fileId, position);
	}
}
