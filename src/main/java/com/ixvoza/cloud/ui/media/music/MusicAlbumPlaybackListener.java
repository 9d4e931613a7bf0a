/*
 * Redraws the album page's song list on each playback event the music service reports, after
 * logging a line for that event. MusicAlbumActivity adds it to the service once the connection is
 * made and removes it in onStop before unbinding.
 */
package com.ixvoza.cloud.ui.media.music;

import com.ixvoza.cloud.service.music.PlaybackListener;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Playback event listener for album list callbacks.
 */
class MusicAlbumPlaybackListener implements PlaybackListener {

    /**
     * Activity that uses this listener.
     */
    final MusicAlbumActivity activity;

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    MusicAlbumPlaybackListener(MusicAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackPreparing() {
        AppLogger.info("Preparing callback called");
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackStarted() {
        AppLogger.info("Prepare callback called");
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackResumed() {
        AppLogger.info("Start callback called");
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackError() {
        AppLogger.info("Error callback called");
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackStopped() {
        AppLogger.info("Complete callback called");
        activity.adapter.notifyDataSetChanged();
    }
}
