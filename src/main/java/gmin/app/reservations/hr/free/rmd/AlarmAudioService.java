package gmin.app.reservations.hr.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import gmin.app.reservations.hr.free.R;

import app.backup.DatabaseSetup;
import app.reminder.ReminderNotifier;

/**
 * Rings the reminder tone (config appCfg_rmdToneUriStr at appCfg_rmdVolume) while the "alen" flag
 * is on, for the alert period. stop() silences it, from the notification or the calendar.
 */
public class AlarmAudioService extends Service {
    /**
     * Static so that stop(), called from elsewhere, reaches the tone started here; at most one
     * tone is kept.
     */
    private static ReminderNotifier ringing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Stops after the ringing time, at once when start returns 0. stopSelf(startId) does
        // nothing if a newer start came in.
        handler.postDelayed(() -> stopSelf(startId), start(this));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending stop is dropped before the tone is silenced.
        handler.removeCallbacksAndMessages(null);
        stop(this);
    }

    /**
     * Starts the tone when the "alen" flag is on; returns how long it rings in ms, 0 when it
     * doesn't.
     */
    static synchronized long start(Context context) {
        // Any tone still ringing is silenced first, so two never overlap.
        stop(context);
        if (!context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false))
            return 0;
        int volume;
        try {
            volume = Integer.parseInt(DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_rmdVolume)).trim());
        } catch (Exception e) {
            // A missing or non-numeric config value gives volume 5.
            volume = 5;
        }
        ringing = new ReminderNotifier(context);
        ringing.applyVolume(volume, DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_rmdToneUriStr)));
        return ReminderNotifier.alertPeriod(context);
    }

    /** Silences the ringing tone, which leaves the state clear for the next alarm. */
    public static synchronized void stop(Context context) {
        if (ringing != null) {
            ringing.stop();
            ringing = null;
        }
    }
}
