/*
 * Slides the image by targetX and targetY over duration milliseconds along the view's easeOut
 * curve, reposting itself on the view each frame until the elapsed time, capped at duration,
 * reaches it.
 */
package com.ixvoza.cloud.ui.media.photos;

class PanRunnable implements Runnable {
    final PhotoFullScreenImageView view;
    final float duration;
    final long startTime;
    final float targetX;
    final float targetY;
    float lastX;
    float lastY;
    PanRunnable(PhotoFullScreenImageView imageView, float duration, long startTime, float targetX, float targetY){
        view = imageView;
        this.duration = duration;
        this.startTime = startTime;
        this.targetX = targetX;
        this.targetY = targetY;

        lastX = 0;
        lastY = 0;
    }

    @Override
    public void run() {
        float t = Math.min(duration, System.currentTimeMillis() - startTime);
        float deltaX = view.easeOut(t, 0f, targetX, duration);
        float deltaY = view.easeOut(t, 0f, targetY, duration);

        // Only the change since the previous frame is applied: if easeOut gives 40 and then 70,
        // the matrix moves by 40 and then 30, so the steps add up to the latest eased value.
        view.supportMatrix.postTranslate(deltaX - lastX, deltaY - lastY);
        view.combinedMatrix.set(view.baseMatrix);
        view.combinedMatrix.postConcat(view.supportMatrix);
        view.setImageOnDrawMatrixBy(view.combinedMatrix);
        lastX = deltaX;
        lastY = deltaY;
        if (t < duration) {
            view.post(this);
        }

    }
}
