// Stand-in for Google Mobile Ads' AdRequest under the app's obfuscated name v1.f_2;
// com.google.android.gms.ads.AdRequest extends it, so one request serves both names.
package v1;

public abstract class f_2 {
}
