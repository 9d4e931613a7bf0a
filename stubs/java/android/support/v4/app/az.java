// Stand-in for the obfuscated android.support.v4.app.az = android.support.v4.app.NotificationCompat.Builder (support-v4).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class az extends NotificationCompat.Builder {
    public az(Context context) {
        super(context);
    }

    /** setSmallIcon(icon) */
    public az a(int icon) {
        setSmallIcon(icon);
        return this;
    }

    /** setContentTitle(title) */
    public az a(CharSequence title) {
        setContentTitle(title);
        return this;
    }

    /** setContentText(text) */
    public az b(CharSequence text) {
        setContentText(text);
        return this;
    }

    /** setContentIntent(intent) */
    public az a(PendingIntent intent) {
        setContentIntent(intent);
        return this;
    }

    /** setStyle(style) */
    public az a(ba style) {
        setStyle(style);
        return this;
    }

    /** setOngoing(ongoing) */
    public az a(boolean ongoing) {
        setOngoing(ongoing);
        return this;
    }

    /** setOnlyAlertOnce(onlyAlertOnce) */
    public az b(boolean onlyAlertOnce) {
        setOnlyAlertOnce(onlyAlertOnce);
        return this;
    }

    /** build() */
    public Notification a() {
        return build();
    }
}
