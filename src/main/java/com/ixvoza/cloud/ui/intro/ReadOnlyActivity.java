/*
 * Shows a read-only notice and blocks the screen behind it. onCreate builds the title and text
 * from SettingsStore, hides the progress area and hands the OK button to ReadOnlyContinueListener.
 * Neither the back key nor a touch outside closes it. Debug mode is switched on while the activity
 * is resumed and off when it pauses.
 */
package com.ixvoza.cloud.ui.intro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;

public class ReadOnlyActivity extends Activity {

    TextView titleView;
    TextView contentView;
    Button okButton;
    LinearLayout progressContainer;

    @SuppressLint("NewApi")
	@Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_only_activity);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        okButton = (Button) findViewById(R.id.ok_button);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        progressContainer.setVisibility(View.GONE);
        okButton.setOnClickListener(new ReadOnlyContinueListener(this));
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        String webClientUrl = settings.getVodafoneCloudWebClientUrl();
        // The title changes only for a frozen account; otherwise the layout's title stays.
        if (settings.isAccountFrozen()) {
            titleView.setText(getString(R.string.dialog_decommission_title));
        }
        String dialogReadOnlyContent;
        // A frozen account with a non-empty freeze message shows that message. Every other case,
        // including a frozen account with an empty message, shows the generic read-only text with
        // the web client URL formatted in.
        if (settings.isAccountFrozen() && !TextUtils.isEmpty(settings.getAccountFreezeMessage())) {
            dialogReadOnlyContent = settings.getAccountFreezeMessage();
        } else {
            dialogReadOnlyContent = getString(R.string.dialog_read_only_content, webClientUrl);
        }
        contentView.setText(Html.fromHtml(dialogReadOnlyContent));
        // Without this movement method, links in the HTML content would not be clickable.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // setFinishOnTouchOutside exists only from Honeycomb on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           // Returning true consumes the back press, so the dialog stays open.
           return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudApplication.enableDebug();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CloudApplication.disableDebug();
    }
}
