/*
 * Reacts to connectivity broadcasts: once a network is active and available, it asks
 * ReminderScheduler to schedule a reminder check.
 */
package gmin.app.reservations.hr.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.reminder.ReminderScheduler;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns without doing anything when the connectivity service or an active network is
        // missing.
        if (connectivityManager == null)
            return;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null)
            return;
        // Other actions are ignored even when a network is up.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                netInfo.isAvailable()) {
            ReminderScheduler.scheduleCheck(context);
        }
    }

}
