package power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The system's battery optimisation of this app, which delays reminder alarms, and wake locks.
 */
public class BatteryOptimiser {

    /** True when the app is exempt from battery optimisation, always below API 23. */
    public boolean isOptimisationOff(Context context) {
        // isIgnoringBatteryOptimizations exists only from API 23; older systems have no such
        // optimisation, so the app counts as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Opens the system dialog that asks the user to exempt this app. */
    public void requestOptimisationOff(Activity activity) {
        // The package: URI names this app as the one to exempt.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public void release(Context context, PowerManager.WakeLock wakeLock) {
        // Releasing a lock that is not held throws, so a lock that was already released is left
        // alone.
        if (wakeLock.isHeld())
            wakeLock.release();
    }
}
