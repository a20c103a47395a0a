// Stand-in for Google Mobile Ads' AdError under the app's obfuscated name v1.a_2; the app reads
// nothing from it.
package v1;

public class a_2 {
}
