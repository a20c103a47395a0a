/*
 * Stops ConnMonitorSrvc when the "ConnMonitorSrvc:stop" broadcast arrives; any other action is
 * ignored.
 */
package gmin.app.reservations.hr.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotyficationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ConnMonitorSrvc:stop".equals(intent.getAction())) {
            Intent stopIntent = new Intent(context, ConnMonitorSrvc.class);
            // The stop intent names the service class directly and carries the same action.
            stopIntent.setAction(intent.getAction());
            stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.stopService(stopIntent);
        }
    }
}
