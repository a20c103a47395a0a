// Stand-in for an ad SDK set-up call under the app's obfuscated name o6.a_2: the ads code makes it
// with the activity right after initialising Mobile Ads and before requesting an ad. Which library
// it belongs to can't be told from the call; with no ad service here it does nothing.
package o6;

import android.app.Activity;

public final class a_2 {
    private a_2() {
    }

    public static void a(Activity activity) {
    }
}
