// Stand-in for Firebase Cloud Messaging's RemoteMessage. It holds the message as the push service
// delivers it, in one Bundle: the data pairs, and for a notification message the
// "gcm.notification.title", "gcm.notification.body" and "gcm.notification.android_channel_id"
// keys. getData() gives the data pairs without the service's own keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key"))
                continue;
            Object value = bundle.get(key);
            if (value != null)
                data.put(key, value.toString());
        }
        return data;
    }

    /** Returns null for a data-only message. */
    public Notification getNotification() {
        if (!bundle.containsKey(NOTIFICATION_PREFIX + "title") && !bundle.containsKey(NOTIFICATION_PREFIX + "body"))
            return null;
        return new Notification(bundle);
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString(NOTIFICATION_PREFIX + "title");
        }

        public String getBody() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getChannelId() {
            return bundle.getString(NOTIFICATION_PREFIX + "android_channel_id");
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
