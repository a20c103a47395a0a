/*
 * Checks how LicenseUtils judges timed purchases kept in the app's shared preferences. A purchase
 * made through the purchase screen is active, is not expired and has an expiry text. A start 120
 * days back has ended for the adb100 key but not for the 180-day key. Preferences with nothing
 * stored grant nothing.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import billing.AppStore;
import gmin.app.reservations.hr.free.PurchaseProdAct;
import gmin.app.reservations.hr.free.R;

@RunWith(RobolectricTestRunner.class)
public class LicenseUtilsTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(ctx.getPackageName(), 0);
    }

    @Test
    public void runningPurchaseIsActiveWithExpiry() {
        // Lets the store grant the purchase inside the test; this is static state, so it is
        // switched off again right after the click.
        AppStore.setGrantForTest(true);
        Robolectric.buildActivity(PurchaseProdAct.class).setup().get().<LinearLayout>findViewById(R.id.prod_list_ll)
                .getChildAt(0).findViewById(R.id.buy_btn).performClick();
        AppStore.setGrantForTest(false);
        // The purchase stores its start time in milliseconds under the adb100 key; the default 0
        // applies only if nothing was stored.
        long start = prefs().getLong(LicenseUtils.getAdb100Key(), 0);

        assertTrue(LicenseUtils.isAdb100Active(ctx));
        assertTrue(LicenseUtils.isPurchaseRequired(ctx));
        assertFalse(new LicenseUtils().isExpired(LicenseUtils.getAdb100Key(), start));
        assertFalse(LicenseUtils.getExpiryText(ctx, LicenseUtils.getAdb100Key(), start).isEmpty());
    }

    @Test
    public void expiredPurchaseEndsAndFallsBackToTheSwitch() {
        // 120 * DAY = 10,368,000,000 ms back, which the assertions below put past the adb100 term
        // but inside the 180-day one.
        long start = System.currentTimeMillis() - 120 * DAY;
        // Also stores 1 under the key named by that string resource, the switch in the test name,
        // after which a purchase is no longer required.
        prefs().edit().putLong(LicenseUtils.getAdb100Key(), start)
                .putLong(ctx.getString(gmin.app.reservations.hr.free.R.string.FCMRC_CMTX_7010), 1).commit();

        assertFalse(LicenseUtils.isAdb100Active(ctx));
        assertFalse(LicenseUtils.isPurchaseRequired(ctx));
        assertTrue(new LicenseUtils().isExpired(LicenseUtils.getAdb100Key(), start));
        assertEquals("", LicenseUtils.getExpiryText(ctx, LicenseUtils.getAdb100Key(), start));
        // the 180-day product still runs after the same 120 days
        assertFalse(new LicenseUtils().isExpired(LicenseUtils.getAdb180Key(), start));
    }

    @Test
    public void nothingStoredGrantsNothing() {
        assertFalse(LicenseUtils.isAdb100Active(ctx));
        assertFalse(LicenseUtils.isNtbcpActive(ctx));
        assertFalse(LicenseUtils.isWebcalActive(ctx));
        assertTrue(LicenseUtils.isPurchaseRequired(ctx));
        assertTrue(new LicenseUtils().isExpired("", 0));
    }
}
