// Stand-in for the app store's billing service that PurchaseProdAct asks to sell a product. No
// store and no payment exist here, so every purchase comes back unpaid. Only a test's own call to
// setGrantForTest(true) makes it grant.
package billing;

import android.content.Context;

public class AppStore {
    private static boolean grant = false;

    /** For tests only: whether the next purchases are granted. */
    public static void setGrantForTest(boolean granted) {
        grant = granted;
    }

    /** Asks the store to sell the product; true only when the purchase was paid. */
    public static boolean purchase(Context context, String productKey) {
        return grant;
    }
}
