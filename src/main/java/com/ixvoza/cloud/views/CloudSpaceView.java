/*
 * Shows storage usage as a coloured progress bar with a description and two optional side labels.
 * The constructor inflates the layout into this view and keeps its four child views. setStatus
 * compares the used value with two thresholds from the app's preferences to pick a green, orange
 * or red bar, sets the progress, and then fills in the texts.
 */
package com.ixvoza.cloud.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.tariff.ChooseTariffActivity;

public class CloudSpaceView extends LinearLayout {

	
	private ProgressBar progressBar = null;
	private TextView descriptionText = null;
	private TextView leftText = null;
	private TextView rightText = null;
	
	public CloudSpaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.splash_cloudspace_indicator,this,true);
		
		progressBar = (ProgressBar)findViewById(R.id.backup_progress_bar_synced);
		descriptionText = (TextView)findViewById(R.id.backup_progress_bar_descr);
		leftText = (TextView)findViewById(R.id.backup_progress_bar_text_left);
		rightText = (TextView)findViewById(R.id.backup_progress_bar_text_right);
	}
	
	public final void setStatus(int usedStorage, String descr, String lefText, String rightText)
	{
        SettingsStore prefs = CloudApplication.getInstance().getPreferences();
		// Read before setProgressDrawable swaps the drawable, so updateProgressBar gets the bounds
		// of the drawable being replaced.
		Rect bounds = progressBar.getProgressDrawable().getBounds();
		
		// Each threshold is exclusive. With thresholds 70 and 90, a value of 69 is green, 70 to 89
		// is orange, and 90 or more is red.
		if(usedStorage < prefs.getUsedStorageThresholdLower())
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_green_selector));
		else if(usedStorage < prefs.getUsedStorageThresholdUpper())
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_orange_selector));
		else
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_red_selector));
		
        ChooseTariffActivity.updateProgressBar(progressBar, bounds, usedStorage);
		
		
		// The description is always made visible, even when descr is null or empty.
		descriptionText.setVisibility(View.VISIBLE);
		descriptionText.setText(descr);
		
		// A null or empty label hides its view with GONE, so it takes no space.
		if(TextUtils.isEmpty(lefText))
			leftText.setVisibility(View.GONE);
		else
		{
			leftText.setText(lefText);
			leftText.setVisibility(View.VISIBLE);
		}
	
		// The parameter rightText shadows the field, so this.rightText is the view.
		if(TextUtils.isEmpty(rightText))
			this.rightText.setVisibility(View.GONE);
		else
		{
			this.rightText.setText(rightText);
			this.rightText.setVisibility(View.VISIBLE);
		}
	}
	
	
	
}
