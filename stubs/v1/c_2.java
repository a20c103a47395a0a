// Stand-in for Google Mobile Ads' AdListener under the app's obfuscated name v1.c_2: e() hears that
// an ad failed to load; Z(), h() and n() are the no-argument ad events the app overrides.
package v1;

public abstract class c_2 {
    public void Z() {
    }

    public void e(l_2 loadAdError) {
    }

    public void h() {
    }

    public void n() {
    }
}
