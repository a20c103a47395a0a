package app.backup;

import android.app.Activity;

/**
 * Stand-in for the ads part of a screen: the banner itself comes from AdBannerHelper, and the ads
 * service is not rebuilt here, so a screen's start and the user's touches on the calendar change
 * nothing.
 */
public class AdsHelper {

    /**
     * Both methods are empty, so calls in any order or number have no effect.
     */
    public void init(Activity activity) {
    }

    public void handleInteraction(Activity activity) {
    }
}
