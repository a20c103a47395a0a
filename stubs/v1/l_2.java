// Stand-in for Google Mobile Ads' LoadAdError (an AdError) under the app's obfuscated name v1.l_2.
package v1;

public class l_2 extends a_2 {
}
