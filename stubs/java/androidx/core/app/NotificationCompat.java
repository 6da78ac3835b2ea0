// Stand-in for AndroidX core's NotificationCompat: its Builder (shrunk method names) hands each
// call on to android.app.Notification.Builder, so the built notification is a real one.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        // content title
        public Builder j(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // content text
        public Builder i(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // priority
        @SuppressWarnings("deprecation")
        public Builder r(int priority) {
            builder.setPriority(priority);
            return this;
        }

        // small icon resource id
        public Builder t(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // channel id
        public Builder f(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        // auto cancel
        public Builder e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // content intent
        public Builder h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // build
        public Notification b() {
            return builder.build();
        }
    }
}
