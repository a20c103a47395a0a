/*
 * Posts four kinds of notifications, each through its own static method with no shared state. Each
 * method follows the same order. On API 26 and up it first creates a silent channel, then builds
 * the PendingIntents, then builds the notification and posts it through NotificationManagerCompat
 * under an id from the caller or the call. A later post with the same id replaces the one shown.
 * Every method takes the Context and the small icon to use, and most of the tap intents carry the
 * message text in a bd extra for the activity that opens.
 */
package app.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr.free.CsAppStartActivity;
import gmin.app.reservations.hr.free.PurchaseProdAct;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.rmd.ReminderReceiver2;

import java.util.Calendar;

/**
 * Builds and posts the app's notifications.
 */
public class NotificationHelper {


    /**
     * Posts a notification under purchId that opens PurchaseProdAct on tap when openExt is set.
     * With vibrate, it uses a high-importance channel and high priority, and also starts
     * PurchaseProdAct at once, before the notification is posted.
     */
    public static void showPurchaseNotification(Context c, final String ncid, final String ncname,
                                                String msg, int smallIco, int purchId,
                                                boolean openExt, boolean vibrate) {
        if (Build.VERSION.SDK_INT >= 26) {
            int nImp=NotificationManager.IMPORTANCE_DEFAULT;
            if(vibrate)
                nImp=NotificationManager.IMPORTANCE_HIGH;
            // ncid and ncname come from the caller, so this method can feed different channels.
            // The channel must exist before the builder below is given ncid.
            NotificationChannel mChannel = new NotificationChannel(ncid, ncname, nImp);
            mChannel.setShowBadge(false);
            // A null sound URI makes the channel silent on API 26 and up; the builder's
            // setSound(null) does the same on older versions.
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat nm=NotificationManagerCompat.from(c);
            nm.createNotificationChannel(mChannel);
        }

        NotificationManagerCompat nm=NotificationManagerCompat.from(c);

        Intent intent = new Intent(c, PurchaseProdAct.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", msg);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every purchase notification share one
        // PendingIntent, so tapping any of them opens PurchaseProdAct with the bd extra of the
        // latest call. FLAG_IMMUTABLE is required for apps targeting API 31 and up.
        PendingIntent pi = PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb=new NotificationCompat.Builder(c,ncid)
                .setSmallIcon(smallIco) //Notification bar ico
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.app_ico)) //Notification bar big ico
                .setContentTitle(msg) //notification body (small)
                .setOnlyAlertOnce(false)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true);
        if(Build.VERSION.SDK_INT >= 26)
            nb.setChannelId(ncid); //set channel
        if(openExt)
            nb.setContentIntent(pi);
        if(vibrate) {
            // FLAG_ACTIVITY_NEW_TASK is needed because c may be a service or receiver context,
            // where startActivity without it throws.
            Intent i=new Intent(c,PurchaseProdAct.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            nb.setPriority(NotificationCompat.PRIORITY_HIGH);
            nb.setFullScreenIntent(null,true); // full screen intent: open with priority(it will pop-up over the current app running)
        } else {
            nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        // Posting again with the same purchId replaces the earlier purchase notification instead
        // of adding a second one.
        nm.notify(purchId, nb.build());
    }





    /**
     * Posts a high-priority notification under reminderNotifId that opens CsAppStartActivity on
     * tap and sends a BE broadcast to ReminderReceiver2 when dismissed.
     */
    public static void showReminderNotification(Context c, final String ncid, final String ncname, int reminderNotifId,
                                                String msg, int smallIco) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int nImp=NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(ncid, ncname, nImp);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat nm=NotificationManagerCompat.from(c);
            nm.createNotificationChannel(mChannel);
        }

        NotificationManagerCompat nm=NotificationManagerCompat.from(c);

        Intent intent = new Intent(c, CsAppStartActivity.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", msg);
        Calendar cal = Calendar.getInstance();
        // request code derived from the current minute and second
        int requestCode=(cal.get(Calendar.MINUTE)*100)+cal.get(Calendar.SECOND);
        // Example: at 10:37:05 the request code is 37*100+5 = 3705. Values run from 0 to 5959 and
        // repeat each hour, so two reminders posted in the same second share one PendingIntent and
        // the later bd extra wins.
        PendingIntent pi = PendingIntent.getActivity(c, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentCnot = new Intent(c, ReminderReceiver2.class);
        intentCnot.setAction("BE");
        // The delete intent fires when the user swipes the notification away or clears all. With
        // request code 0 and the same action, the reminder and message notifications share this
        // one broadcast, which holds only the action and no notification id.
        PendingIntent piCnotR=PendingIntent.getBroadcast(c.getApplicationContext(), 0, intentCnot,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setLocalOnly keeps the notification off bridged devices such as watches; setAutoCancel
        // removes it once tapped.
        NotificationCompat.Builder nb=new NotificationCompat.Builder(c,ncid)
                .setSmallIcon(smallIco) //Notification bar ico
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.app_ico)) //Notification bar big ico
                .setContentTitle(msg) //notification body (small)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(null,true) // full screen intent: open with priority(it will pop-up over the current app running)
                .setContentIntent(pi)
                .setDeleteIntent(piCnotR)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setLocalOnly(true)
                .setAutoCancel(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nb.setChannelId(ncid); //set channel
        nm.notify(reminderNotifId, nb.build());
    }






    /**
     * Posts a notification with title tt and expanded body bd on a fixed channel whose id and name
     * come from resources. The caller must pass a different iAutoId for several of these to stay
     * visible at once.
     */
    public static void showFcmNotification(Context c, final String tt, final String bd, int smallIco, final int iAutoId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int nImp=NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(c.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), c.getString(R.string.text_NCname_FCM_GIMIN_stbar), nImp);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat nm=NotificationManagerCompat.from(c);
            nm.createNotificationChannel(mChannel);
        }

        NotificationManagerCompat nm=NotificationManagerCompat.from(c);

        Intent intent = new Intent(c, CsAppStartActivity.class);
        intent.putExtra("tt", "cxxxx");
        intent.putExtra("bd", bd);
        // Request code 0 again: all of these share one PendingIntent, so an older notification
        // opens CsAppStartActivity with the newest bd.
        PendingIntent pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb=new NotificationCompat.Builder(c, c.getString(R.string.text_NC_ID_FCM_GIMIN_stbar))
                .setStyle(new NotificationCompat.BigTextStyle() .bigText(bd))
                .setSmallIcon(smallIco) //Notification bar ico
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.app_ico)) //Notification bar big ico
                .setContentTitle(tt) //notification body (small)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setFullScreenIntent(null,true) // full screen intent: open with priority(it will pop-up over the current app running)
                .setContentIntent(pi)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setLocalOnly(true)
                .setAutoCancel(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nb.setChannelId(c.getString(R.string.text_NC_ID_FCM_GIMIN_stbar)); //set channel
        nm.notify(iAutoId, nb.build());
    }



    /**
     * Posts a high-priority notification under NOTIF_ID, with a fixed title from resources and msg
     * as the expanded text. libSms decides which activity a tap opens.
     */
    public static void showMessageNotification(Context c, final String ncid, final String ncname,
                                               int NOTIF_ID, String msg, int smallIco, boolean libSms)  {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int nImp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(ncid, ncname, nImp);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat nm=NotificationManagerCompat.from(c);
            nm.createNotificationChannel(mChannel);
        }
        final NotificationManagerCompat nm=NotificationManagerCompat.from(c);


        Intent intent;
        if(libSms) {
            intent = new Intent();
            // An explicit intent into another package; both the package and the activity class
            // name are built from the libsms_pkg resource. NEW_TASK with CLEAR_TOP starts it in
            // its own task and brings an existing instance to the top. po is passed as true and
            // thi carries the id from ThemeUtils.getThemeId.
            intent.setClassName(c.getString(R.string.libsms_pkg),c.getString(R.string.libsms_pkg)+".ItemsListAct");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("po",true);
            intent.putExtra("thi", ThemeUtils.getThemeId(c));
        } else {
            intent = new Intent(c, CsAppStartActivity.class);
            intent.putExtra("tt", "cxxxx");
            intent.putExtra("bd", msg);
        }

        Calendar cal = Calendar.getInstance();
        // request code derived from the current minute and second
        int requestCode=(cal.get(Calendar.MINUTE)*100)+cal.get(Calendar.SECOND);
        // Same scheme as in showReminderNotification. When libSms is false the intent matches the
        // reminder's, so a reminder and a message posted in the same second share one
        // PendingIntent and the later bd wins.
        PendingIntent pi = PendingIntent.getActivity(c, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentCnot = new Intent(c, ReminderReceiver2.class);
        intentCnot.setAction("BE");
        PendingIntent piCnotR=PendingIntent.getBroadcast(c.getApplicationContext(), 0, intentCnot,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb=new NotificationCompat.Builder(c,ncid)
                .setStyle(new NotificationCompat.BigTextStyle() .bigText(msg))
                .setSmallIcon(smallIco) //Notification bar ico
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.app_ico)) //Notification bar big ico
                .setContentTitle(c.getString(R.string.text_msgTxProblem)) //notification body (small)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(null,true) // full screen intent: open with priority(it will pop-up over the current app running)
                .setContentIntent(pi)
                .setDeleteIntent(piCnotR)
                .setLocalOnly(true)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId(ncid); //set channel
        }
        nm.notify(NOTIF_ID, nb.build());
    }




}
