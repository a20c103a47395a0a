/*
 * Handles broadcasts by their action string: "BE" turns the stored "alen" flag off and stops
 * AlarmAudioService, while "AT" passes a reservation's date and time on to ReminderService; any
 * other or missing action is ignored.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr.free.rmd.AlarmAudioService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {
            if (intent.getAction().equals("BE")) {
                // switch the alarm off and stop its sound
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alen", false);
                // commit writes synchronously, so the flag is stored before the audio service is
                // stopped and the receiver returns.
                editor.commit();

                AlarmAudioService.stop(context);
                context.stopService(new Intent(context, AlarmAudioService.class));
                return;
            } else if (intent.getAction().equals("AT")) {
                // forward the reservation time to the reminder service
                ReminderService.acquireWakeLock(context);
                Intent serviceIntent = new Intent(context, ReminderService.class);
                // Each of the five fields falls back to -1 when the broadcast lacks it, so the
                // service always receives all five keys.
                serviceIntent.putExtra("ry", intent.getIntExtra("ry", -1));
                serviceIntent.putExtra("rm", intent.getIntExtra("rm", -1));
                serviceIntent.putExtra("rd", intent.getIntExtra("rd", -1));
                serviceIntent.putExtra("rh", intent.getIntExtra("rh", -1));
                serviceIntent.putExtra("rhm", intent.getIntExtra("rhm", -1));

                serviceIntent.setAction("AT");
                // ContextCompat starts it as a foreground service on Android O and later, and as a
                // plain service before that.
                ContextCompat.startForegroundService(context, serviceIntent);
            }
        }
    }
}
