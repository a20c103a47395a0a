/*
 * Robolectric tests for the licence notification, the purchase screen, the ad banner, the
 * running-timer limit and the splash's consent flow. Most tests write one shared-preferences value
 * through remoteSwitchOn before building activities, then compare what the screens show with and
 * without it. The splash tests go through splash(), which keeps the controller in splashScreen so
 * a test can drive its lifecycle afterwards. One test swaps in ConsentSdk and ConsentForms through
 * Config shadows to feed the consent callbacks fixed outcomes.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.NotificationHelper;
import app.backup.ReservationDbHelper;

/**
 * PAUSED looper mode means posted callbacks run only when a test idles the main looper, so each
 * step that waits on one calls ShadowLooper.idleMainLooper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LicenceAdsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file named after the package, opened in private mode (0).
     * remoteSwitchOn writes into it, and the first test compares all of its entries.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    @Before
    public void setUp() throws Exception {
        // Grants every permission the manifest requests, so screens that need one open without a
        // prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The remote switch LicenseUtils.isPurchaseRequired reads: set, ads and the limits are on. */
    private void remoteSwitchOn() {
        // commit writes synchronously, so an activity built on the next line already reads the
        // value 1.
        prefs.edit().putLong(app.getString(R.string.FCMRC_CMTX_7010), 1).commit();
    }

    @Test
    public void licenceNotificationOpensThePurchasesUnboughtAndARefusedBuyChangesNothing() {
        NotificationHelper.showPurchaseNotification(app, "licence", "Licence", app.getString(R.string.text_DataNotBackedUp),
                R.drawable.app_ico, 4, true, false);
        // The notification manager's shadow keeps what was posted, so get(0) is the notification
        // just shown when nothing else was posted in this test.
        Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // getSavedIntent returns the Intent wrapped in the PendingIntent, so the purchase screen
        // opens exactly as a tap on the notification would open it.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class, opened).setup().get();
        assertEquals(app.getString(R.string.text_DataNotBackedUp), ((TextView) act.findViewById(R.id.msg_tv)).getText().toString());

        LinearLayout list = act.findViewById(R.id.prod_list_ll);
        // Five product rows are expected, and all of them show as unbought on a fresh install.
        assertEquals(5, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("Not bought", ((TextView) list.getChildAt(i).findViewById(R.id.prod_state_tv)).getText().toString());

        // This copies every preference before the click, so the equality check proves the refused
        // buy wrote, changed and removed nothing.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        list.getChildAt(0).findViewById(R.id.buy_btn).performClick();
        assertEquals(before, prefs.getAll());
        assertEquals(app.getString(R.string.sc1_purchase_not_completed), ((TextView) act.findViewById(R.id.status_tv)).getText().toString());
        assertEquals("Not bought", ((TextView) list.getChildAt(0).findViewById(R.id.prod_state_tv)).getText().toString());
    }

    /**
     * Depth-first search that returns the first AppointmentButton in child order, or null when the
     * subtree has none. For a view that is not a ViewGroup, the instanceof test ends the loop at
     * once.
     */
    private static AppointmentButton find(View v) {
        if (v instanceof AppointmentButton) return (AppointmentButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AppointmentButton b = find(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /** The footer's timer text of today's only appointment, whose timer runs since 6 minutes. */
    private String runningTimerText(CsAppMl21Activity cal) {
        // Clicking the first appointment button brings its running timer into the footer. Idling
        // the looper lets any posted update run before the text is read.
        find(cal.findViewById(R.id.days_container)).performClick();
        ShadowLooper.idleMainLooper();
        return ((TextView) cal.findViewById(R.id.rsv_rtc_duration_btn)).getText().toString();
    }

    @Test
    public void withTheRemoteSwitchTheCalendarShowsTheBannerAndTheTimerStopsAtFiveMinutes() {
        // Creates the database, then empties the appointment table so the single row inserted
        // below is today's only appointment.
        new DatabaseSetup(app).createDatabase("");
        ReservationDbHelper db = new ReservationDbHelper(app);
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), null, null);
        Calendar today = Calendar.getInstance();
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), today.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_rsv_month), today.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), today.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), 10);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), 11);
        v.put(app.getString(R.string.tc_rsv_end_minute), 0);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), 1);
        // The timer started 6 minutes before now, that is 6*60*1000 = 360000 ms. Without the
        // switch the footer reads " 6 : ...", and with it the text is replaced once the limit is
        // passed.
        v.put(app.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() - 6 * 60 * 1000);
        AppointmentDb.insert(app, db, v);
        db.close();

        CsAppMl21Activity free = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        assertEquals(View.GONE, free.findViewById(R.id.adViewContainer).getVisibility());
        // runningTimerText is called twice, once for the failure message and once for the check,
        // and each call clicks the button again.
        assertTrue(runningTimerText(free), runningTimerText(free).startsWith(" 6 : "));

        // A fresh calendar is built after setting the switch, so the banner and the limit are
        // judged on an activity created with it on.
        remoteSwitchOn();
        CsAppMl21Activity cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        ViewGroup banner = cal.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(app.getString(R.string.text_PurchaseRenewalRquiredEx), runningTimerText(cal));
    }

    /**
     * Starts the splash and lets its callbacks run while the worker makes the database, as on a
     * device; returns the first Intent it starts, checking that the database was ready by then.
     */
    private ActivityController<CsAppStartActivity> splashScreen;

    /**
     * started is a one-element array so the caller gets the splash back as well as the Intent. The
     * loop idles the looper every 5 ms while the worker lives or launchCount is still 0, and stops
     * at the first started Intent. Once launchCount is checked to be exactly 1, the worker is
     * joined and the looper idled once more. An Intent started at the very end is still returned.
     */
    private Intent splash(CsAppStartActivity[] started) throws Exception {
        CsAppStartActivity start = started[0] = (splashScreen = Robolectric.buildActivity(CsAppStartActivity.class)).setup().get();
        Intent next = null;
        while (next == null && (start.startThread.isAlive() || start.launchCount == 0)) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            Thread.sleep(5);
        }
        assertEquals("the database is made before the calendar opens", 1, start.launchCount);
        start.startThread.join();
        ShadowLooper.idleMainLooper();
        return next != null ? next : shadowOf(start).getNextStartedActivity();
    }

    /** The consent SDK's answers that its stand-in never gives: no form to show, or an error code. */
    @Implements(ConsentInformation.class)
    public static class ConsentSdk {
        /**
         * These statics are shared by both shadows and must be set before each splash. In
         * infoError, 0 means success and any other value becomes the failure's error code. A
         * non-zero formError reports a form as available, and loading it then fails with that
         * code.
         */
        static int infoError, formError;

        @Implementation
        public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters params, ConsentInformation.OnConsentInfoUpdateSuccessListener updated, ConsentInformation.OnConsentInfoUpdateFailureListener failed) {
            // Posting instead of calling back directly means the answer arrives only when the main
            // looper is idled, after requestConsentInfoUpdate has returned.
            new Handler(Looper.getMainLooper()).post(() -> { if (infoError == 0) updated.onConsentInfoUpdateSuccess(); else failed.onConsentInfoUpdateFailure(error(infoError)); });
        }

        @Implementation
        public boolean isConsentFormAvailable() {
            return formError != 0;
        }

        static FormError error(int code) {
            // A FormError whose only overridden value is the given error code.
            return new FormError() { @Override public int getErrorCode() { return code; } };
        }
    }

    @Implements(UserMessagingPlatform.class)
    public static class ConsentForms {
        @Implementation
        public static void loadConsentForm(Context c, UserMessagingPlatform.OnConsentFormLoadSuccessListener loaded, UserMessagingPlatform.OnConsentFormLoadFailureListener failed) {
            new Handler(Looper.getMainLooper()).post(() -> failed.onConsentFormLoadFailure(ConsentSdk.error(ConsentSdk.formError)));
        }
    }

    @Test
    @Config(shadows = { ConsentSdk.class, ConsentForms.class }, instrumentedPackages = "com.google.android.ump")
    public void withTheRemoteSwitchNoFormOrAConsentErrorStillOpensTheCalendarOnce() throws Exception {
        remoteSwitchOn();
        CsAppStartActivity[] start = new CsAppStartActivity[1];
        // no form to show; the information fails (internal error, no internet); the form fails to load
        for (int[] answer : new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 1 } }) {
            ConsentSdk.infoError = answer[0];
            ConsentSdk.formError = answer[1];
            // Each round builds a new splash and leaves it in start[0]. The null read after the
            // class check shows the calendar was started only once.
            Intent next = splash(start);
            assertNotNull(java.util.Arrays.toString(answer), next);
            assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());
            assertNull(shadowOf(start[0]).getNextStartedActivity());
        }
    }

    @Test
    public void withTheRemoteSwitchTheSplashAsksForConsentAndEachOutcomeOpensTheCalendarOnce() throws Exception {
        remoteSwitchOn();
        CsAppStartActivity[] start = new CsAppStartActivity[1];
        // Here no consent shadows are configured, so the flow stops at an AlertDialog and splash()
        // sees no started Intent.
        assertNull("nothing opens while the form asks", splash(start));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        splashScreen.pause().stop().restart().start().resume(); // the user leaves and comes back
        assertFalse(start[0].isFinishing());
        assertTrue(form.isShowing());

        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull("no consent, no ads: the form asks again", shadowOf(start[0]).getNextStartedActivity());
        // The latest dialog is fetched again so the positive click goes to whatever form is
        // showing after the refusal.
        form = ShadowAlertDialog.getLatestAlertDialog();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CsAppMl21Activity.class.getName(), shadowOf(start[0]).getNextStartedActivity().getComponent().getClassName());
        // A second read that returns null proves exactly one start.
        assertNull(shadowOf(start[0]).getNextStartedActivity());

        // consent is stored now: the next start goes to the calendar without a form
        ShadowAlertDialog.reset();
        // reset clears the remembered latest dialog, so the null check below passes only if this
        // start showed no dialog at all.
        assertEquals(CsAppMl21Activity.class.getName(), splash(start).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(start[0]).getNextStartedActivity());
    }
}
