/*
 * Downloads a playlist zip and unpacks it. onResponse sorts the HTTP status, and for a 2xx body
 * saveResponse claims the path in a static set shared by all instances. It then streams into
 * "<path>~", moves that to an unused name, unzips into a new folder, deletes the zip and sends
 * success. The success, failure and progress messages come back through onSuccess, onFailure and
 * onProgress, which forward to the listener's onFileReady, onNameSet and onRecordSaved.
 * saveResponse sets extractedFolder and downloadedSize before it sends success, and onSuccess
 * reads only those fields.
 */
package com.ixvoza.cloud.service.content.fetch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FileOperationListener;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.application.session.FileUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.StorageUtils;

/**
 * Streams a response body into a temporary file, renames it to a free name, unzips it into a new
 * folder and reports the folder.
 */
public class PlaylistDownloadHandler extends TimedResponseHandler {

	/** Holds paths to files currently being downloaded */
	private static Set activeDownloads = new HashSet();
	
	/** Called when asynchronous calls are finished */
	private final FileOperationListener callback;
	
	/** Passed back to the callback together with the result */
	private final String destination;
	
	/** Local path the downloaded zip file is written to */
	private final String uid;
	
	/** Holds dir reference in filesystem */
	private File extractedFolder = null; 
	
	/** Set at the end of download in saveResponse */
	private long downloadedSize; 
	
	/**
	 * uid is the local zip path, used both as the claim key in activeDownloads and as the base of
	 * the temp file name. filepath is only handed back to the callback.
	 */
	public PlaylistDownloadHandler(FileOperationListener callback, String uid, String filepath) {		
		this.callback = callback;
		this.uid = uid;
		this.destination = filepath;
		this.downloadedSize = 0;
	}
	
	/**
	 * The content argument is ignored. On the 304 path downloadedSize stays 0 and extractedFolder
	 * stays null, so the listener gets null there too.
	 */
	@Override
	public void onSuccess(String content) {
		
		// A zip archive with no entries is exactly 22 bytes. No folder is reported then, and the
		// listener gets null.
		if (downloadedSize == 22L) {
			callback.onFileReady(null, destination);
		} else {
			callback.onFileReady(extractedFolder, destination);
		}
	}
		
	@SuppressWarnings("rawtypes")
	@Override
	public void onFailure(Throwable error, String content) {
		// Unlike onSuccess, the failure report carries uid as well as destination.
		ContentException ex = ContentException.fromThrowable(error, content);
		callback.onNameSet(ex, uid, destination);
	}

	@Override
	public void onProgress(Long progress) {
		// The value is the running byte total from saveResponse, including any bytes carried over
		// from a partial temp file.
		callback.onRecordSaved(uid, destination, progress);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onResponse(HttpResponse response) {
		
		StatusLine status = response.getStatusLine();
		// A 304 reports success without touching disk. Codes below 300 are saved, and every other
		// code fails with the status and reason phrase.
		if (status.getStatusCode() == 304) 		{
			// Not changed
			sendSuccessMessage(response.getAllHeaders(), uid);
			
		}
		else if (status.getStatusCode() < 300) 	{
			// Success (200 OK)
			saveResponse(response, uid);
			
		}
		else {
			// No body bytes are passed. The exception carries the status code and the reason
			// phrase.
			onFailureWithBody(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), (byte[])null);
		}
		// saveResponse runs on this call's thread, so logging happens only after the whole
		// download and unzip have finished or failed.
		logResponse(response);
	}
	
