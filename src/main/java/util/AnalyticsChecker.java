package util;

import android.content.Context;

import app.backup.AdRequestFactory;

/**
 * Whether usage events go to analytics: under the consent the user gave in the consent form, as
 * for ads (AdRequestFactory).
 */
public class AnalyticsChecker {

    public static boolean isEnabled(Context context) {
        // A new factory on each call, so no answer is held here between calls.
        return new AdRequestFactory().isAllowed(context);
    }
}
