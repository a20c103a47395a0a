package gmin.app.reservations.hr.free;

import android.app.Activity;

/**
 * Start-up step of the main calendar, run once from its onCreate. The first commit shows no job
 * for it, so it does nothing here.
 */
public class AppStartup {

    public static void run(Activity activity) {
    }
}
