/*
 * Queues requests in three lanes (service, download and upload) and hands them to httpEngine,
 * keeping running counts under both a total cap and a cap per lane. Enqueueing, requestFinished,
 * cancelRequests and setLimits each run processQueue under this object's monitor, which takes
 * service work first, then downloads, then uploads. Each dispatched request gets a
 * RequestHandlerProxy that calls requestFinished to free its slot. Limits are reloaded from the
 * preferences' connection matrix on each network state change, and UI events mark when activity
 * starts and stops.
 */
package com.ixvoza.cloud.service.network;

import android.text.TextUtils;

import com.a.a.a.a_2;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.network.state.DataEvent;
import com.ixvoza.cloud.service.network.state.NetworkStateListener;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.LinkedList;

import org.apache.http.Header;

/**
 * This wrapper makes queueing of requests of the HTTP engine easier.
 */
public class NetworkEngine implements NetworkStateListener {
	private a_2 httpEngine = null;
	/**
	 * Pending requests per lane, as raw lists of NetworkRequest; they are read and changed only
	 * while this object's monitor is held.
	 */
	private LinkedList downloadQueue = null;
	private LinkedList serviceQueue = null;
	private LinkedList uploadQueue = null;
	
	private int maxDownloads = 2;
	private int maxServiceRequests = 2;
	private int maxUploads = 2;
	
	/**
	 * Cap on all running requests together; the lane caps above only take effect below it.
	 */
	private int maxConcurrent = 5;
	private int activeDownloads = 0;
	private int activeServiceRequests = 0;

	private int activeUploads = 0;
	private int activeCount = 0;
	/**
	 * Gives each enqueued request, in any lane, the next id counting up from 0, so ids show
	 * enqueue order rather than start order.
	 */
	private int requestSequence = 0;

	public NetworkEngine() {
		httpEngine = new a_2();
		downloadQueue = new LinkedList();
        serviceQueue = new LinkedList();
        uploadQueue = new LinkedList();
        
        NetworkStateMonitor stateManager = CloudApplication.getInstance().getNetworkStateManager();
        stateManager.addListener(this);
        stateManager.refresh();
	}

	/**
	 * Pushed to the front, so the newest waiting download starts first; service requests and
	 * uploads keep arrival order.
	 */
	public void enqueueDownload(NetworkRequest request) {
    	request.priority = RequestPriority.DOWNLOAD;
    	prependToQueue(request, downloadQueue);
	}
	
	public void enqueueService(NetworkRequest request) {
		request.priority = RequestPriority.SERVICE;
    	appendToQueue(request, serviceQueue);
	}
	
	public void enqueueServiceFirst(NetworkRequest request) {
		request.priority = RequestPriority.SERVICE;
    	prependToQueue(request, serviceQueue);
	}
	
	public void enqueueUpload(NetworkRequest request) {
    	request.priority = RequestPriority.UPLOAD;
		appendToQueue(request, uploadQueue);
	}
	
	/**
	 * Cancel all the requests identified with the same tag
	 * in the specified params object.
	 * 
	 * @param tag
     * @param abortImmediately if true, abort the request immediately, and don't execute
     *                         the onFinished callback. If false, execute the onFinished callback
	 */
	public void cancelRequests(String tag, boolean abortImmediately) {
		// A null tag cancels nothing; removeFromQueue also never matches requests whose own tag is
		// null.
		if (null == tag) return;
		synchronized (this) {
			removeFromQueue(tag, serviceQueue);
			removeFromQueue(tag, downloadQueue);
			removeFromQueue(tag, uploadQueue);

			processQueue();
		}

        // Queued matches were already dropped under the lock, so what remains with this tag has
        // already been handed to httpEngine; the tag and flag are passed to it unchanged.
        httpEngine.a(tag, abortImmediately);
	}
	
	/**
      * Cancel all the pending or running requests.
      *
     * @param abortImmediately
      */
     public void cancelAll(boolean abortImmediately) {
         // Active counts are left alone here and change only through requestFinished.
         synchronized (this) {
             serviceQueue.clear();
             downloadQueue.clear();
             uploadQueue.clear();
         }

        httpEngine.a(abortImmediately);
     }
	
	/**
	 * Set the concurrent request limitations by request priority
	 */
	public void setLimits(int allLimit, int serviceLimit, int uploadLimit, int downloadLimit) {
		synchronized (this) {
			this.maxDownloads = downloadLimit;
			this.maxServiceRequests = serviceLimit;
			this.maxUploads = uploadLimit;
			this.maxConcurrent = allLimit;
			
			processQueue();
		}
	}
	
	void requestFinished(NetworkRequest request) {
		synchronized (this) {
			updateActiveCount(request, -1);
			processQueue();	
		}
	}
    
    private void appendToQueue(NetworkRequest request, LinkedList queue) {
    	synchronized (this) {
    		request.requestId = requestSequence;
    		queue.addLast(request);
    		requestSequence++;
    		processQueue();
    	}
    }
    
    private void prependToQueue(NetworkRequest request, LinkedList queue) {
    	synchronized (this) {
    		request.requestId = requestSequence;
    		queue.addFirst(request);
    		requestSequence++;
    		processQueue();
    	}   	
    }
    
