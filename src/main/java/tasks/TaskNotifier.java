package tasks;

import android.app.Activity;

import gmin.app.reservations.hr.free.R;

import app.backup.NotificationHelper;

/**
 * Tells the user, on leaving the calendar, that the data has changed since it was last backed
 * up: a notification that opens the purchase screen, where the not-backed-up product is.
 */
public class TaskNotifier {
    /**
     * The same id is passed on every call.
     */
    private static final int NOTIFICATION_ID = 4;

    public void show(Activity activity) {
        // All texts come from string resources, so they follow the device language.
        NotificationHelper.showPurchaseNotification(activity,
                activity.getString(R.string.text_NC_ID_Backup_stbar),
                activity.getString(R.string.text_NCname_Backup_stbar),
                activity.getString(R.string.text_DataNotBackedUp),
                R.drawable.app_ico, NOTIFICATION_ID, true, false);
    }
}
