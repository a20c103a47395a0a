package util;

import android.app.NotificationChannel;

public class NotificationChannelHelper {

    /** Whether the channel's notifications may show as bubbles (API 29 and later). */
    public static void applyFlag(NotificationChannel channel, boolean allowBubbles) {
        // setAllowBubbles exists only from API 29, so this must not run on older systems.
        channel.setAllowBubbles(allowBubbles);
    }
}
