package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseUtilsTest {

    private static final long DAY = 86400000L;

    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(ctx.getPackageName(), 0);
    }

    @Test
    public void runningPurchaseIsActiveWithExpiry() {
        prefs().edit().putLong(LicenseUtils.getAdb100Key(), System.currentTimeMillis() - 10 * DAY).commit();

        assertTrue(LicenseUtils.isAdb100Active(ctx));
        assertTrue(LicenseUtils.isPurchaseRequired(ctx));
        assertFalse(new LicenseUtils().isExpired(LicenseUtils.getAdb100Key(), System.currentTimeMillis() - 10 * DAY));
        assertFalse(LicenseUtils.getExpiryText(ctx, LicenseUtils.getAdb100Key(), System.currentTimeMillis() - 10 * DAY).isEmpty());
    }

    @Test
    public void expiredPurchaseEndsAndFallsBackToTheSwitch() {
        long start = System.currentTimeMillis() - 120 * DAY;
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
