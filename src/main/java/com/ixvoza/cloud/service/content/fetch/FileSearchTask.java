/*
 * Stores one page of file search results in the local database and records, per revision, the
 * purge-order range each page covered, so that purges can be bounded by neighbouring pages. The
 * constructor registers the revision in a static tracker shared by all instances. onResponse saves
 * the files, records total counts, purges and notifies the listener inside one transaction that is
 * committed only after all of these succeed. Errors roll the transaction back and reach
 * onPageLoaded with a count of -1.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.MediaListener;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileSearchTask extends TimedResponseHandler {
	protected final MediaListener listener;
	protected String query;
	protected String[] mimeTypes;
	protected final int page, pageSize, revision;
	protected final boolean trackPages;
	
	/**
	 * Static, so page ranges recorded by earlier tasks of the same revision stay visible to later
	 * ones; keyed by revision, then by page number.
	 */
	protected static final SparseArray<SparseArray<NameRange>> revisionPages = new SparseArray<SparseArray<NameRange>>();
	
	protected String filter = null;
	private ViewMode viewMode = null;

	public FileSearchTask(MediaListener listener, String query, String[] mimeTypes, int page, int pageSize, long revision, boolean trackPages, String filter, ViewMode viewMode) {
		this.listener = listener;
		this.query = query;
		this.mimeTypes = mimeTypes;
		this.page = page;
		this.pageSize = pageSize;
		// Narrowed to int because SparseArray keys are ints; revisions outside int range wrap.
		this.revision = (int)revision;
		this.trackPages = trackPages;
		this.filter = filter;
		this.viewMode = viewMode;
		
		// Creates the revision's page map on first use. The next step then rewrites page 0 with
		// the "!!!!!" sentinel, so page 1 always has a tracked neighbour below it.
		if (revisionPages.get(this.revision) == null) {
			AppLogger.debug("Creating new revision in page tracker.");
			revisionPages.put(this.revision, new SparseArray<NameRange>());
		}
		
		//Add the virtual page 0 to the tracker
		revisionPages.get(this.revision).put(0, new NameRange("!!!!!", "!!!!!"));
	}
	
	@Override
	public void onResponse(String responseText) {
		SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
		db.beginTransaction();
		try {
			JSONObject jSearchResults = new JSONObject(responseText).getJSONObject("searchResults");
			// @totalCount arrives as a string, so a missing or non-numeric value throws and takes
			// the catch path.
			int totalCount = Integer.parseInt(jSearchResults.getString("@totalCount"));
			// Store the total count for the filter, or for a single mime type
			if (filter != null) {
				TotalCountTable.insertOrUpdate(db, filter, false, totalCount);
				
			} else if (mimeTypes != null && mimeTypes.length == 1 && viewMode != ViewMode.PHOTO_MONTH_DETAILS_MODE){
				TotalCountTable.insertOrUpdate(db, mimeTypes[0], false, totalCount);
			}

			if (totalCount > 0 && jSearchResults.has("file")) {
				AppLogger.debug("Revision: " + revision);

				Object jFileObj = jSearchResults.get("file");
				
				String lowest = "!!!!!";
				String highest = "~~~~~";
				
				// A single result arrives as a bare object and several as an array. getClass()
				// matches the exact class, so any other shape saves nothing.
				if (jFileObj.getClass() == JSONObject.class) { 
					JSONObject jFile = (JSONObject)jFileObj;
	    	
					BridatoFile file = new BridatoFile(jFile, revision);
					file.parseProperties(jFile);
					
					if (trackPages) {
						lowest = file.purgeOrder;
						highest = file.purgeOrder;
					}
					file.save();
				} else if (jFileObj.getClass() == JSONArray.class) { 
					JSONArray jFiles = (JSONArray)jFileObj;
					final int numFiles = jFiles.length();
					for (int i = 0; i < numFiles; i++) {
						JSONObject jFile = jFiles.getJSONObject(i);   					
						BridatoFile file = new BridatoFile(jFile, revision);
						file.parseProperties(jFile);
						file.save();
						
						if (trackPages) {
							if (lowest.compareTo(file.purgeOrder) < 0)
								lowest = file.purgeOrder;
							if (highest.compareTo(file.purgeOrder) > 0)
								highest = file.purgeOrder;
						}
					}
				}
				
				if (trackPages) {
					revisionPages.get(revision).put(page, new NameRange(lowest, highest));
					// For page 3 of size 50 with a total of 150, 3*50 >= 150, so page 4 gets the
					// "~~~~~" end marker.
					if (page * pageSize >= totalCount)
						revisionPages.get(revision).put(page+1, new NameRange("~~~~~", "~~~~~"));
					
					// When neighbouring pages are tracked, the purge bounds are taken from the
					// previous page's high and the next page's low. Otherwise the values found on
					// this page are kept.
					NameRange range = revisionPages.get(revision).get(page-1);
					if (range != null)
						highest = range.high;
					
					range = revisionPages.get(revision).get(page+1);
					if (range != null)
						lowest = range.low;
			
					long totalPurged = 0;
					for (String mimeType : mimeTypes) {
						long deleted = RemoteFileDao.purgeFilesByPurgeOrder(db, mimeType, lowest, highest, revision);
						totalPurged += deleted;
					}
					
					AppLogger.debug("Purge " + totalPurged + " files, Page: " + page + ", Count: " + pageSize + ", Revision: " + revision);
				}
			} else if (totalCount == 0 && trackPages && query == null){
				long totalPurged = 0;
				for (String mimeType : mimeTypes) {
					long deleted = RemoteFileDao.purgeFilesByPurgeOrder(db, mimeType, "~~~~~", "!!!!!", revision);
					totalPurged += deleted;
				}
				
				AppLogger.debug("We got a total number of files == 0 back. We deleted " + totalPurged + " files");
			}

			AppLogger.debug("Search files by MimeType success. Notify the ui layer.");
			// The listener runs before setTransactionSuccessful, so an exception it throws rolls
			// back everything saved for this page.
			listener.onPhotosPageLoaded(query, mimeTypes, page, pageSize, revision, totalCount, viewMode);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			AppLogger.error(e);
			final ContentException ce = ContentException.fromThrowable(e, responseText); 
			listener.onPageLoaded(ce, query, mimeTypes, page, pageSize, revision, -1L);
		} finally {
			// Runs on every path; without the success mark, all of this page's writes are
			// discarded.
			db.endTransaction();
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		final ContentException ce = ContentException.fromThrowable(error, content); 
		listener.onPageLoaded(ce, query, mimeTypes, page, pageSize, revision, -1L);
	}
}
