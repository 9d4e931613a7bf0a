/*
 * ViewPager for the photo viewer whose touch handling can be switched off, and which logs
 * exceptions thrown by the base touch handling instead of passing them on.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvoza.cloud.utils.AppLogger;

public class PhotosViewPager extends ViewPager {

    /**
     * While false, both touch methods return false without calling the base pager, so it neither
     * swipes nor intercepts.
     */
    private boolean acceptTouchEvents = true;

    public PhotosViewPager(Context context) {
        super(context);
    }

    public PhotosViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsAcceptedTouchEvent(boolean isAcceptedTouchEvent)
    {
        this.acceptTouchEvents = isAcceptedTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean returnV = false;
        if (acceptTouchEvents) {
            try {
                returnV = super.onInterceptTouchEvent(event);
            } catch (Exception ex) {
                // A failure is logged and the event reported as handled.
                AppLogger.error(ex);
                returnV = true;
            }
        }
        return returnV;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnV = false;
        if (acceptTouchEvents) {
            try {
                returnV = super.onTouchEvent(event);
            } catch (Exception ex) {
                AppLogger.error(ex);
                returnV = true;
            }
        }
        return returnV;
    }
}
