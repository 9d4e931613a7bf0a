/*
 * Animates the view's scale by reposting itself on the view until the elapsed milliseconds reach
 * duration. Each frame scales linearly around (fs, fv): with startDuration 1, targetDuration 0.002
 * and 150 ms elapsed, zoomTo receives 1 + 0.002 × 150 = 1.3.
 */
package com.ixvoza.cloud.ui.media.photos;

class FlingRunnable implements Runnable {
    final PhotoFullScreenImageView view;
    final float duration;
    final long startTime;
    final float startDuration;
    final float targetDuration;
    final float fs;
    final float fv;
    FlingRunnable(PhotoFullScreenImageView imageView, float duration, long startTime, float startDuration, float targetDuration, float fs, float fv){
        view = imageView;
        this.duration = duration;
        this.startTime = startTime;
        this.startDuration = startDuration;
        this.targetDuration = targetDuration;
        this.fs = fs;
        this.fv = fv;

    }
    @Override
    public void run() {
        // Elapsed time is capped at duration so the final frame uses exactly the end value.
        float currentMs = Math.min(duration, System.currentTimeMillis() - startTime);
        float newScale = startDuration + (targetDuration * currentMs);
        view.zoomTo(newScale, fs, fv);

        // We haven't hit our target scale yet, so post ourselves again
        if (currentMs < duration) {
            view.post(this);
        }
    }
}
