package gmin.app.reservations.hr.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.backup.ReservationDbHelper;
import app.reminder.ReminderScheduler;

/**
 * Rebuilds the reminders and sets their alarms again: after boot, at the daily alarm and after a
 * database upgrade (both "hrf938uk9fd5").
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || "hrf938uk9fd5".equals(intent.getAction())) {
            // A helper opened for this call alone and closed after it.
            ReservationDbHelper db = new ReservationDbHelper(context);
            new ReminderScheduler().resetAndReschedule(context, db);
            db.close();
        }
    }
}
