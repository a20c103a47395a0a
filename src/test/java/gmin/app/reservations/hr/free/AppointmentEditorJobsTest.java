/*
 * Drives the appointment editor through Robolectric the way a user would. Each test seeds
 * customers and appointments straight into the database, then opens the calendar or the editor and
 * taps buttons and popup items. Whenever the editor starts a picker activity, the test runs that
 * picker on the exact Intent the editor started and feeds the picker's result back. The checks
 * then read the stored rows, the reminder table and whether OK is clickable. The main looper is
 * paused, so the looper is idled after each tap before a popup or a changed view is read. setUp
 * builds a fresh database, grants every requested permission and allows exact alarms, so reminder
 * scheduling goes through unless a test turns that off.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;

import gmin.app.reservations.hr.free.shape.DayLinearLayout;

import app.backup.AppointmentDb;
import app.backup.AppointmentDao;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.ServantRepository;

/** J3: the appointment editor, run from the calendar's free place and edit item. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppointmentEditorJobsTest {

    /**
     * The shared application; string resources give every table and column name, so the SQL and
     * ContentValues below never hard-code them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ReservationDbHelper db;
    /**
     * A shared date that setUp moves four days past now; every test puts its appointments on this
     * day or on the day after it.
     */
    private final Calendar day = Calendar.getInstance();

    @Before
    public void setUp() throws Exception {
        // Grants every permission the package requests, so no screen stops at a permission prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Exact alarms are allowed here by default; the exact-alarm test sets this back to false
        // at its own start.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Builds the app database before the helper opens it, so each test starts from what
        // DatabaseSetup creates.
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
        day.add(Calendar.DAY_OF_MONTH, 4);
    }

    /**
     * Inserts a customer row with the given surname, name and group, which the tests call the
     * servant, and returns its id; insertOrThrow makes a failed insert throw rather than return
     * -1.
     */
    private long customer(String surname, String name, long servant) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_user_surname), surname);
        v.put(app.getString(R.string.tc_user_name), name);
        v.put(app.getString(R.string.tc_user_group_id), servant);
        return db.getWritableDatabase().insertOrThrow(app.getString(R.string.db_tbl_user), null, v);
    }

    /**
     * Stores an appointment on date d from h:m to eh:em for the given user and servant, and
     * returns the new id; the month is Calendar's zero-based month, so January is 0.
     */
    private long appointment(Calendar d, int h, int m, int eh, int em, long user, long servant) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), d.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_rsv_month), d.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), d.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), h);
        v.put(app.getString(R.string.tc_rsv_minute), m);
        v.put(app.getString(R.string.tc_rsv_end_hour), eh);
        v.put(app.getString(R.string.tc_rsv_end_minute), em);
        v.put(app.getString(R.string.tc_rsv_user_id), user);
        v.put(app.getString(R.string.tc_rsv_grp_id), servant);
        return AppointmentDb.insert(app, db, v);
    }

    /**
     * Reads one column of a stored appointment as an int; auto-unboxing throws if the column is
     * null or if the row is gone, because getAppointmentValues then returns null, as the delete
     * tests assert.
     */
    private int value(long id, int column) {
        return AppointmentDao.getAppointmentValues(id, app, db).getAsInteger(app.getString(column));
    }

    /**
     * Searches the view tree depth-first and returns the first AppointmentButton carrying the
     * given id, or null when no button has it.
     */
    private static AppointmentButton find(View v, long id) {
        if (v instanceof AppointmentButton && ((AppointmentButton) v).getAppointmentId() == id) return (AppointmentButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AppointmentButton b = find(((ViewGroup) v).getChildAt(i), id);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Walks up the parents until it reaches a day column; v must lie inside one, because the loop
     * has no other stop.
     */
    private static DayLinearLayout column(View v) {
        while (!(v instanceof DayLinearLayout)) v = (View) v.getParent();
        return (DayLinearLayout) v;
    }

    /**
     * Idles the looper so that work posted by the last tap runs first, then returns the content of
     * the most recently shown popup window.
     */
    private View popup() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** The caller stops while the child runs; back, it restarts, gets the result, then resumes. */
    private static void returnTo(ActivityController<? extends Activity> caller, Intent started, Activity child) {
        caller.restart();
        // receiveResult finds the request by the Intent, so it must be the very Intent the caller
        // started; the code and data come from the child's setResult.
        shadowOf(caller.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        caller.resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the start-time button, runs the time picker on its Intent with only the hour wheel set,
     * confirms and returns the result; the minute stays as the picker showed it, so pickStart(ctl,
     * 10) on a 9:00 appointment gives 10:00.
     */
    private static void pickStart(ActivityController<AddAppointmentActivity> ctl, int hour) {
        ctl.get().findViewById(R.id.begin_time_btn_rl).performClick();
        Intent pick = shadowOf(ctl.get()).getNextStartedActivity();
        // The editor is stopped before the child is built, as in a real switch; returnTo restarts
        // it.
        ctl.pause().stop();
        TimePickerDlgAct tp = Robolectric.buildActivity(TimePickerDlgAct.class, pick).setup().get();
        ((NumberPicker) tp.findViewById(R.id.hour_np)).setValue(hour);
        tp.findViewById(R.id.ok_btn).performClick();
        returnTo(ctl, pick, tp);
    }

    private void save(AddAppointmentActivity ed) {
        // Checked before the click because the editor makes OK unclickable on a clash, and a click
        // on it would then change nothing.
        assertTrue("OK is usable", ed.findViewById(R.id.ok_btn).isClickable());
        ed.findViewById(R.id.ok_btn).performClick();
        // Advances looper time by 100 ms so that delayed work after the click also runs before the
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void newAppointmentAtAFreePlaceIsSavedWithTwoServicesAndAReminder() {
        long ann = customer("Doe", "Ann", 5);
        long id = appointment(day, 9, 0, 9, 30, ann, 5);
        CsAppMl21Activity cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DayLinearLayout col = column(find(cal.findViewById(R.id.days_container), id));
        // The touch at x 10, y 400 comes before the long click, so the click has a place in the
        // column; the add Intent's hour and minute, read further down, come from that place.
        col.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        col.performLongClick();
        popup().findViewById(R.id.hour_menu_add).performClick();
        Intent add = shadowOf(cal).getNextStartedActivity();
        ActivityController<AddAppointmentActivity> ctl = Robolectric.buildActivity(AddAppointmentActivity.class, add).setup();
        AddAppointmentActivity ed = ctl.get();

        ed.findViewById(R.id.add_srvc_iv).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivity();
        ctl.pause().stop();
        ServiceSelectAct sel = Robolectric.buildActivity(ServiceSelectAct.class, pick).setup().get();
        LinearLayout list = sel.findViewById(R.id.srvc_list_ll);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.srvc_cb)).setChecked(true);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.srvc_cb)).setChecked(true);
        sel.findViewById(R.id.ok_btn).performClick();
        returnTo(ctl, pick, sel);
        // Child 4 of the services list is the total line; with the first two services ticked, the
        // test expects "2 h" and "85" in it.
        String total = ((TextView) ((ViewGroup) ed.findViewById(R.id.rsv_srvcs_ll)).getChildAt(4)).getText().toString();
        assertTrue(total, total.contains("2 h") && total.contains("85"));

        ed.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        popup().findViewById(R.id.rmd_30m).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) ed.findViewById(R.id.customer_edit)).setText("Doe Ann");
        save(ed);

        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        // The saved row is found by its services column equal to the "svi" string the selector
        // returned, so that string must be stored unchanged.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_appointment)
                + " WHERE " + app.getString(R.string.tc_rsv_srvcs) + " = ?", new String[] { shadowOf(sel).getResultIntent().getStringExtra("svi") });
        assertTrue(c.moveToFirst());
        long saved = c.getLong(0);
        c.close();
        // A default of -1 makes the time check fail if the add Intent lacks these extras.
        int h = add.getIntExtra("hour", -1), m = add.getIntExtra("minute", -1);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), value(saved, R.string.tc_rsv_day));
        // Compares minutes since midnight, so hour and minute are checked together; 9:30 gives
        // 570.
        assertEquals(h * 60 + m, value(saved, R.string.tc_rsv_hour) * 60 + value(saved, R.string.tc_rsv_minute));
        assertEquals(ann, value(saved, R.string.tc_rsv_user_id));
        assertEquals(5, value(saved, R.string.tc_rsv_grp_id));
        // Picking the 30-minute reminder is expected to store reminder mode 3.
        assertEquals(3, value(saved, R.string.tc_reminder_mode));

        c = db.getReadableDatabase().rawQuery("SELECT " + app.getString(R.string.tc_rmd_ts) + " FROM " + app.getString(R.string.tbl_reminder)
                + " WHERE " + app.getString(R.string.tc_rmd_parent_id) + " = ?", new String[] { "" + saved });
        assertTrue("the reminder is rebuilt", c.moveToFirst());
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, h);
        // Calendar is lenient, so a negative minute rolls back; a start of 9:15 sets minute -15,
        // which becomes 8:45.
        start.set(Calendar.MINUTE, m - 30);
        // Dividing by 60000 compares whole minutes, so the seconds that the clone of day still
        // carries from now do not count.
        assertEquals(start.getTimeInMillis() / 60000, c.getLong(0) / 60000);
        c.close();
    }

    @Test
    public void anEditThatChangesTheDateKeepsTheServantAndTheCalendarJumpsToIt() {
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        long ann = customer("Doe", "Ann", 5);
        long id = appointment(day, 9, 0, 9, 30, ann, 5);
        appointment(next, 9, 30, 11, 0, customer("Roe", "Bob", 1), 1);
        ActivityController<CsAppMl21Activity> calCtl = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        CsAppMl21Activity cal = calCtl.get();
        ShadowLooper.idleMainLooper();
        find(cal.findViewById(R.id.days_container), id).performLongClick();
        popup().findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(cal).getNextStartedActivity();
        // The calendar is stopped while the editor runs; calCtl.restart further down brings it
        // back to take the result.
        calCtl.pause().stop();
        ActivityController<AddAppointmentActivity> ctl = Robolectric.buildActivity(AddAppointmentActivity.class, edit).setup();
        AddAppointmentActivity ed = ctl.get();

        ed.findViewById(R.id.date_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivity();
        ctl.pause().stop();
        DatePickerAct dp = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
        ((DatePicker) dp.findViewById(R.id.date_picker)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        dp.findViewById(R.id.ok_btn).performClick();
        returnTo(ctl, pick, dp);

        pickStart(ctl, 10);

        // one hour over Bob's appointment of another servant is no clash
        ed.findViewById(R.id.rsv_duration_btn_ll).performClick();
        popup().findViewById(R.id.btn_rsvDur_1h).performClick();
        ShadowLooper.idleMainLooper();
        save(ed);

        assertEquals(next.get(Calendar.DAY_OF_MONTH), value(id, R.string.tc_rsv_day));
        assertEquals(10, value(id, R.string.tc_rsv_hour));
        assertEquals(11, value(id, R.string.tc_rsv_end_hour));
        assertEquals(5, value(id, R.string.tc_rsv_grp_id));
        Intent result = shadowOf(ed).getResultIntent();
        // The result's "d" extra carries the new day, and the calendar uses it to jump there.
        assertEquals(next.get(Calendar.DAY_OF_MONTH), result.getIntExtra("d", -1));

        // Done by hand instead of with returnTo because the result code is given as RESULT_OK
        // here.
        calCtl.restart();
        shadowOf(cal).receiveResult(edit, Activity.RESULT_OK, result);
        calCtl.resume();
        ShadowLooper.idleMainLooper();
        AppointmentButton moved = find(cal.findViewById(R.id.days_container), id);
        assertNotNull(moved);
        // The moved button now sits in the column of the new day, so the calendar redrew around
        // that date.
        assertEquals(next.get(Calendar.DAY_OF_MONTH), column(moved).day);
    }

    @Test
    public void aTimeClashWithTheSameServantMakesOkUnusable() {
        long ann = customer("Doe", "Ann", 5);
        long id = appointment(day, 9, 0, 9, 30, ann, 5);
        long bob = appointment(day, 9, 30, 10, 30, customer("Roe", "Bob", 5), 5);
        AddAppointmentActivity ed = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent().putExtra("appointment_db_id", id)).setup().get();
        View ok = ed.findViewById(R.id.ok_btn);

        ed.findViewById(R.id.rsv_duration_btn_ll).performClick();
        popup().findViewById(R.id.btn_rsvDur_1h).performClick();
        ShadowLooper.idleMainLooper();
        // OK becomes unclickable as soon as the duration pick creates a clash, without any attempt
        // to save.
        assertFalse("9:00-10:00 runs into Bob's 9:30", ok.isClickable());

        // its own row and a range that only touches Bob's do not count
        ed.findViewById(R.id.rsv_duration_btn_ll).performClick();
        popup().findViewById(R.id.btn_rsvDur_30min).performClick();
        ShadowLooper.idleMainLooper();
        // 9:00 to 9:30 ends just where Bob's appointment starts, and the editor's own row is left
        // out of the check.
        assertTrue(ok.isClickable());

        // an appointment parked in the cache is no clash either
        db.getWritableDatabase().execSQL("UPDATE " + app.getString(R.string.db_tbl_appointment) + " SET "
                + app.getString(R.string.tc_rsv_state) + " = ? WHERE _id = ?",
                new Object[] { app.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), bob });
        // The id argument leaves Ann's own row out of the check; checkSlotFree returns false here,
        // which, as the clash test in CalendarJobsTest shows, means no clash, so the cached row is
        // passed over.
        assertFalse(AppointmentDb.checkSlotFree(app, db, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH), 9, 0, 60, 5, id, null));
    }

    @Test
    public void aNewAppointmentIsCheckedInItsCustomersGroupAfterEachPick() {
        // group is simply a second id next to the default servant, giving the test two distinct
        // groups.
        long def = ServantRepository.getDefaultServantId(app), group = def + 1;
        appointment(day, 9, 0, 10, 0, customer("Smith", "John", group), group);
        appointment(day, 11, 0, 12, 0, customer("Roe", "Bob", def), def);
        // No appointment id is passed, so the editor opens a new appointment at 9:15 on day.
        ActivityController<AddAppointmentActivity> ctl = Robolectric.buildActivity(AddAppointmentActivity.class, new Intent()
                .putExtra("year", day.get(Calendar.YEAR)).putExtra("month", day.get(Calendar.MONTH))
                .putExtra("day", day.get(Calendar.DAY_OF_MONTH)).putExtra("hour", 9).putExtra("minute", 15)).setup();
        View ok = ctl.get().findViewById(R.id.ok_btn);

        ((TextView) ctl.get().findViewById(R.id.customer_edit)).setText("Smith John");
        // Typing the customer's name alone triggers the check in that customer's group, where 9:15
        // falls inside John's 9:00 to 10:00.
        assertFalse("9:15 runs into John's own 9:00-10:00", ok.isClickable());
        pickStart(ctl, 11);
        // 11:00 clashes only with Bob's appointment, which is in the default group, so OK returns.
        assertTrue("11 is taken only in Bob's group", ok.isClickable());
        // Going back to 9 shows the check runs again after each pick, not only once.
        pickStart(ctl, 9);
        assertFalse(ok.isClickable());
    }

    @Test
    public void aMissingExactAlarmGrantIsAskedWhenTheFormShowsNotOnEachReturn() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long id = appointment(day, 9, 0, 9, 30, customer("Doe", "Ann", 5), 5);
        // Sets reminder mode 3 directly in the row, the same mode the first test stores for a
        // 30-minute reminder.
        db.getWritableDatabase().execSQL("UPDATE " + app.getString(R.string.db_tbl_appointment) + " SET "
                + app.getString(R.string.tc_reminder_mode) + " = 3 WHERE _id = ?", new Object[] { id });
        ActivityController<AddAppointmentActivity> ctl = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent().putExtra("appointment_db_id", id)).setup();
        // getNextStartedActivity removes the Intent from the queue, so the Intent pickStart reads
        // next is the time picker's.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(ctl.get()).getNextStartedActivity().getAction());

        pickStart(ctl, 10);
        // After the return from the picker, nothing else has been started, so the grant request is
        // not repeated.
        assertNull("back from the time picker", shadowOf(ctl.get()).getNextStartedActivity());
    }

    @Test
    public void theLastCallersNumberPicksTheCustomerOfANewAppointment() {
        long john = customer("Smith", "John", 5);
        ContentValues tel = new ContentValues();
        tel.put(app.getString(R.string.tc_user_tel_no), "5550101");
        db.getWritableDatabase().update(app.getString(R.string.db_tbl_user), tel, "_id = ?", new String[] { "" + john });
        // A ringing-state broadcast with John's number comes before any editor exists, so the
        // editor has to find that number afterwards.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101"));
        ShadowLooper.idleMainLooper();

        AddAppointmentActivity ed = Robolectric.buildActivity(AddAppointmentActivity.class).setup().get();
        assertEquals("Smith John", ((TextView) ed.findViewById(R.id.customer_edit)).getText().toString());
        long id = appointment(day, 9, 0, 9, 30, customer("Doe", "Ann", 5), 5);
        // An editor opened with a stored appointment id shows that appointment's customer instead
        // of the last caller.
        ed = Robolectric.buildActivity(AddAppointmentActivity.class, new Intent().putExtra("appointment_db_id", id)).setup().get();
        assertEquals("a stored appointment keeps its customer", "Doe Ann", ((TextView) ed.findViewById(R.id.customer_edit)).getText().toString());
        // A closing broadcast with an empty incoming number follows the checks, leaving the
        // phone-state receiver with no number at the end of the test.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ""));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTimerOfAnAppointmentDeletedMeanwhileIgnoresStart() {
        long id = appointment(day, 9, 0, 9, 30, customer("Doe", "Ann", 5), 5);
        AddAppointmentActivity ed = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent().putExtra("appointment_db_id", id)).setup().get();
        ed.findViewById(R.id.rsv_rtc_duration_btn_ll).performClick();
        View timer = popup();
        // The row is deleted while the timer popup is open, so Start acts on an appointment that
        // no longer exists.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), "_id = ?", new String[] { "" + id });
        timer.findViewById(R.id.startpause_btn).performClick();
        // The row is still absent after Start, so the timer does not write it back.
        assertNull(AppointmentDao.getAppointmentValues(id, app, db));
        // Closes the popup left open by the timer test.
        shadowOf(app).getLatestPopupWindow().dismiss();
    }

    @Test
    public void deleteAsksThenDeletesAndReturns() {
        long id = appointment(day, 9, 0, 9, 30, customer("Doe", "Ann", 5), 5);
        AddAppointmentActivity ed = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent().putExtra("appointment_db_id", id)).setup().get();

        ed.findViewById(R.id.delete_btn).performClick();
        // The first tap only opens the confirmation popup; the row must still be there.
        assertNotNull("nothing is deleted before the answer", AppointmentDao.getAppointmentValues(id, app, db));
        popup().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(AppointmentDao.getAppointmentValues(id, app, db));
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        assertTrue(ed.isFinishing());
    }
}
