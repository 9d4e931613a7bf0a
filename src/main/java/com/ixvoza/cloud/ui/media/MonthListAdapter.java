/*
 * Animation listener whose only work is in onAnimationEnd, where it finishes collapsing the
 * activity's view mode dropdown. The start and repeat callbacks are empty.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the collapse animation of the view mode dropdown: hides it and clears the animation, so
 * hideSpinnerDropdown can collapse it again next time.
 */
class MonthListAdapter implements Animation.AnimationListener {

    final MediaBaseActivity activity;

    MonthListAdapter(MediaBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Reaches the activity's spinnerDropdown field directly, so that field must be set before
        // the animation ends.
        activity.spinnerDropdown.setVisibility(View.GONE);
        activity.spinnerDropdown.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
