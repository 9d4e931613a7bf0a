/*
 * Posts and removes the sign-up notification. Both methods use the same notification id, 123, so
 * cancelSignUpNotification removes what showSignUpNotification posted, and posting again replaces
 * the earlier notification instead of adding a second one.
 */
package com.ixvoza.cloud.ui.intro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ixvoza.cloud.R;

public class SignUpNotifier {

	public static void showSignUpNotification(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.icn_notification_logo);
		mBuilder.setContentTitle(context.getResources().getString(R.string.signup_notification_title));
		mBuilder.setContentText(context.getResources().getString(R.string.signup_notification_message));

		// Tapping the notification opens SplashActivity. CLEAR_TOP together with SINGLE_TOP reuses
		// a running instance and clears the activities above it instead of creating another, and
		// the back stack is built from SplashActivity's declared parents.
		Intent resultIntent = new Intent(context, SplashActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(SplashActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT keeps an existing pending intent with request code 0 but replaces
		// its extras with those of this intent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(123, mBuilder.build());
	}

	public static void cancelSignUpNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123);
	}

}
