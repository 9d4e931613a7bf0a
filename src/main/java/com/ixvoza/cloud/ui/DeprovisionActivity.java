/*
 * Runs subscription cancellation in three steps. A tap on the complete button opens a two-button
 * warning. Confirming it swaps the info text and button for a progress indicator and posts the
 * deprovision request to the service. The service answers through handleEvent: success opens a
 * confirmation whose dismissal posts LOGOUT, and failure restores the original views and shows an
 * error. Whether the progress indicator was showing is saved in the instance state, so a recreated
 * activity comes back in the same layout.
 */
package com.ixvoza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.tariff.DeprovisionResult;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.CloudEventType;

import java.io.Serializable;

public class DeprovisionActivity extends BaseActivity {

  /**
   * Distinct request codes let onActivityResult tell the warning's answer apart from the dismissal
   * of the success confirmation.
   */
  private static final int REQUEST_CANCEL = 1114;
  private static final int REQUEST_LOGOUT = 1115;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cancel_subscription_activity);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitleFromResource(R.string.cancel_subscription_screen_title);

    // After recreation the saved flag restores the in-progress layout; without it the layout would
    // reset to the info text and button.
    if (savedInstanceState != null) {
      boolean progressVisible = savedInstanceState.getBoolean("progress");
      if (progressVisible) {
        findViewById(R.id.text_infoOnDeprovision).setVisibility(View.GONE);
        findViewById(R.id.button_completeDeprovision).setVisibility(View.GONE);
        findViewById(R.id.progress_cancellation).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The progress bar's visibility alone decides the saved flag, so each place that shows or
    // hides it also decides what a recreation restores.
    boolean progressPresent = findViewById(R.id.progress_cancellation).getVisibility() == View.VISIBLE;
    outState.putBoolean("progress", progressPresent);
  }

  /**
   * 
   * @param view - the view clicked.
   */
  public void onDeprovisionComplete(View view) {
	if(CloudApplication.getInstance().getPreferences().isDeprovisionAllowed()){
		Intent myIntent = new Intent(DeprovisionActivity.this, NotificationActivity.class);
		myIntent.putExtra("TITLE_ID", R.string.cancel_subscription_warning_title);
		myIntent.putExtra("CONTENT_ID", R.string.cancel_subscription_warning_text);
		myIntent.putExtra("LEFT_ID", R.string.cancel_subscription_warning_cancel_button);
		myIntent.putExtra("RIGHT_ID", R.string.cancel_subscription_warning_ok_button);
		myIntent.putExtra("Smapi_Context", getScreenName());
		// LEFT_ID and RIGHT_ID give the warning two buttons, and its answer comes back to
		// onActivityResult under REQUEST_CANCEL.
		startActivityForResult(myIntent , REQUEST_CANCEL);
		AnalyticsUtils.trackEvent(AnalyticsEvent.MOB20800);
	}

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
    case REQUEST_CANCEL:
      // Only RESULT_OK sends the request; any other result, including backing out of the warning,
      // only records a different analytics event.
      if (resultCode == Activity.RESULT_OK) {
        findViewById(R.id.text_infoOnDeprovision).setVisibility(View.GONE);
        findViewById(R.id.button_completeDeprovision).setVisibility(View.GONE);
        findViewById(R.id.progress_cancellation).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
        // No bundle is sent; the outcome is handled in handleEvent under
        // DEPROVISION_POST_SUCCESSFUL or DEPROVISION_POST_FAILED.
        getEventBus().postToService(CloudEventType.TARIFF_DEPROVISION_COMPLETE, null);
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB20810);
      } else {
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB20820);
      }
      break;

    case REQUEST_LOGOUT:
        // The result code is not checked, so any way of leaving the confirmation, including the
        // back key, posts LOGOUT to the UI queue.
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
    }

  }

    /**
     * 
     * @param view - the view clicked.
     */
    public void onClickedLogoutConfirmButton(View view) {
          CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
    }

  @Override
  public void handleEvent(CloudEventType command, Bundle data) {
    super.handleEvent(command, data);

    switch (command) {
    case DEPROVISION_POST_SUCCESSFUL:
      if (data != null) {
        // The result is stored under the TARIFF_DEPROVISION_COMPLETE name as key and must be a
        // DeprovisionResult for the cast below; a missing bundle or value opens nothing and leaves
        // the progress layout showing.
        Serializable result = data.getSerializable(CloudEventType.TARIFF_DEPROVISION_COMPLETE.toString());
        if (result != null) {
          Intent myIntent = new Intent(DeprovisionActivity.this, NotificationActivity.class);
          myIntent.putExtra("TITLE_ID", R.string.cancel_subscription_confirmation_title);
          String expiryDate = getAppState().getExpiryDate();
          // CONTENT_STRING carries text already formatted with the result's day count and the app
          // state's expiry date, in place of a resource id.
          myIntent.putExtra("CONTENT_STRING", getString(R.string.cancel_subscription_confirmation_text, (((DeprovisionResult)result).getDays()), expiryDate));
          myIntent.putExtra("BUTTON_ID", R.string.cancel_subscription_confirmation_button);
          myIntent.putExtra("Smapi_Context", getScreenName());
          startActivityForResult(myIntent, REQUEST_LOGOUT);
        }
      }
      break;
    case DEPROVISION_POST_FAILED:
      // The pre-request layout is restored so the button can be tapped again, and the next saved
      // state then records no progress.
      findViewById(R.id.text_infoOnDeprovision).setVisibility(View.VISIBLE);
      findViewById(R.id.progress_cancellation).setVisibility(View.GONE);
      findViewById(R.id.progress_text).setVisibility(View.GONE);
      findViewById(R.id.button_completeDeprovision).setVisibility(View.VISIBLE);
      Intent myIntent = new Intent(DeprovisionActivity.this, NotificationActivity.class);
      myIntent.putExtra("TITLE_ID", R.string.dialog_default_error_title);
      myIntent.putExtra("CONTENT_ID", R.string.cancel_subscription_error);
      myIntent.putExtra("BUTTON_ID", R.string.cancel_subscription_confirmation_button);
      myIntent.putExtra("Smapi_Context", getScreenName());
      // Started without a request code, so dismissing the error leads to no logout.
      startActivity(myIntent);
      break;
    default:
      break;
    }
  }

    @Override
  public String getScreenName() {
    return "deprovision";
  }

  
}