	/** Logic of actual file download with checks for 
	 *  duplicates, unzippings, etc. */ 
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void saveResponse(HttpResponse response, String filepath) {
		
		InputStream input = null;

		FileOutputStream output = null;

		// The check and the add share one lock, so only one handler at a time can claim a path. A
		// second handler fails and returns before the try block, so its finally never removes the
		// first handler's entry.
		synchronized (activeDownloads) {
			if (activeDownloads.contains(filepath)) {
				sendFailureMessage(new Exception("File is already being downloaded"), uid);
				return;
			}
			activeDownloads.add(filepath);
		}

		// This local destination shadows the field. It becomes the renamed zip, which the finally
		// block deletes if it still exists.
		File destination = null, tempFile = null;
		AppLogger.debug("Response code: " + response.getStatusLine().getStatusCode());
			
		try {
				
			input = response.getEntity().getContent();
			BufferedInputStream bufferedInput = new BufferedInputStream(input);

			//Set InputStream for Playlist zip file. Save to temporary location
			tempFile = new File(filepath + "~");

			// make sure that the directory path to the temporary file exists
			FileUtils.ensureParentDirectory(tempFile);

			// Append mode keeps the bytes of an earlier partial temp file and writes the new body
			// after them.
			output = new FileOutputStream(tempFile, true);

			// The body is copied in 4096-byte chunks.
			byte[] buffer = new byte[4096];
			Long receivedSize = 0L;
			long updatedTime = 0;// Initialize the message sending timestamp
			
			int received = bufferedInput.read(buffer);

			// Opening the stream above creates the file if absent, and nothing has been written
			// yet. So this picks up only the length of an earlier partial file, or zero, and
			// progress counts from there.
			if (tempFile.exists()) {
				receivedSize = tempFile.length();
				AppLogger.debug("Tmp file exists: " + receivedSize + " bytes already downloaded.");
			}

			// read returns -1 at the end of the stream, which ends the loop. A zero-length read
			// writes nothing and only moves progress timing along.
			while (received >= 0) {

				output.write(buffer, 0, received);
				receivedSize += received;
				// Cancellation is checked after each written chunk. The temp file is left as it
				// is, and the failure and cleanup run through the catch and finally blocks.
				if(cancelled) {
					throw new InterruptedException("Task canceled.");
				}
				
				received = bufferedInput.read(buffer);
				
				// Periodically send the actual progress
				long nowTime = System.currentTimeMillis();
				// Progress goes out at most once per 500 ms. Because updatedTime starts at 0, the
				// first chunk always reports.
				if (nowTime - updatedTime > 500L) {
					sendProgressMessage(receivedSize);
					updatedTime = nowTime;
				}
			}
			
			//Update final temporary file size
			sendProgressMessage(receivedSize);
			// This total includes any bytes carried over from an earlier partial file, so the
			// 22-byte check applies to the whole file.
			downloadedSize = receivedSize;
			
			//if the zip file is empty(22 bytes zip file), delete everything
			if (downloadedSize == 22L) {
				AppLogger.debug("BridatoPlaylistDownloadResponseHandler: Received zip file size has 22 bytes. Playlist is probably empty. Remove temporary file. ");
				tempFile.delete();
				// send success in handler with 'null' file
				sendSuccessMessage(response.getAllHeaders(), null);

			} else {

				destination = new File(filepath);

				//Pick a file name that does not exist yet, retaining the extension
	            boolean successful = false;
	            int count = 0;
	            // Base name without extension, shared by the zip and folder numbering. Example:
	            // for "/d/list.zip" the name is "list", and if that file exists the next try is
	            // "/d/list-1.zip".
	            String name = FilenameUtils.getBaseName(destination.getAbsolutePath());
	            
	            // Tries name, then name-1.ext, name-2.ext and so on until no file with that name
	            // exists.
	            while (!successful){
	            	if (destination.exists()){
	            		// The extension is taken from the current candidate each round. Numbered
	            		// names keep the original extension, so it does not change.
	            		String ext = FilenameUtils.getExtension(destination.getAbsolutePath());
	            		count++;
	            		destination = new File(destination.getParentFile(), name + "-"+ count+ "." + ext);
	            	}else{
	            		successful = true;
	            	}
	            }
			
				tempFile.renameTo(destination);
				AppLogger.debug("BridatoPlaylistDownloadResponseHandler: Successfully wrote downloaded data to " + destination);
				
				// -----------------------Unzip part starts here----------------------
				// Make the folder name and ensure that it's unique
				// Remove .zip from the file name 
				extractedFolder = new File(destination.getParentFile(), name);
				// If extractedFolder exists, create new one by adding count to make it unique
				successful = false;
				count = 0;
				// Same numbering scheme as the zip name, but without an extension, so an existing
				// folder is never reused.
				while (!successful){
	            	if (extractedFolder.exists()){
	            		count++;
	            		// Example: if "/d/list" exists and "/d/list-1" does not, the archive is
	            		// extracted into "/d/list-1".
	            		extractedFolder = new File(destination.getParentFile(), name + "-"+ count);
	            	} else {
	            		successful = true;
	            	}
	            }
				
				AppLogger.debug("BridatoPlaylistDownloadResponseHandler: Unzip received playlist zip file to " + extractedFolder);
				
				// Unzip the received playlist zip file to new playlist folder
				StorageUtils.unzip(destination.getAbsolutePath(), extractedFolder.getAbsolutePath());
				
				AppLogger.debug("BridatoPlaylistDownloadResponseHandler: Successfully unzipped downloaded data to " + extractedFolder + " folder. ");
				AppLogger.debug("BridatoPlaylistDownloadResponseHandler: Delete zip file. ");
				
				// Delete the zip file now, because now it is unzipped to playlist folder
				destination.delete();
				//=================unzip ends here============================//
				
				sendSuccessMessage(response.getAllHeaders(), extractedFolder.getAbsolutePath());
				
			}
		}							
		catch (IllegalStateException e) { 
			// HttpEntity.getContent is declared to throw IllegalStateException. Every caught
			// failure goes through sendFailureMessage with uid and reaches onFailure.
			sendFailureMessage(e, uid);
		}	
		catch (IOException e) {
			sendFailureMessage(e, uid);
		} 
		catch (InterruptedException e) {
			sendFailureMessage(e, uid);		
		}
		finally {
			// Only if the Async task has been cancelled or fails
			if (destination != null && destination.exists()) {
				// Delete the zip file
				destination.delete();
			}
			// Released in every outcome, so a failed or cancelled download does not block later
			// attempts on this path.
			activeDownloads.remove(filepath);
			// Output is closed before input, and a close failure is only logged.
			try { 
				if (output != null) {
					output.close(); 
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				AppLogger.error("Could not close stream.", e);
			}
		}
	}	
}
