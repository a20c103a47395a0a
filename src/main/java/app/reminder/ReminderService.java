package app.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr.free.R;

/**
 * Foreground service that AlarmReceiver starts when a reminder alarm fires: it fires the due
 * reminders (ReminderScheduler.checkReminders), then lets go of the wake lock the receiver took
 * and stops.
 */
public class ReminderService extends Service {
    /**
     * Id of the foreground notification this service shows while it works.
     */
    private static final int NOTIFICATION_ID = 2;
    private static PowerManager.WakeLock wakeLock;

    /** Keeps the CPU awake from the alarm broadcast until the service is done, one minute at most. */
    public static synchronized void acquireWakeLock(Context context) {
        // The lock is made once and shared by every alarm. It is not reference counted, so one
        // release ends any number of acquires.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":reminders");
            wakeLock.setReferenceCounted(false);
        }
        // Each acquire restarts the 60 000 ms timeout, so the CPU may sleep again even if the
        // service never runs.
        wakeLock.acquire(60 * 1000L);
    }

    private static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = getString(R.string.text_NC_ID_BgProcessing);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannel(
                    channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The service goes foreground before the checks run. From Android 8 on, the notification
        // needs the low-importance channel created just above.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notify_ico_rsv)
                .setContentTitle(getString(R.string.app_name))
                .build());
        try {
            new ReminderScheduler().checkReminders(this);
        } finally {
            releaseWakeLock();
            stopForeground(true);
            stopSelf(startId);
        }
        // Not restarted if killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }
}
