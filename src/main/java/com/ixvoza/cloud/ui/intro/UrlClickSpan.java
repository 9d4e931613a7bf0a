/*
 * Wraps a URLSpan on the notification screen so that a tap logs an analytics event and then opens
 * the link through ACTION_VIEW.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class UrlClickSpan extends ClickableSpan {

	final NotificationActivity activity;
	final URLSpan span;

	UrlClickSpan(NotificationActivity activity, URLSpan span) {
		this.activity = activity;
		this.span = span;
	}

	@Override
	public void onClick(View view) {

		// The event is picked by its position in AnalyticsEvent.values(), using the activity's
		// smapiEventId, and the link is attached under the "URL" key.
		AnalyticsUtils.trackEvent(AnalyticsEvent.values()[activity.smapiEventId], new String[] { "URL", span.getURL() });
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
		activity.startActivity(browserIntent);
	}

}
