// Stand-in for Google Mobile Ads' FullScreenContentCallback under the app's obfuscated name v1.k_2:
// b() = ad dismissed, c() = ad failed to show, e() = ad showed.
package v1;

public abstract class k_2 {
    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void e() {
    }
}
