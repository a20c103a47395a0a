// Stand-in for Google Mobile Ads' OnInitializationCompleteListener under the app's obfuscated name
// b2.c_2; a() is onInitializationComplete.
package b2;

public interface c_2 {
    void a(b_2 initializationStatus);
}
