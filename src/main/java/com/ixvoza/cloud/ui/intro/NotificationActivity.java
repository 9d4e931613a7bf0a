package com.ixvoza.cloud.ui.intro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * This Activity is being used for notification Dialogs
 * and is configurable by passing in parameters for what
 * to show.
 */
public class NotificationActivity extends Activity {

    private TextView titleView;
    private TextView contentView;
    private LinearLayout buttonsWrapper;
    private Button leftButton;
    private Button middleButton;
    private Button rightButton;
    private CheckBox checkBox;
    private String checkBoxKey;

    int smapiEventId;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.notification_activity);
        initViews();
    }

    /**
     * Responds to a back-button-press the way as if
     * one of the Buttons had been pressed.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Extras default to -1 and only values above zero count as set, so the back key only
            // picks a button the caller actually configured.
            if (this.getIntent().getIntExtra("LEFT_ID", -1) > 0) {
                // Act like the negative button was clicked if there is one.
                this.onLeftButtonClick(this.leftButton);
            } else if (this.getIntent().getIntExtra("RIGHT_ID", -1) > 0) {
                // If not, we will act like the positive action was intended
                this.onRightButtonClick(this.rightButton);
            } else {
                // Otherwise, act on the middle button
                this.onRightButtonClick(this.middleButton);
            }
            // The key press is consumed here and never reaches the default back handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Click handler of the Negative button
     *
     * @param view - unused
     */
    public void onLeftButtonClick(final View view) {
        // -2 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell the
        // negative button apart from a dismissal with no click.
        setResult(-2);
        finish();
    }

    /**
     * Click handler of the Positive button
     *
     * @param view - unused
     */
    public void onRightButtonClick(final View view) {
        // If there is a checkBox active, we need to store it's value:
        if (!TextUtils.isEmpty(this.checkBoxKey)) {
            // The stored value is the negation of the checkbox state, so ticking the box stores
            // false.
            CloudApplication.getInstance().getPreferences().setBooleanValue(
                    this, this.checkBoxKey, !this.checkBox.isChecked());
        }

        String nextScreen = this.getIntent().getStringExtra("NEXT_SCREEN");
        if (nextScreen != null) {
            try {

                // NEXT_SCREEN must be a fully qualified class name. If no such class exists, the
                // method returns before setResult and finish, so the dialog stays open.
                Class clazz = Class.forName(nextScreen);
                Intent goToNext = new Intent(this, clazz);
                // All of this dialog's extras, NEXT_SCREEN included, are passed on to the next
                // screen.
                goToNext.putExtras(this.getIntent());

                if (goToNext.hasExtra("NEXT_SCREEN_FLAGS")) {
                    // setFlags replaces any flags rather than adding to them, and it only runs
                    // when the caller supplied NEXT_SCREEN_FLAGS.
                    goToNext.setFlags(goToNext.getIntExtra("NEXT_SCREEN_FLAGS", 0));
                }

                this.startActivity(goToNext);

            } catch (ClassNotFoundException e) {
                AppLogger.error("NotificationActivity found a desired next \"" + nextScreen + "\",  but that did not exist!", e);
                return;
            }
        }

        setResult(-1);
        finish();
    }

    /**
     * Shows a dialog with a title, a content text and a single button.
     *
     * @param fromActivity
     * @param titleId
     * @param contentId
     * @param okButtonTextId
     */
    public static void show(final Activity fromActivity,
                            final int titleId, final int contentId, final int okButtonTextId) {
        // A null next screen means confirming only closes the dialog.
        showWithNextScreen(fromActivity, titleId, contentId, okButtonTextId, null);
    }

    /**
     * Shows a dialog with a title, a content text and a single button.
     * After confirming the Dialog the given next Activity is started.
     *
     * @param fromActivity    - Being there to start a new activity
     * @param titleId         - The ID of the title of that Dialog
     * @param contentId       - The ID of the main text of that Dialog
     * @param okButtonTextId  - The ID of the button of that Dialog
     * @param nextScreen      - Class name of the next Activity to start
     */
    public static void showWithNextScreen(final Activity fromActivity,
                                          final int titleId, final int contentId,
                                          final int okButtonTextId, final String nextScreen) {
        Intent intent = new Intent(fromActivity, NotificationActivity.class);
        intent.putExtra("TITLE_ID", titleId);
        intent.putExtra("CONTENT_ID", contentId);
        intent.putExtra("BUTTON_ID", okButtonTextId);

        // Only a BaseActivity provides an analytics context; otherwise Smapi_Context stays unset
        // and analytics receive null.
        if (fromActivity instanceof BaseActivity) {
            intent.putExtra("Smapi_Context", ((BaseActivity) fromActivity).getScreenName());
        }

        // An empty class name is treated the same as none.
        if (!TextUtils.isEmpty(nextScreen)) {
            intent.putExtra("NEXT_SCREEN", nextScreen);
        }

        fromActivity.startActivity(intent);
    }

    public static void showError(final Activity fromActivity, final int contentId) {
        show(fromActivity, R.string.dialog_default_error_title, contentId, R.string.dialog_default_error_right);
    }

    /**
     * load and initialize views
     * Display the specified title, message and buttons
     * if they are configured.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        // preload buttons, textviews and checkbox
        this.titleView = (TextView) findViewById(R.id.custom_dialog_title);
        this.contentView = (TextView) findViewById(R.id.custom_dialog_content);
        this.buttonsWrapper = (LinearLayout) findViewById(R.id.negative_positive_buttons_wrapper);
        this.leftButton = (Button) findViewById(R.id.left_negative_button);
        this.rightButton = (Button) findViewById(R.id.right_positive_button);
        this.middleButton = (Button) findViewById(R.id.middle_neutral_button);
        this.checkBox = (CheckBox) findViewById(R.id.checkbox);

        int titleId, contentId, okButtonId, leftButtonId,
                rightButtonId, checkboxText;
        String contentString;

        Intent intent = this.getIntent();

        // Every resource id defaults to -1; the code below treats only positive ids as present.
        titleId = intent.getIntExtra("TITLE_ID", -1);
        contentId = intent.getIntExtra("CONTENT_ID", -1);
        contentString = intent.getStringExtra("CONTENT_STRING");
        okButtonId = intent.getIntExtra("BUTTON_ID", -1);
        leftButtonId = intent.getIntExtra("LEFT_ID", -1);
        rightButtonId = intent.getIntExtra("RIGHT_ID", -1);
        checkboxText = intent.getIntExtra("CHECKBOX_TEXT", -1);
        checkBoxKey = intent.getStringExtra("CHECKBOX_KEY");

        String smapiContext = intent.getStringExtra("Smapi_Context");
        this.smapiEventId = intent.getIntExtra("Smapi_Event_ID", AnalyticsEvent.UNKNOWN.ordinal());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Unless the caller passes false, a touch outside finishes the dialog without
            // setResult, so the caller sees RESULT_CANCELED.
            this.setFinishOnTouchOutside(intent.getBooleanExtra("FINISH_ON_TOUCH_OUTSIDE", true));
        }

        if (titleId > 0) {
            titleView.setText(titleId);
        }

        // A literal CONTENT_STRING wins over CONTENT_ID and is parsed as HTML with clickable
        // links.
        if (contentString != null) {
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            setHtmlText(contentView, contentString);
        } else if (contentId > 0) {
            if (contentId == R.string.dialog_upload_size_warning_content) {
                // The threshold is shown in whole megabytes with the fraction truncated: 52428800
                // bytes gives 50, and 1.5 MB gives 1.
                int mb = (int) (CloudApplication.getInstance().getPreferences().getUploadWarningThresholdBytes() / (1024 * 1024));
                contentView.setText(getString(R.string.dialog_upload_size_warning_content, mb));
            } else {
                String message = this.getString(contentId);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                setHtmlText(contentView, message);
            }
        }

        if (leftButtonId > 0) {
            leftButton.setText(leftButtonId);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }

        if (rightButtonId > 0) {
            rightButton.setText(rightButtonId);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        // A middle button hides the left/right wrapper entirely, so it takes precedence even when
        // LEFT_ID or RIGHT_ID is set.
        if (okButtonId > 0) {
            middleButton.setText(okButtonId);
            middleButton.setVisibility(View.VISIBLE);
            this.buttonsWrapper.setVisibility(View.GONE);
        } else {
            middleButton.setVisibility(View.GONE);
            this.buttonsWrapper.setVisibility(View.VISIBLE);
        }

        // The checkbox is shown only when it has both a label and a preference key to store into.
        if (checkboxText > 0 && !TextUtils.isEmpty(checkBoxKey)) {
            this.checkBox.setText(checkboxText);
            // Add 10dp to the left padding of the checkbox
            final float scale = getResources().getDisplayMetrics().density;
            // dp to px with rounding: at density 1.5, 10 * 1.5 + 0.5 = 15.5, which becomes 15 px.
            int pixels = (int) (10 * scale + 0.5f);
            this.checkBox.setPadding(pixels + this.checkBox.getPaddingLeft(), this.checkBox.getPaddingTop(),
                    this.checkBox.getPaddingRight(), this.checkBox.getPaddingBottom());
            this.checkBox.setVisibility(View.VISIBLE);
        }

        // ANALYTICS
        try {
            // getResourceEntryName throws for the -1 default, so a dialog built from
            // CONTENT_STRING without CONTENT_ID logs a warning instead of sending this event.
            AnalyticsUtils.trackEventWithActionAndCategory(AnalyticsEvent.MOB09400, smapiContext, smapiContext,
                    new String[]{"Title", getResources().getResourceEntryName(titleId),
                            "Content", getResources().getResourceEntryName(contentId)});
        } catch (Resources.NotFoundException nfe) {
            AppLogger.warn("Resource IDs [" + titleId + "] or [" + contentId + "] not found");
        }
    }

    /**
     * Swaps a plain URLSpan for a UrlClickSpan over the same range with the same flags, so exactly
     * the link text stays clickable.
     */
    protected void replaceUrlSpan(SpannableStringBuilder strBuilder, URLSpan urlSpan) {
        int start = strBuilder.getSpanStart(urlSpan);
        int end = strBuilder.getSpanEnd(urlSpan);
        int flags = strBuilder.getSpanFlags(urlSpan);
        UrlClickSpan urlClickSpan = new UrlClickSpan(this, urlSpan);
        // The new span is attached before the old one is removed, so the range always carries a
        // span.
        strBuilder.setSpan(urlClickSpan, start, end, flags);
        strBuilder.removeSpan(urlSpan);
    }

    protected void setHtmlText(TextView textView, String message) {
        CharSequence sequence = Html.fromHtml(message);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every link that Html.fromHtml produced across the whole text.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            replaceUrlSpan(strBuilder, span);
        }
        textView.setText(strBuilder);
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
