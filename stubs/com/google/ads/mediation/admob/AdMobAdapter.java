// Stand-in for Google Mobile Ads' AdMobAdapter class, which only keys the extras bundle of an ad
// request (AdRequest.Builder.addNetworkExtrasBundle).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
