/*
 * Reports progress as current out of size, then completion with a ContentException.
 */
package com.ixvoza.cloud.service.content;

/**
 * Completion callback.
 */
public interface CompletionListener {

    void onRange(long current, long size);

    void onDone(ContentException error);

}
