// Stand-in for Google Mobile Ads' AdListener: onAdFailedToLoad() hears that an ad failed to load;
// onAdClicked(), onAdLoaded() and onAdOpened() are the no-argument ad events the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
