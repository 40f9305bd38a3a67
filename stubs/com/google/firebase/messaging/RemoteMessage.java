/* Stand-in for Firebase messaging's RemoteMessage, read from the extras of the service's intent. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String TITLE = "notification.title";
    private static final String BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (!key.equals(TITLE) && !key.equals(BODY)) {
                // Every extra goes into the data, unlike Firebase, which leaves out its reserved
                // keys such as from and those starting with google.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
            notification = new Notification(extras.getString(TITLE), extras.getString(BODY));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
