/*
 * Handles taps and one-finger drags on PhotoFullScreenImageView by editing the view's
 * supportMatrix and redrawing with baseMatrix followed by supportMatrix. Each handler reads the
 * current scale from supportMatrix, and taps and drags give way while the view's scale detector
 * reports a pinch in progress. Exceptions are logged rather than thrown.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixvoza.cloud.utils.AppLogger;

class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    final PhotoFullScreenImageView view;

    GestureListener(PhotoFullScreenImageView imageView){
        view = imageView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        try
        {
            if (view.touchListener != null)
            {
                // Taps during a pinch are not forwarded.
                if (!view.scaleDetector.isInProgress())
                {
                    view.touchListener.refresh();
                    return true;
                }
            }
        }
        catch (Exception e1)
        {
            AppLogger.error(e1);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        boolean result = true;
        try
        {
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                result = false;
            else
                if (view.scaleDetector.isInProgress())
                    result = false;
                else
                {
                    view.supportMatrix.getValues(view.matrixValues);
                    // Panning is allowed only when zoomed past fitScale; at fit size the drag is
                    // declined by returning false.
                    if (view.matrixValues[Matrix.MSCALE_X] <= view.fitScale)
                    {
                        result = false;
                    }
                    else
                    {
                        view.needsCentering = true;
                        view.removeCallbacks(view.pendingRunnable);
                        // distanceX and distanceY are previous minus current finger position,
                        // hence the negation; the 1.2 factor moves the image further than the
                        // finger, so a 10 px drag right gives distanceX -10 and a 12 px shift.
                        view.supportMatrix.postTranslate(-distanceX *1.2f, -distanceY * 1.2f);
                        view.combinedMatrix.set(view.baseMatrix);
                        view.combinedMatrix.postConcat(view.supportMatrix);
                        view.setImageOnDrawMatrixBy(view.combinedMatrix);
                    }
                }
        }
        catch (Exception e)
        {
            AppLogger.error(e);
        }
        return result;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        try
        {
            view.supportMatrix.getValues(view.matrixValues);
            // Double tap toggles: when zoomed in it returns to fitScale about the view centre,
            // otherwise it zooms to maxScale about the tap point, both over 600 ms.
            if (view.matrixValues[Matrix.MSCALE_X] > view.fitScale)
            {
                view.animateZoomTo(view.fitScale, view.getWidth() / 2.0f, view.getHeight() / 2.0f, 600f);
            }
            else
            {
                view.animateZoomTo(view.maxScale, e.getX(), e.getY(), 600f);
            }
        }
        catch (Exception e1)
        {
            AppLogger.error(e1);
        }
        return true;
    }
}
