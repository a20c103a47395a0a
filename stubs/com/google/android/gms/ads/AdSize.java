// Stand-in for Google Mobile Ads' AdSize with the adaptive banner size of a given width. The
// stand-in banner shows nothing, so the size is not kept.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width ignored here; the SDK sizes by it.
        return new AdSize();
    }
}
