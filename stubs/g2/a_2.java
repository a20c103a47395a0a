// Stand-in for Google Mobile Ads' InterstitialAd under the app's obfuscated name g2.a_2. No ad
// service can be reached: b() (load) loads nothing and tells the callback on the main thread that
// the load failed, so no interstitial is ever handed out; c() sets the full-screen callback and
// e() shows the ad.
package g2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import v1.f_2;
import v1.k_2;
import v1.l_2;

public abstract class a_2 {
    public static void b(Context context, String adUnitId, f_2 adRequest, final b_2 loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.a(new l_2());
            }
        });
    }

    public abstract void c(k_2 fullScreenContentCallback);

    public abstract void e(Activity activity);
}
