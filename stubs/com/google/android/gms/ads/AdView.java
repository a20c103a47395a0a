// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), with the members
// the app calls, under the names it uses (a/c/d and b are the app's obfuscated names for
// destroy/pause/resume and loadAd). No ad service can be reached: it loads nothing and tells the
// listener that the load failed, as the service does when it has no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import v1.c_2;
import v1.f_2;
import v1.l_2;

public class AdView extends FrameLayout {
    private c_2 adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(c_2 adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        b(adRequest);
    }

    /** Loads nothing; the listener hears on the main thread that no ad came. */
    public void b(f_2 adRequest) {
        final c_2 listener = adListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.e(new l_2());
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

    public void a() {
        destroy();
    }

    public void c() {
        pause();
    }

    public void d() {
        resume();
    }
}
