/*
 * Opens a cloud audio or video item in an external player, using a streaming URL built from
 * settings. playMedia gets the URL from buildMediaUrl and records an analytics event when it is
 * called from a BaseActivity. It then starts a view intent, and shows an error screen instead if
 * that fails.
 */
package com.ixvoza.cloud.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;

public class MediaLauncher {

    public static void playMedia(Context context, String cloudId, String mimeType) {
        String url = buildMediaUrl(cloudId, mimeType);

        // buildMediaUrl accepts only the exact prefixes audio/ or video/, so a full type such as
        // video/mp4 ends here and nothing is played.
        if (url == null) {
            AppLogger.info("Cannot play a null URL");
        } else {
            if ((context instanceof BaseActivity) && (mimeType != null)) {
            	String contentTypeString = null;
            	if (mimeType.contains("video/")) {
            		contentTypeString = "videos";
            	} else if (mimeType.contains("audio/")) {
            		contentTypeString = "photos";
            	}
            	
            	if (contentTypeString != null) {
	            	String format = "grid";
	                if (((BaseActivity)context).getAppState().isListModeSelected()) {
	                    format = "list";
	                }

	            	AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20080((BaseActivity)context), ((BaseActivity)context).getScreenName(),
	            			new String[]{"content-type", contentTypeString,
	            			"display-format", format,
	            			"display-context", ((BaseActivity)context).getDisplayContext()});
            	}
            }
            
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType + "*");
                context.startActivity(intent);
            } catch (Exception ex) {
                AppLogger.error(ex);
                Intent intent = new Intent(context, NotificationActivity.class);
                intent.putExtra("TITLE_ID", R.string.error_no_suitable_mediaplayer_title);
                intent.putExtra("CONTENT_ID", R.string.error_no_suitable_mediaplayer_message);
                intent.putExtra("BUTTON_ID", R.string.error_no_suitable_mediaplayer_button);
                if (context instanceof BaseActivity) {
                	intent.putExtra("Smapi_Context", ((BaseActivity) context).getScreenName());
                }
                context.startActivity(intent);
            }
        }
    }

    public static String buildMediaUrl(String cloudId, String mimeType) {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        String recipe = null;
        if ("audio/".equals(mimeType)) {
            recipe = settings.getMusicTranscodeRecipe();
        } else if ("video/".equals(mimeType)) {
            recipe = settings.getVideoTranscodeRecipe();
        } else {
            return null;
        }

        String bridatoToken = settings.getAccessToken();
        String bridatoUrl = settings.getBridatoMediaStreamingUrl();
        // Builds base + id + / + recipe + ?NWB= + token; for example, base B, id 42, recipe R and
        // token T give B42/R?NWB=T. A null setting appears as the text null.
        return bridatoUrl + cloudId + "/" + recipe + "?" + "NWB" + "=" + bridatoToken;
    }

}
