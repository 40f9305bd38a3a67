/* Stand-in for androidx's NotificationCompat: the builder calls the app makes, on Notification.Builder. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public BigTextStyle h(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setSmallIcon */
        public Builder v(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public Builder k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setStyle */
        public Builder x(BigTextStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setContentText */
        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setTicker */
        public Builder y(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setShowWhen */
        public Builder s(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** setAutoCancel */
        public Builder f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setDefaults */
        public Builder l(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setContentIntent */
        public Builder i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification b() {
            return builder.build();
        }
    }
}
