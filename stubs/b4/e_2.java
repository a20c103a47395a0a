// Stand-in for the consent SDK's FormError under the app's obfuscated name b4.e_2; a() is the error
// code (2 = no internet connection). The stand-in reaches no server and never reports an error.
package b4;

public abstract class e_2 {
    public abstract int a();
}
