// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), with the members
// the app calls. No ad service can be reached: it loads nothing and tells the listener that the
// load failed, as the service does when it has no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads nothing; the listener hears on the main thread that no ad came. */
    public void loadAd(AdRequest adRequest) {
        // Unlike the SDK, no throw when ad size or unit ID is unset.
        final AdListener listener = adListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
