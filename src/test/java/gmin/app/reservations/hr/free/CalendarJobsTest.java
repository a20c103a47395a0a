/*
 * Exercises the calendar screen end to end: date navigation, day selection, the footer, the
 * appointment cache, the popup menus, contact intents, day-wide actions, the month view, clash
 * checks and the purge of old appointments. setUp empties the appointment table and reads the
 * group of user 1, and appt inserts every row for that user in that group. Each test opens the
 * calendar at a fixed date through the y, m and d extras and finds views by type with a walk over
 * the view tree. When the calendar starts the date picker or the month view, the test runs that
 * activity on the started Intent and hands its result back. Menus and confirmations are popups, so
 * each tap is followed by idling the paused looper.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.AppointmentDb;
import app.backup.AppointmentDao;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.UserStore;
import gmin.app.reservations.hr.free.shape.DayLinearLayout;
import gmin.app.reservations.hr.free.widget.DayButton;
import gmin.app.reservations.hr.free.widget.HourButton;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class CalendarJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReservationDbHelper db;
    /**
     * The group of user 1, read in setUp; every appt row carries it, so clash checks with group +
     * 1 find no rows.
     */
    private long group;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        android.telephony.TelephonyManager tm = app.getSystemService(android.telephony.TelephonyManager.class);
        // The device is made to report voice and SMS capability, which the call and text menu
        // tests rely on.
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setIsSmsCapable(true);
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
        // Empties the appointment table, so each test sees only the rows it inserts; counts of
        // drawn buttons such as 2, 3 and 4 depend on this.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), null, null);
        // User 1 must exist after createDatabase; its stored phone number is the one expected in
        // the dial, SMS and footer checks.
        group = UserStore.loadUserValues(1, app, db).getAsLong(app.getString(R.string.tc_user_group_id));
    }

    /**
     * Inserts an appointment for user 1 in group; m is zero-based, so 11 is December and 0 is
     * January. The duration is stored as -1 with the end time set, and the note is "note " plus
     * the title, which the footer test reads back.
     */
    private long appt(int y, int m, int d, int h, int min, int endH, int endMin, String title) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), y);
        v.put(app.getString(R.string.tc_rsv_month), m);
        v.put(app.getString(R.string.tc_rsv_day), d);
        v.put(app.getString(R.string.tc_rsv_hour), h);
        v.put(app.getString(R.string.tc_rsv_minute), min);
        v.put(app.getString(R.string.tc_rsv_end_hour), endH);
        v.put(app.getString(R.string.tc_rsv_end_minute), endMin);
        v.put(app.getString(R.string.tc_rsv_duration), -1);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), group);
        v.put(app.getString(R.string.tc_rsv_title), title);
        v.put(app.getString(R.string.tc_rsv_note), "note " + title);
        return AppointmentDb.insert(app, db, v);
    }

    /**
     * Sets one column, given as a resource id, to value.toString() in the rows whose raw
     * whereColumn equals whereValue; a number such as 90000 is therefore written as the text
     * "90000".
     */
    private void update(int table, String whereColumn, String whereValue, int column, Object value) {
        ContentValues v = new ContentValues();
        v.put(app.getString(column), value.toString());
        db.getWritableDatabase().update(app.getString(table), v, whereColumn + " = ?", new String[] { whereValue });
    }

    /**
     * Rewrites the config row whose parameter name matches; if no such row exists, the update
     * changes nothing and no error is raised.
     */
    private void setting(int name, String value) {
        update(R.string.db_tbl_config, app.getString(R.string.tc_cfg_param_name), app.getString(name),
                R.string.tc_cfg_param_value, value);
    }

    /**
     * Collects, depth-first and root included, every view of the type in tree order; callers
     * depend on that order, so get(0) is the first day column and get(6) the seventh.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static <T extends View> List<T> all(Activity a, Class<T> type) {
        // Starting from the activity's decor view finds only views in that window; popup windows
        // have their own windows and are reached through popup() instead.
        return all(a.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    private PopupWindow popup() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * Opens the calendar on y, m, d with m zero-based, then idles so the posted work that builds
     * the grid runs before any lookup.
     */
    private ActivityController<CsAppMl21Activity> calendarAt(int y, int m, int d) {
        ActivityController<CsAppMl21Activity> ctl = Robolectric.buildActivity(CsAppMl21Activity.class,
                new Intent().putExtra("y", y).putExtra("m", m).putExtra("d", d)).setup();
        ShadowLooper.idleMainLooper();
        return ctl;
    }

    /** The date of the first day column. */
    private static String firstDay(Activity cal) {
        DayLinearLayout d = all(cal, DayLinearLayout.class).get(0);
        // Gives year, zero-based month and day joined by dashes, so 15 January 2031 reads
        // "2031-0-15".
        return d.year + "-" + d.month + "-" + d.day;
    }

    /** The appointments drawn in the day columns. */
    private static List<AppointmentButton> onDays(Activity cal) {
        return all(cal.findViewById(R.id.days_container), AppointmentButton.class, new ArrayList<AppointmentButton>());
    }

    private AppointmentButton button(Activity cal, long id) {
        for (AppointmentButton b : onDays(cal))
            if (b.getAppointmentId() == id) return b;
        return null;
    }

    /** Runs the date picker on the Intent the calendar started and hands its result back. */
    private Intent pickDate(ActivityController<CsAppMl21Activity> ctl, Intent request, int y, int m, int d) {
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, request).setup().get();
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(y, m, d);
        picker.findViewById(R.id.ok_btn).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is delivered first and the pause and resume come after it, the order a
        // returning activity sees.
        shadowOf(ctl.get()).receiveResult(request, Activity.RESULT_OK, result);
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void calendarNavigatesSelectsDaysShowsTheFooterAndSwitchesViewDays() throws Exception {
        long cut = appt(2031, 0, 16, 10, 0, 11, 0, "Cut");
        appt(2031, 0, 15, 12, 0, 12, 30, "Wash");
        update(R.string.db_tbl_appointment, "_id", "" + cut, R.string.tc_rsv_srvcs, "1:1");
        update(R.string.db_tbl_appointment, "_id", "" + cut, R.string.tc_rsv_rtc_duration_ms, 90000);
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        Intent next = null;
        // Polls for the calendar launch from the start screen up to 200 times with 50 ms sleeps,
        // about ten seconds, idling the looper on each pass.
        for (int i = 0; i < 200 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        ActivityController<CsAppMl21Activity> ctl = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup();
        CsAppMl21Activity cal = ctl.get();
        ShadowLooper.idleMainLooper();

        cal.findViewById(R.id.date_buttonH).performClick();
        Intent request = shadowOf(cal).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), request.getComponent().getClassName());
        // The date button sends its own view id as "svi", and the result below returns it, so the
        // calendar can tell which button asked.
        assertEquals(R.id.date_buttonH, request.getIntExtra("svi", 0));
        Calendar today = Calendar.getInstance();
        Intent result = pickDate(ctl, request, 2031, 0, 15);
        // The result's "fd" extra is expected to equal today's day of month, not the day that was
        // picked.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), result.getIntExtra("fd", -1));
        assertEquals(R.id.date_buttonH, result.getIntExtra("svi", 0));
        assertEquals("2031-0-15", firstDay(cal));

        cal.findViewById(R.id.date_arr_right).performClick();
        ShadowLooper.idleMainLooper();
        // The right arrow moves the view by its seven days, from the 15th to the 22nd; the left
        // arrow moves it back.
        assertEquals("2031-0-22", firstDay(cal));
        cal.findViewById(R.id.date_arr_left).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, all(cal, DayLinearLayout.class).size());

        // Tapping the second day header, the 16th, makes that day the first column and puts it on
        // the date button.
        all(cal, DayButton.class).get(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2031-0-16", firstDay(cal));
        assertTrue(((android.widget.Button) cal.findViewById(R.id.date_buttonH)).getText().toString().contains("16"));
        View lastHeader = all(cal, DayButton.class).get(6), lastColumn = all(cal, DayLinearLayout.class).get(6);
        // With native graphics the views have real bounds, and the seventh header must start
        // within 5 pixels of the seventh column.
        assertTrue("headers stand over their columns", Math.abs(lastHeader.getLeft() - lastColumn.getLeft()) < 5);

        button(cal, cut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cal.findViewById(R.id.listview_footerA).getVisibility());
        String name = ((android.widget.TextView) cal.findViewById(R.id.fotter_cu_name)).getText().toString();
        assertTrue(((android.widget.TextView) cal.findViewById(R.id.fotter_hour_tv)).getText().toString().contains("10:00"));
        assertEquals("note Cut", ((android.widget.TextView) cal.findViewById(R.id.fotter_text)).getText().toString());
        assertTrue(name.contains("+41601601601"));
        assertEquals(View.VISIBLE, cal.findViewById(R.id.fotter_srvcs_tv).getVisibility());
        // Cut's stored running time is 90000 ms, which is 90 seconds, so 1 minute 30 is shown as "
        // 1 : 30".
        assertEquals(" 1 : 30", ((android.widget.TextView) cal.findViewById(R.id.rsv_rtc_duration_btn)).getText().toString());
        // Back while the footer is open closes only the footer; the activity keeps running.
        cal.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, cal.findViewById(R.id.listview_footerA).getVisibility());
        assertFalse(cal.isFinishing());

        cal.findViewById(R.id.hour_btns_topSpare).performClick();
        popup().getContentView().findViewById(R.id.app_opt_monthView).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing month view in the options popup switches to 14 day columns and stores "14" as
        // the view-days setting.
        assertEquals(14, all(cal, DayLinearLayout.class).size());
        assertEquals("14", DatabaseSetup.getConfigValue(cal, app.getString(R.string.app_cfg_param_view_days)));
    }

    private void menu(int id) {
        // Taps an item in the latest popup and idles; confirmations use popups too, which is why
        // ok_btn is tapped through this.
        popup().getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the hour button for h:min in the left column, or null when the grid has no such row;
     * callers dereference the result directly.
     */
    private HourButton hour(Activity cal, int h, int min) {
        for (HourButton b : all(cal, HourButton.class))
            if (b.hour == h && b.minute == min) return b;
        return null;
    }

    /** Touches the first day column on the row of h:min and holds it, as a finger does. */
    private void pressFreePlace(Activity cal, int h, int min) {
        DayLinearLayout day = all(cal, DayLinearLayout.class).get(0);
        // The y is the row index times the row height, plus 1 to land inside the row; row 4 at 48
        // px gives y 193. This assumes every hour row is exactly that tall.
        int row = all(cal, HourButton.class).indexOf(hour(cal, h, min));
        int rowHeight = cal.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        day.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, row * rowHeight + 1, 0));
        day.performLongClick();
    }

    private ContentValues row(long id) {
        return AppointmentDao.getAppointmentValues(id, app, db);
    }

    private int cached(Activity cal) {
        // The number of appointments parked in the cache strip.
        return ((LinearLayout) cal.findViewById(R.id.cache_layout)).getChildCount();
    }

    private AppointmentButton parked(Activity cal, int index) {
        // The parked item at the given position, in the order the strip holds them.
        return (AppointmentButton) ((LinearLayout) cal.findViewById(R.id.cache_layout)).getChildAt(index);
    }

    @Test
    public void appointmentCacheAndFreePlaceMenusMoveCopyAddAndDelete() throws Exception {
        long cut = appt(2031, 0, 15, 10, 0, 11, 0, "Cut");
        long wash = appt(2031, 0, 15, 12, 0, 12, 30, "Wash");
        long dec = appt(2030, 11, 11, 14, 0, 15, 0, "Dec");
        ActivityController<CsAppMl21Activity> ctl = calendarAt(2030, 11, 11);
        CsAppMl21Activity cal = ctl.get();

        // Moving to the cache takes the button off the day.
        button(cal, dec).performLongClick();
        menu(R.id.hour_item_menu_move2cache);
        assertEquals(1, cached(cal));
        assertNull(button(cal, dec));

        cal.findViewById(R.id.date_buttonH).performClick();
        pickDate(ctl, shadowOf(cal).getNextStartedActivityForResult().intent, 2031, 0, 15);
        // Tapping an hour picks the target time for the cache menu; the parked December
        // appointment is one hour long, so at 10:30 it would overlap Cut's 10:00 to 11:00.
        hour(cal, 10, 30).performClick();
        parked(cal, 0).performLongClick();
        menu(R.id.cache_item_menu_move2hr);
        assertEquals("a clash with Cut is refused", 1, cached(cal));
        // At 13:00 the move succeeds and keeps the one-hour span, so the end becomes 13:00 plus 60
        // minutes, which is 14.
        hour(cal, 13, 0).performClick();
        parked(cal, 0).performLongClick();
        menu(R.id.cache_item_menu_move2hr);
        ContentValues moved = row(dec);
        assertEquals(0, cached(cal));
        assertEquals("moved into January", 0, (int) moved.getAsInteger(app.getString(R.string.tc_rsv_month)));
        assertEquals(2031, (int) moved.getAsInteger(app.getString(R.string.tc_rsv_year)));
        assertEquals(14, (int) moved.getAsInteger(app.getString(R.string.tc_rsv_end_hour)));
        assertNotNull(button(cal, dec));

        // Wash is moved and Cut is copied, so the cache holds Wash at index 0 and the copy of Cut
        // at index 1; the 15th then shows Cut and the moved December appointment.
        button(cal, wash).performLongClick();
        menu(R.id.hour_item_menu_move2cache);
        button(cal, cut).performLongClick();
        menu(R.id.hour_item_menu_copy2cache);
        assertEquals(2, cached(cal));
        // Tapping the copy of Cut highlights it for the free-place menu; at 10:30 it would overlap
        // Cut, and at 16:00 it lands, raising the count to 3.
        parked(cal, 1).performClick();
        pressFreePlace(cal, 10, 30);
        menu(R.id.hour_item_menu_copy_from_cache);
        assertEquals("a clash with Cut is refused", 2, onDays(cal).size());
        pressFreePlace(cal, 16, 0);
        menu(R.id.hour_item_menu_copy_from_cache);
        assertEquals(3, onDays(cal).size());
        // Putting the highlighted copy at 17:00 takes it out of the cache, so Wash stays at index
        // 0 and the day shows 4.
        parked(cal, 1).performClick();
        hour(cal, 17, 0).performLongClick();
        menu(R.id.hour_menu_put_from_cache);
        assertEquals(4, onDays(cal).size());
        assertEquals("the highlighted item was put", wash, parked(cal, 0).getAppointmentId());

        // Copying Wash's 30 minutes to 10:30 overlaps Cut; copying it to 18:00 gives a fifth
        // button whose row ends at 18:30.
        hour(cal, 10, 30).performClick();
        parked(cal, 0).performLongClick();
        menu(R.id.cache_item_menu_copy2hr);
        assertEquals("a clash with Cut is refused", 4, onDays(cal).size());
        hour(cal, 18, 0).performClick();
        parked(cal, 0).performLongClick();
        menu(R.id.cache_item_menu_copy2hr);
        assertEquals(5, onDays(cal).size());
        ContentValues copy = null;
        for (AppointmentButton b : onDays(cal))
            if (row(b.getAppointmentId()).getAsInteger(app.getString(R.string.tc_rsv_hour)) == 18) copy = row(b.getAppointmentId());
        // Built as end hour, colon, end minute without padding, so a minute of 0 would read
        // "18:0".
        assertEquals("18:30", copy.getAsInteger(app.getString(R.string.tc_rsv_end_hour)) + ":"
                + copy.getAsInteger(app.getString(R.string.tc_rsv_end_minute)));
        parked(cal, 0).performLongClick();
        // Deleting from the cache needs the OK in the confirmation and removes the row from the
        // table, not just from the strip.
        menu(R.id.cache_item_menu_delete);
        menu(R.id.ok_btn);
        assertEquals(0, cached(cal));
        assertNull(row(wash));

        pressFreePlace(cal, 19, 0);
        menu(R.id.hour_menu_add);
        Intent add = shadowOf(cal).getNextStartedActivityForResult().intent;
        assertEquals(AddAppointmentActivity.class.getName(), add.getComponent().getClassName());
        // The add Intent from the free place at 19:00 carries hour 19 and the zero-based month 0
        // of the shown January.
        assertEquals(19, add.getIntExtra("hour", -1));
        assertEquals(0, add.getIntExtra("month", -1));
        button(cal, dec).performLongClick();
        menu(R.id.hour_item_menu_edit);
        assertEquals(dec, shadowOf(cal).getNextStartedActivityForResult().intent.getLongExtra("appointment_db_id", -1));
        button(cal, dec).performLongClick();
        menu(R.id.hour_item_menu_delete);
        menu(R.id.ok_btn);
        assertNull(row(dec));
        assertNull(button(cal, dec));
    }

    @Test
    public void appointmentAndCacheMenusCallTextMailAndWhatsAppTheCustomer() throws Exception {
        long cut = appt(2031, 0, 15, 10, 0, 11, 30, "Cut");
        long wash = appt(2031, 0, 15, 12, 0, 12, 30, "Wash");
        // A dialer activity is registered with an ACTION_DIAL tel filter, so the dial Intent
        // resolves to something.
        android.content.ComponentName dialer = new android.content.ComponentName("com.android.dialer", "com.android.dialer.Dial");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        android.content.IntentFilter dial = new android.content.IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        android.content.pm.PackageInfo whatsApp = new android.content.pm.PackageInfo();
        whatsApp.packageName = app.getString(R.string.whatsApp_pkg_name);
        // A package with the configured messenger name is installed, so its menu entry has a
        // target.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        CsAppMl21Activity cal = calendarAt(2031, 0, 15).get();

        button(cal, cut).performLongClick();
        menu(R.id.hour_item_menu_call);
        Intent call = shadowOf(cal).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+41601601601", call.getDataString());

        button(cal, cut).performLongClick();
        menu(R.id.hour_item_menu_send_sms);
        Intent sms = shadowOf(cal).getNextStartedActivity();
        assertEquals("smsto:+41601601601", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        // The SMS body is expected to hold no "[" and to show Cut's 10:00 to 11:30 as "1 h 30".
        assertFalse(text, text.contains("["));
        assertTrue(text, text.contains("1 h 30"));

        button(cal, cut).performLongClick();
        menu(R.id.hour_item_menu_send_email);
        // The started Intent carries the send Intent in EXTRA_INTENT, as a chooser does, and its
        // text equals the SMS body.
        Intent mail = shadowOf(cal).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ema@ema1.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        button(cal, cut).performLongClick();
        menu(R.id.whatsapp_btn);
        Intent chat = shadowOf(cal).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat Intent's data ends with the number without its leading plus.
        assertTrue(chat.getDataString().endsWith("41601601601"));

        button(cal, wash).performLongClick();
        menu(R.id.hour_item_menu_move2cache);
        View parked = ((LinearLayout) cal.findViewById(R.id.cache_layout)).getChildAt(0);
        parked.performLongClick();
        menu(R.id.cache_item_menu_send_sms);
        String cachedText = shadowOf(cal).getNextStartedActivity().getStringExtra("sms_body");
        // The cache menu builds its text the same way: Wash's 30 minutes and the customer's name,
        // which is user 1's.
        assertTrue(cachedText, cachedText.contains("30 min") && cachedText.contains("John"));
        parked.performLongClick();
        menu(R.id.cache_item_menu_call);
        assertEquals("tel:+41601601601", shadowOf(cal).getNextStartedActivity().getDataString());
    }

    @Test
    public void dayMenuTextsCopiesMovesAndDeletesADay() throws Exception {
        appt(2031, 0, 15, 10, 0, 11, 0, "Cut");
        long wash = appt(2031, 0, 15, 12, 0, 12, 30, "Wash");
        // Wash moves to user 2, so the day has two different customers.
        update(R.string.db_tbl_appointment, "_id", "" + wash, R.string.tc_rsv_user_id, 2);
        ActivityController<CsAppMl21Activity> ctl = calendarAt(2031, 0, 15);
        CsAppMl21Activity cal = ctl.get();

        all(cal, DayButton.class).get(0).performLongClick();
        menu(R.id.sms_all_btn);
        // Without the SMS library service installed, the send-to-all entry only shows an alert
        // with the library-required text.
        android.app.AlertDialog required = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_SmsLibRequired), shadowOf(required).getMessage().toString());
        required.dismiss();

        // Registering the library's service component lets the send go ahead as a startService
        // with lists of numbers, names and texts.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new android.content.ComponentName(
                app.getString(R.string.libsms_pkg), app.getString(R.string.libsms_sms_srvcD)));
        all(cal, DayButton.class).get(0).performLongClick();
        menu(R.id.sms_all_btn);
        menu(R.id.send_msg_btn);
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sms.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("+41601601601", "+42602602602"), sms.getStringArrayListExtra("tn"));
        assertEquals(2, sms.getStringArrayListExtra("cn").size());
        // The second text carries the date in short form, 1/15/31 for 15 January 2031.
        assertTrue(sms.getStringArrayListExtra("ts").get(1).contains("1/15/31"));

        all(cal, DayButton.class).get(0).performLongClick();
        menu(R.id.copy_all_btn);
        Intent request = shadowOf(cal).getNextStartedActivityForResult().intent;
        // Copy-all starts the date picker with its own id as "svi"; after the pick, the view jumps
        // to the 17th while the 15th keeps its rows.
        assertEquals(R.id.copy_all_btn, request.getIntExtra("svi", 0));
        pickDate(ctl, request, 2031, 0, 17);
        assertEquals("2031-0-17", firstDay(cal));
        assertFalse(AppointmentDao.isDayEmpty(app, db, 2031, 0, 15));
        assertEquals(2, AppointmentDao.getDayContacts(app, db, 2031, 0, 17).getNames().size());

        all(cal, DayButton.class).get(0).performLongClick();
        menu(R.id.move_all_btn);
        // Move-all empties the source day, the 17th shown first, and the view jumps to 3 February,
        // month 1, with both appointments.
        pickDate(ctl, shadowOf(cal).getNextStartedActivityForResult().intent, 2031, 1, 3);
        assertEquals("2031-1-3", firstDay(cal));
        assertTrue(AppointmentDao.isDayEmpty(app, db, 2031, 0, 17));
        assertEquals(2, onDays(cal).size());

        all(cal, DayButton.class).get(0).performLongClick();
        menu(R.id.delete_all_btn);
        menu(R.id.ok_btn);
        assertTrue(AppointmentDao.isDayEmpty(app, db, 2031, 1, 3));
        assertEquals(0, onDays(cal).size());
    }

    @Test
    public void monthViewMarksBusyDaysAndSendsTheCalendarToTheChosenDay() throws Exception {
        appt(2031, 0, 15, 10, 0, 11, 0, "Cut");
        ActivityController<CsAppMl21Activity> ctl = calendarAt(2031, 0, 13);
        CsAppMl21Activity cal = ctl.get();

        cal.findViewById(R.id.date_buttonH).performLongClick();
        Intent request = shadowOf(cal).getNextStartedActivityForResult().intent;
        assertEquals(MonthViewActivity.class.getName(), request.getComponent().getClassName());
        MonthViewActivity month = Robolectric.buildActivity(MonthViewActivity.class, request).setup().get();
        assertTrue(((android.widget.TextView) month.findViewById(R.id.date_buttonH)).getText().toString().contains("2031"));
        java.util.Map<String, app.backup.TaggedButton> days = new java.util.HashMap<>();
        // Keying by label collapses every button with an empty label into one entry, so
        // subtracting one leaves the 31 January days.
        for (app.backup.TaggedButton b : all(month, app.backup.TaggedButton.class)) days.put(b.getText().toString(), b);
        assertEquals("January is shown", 31, days.size() - (days.containsKey("") ? 1 : 0));
        // The busy 15th is drawn yellow and an empty day such as the 14th light gray.
        assertEquals(android.graphics.Color.YELLOW, days.get("15").getCurrentTextColor());
        assertEquals(android.graphics.Color.LTGRAY, days.get("14").getCurrentTextColor());

        days.get("20").performClick();
        // The month view's result goes back to the calendar, which then shows the tapped 20th
        // first.
        shadowOf(cal).receiveResult(request, shadowOf(month).getResultCode(), shadowOf(month).getResultIntent());
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("2031-0-20", firstDay(cal));
    }

    @Test
    public void aClashIsAnOverlapWithAnotherCalendarAppointmentOfTheSameGroup() {
        long cut = appt(2031, 0, 15, 10, 0, 11, 0, "Cut");
        long parked = appt(2031, 0, 15, 12, 0, 13, 0, "Parked");
        // Only the state is set here, to the in-cache value; the other arguments are -1.
        AppointmentDb.updateState(app, db, parked, app.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);
        assertTrue(AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 10, 30, 60, group, -1, null));
        // 9:00 plus 120 minutes runs to 11:00 and covers Cut, so it counts as a clash.
        assertTrue(AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 9, 0, 120, group, -1, null));
        // 11:00 to 11:30 starts exactly where Cut ends, so there is no overlap.
        assertFalse("ranges that only touch", AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 11, 0, 30, group, -1, null));
        assertFalse("another group", AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 10, 30, 60, group + 1, -1, null));
        assertFalse("the appointment itself", AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 10, 30, 60, group, cut, null));
        assertFalse("a cached one", AppointmentDb.checkSlotFree(app, db, 2031, 0, 15, 12, 0, 30, group, -1, null));
        assertFalse("another day", AppointmentDb.checkSlotFree(app, db, 2031, 0, 16, 10, 30, 60, group, -1, null));
    }

    @Test
    public void theHourColumnReachesTheEndOfAnEveningAppointment() {
        appt(2031, 0, 15, 20, 0, 21, 30, "Late");
        CsAppMl21Activity cal = calendarAt(2031, 0, 15).get();
        List<HourButton> hours = all(cal, HourButton.class);
        HourButton last = hours.get(hours.size() - 1);
        // The last hour row must reach the appointment's end: at least 21 × 60 + 30 = 1290
        // minutes.
        assertTrue(last.hour + ":" + last.minute, last.hour * 60 + last.minute >= 21 * 60 + 30);
    }

    @Test
    public void aShortViewStepsOverDaysWhoseWorkingPeriodIsOff() {
        // A view of one day makes each arrow tap move a single day.
        setting(R.string.app_cfg_param_view_days, "1");
        CsAppMl21Activity cal = calendarAt(2031, 0, 18).get();
        cal.findViewById(R.id.date_arr_right).performClick();
        ShadowLooper.idleMainLooper();
        // From Saturday the 18th, the right arrow skips the 19th, whose working period is off in
        // the seeded settings.
        assertEquals("Sunday is skipped", "2031-0-20", firstDay(cal));
        cal.findViewById(R.id.date_arr_left).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2031-0-18", firstDay(cal));
    }

    @Test
    public void closingTheCalendarPurgesAppointmentsOlderThanTheKeepDays() {
        // Sets the keep-days setting to WEEK before the calendar opens.
        setting(R.string.app_cfg_param_keep_days, "WEEK");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -10);
        long old = appt(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0, 11, 0, "Old");
        // Ten days back plus 8 puts the second appointment two days before today, inside a week.
        c.add(Calendar.DATE, 8);
        long recent = appt(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0, 11, 0, "Recent");
        // The calendar runs through its whole lifecycle to destroy; the old row must be purged by
        // the time it closes.
        Robolectric.buildActivity(CsAppMl21Activity.class).setup().pause().stop().destroy();
        assertNull(row(old));
        assertNotNull(row(recent));
    }
}
