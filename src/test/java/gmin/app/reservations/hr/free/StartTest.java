/*
 * Robolectric tests start the app from its splash activity and follow it to the calendar. They
 * then check the database tables and config it created, and the calendar's drawing of one
 * appointment. The main looper is paused, so posted work runs only when a test idles it. The
 * helpers work as a chain: grantAll grants every permission the manifest requests before the
 * splash is built. refuseAnyRequest answers a pending permission dialog as a refusing user.
 * assertHandsOverToTheCalendar uses it, then polls until the splash starts an explicit activity.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import gmin.app.reservations.hr.free.shape.DayLinearLayout;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;

/**
 * In paused looper mode nothing posted to the main thread runs until ShadowLooper idles it, which
 * is why the tests idle after each step that posts work.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    /**
     * Every helper reads resources, permissions and the database through this Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the requestedPermissions of the app's own package, which needs the GET_PERMISSIONS
     * flag, and grants them all on the shadow. Permission checks made afterwards then find each of
     * them granted.
     */
    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void startCreatesTheDatabaseAndOpensTheCalendar() throws Exception {
        grantAll();
        // setup() drives the splash through create, start and resume before the hand-over is
        // checked, so the database checks below run only after the splash has done its start work.
        assertHandsOverToTheCalendar(Robolectric.buildActivity(CsAppStartActivity.class).setup().get());

        ReservationDbHelper db = new ReservationDbHelper(app);
        // Each of the five table-name resources must appear exactly once as a table in
        // sqlite_master. The table name is the assertion message, so a failure names the missing
        // table.
        for (int table : new int[] { R.string.db_tbl_appointment, R.string.db_tbl_user, R.string.db_tbl_servant,
                R.string.db_tbl_config, R.string.db_tbl_todotask }) {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] { app.getString(table) });
            assertEquals(app.getString(table), 1, c.getCount());
            c.close();
        }
        // The config must load with at least one value, and the view-days parameter must be among
        // them.
        ContentValues config = DatabaseSetup.loadConfig(app);
        assertTrue(config.size() > 0);
        assertNotNull(config.get(app.getString(R.string.app_cfg_param_view_days)));
    }

    @Test
    @Config(qualifiers = "en") // a language without a country, so without a currency
    public void startUnderALanguageWithoutCountryCreatesTheDatabase() throws Exception {
        // Calls the first test directly, so the grants, the hand-over and every database check
        // repeat under the en resource qualifier.
        startCreatesTheDatabaseAndOpensTheCalendar();
    }

    private static void assertHandsOverToTheCalendar(CsAppStartActivity start) throws Exception {
        // A pending permission request is refused first, so the splash is not left waiting on an
        // answer while the loop polls.
        refuseAnyRequest(start);
        Intent next = null;
        // Polls at most 200 times with a 50 ms sleep between tries, roughly 200 × 50 = 10 000 ms
        // of wall-clock time before the assertion below fails. Each try idles the main looper and
        // reads the next started intent.
        for (int i = 0; i < 200 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            // An intent with no component is dropped and polling goes on, so only an explicit
            // activity start ends the loop.
            if (next != null && next.getComponent() == null) next = null; // a permission request
            // The sleep lets wall-clock time pass between idles, for work that idling the main
            // looper alone does not finish.
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the splash hands over to the calendar", next);
        // The started intent must name the calendar activity class exactly.
        assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());
    }

    /** Answers the activity's pending permission request, if any, as a user who refuses all of it. */
    private static void refuseAnyRequest(android.app.Activity act) {
        // Only the last recorded request is answered; with none the method returns without calling
        // the activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        if (asked == null) return;
        // One result per requested permission, each set to PERMISSION_DENIED; two requested
        // permissions give {-1, -1}.
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The callback is invoked directly with the same request code and permissions, as the
        // system would deliver a refusal.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
    }

    @Test
    public void refusingOnlyThePhonePermissionsStillOpensAndKeepsTheCalendar() throws Exception {
        grantAll();
        // Everything the manifest requests stays granted except these two phone permissions.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG);
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        assertHandsOverToTheCalendar(start);

        // The calendar is built as a separate instance, since the captured intent is not launched.
        // It must then ask for the phone permissions itself.
        CsAppMl21Activity cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        assertNotNull("the calendar asks for the phone permissions", shadowOf(cal).getLastRequestedPermission());
        refuseAnyRequest(cal);
        // Five seconds of looper time are idled, so delayed posts that follow the refusal run
        // before the finishing check.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse("the calendar stays open", cal.isFinishing());
    }

    @Test
    public void calendarDrawsTodaysAppointmentInItsDayColumn() {
        // The database is created directly here, without going through the splash activity.
        new DatabaseSetup(app).createDatabase("");
        ReservationDbHelper db = new ReservationDbHelper(app);
        Calendar today = Calendar.getInstance();
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), today.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based; the same value is compared with the column's month below,
        // so both sides use the same convention.
        v.put(app.getString(R.string.tc_rsv_month), today.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), today.get(Calendar.DAY_OF_MONTH));
        // The appointment runs from 9:00 to 9:45, and the duration of 45 minutes matches that
        // span.
        v.put(app.getString(R.string.tc_rsv_hour), 9);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), 9);
        v.put(app.getString(R.string.tc_rsv_end_minute), 45);
        v.put(app.getString(R.string.tc_rsv_duration), 45);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), 1);
        v.put(app.getString(R.string.tc_rsv_title), "Haircut");
        // The returned row id is the key used to find the drawn button.
        long id = AppointmentDb.insert(app, db, v);

        CsAppMl21Activity cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // Idling runs the drawing work the calendar posted during setup.
        ShadowLooper.idleMainLooper();

        LinearLayout days = cal.findViewById(R.id.days_container);
        AppointmentButton found = find(days, id);
        assertNotNull("today's appointment is drawn", found);
        View column = found;
        while (!(column instanceof DayLinearLayout)) column = (View) column.getParent();
        assertEquals("in today's column", today.get(Calendar.DAY_OF_MONTH), ((DayLinearLayout) column).day);
        assertEquals(today.get(Calendar.MONTH), ((DayLinearLayout) column).month);
        assertTrue(found.getText().toString().contains("Haircut"));
    }

    /**
     * Depth-first, pre-order search of the view tree that returns the first AppointmentButton
     * carrying this appointment id, or null when no descendant matches.
     */
    private static AppointmentButton find(View v, long id) {
        if (v instanceof AppointmentButton && ((AppointmentButton) v).getAppointmentId() == id) return (AppointmentButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AppointmentButton b = find(((ViewGroup) v).getChildAt(i), id);
                if (b != null) return b;
            }
        }
        return null;
    }
}
