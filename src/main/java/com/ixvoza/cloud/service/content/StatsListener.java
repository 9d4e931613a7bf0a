/*
 * Receives counts, recorded statistics and toggled statistics; only onTimed carries a
 * ContentException, alongside its time, count and mask values.
 */
package com.ixvoza.cloud.service.content;

/**
 * Statistics callback.
 * 
 */
public interface StatsListener {

    void onCounted(int seed, int depth, int count);

    void onStatsRecorded(long mark, int count, long version, long counter);

    void onStatsToggled(long code, int state, long change, boolean active);
    
    void onTimed(ContentException error, long time, int count, int osk, int mask, long result);
    
}
