/*
 * Requests a redraw of the photo view when run; postInvalidate may be called from any thread.
 */
package com.ixvoza.cloud.ui.media.photos;

class InvalidateRunnable implements Runnable {
    final PhotoFullScreenImageView view;

    InvalidateRunnable(PhotoFullScreenImageView imageView){
        view = imageView;
    }
    @Override
    public void run() {
        view.postInvalidate();
    }
}
