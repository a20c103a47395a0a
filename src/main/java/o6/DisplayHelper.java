package o6;

import android.app.Activity;

public class DisplayHelper {

    /** Width of the screen in pixels. */
    public static int getScreenWidth(Activity activity) {
        // In pixels, not dp; divide by the display density to get dp.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
