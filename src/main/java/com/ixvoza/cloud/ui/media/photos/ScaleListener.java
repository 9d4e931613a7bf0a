/*
 * Drives pinch zoom on PhotoFullScreenImageView. While a pinch runs, onScale multiplies the
 * current supportMatrix scale by the detector's factor and zooms about the focal point, so scale
 * 2.0 with factor 1.1 becomes 2.2. When the pinch ends, a scale outside the minScale to maxScale
 * range is animated back over 300 ms.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

import com.ixvoza.cloud.utils.AppLogger;

class ScaleListener extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
{
    final PhotoFullScreenImageView view;

    ScaleListener(PhotoFullScreenImageView imageView){
        view = imageView;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        boolean result = false;
        try
        {
            if (view.touchListener != null)
            {
                view.touchListener.setLoadingVisible(false);
            }
            // The default returns true; if the touch listener throws, result stays false and the
            // detector ignores the pinch.
            result = super.onScaleBegin(detector);
        }
        catch (Exception e)
        {
            AppLogger.error(e);
        }
        return result;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (view.touchListener != null)
        {
            view.touchListener.setLoadingVisible(true);
        }
        try
        {
            view.supportMatrix.getValues(view.matrixValues);
            // Below minScale it returns to fitScale about the view centre; above maxScale it
            // settles at maxScale about the last focal point.
            if (view.matrixValues[Matrix.MSCALE_X] < view.minScale)
            {
                view.animateZoomTo(view.fitScale, view.getWidth() / 2.0f, view.getHeight() / 2.0f, 300f);
            }
            else
                if ((view.matrixValues[Matrix.MSCALE_X]) > view.maxScale)
                {
                    view.animateZoomTo(view.maxScale, detector.getFocusX(), detector.getFocusY(), 300f);
                }
        }
        catch (Exception e)
        {
            AppLogger.error(e);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        boolean result = true;
        try
        {
            if (detector.isInProgress())
            {
                view.supportMatrix.getValues(view.matrixValues);
                float scale = view.matrixValues[Matrix.MSCALE_X] * detector.getScaleFactor();
                view.zoomTo(scale, detector.getFocusX(), detector.getFocusY());
            }
            else
            {
                // Returning false makes the detector keep accumulating the factor instead of
                // resetting it.
                result = false;
            }
        }
        catch (Exception e)
        {
            AppLogger.error(e);
        }
        return result;
    }
}
