/*
 * Reports the download lifecycle for a long id. The completed, cancelled and paused callbacks take
 * a ContentException, while onFailed gets a Throwable with log text.
 */
package com.ixvoza.cloud.service.content;

/**
 * Download state callback.
 * 
 */
public interface DownloadListener {

    void onStarted(long id);
    
    void onProgress(long id, long transferred);
    
    void onMessage(long id, String msg);
    
    void onFailed(long id, Throwable error, String logs);
    
    /**
     * Here the error comes before the id, unlike the id-first callbacks above.
     */
    void onCompleted(ContentException error, long id);

    void onCancelled(ContentException error, long id);
    
    void onPaused(ContentException error, long id);
    
}
