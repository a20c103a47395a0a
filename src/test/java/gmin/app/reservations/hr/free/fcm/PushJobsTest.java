/*
 * Robolectric tests start the push messaging service with intents shaped as the push service
 * delivers them: the MESSAGING_EVENT action with gcm.notification title, body and channel extras.
 * The resulting notifications are read back from the shadow notification manager. A subclass
 * counts each call that reaches showLocalizedNotification, so a test can check that a message is
 * handled once. Title and body carry bracketed tags, and the tests check which messages are shown
 * and which language part is used.
 */
package gmin.app.reservations.hr.free.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import gmin.app.reservations.hr.free.R;

/** J25: a push message, delivered as the push service delivers it, shows its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a notification message on the news channel. It then runs create followed by
     * startCommand with flags 0 and start id 1, which drives the service through a single
     * delivery.
     */
    private void deliver(String title, String body) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body)
                .putExtra("gcm.notification.android_channel_id", "news");
        Robolectric.buildService(MyFcmService.class, push).create().startCommand(0, 1);
    }

    /** The service, counting the messages that reach the notification step. */
    public static class CountingFcmService extends MyFcmService {
        /**
         * Static, so the count survives the service instance that buildService creates and can be
         * read from the test afterwards.
         */
        static int shown;

        @Override
        public void showLocalizedNotification(String title, String content) {
            shown++;
            super.showLocalizedNotification(title, content);
        }
    }

    @Test
    public void aMessageIsHandledOnceAndADataOnlyOneShowsNothing() {
        // A data-only message has no gcm.notification extras, and the notification manager must
        // stay empty afterwards.
        Robolectric.buildService(MyFcmService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("news", "1")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "<TH:NTO><DF:New version>")
                .putExtra("gcm.notification.body", "<DF:Update>")
                .putExtra("gcm.notification.android_channel_id", "news");
        // The tagged message goes through the counting subclass; a count of exactly 1 shows the
        // notification step ran once for one delivery.
        Robolectric.buildService(CountingFcmService.class, push).create().startCommand(0, 1);
        assertEquals(1, CountingFcmService.shown);
    }

    @Test
    public void aTaggedMessageIsShownInTheDeviceLanguageUnlessItNeedsAMissingApp() {
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

        // The messages are delivered in this order and the notification count is read after each.
        // A message without the NTO tag, and one whose tag adds SL, must both leave the count at
        // zero.
        deliver("<DF:No options>", "<DF:Hidden>");
        assertEquals("without NTO nothing is shown", 0, notes.size());
        deliver("<TH:NTO:SL><DF:Texts>", "<DF:Send reminders by SMS>");
        assertEquals("needs the SMS app", 0, notes.size());

        // The title and body carry FR, EN and DF parts, and the EN texts are expected in the shown
        // notification.
        deliver("<TH:NTO><FR:Nouveau><EN:New version>", "<EN:Update now><DF:Update>");
        // Reads the notification posted under id 3; the test relies on the service posting this
        // message under that id.
        Notification n = notes.getNotification(3);
        // The channel comes from the app's string resource, not from the news channel id carried
        // in the message.
        assertEquals(app.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), n.getChannelId());
        assertEquals("New version", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Update now", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
