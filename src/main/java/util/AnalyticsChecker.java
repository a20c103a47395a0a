package util;

import android.content.Context;

/**
 * Whether usage events go to analytics. Analytics is a stand-in in this build (stubs/) and the
 * program asks no consent for it, so collection is always off.
 */
public class AnalyticsChecker {

    public static boolean isEnabled(Context context) {
        return false;
    }
}