    /**
     * The caller must hold this object's monitor, as every caller does. Example with lane caps of
     * 2, a total of 5 and three requests in each queue: two service, two download and one upload
     * request start, then activeCount is 5 and the loop stops.
     */
    private void processQueue() {
    	while (activeCount < maxConcurrent) {
    		NetworkRequest pendingRequest = nextRequest();
    		if (null == pendingRequest) break;
    		executeRequest(pendingRequest);
    	}
    }
    
    /**
     * Strict lane order: a download is taken only when the service lane is full or empty, and an
     * upload only when both other lanes are.
     */
    private NetworkRequest nextRequest() {
    	NetworkRequest result = null;
    	if (activeServiceRequests < maxServiceRequests && !serviceQueue.isEmpty()) {
    		result = (NetworkRequest) serviceQueue.removeFirst();
    	} else if (activeDownloads < maxDownloads && !downloadQueue.isEmpty()) {
    		result = (NetworkRequest) downloadQueue.removeFirst();
    	} else if (activeUploads < maxUploads && !uploadQueue.isEmpty()) {
    		result = (NetworkRequest) uploadQueue.removeFirst();
    	}  
    	return result;
    }
    
    private void executeRequest(NetworkRequest request) {
    	RequestHandlerProxy proxy = new RequestHandlerProxy(this, request);
    	Header[] headers = request.headers != null ? request.headers.toHeaderArray() : null;
    	// An empty or null URL is reported to the request's handler and the request is dropped
    	// without taking a slot, so the processQueue loop just moves on to the next one.
    	if (TextUtils.isEmpty(request.url)){
    		AppLogger.error("Failed executing Request ",new NullPointerException(" Url of request object is null."));
			request.responseHandler.onFailure(new NullPointerException(" Url of request object is null."),
					"Failed executing Request " + request.toString());
    	} else {
    		switch (request.method) {
    		case GET:
    			httpEngine.a(request.tag, request.url, headers, request.params, proxy);
    			break;
    		case DELETE:
    			httpEngine.a(request.tag, request.url, headers, proxy);
    			break;
    		case POST:
    			// If the request contains an HTTPEntity, use that instead of params
    			if (null != request.entity) {
    				httpEngine.a(request.tag, request.url, headers, request.entity, null, proxy);
    			} else {
    				httpEngine.a(request.tag, request.url, headers, request.params, null, proxy);
    			}
    			break;
    		}
    		AppLogger.verbose("Scheduled " + request.method.toString() + " with id " + request.requestId + ".");
    		updateActiveCount(request, 1);
    	}
    }
    
    public boolean isBusy() {
    	return activeCount > 0;
    }
    
    private void updateActiveCount(NetworkRequest request, int positiveOrNegative) {
    	int before = activeCount;
    	activeCount += positiveOrNegative;
    	int now = activeCount;
    	// UI events fire only on the edges: started when the count leaves zero, and finished when
    	// it returns to zero.
    	if (before==0 && now>0) {
    		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REQUEST_PROCESSING_STARTED, null);
    	}
    	if (before>0 && now==0) {
    		CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REQUEST_PROCESSING_FINISHED, null);
    	}
    	switch (request.priority) {
	        case DOWNLOAD: activeDownloads += positiveOrNegative; break;
	        case SERVICE: activeServiceRequests += positiveOrNegative; break;
	        case UPLOAD: activeUploads += positiveOrNegative; break;
    	}
    }
    
    private void removeFromQueue(String tag, LinkedList queue) {
    	// Walks backwards so remove(i) never shifts an element not yet checked; tags match
    	// ignoring case.
    	for (int i = queue.size() - 1; i >= 0; i--) {
    		NetworkRequest request = (NetworkRequest) queue.get(i);
    		if (request.tag != null && request.tag.equalsIgnoreCase(tag)) {
    			AppLogger.verbose("Removed queued request with id "
        				+ request.requestId + ".");
    			queue.remove(i);
    		}
    	}
    }

	@Override
	public void onNetworkStateChanged(NetworkType type, DataEvent dataType, boolean networkEnabled) {
		// The matrix is read as six groups of four in setLimits order (total, service, upload,
		// download): 4G at 0-3, 3G at 4-7, 2G at 8-11, WiFi at 12-15, any other type at 16-19 and
		// network off at 20-23, so it needs at least 24 entries.
		int[] limits = CloudApplication.getInstance().getPreferences().getConnectionMatrix();
		
		AppLogger.verbose("New network setting " + type.toString() + "/" + networkEnabled);
		
		if (networkEnabled) {
			switch (type) {
			case WIFI:
				setLimits(limits[12], limits[13], limits[14], limits[15]);
				break;
			case FASTER_4G:
				setLimits(limits[0], limits[1], limits[2], limits[3]);
				break;
			case FAST_3G:
				setLimits(limits[4], limits[5], limits[6], limits[7]);
				break;
			case SLOW_2G:
				setLimits(limits[8], limits[9], limits[10], limits[11]);
				break;
			default:
				setLimits(limits[16], limits[17], limits[18], limits[19]);
				break;
			}
		} else {
			setLimits(limits[20], limits[21], limits[22], limits[23]);
				
		}
	}
}
