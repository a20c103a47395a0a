package gmin.app.reservations.hr.free.rmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Rings the reminder tone from WorkManager when AlarmAudioService can't be started from the
 * background. It lasts the alert period, or until the "alen" flag is cleared.
 */
public class BgWorkerAudio extends Worker {

    public BgWorkerAudio(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // start returns 0 when "alen" is off, so the loop below is skipped.
        long end = SystemClock.elapsedRealtime() + AlarmAudioService.start(context);
        // Polls every 500 ms, so clearing "alen" silences the tone within half a second.
        while (SystemClock.elapsedRealtime() < end && prefs.getBoolean("alen", false)) {
            SystemClock.sleep(500);
        }
        // Also silences the tone when the loop ends early.
        AlarmAudioService.stop(context);
        return Result.success();
    }
}
