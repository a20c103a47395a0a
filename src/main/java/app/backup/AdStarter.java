package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells the ads code whether ads run: arg1 0 = ads off, 1 = on. Ads are off while the licence
 * state says so (LicenseUtils.isPurchaseRequired: a running ad-block licence, or the remote switch
 * that turns ads on left unset).
 */
public class AdStarter {

    /** The answer comes later, on the main thread. */
    public void requestAdsState(Activity act, Handler.Callback callback) {
        int state = LicenseUtils.isPurchaseRequired(act) ? 0 : 1;
        // The message is posted, not delivered directly, so the callback runs on a later
        // main-thread turn even when this is called from the main thread.
        new Handler(Looper.getMainLooper(), callback).obtainMessage(0, state, 0).sendToTarget();
    }
}
