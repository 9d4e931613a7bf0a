// Stand-in for the obfuscated android.support.v4.app.ba = android.support.v4.app.NotificationCompat.InboxStyle (support-v4).
package android.support.v4.app;

public class ba extends NotificationCompat.InboxStyle {
}
