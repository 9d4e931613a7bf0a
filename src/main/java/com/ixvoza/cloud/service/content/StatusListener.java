/*
 * Receives either an int status code or a ContentException.
 */
package com.ixvoza.cloud.service.content;

/**
 * Status code callback.
 */
public interface StatusListener {
    
    void onCode(int code);
    
    void onException(ContentException error);

}
