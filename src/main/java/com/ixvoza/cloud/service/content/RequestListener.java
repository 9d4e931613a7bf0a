/*
 * Receives a request's result with its ContentException, and separate status text updates.
 */
package com.ixvoza.cloud.service.content;

/**
 * Request result callback.
 * 
 */
public interface RequestListener {
    
    void onResult(ContentException error, String title);
    
    void onStatus(String status);
    
}
