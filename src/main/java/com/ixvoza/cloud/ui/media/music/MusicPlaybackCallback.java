/*
 * Logs each playback event the music service reports and redraws the music screen's list. When
 * that activity's adapter is null, the event is only logged.
 */
package com.ixvoza.cloud.ui.media.music;

import com.ixvoza.cloud.service.music.PlaybackListener;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Playback callback implementation.
 */
class MusicPlaybackCallback implements PlaybackListener {

    /**
     * Activity that uses this listener.
     */
    final MusicActivity activity;

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    MusicPlaybackCallback(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackPreparing() {
        AppLogger.info("Preparing callback called");
        // The same null check guards each of the five callbacks, so events that arrive before the
        // music screen has an adapter cause no redraw.
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackStarted() {
        AppLogger.info("Prepare callback called");
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackResumed() {
        AppLogger.info("Start callback called");
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackError() {
        AppLogger.info("Error callback called");
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackStopped() {
        AppLogger.info("Complete callback called");
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
