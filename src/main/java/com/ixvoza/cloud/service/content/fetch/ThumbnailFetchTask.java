/*
 * Fetches a thumbnail as a raw stream: onHttpResponse keeps the entity's InputStream instead of
 * reading a text body. The latch is counted down on both success and failure, so a waiting thread
 * can resume and call getStream(), which stays null when the request failed.
 */
package com.ixvoza.cloud.service.content.fetch;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

public class ThumbnailFetchTask extends TimedResponseHandler {
	private InputStream inputStream = null;
	private CountDownLatch latch;
	
	public ThumbnailFetchTask(CountDownLatch latch){
		this.latch = latch;
	}

	public InputStream getStream() {
		return inputStream;
	}

	@Override
	public void onResponse(String responseText) {
		super.onResponse(responseText);
		latch.countDown();
	}
	
	@Override
	public void onFailure(Throwable error, String content){
		super.onFailure(error, content);
		latch.countDown();
	}
	
	@Override
	public void onHttpResponse(HttpResponse response) {
		if (!canceled) {
			StatusLine status = response.getStatusLine();
			// Any status of 300 or above, redirects included, is a failure, and no stream is
			// taken.
			if (status.getStatusCode() >= 300) {
				sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), "");
			} else {
				try {
					inputStream = response.getEntity().getContent();
				} catch (IllegalStateException e) {
					AppLogger.error("Unable to get input stream for thumbnail", e);
				} catch (IOException e) {
					AppLogger.error("Unable to get input stream for thumbnail", e);
				}
				
				if (inputStream == null) {
					// getContent() exceptions above are only logged, so the missing stream is
					// reported as a failure here.
					sendFailureMessage(new Exception(), "null InputStream");
				}
				else {
					Header[] headers = response.getAllHeaders();
					sendSuccessMessage(headers, "");
				} 
			}
		}
		else {
			sendFailureMessage(new InterruptedException(), "Request was canceled before any response was recieved.");
		}
		// Runs for every branch, including a canceled request.
		logResponse(response);
	}
}
