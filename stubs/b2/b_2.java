// Stand-in for Google Mobile Ads' InitializationStatus under the app's obfuscated name b2.b_2.
package b2;

public interface b_2 {
}
