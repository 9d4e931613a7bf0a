/*
 * Reports share state keyed by uuid: a flag change with an error, a range given as boxed Longs,
 * and toggles.
 */
package com.ixvoza.cloud.service.content;

/**
 * Share state callback.
 */
public interface ShareListener {

    void onFlagChanged(ContentException error, String uuid, String status, boolean property);

    void onRangeSet(String uuid, String status, Long from, Long range, boolean result);

    void onToggled(String uuid, String code, boolean state);
    
}
