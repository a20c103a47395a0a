package gmin.app.reservations.hr.free;

import android.app.Activity;

/**
 * Start-up step of the main calendar, run once from its onCreate. It does nothing.
 */
public class AppStartup {

    /**
     * Has no effect, so calling it again or with any activity changes nothing.
     */
    public static void run(Activity activity) {
    }
}
