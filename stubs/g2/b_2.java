// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback under the app's obfuscated name g2.b_2:
// a() = failed to load, b() = loaded.
package g2;

import v1.l_2;

public abstract class b_2 {
    public void a(l_2 loadAdError) {
    }

    public void b(a_2 interstitialAd) {
    }
}
