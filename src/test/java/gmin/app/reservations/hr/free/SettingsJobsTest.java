/*
 * Robolectric tests for the settings screen, backup and restore, the notification shown when data
 * is left unbacked, and editing a servant. setUp grants every permission the app requests, builds
 * the database and keeps the calendar's controller in `calendar`, so tests can open screens from
 * its options popup and drive its lifecycle. Screens are driven through click, clickText and
 * confirm, each idling the paused main looper after the tap. rows() snapshots chosen columns of a
 * table in _id order, so a test can compare whole tables before a backup and after a restore.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.DatabaseSetup;
import app.backup.LicenseUtils;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import billing.AppStore;
import gmin.app.reservations.hr.free.shape.DayLinearLayout;

/** Settings (J16), backup and restore with the not-backed-up notice (J15), servants (J17). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helper shared by the tests for direct reads and writes that bypass the screens.
     */
    private ReservationDbHelper db;
    /**
     * The controller, not just the activity, so a test can pause, stop, restart and resume the
     * calendar.
     */
    private ActivityController<CsAppMl21Activity> calendar;

    @Before
    public void setUp() throws Exception {
        // Grants the whole list of permissions the app's package requests, so permission checks in
        // the screens pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
        calendar = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the calendar's options menu and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> fromMenu(int item, Class<T> type) {
        // Opens the options popup, taps the item, asserts which screen was started for a result
        // and builds it from that intent.
        calendar.get().findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(calendar.get()).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void clickText(Activity a, int text) {
        // Searches every Button under the window's decor view, for buttons reached by label rather
        // than id; clicks the first whose text equals the string resource, and fails the test if
        // none matches.
        for (View v : all(a.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (((Button) v).getText().toString().equals(app.getString(text))) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no button " + app.getString(text));
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first walk that adds v itself before its children when it is an instance of type;
     * returns out so calls can be written inline.
     */
    private static <T extends View> List<View> all(View v, Class<T> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private List<String> rows(int table, int... columns) {
        List<String> out = new ArrayList<>();
        // Sorting by _id makes two snapshots of the same rows compare equal in order.
        Cursor c = db.getReadableDatabase().query(app.getString(table), null, null, null, null, null, "_id");
        while (c.moveToNext()) {
            String row = "";
            // A NULL column comes back as null and concatenates as "null", so a NULL note shows in
            // the snapshot as "null|".
            for (int col : columns) row += c.getString(c.getColumnIndexOrThrow(app.getString(col))) + "|";
            out.add(row);
        }
        c.close();
        return out;
    }

    private void emptyCustomersAndAppointments() {
        // Deletes every customer row and every appointment row; the other tables are left as they
        // are.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), null, null);
    }

    /**
     * Inserts a customer of group 1 with a phone number, e-mail and note made from the surname,
     * then one 10:30 to 11:00 appointment on a fixed date and the given day, linked to the new
     * customer's id.
     */
    private void addCustomerWithAppointment(String surname, int day) {
        ContentValues cu = new ContentValues();
        cu.put(app.getString(R.string.tc_user_group_id), 1);
        cu.put(app.getString(R.string.tc_user_phonebook_id), -1);
        cu.put(app.getString(R.string.tc_user_name), "Ann");
        cu.put(app.getString(R.string.tc_user_surname), surname);
        cu.put(app.getString(R.string.tc_user_tel_no), "+1555" + day);
        cu.put(app.getString(R.string.tc_user_email), surname + "@mail.test");
        cu.put(app.getString(R.string.tc_user_note), "note " + surname);
        long id = db.getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, cu);
        ContentValues ap = new ContentValues();
        ap.put(app.getString(R.string.tc_rsv_year), 2031);
        ap.put(app.getString(R.string.tc_rsv_month), 4);
        ap.put(app.getString(R.string.tc_rsv_day), day);
        ap.put(app.getString(R.string.tc_rsv_hour), 10);
        ap.put(app.getString(R.string.tc_rsv_minute), 30);
        ap.put(app.getString(R.string.tc_rsv_end_hour), 11);
        ap.put(app.getString(R.string.tc_rsv_end_minute), 0);
        ap.put(app.getString(R.string.tc_rsv_duration), 30);
        ap.put(app.getString(R.string.tc_rsv_user_id), id);
        ap.put(app.getString(R.string.tc_rsv_grp_id), 1);
        ap.put(app.getString(R.string.tc_rsv_title), "Cut " + surname);
        ap.put(app.getString(R.string.tc_rsv_note), "");
        db.getWritableDatabase().insert(app.getString(R.string.db_tbl_appointment), null, ap);
    }

    private CheckBox notice(Activity settings) {
        // Finds the notice checkbox among the settings rows by its label; an AssertionError says
        // the row is missing.
        for (View v : all(settings.findViewById(R.id.cfg_rows_ll), CheckBox.class, new ArrayList<>()))
            if (((CheckBox) v).getText().toString().equals(app.getString(R.string.sc1_cfg_ntbcp))) return (CheckBox) v;
        throw new AssertionError("no notice box");
    }

    private String status(Activity settings) {
        return ((TextView) settings.findViewById(R.id.status_tv)).getText().toString();
    }

    @Test
    public void settingsChangeShowsInTheCalendar() {
        AppConfigActivity settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        Spinner viewDays = settings.findViewById(R.id.cfg_rows_ll)
                .findViewWithTag(app.getString(R.string.app_cfg_param_view_days));
        // Spinner position 1 is the choice the test expects to make the calendar show 14 days.
        viewDays.setSelection(1);
        // Monday, the first weekday row, closes
        ((CheckBox) ((ViewGroup) settings.findViewById(R.id.day_periods_ll)).getChildAt(0)
                .findViewById(R.id.day_cb)).setChecked(false);
        click(settings, R.id.ok_btn);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Runs the calendar through stop and restart, then delivers the settings result before
        // resume, in the order a real return takes.
        calendar.pause().stop().restart();
        // receiveResult finds the request by matching this intent against the one the calendar
        // started, so it names the same screen.
        shadowOf(calendar.get()).receiveResult(new Intent(calendar.get(), AppConfigActivity.class), Activity.RESULT_OK, null);
        calendar.resume();
        ShadowLooper.idleMainLooper();

        List<View> days = all(calendar.get().findViewById(R.id.days_container), DayLinearLayout.class, new ArrayList<>());
        assertEquals(14, days.size());
        for (View v : days) {
            DayLinearLayout day = (DayLinearLayout) v;
            Calendar date = Calendar.getInstance();
            date.set(day.year, day.month, day.day);
            int weekday = date.get(Calendar.DAY_OF_WEEK);
            // Sunday is expected closed by the default settings and Monday by the unticked row;
            // every other shown day must stay enabled.
            assertEquals("weekday " + weekday, weekday != Calendar.MONDAY && weekday != Calendar.SUNDAY, day.isDayEnabled());
        }
    }

    @Test
    public void backupOfThreeCustomersIsRestoredIntoAnEmptiedDatabase() throws Exception {
        emptyCustomersAndAppointments();
        addCustomerWithAppointment("Berg", 3);
        addCustomerWithAppointment("Cole", 4);
        addCustomerWithAppointment("Dunn", 5);
        // Dunn's NULL note must come back as NULL, not as an empty string.
        ContentValues noNote = new ContentValues(); // as a customer taken from the phone's contacts
        noNote.putNull(app.getString(R.string.tc_user_note));
        db.getWritableDatabase().update(app.getString(R.string.db_tbl_user), noNote,
                app.getString(R.string.tc_user_surname) + " = ?", new String[] { "Dunn" });
        // Snapshots taken before the backup; restore must bring back the same ids, values and
        // order.
        List<String> customers = rows(R.string.db_tbl_user, R.string.tc_id, R.string.tc_user_surname,
                R.string.tc_user_tel_no, R.string.tc_user_email, R.string.tc_user_note);
        List<String> appointments = rows(R.string.db_tbl_appointment, R.string.tc_rsv_user_id, R.string.tc_rsv_day,
                R.string.tc_rsv_hour, R.string.tc_rsv_end_minute, R.string.tc_rsv_title);

        // A three-byte photo under the backup folder's photo directory checks that the backup
        // carries files as well as tables.
        File photo = new File(DatabaseSetup.getConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path)),
                app.getString(R.string.photo_dir) + "/berg.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });

        AppConfigActivity settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        click(settings, R.id.backup_btn);
        // The status line ends with the backup file's name, a .zip archive for this button.
        assertTrue(status(settings), status(settings).endsWith(".zip"));
        // Emptying the tables and deleting the photo after the backup means only the restore can
        // bring them back.
        emptyCustomersAndAppointments();
        photo.delete();
        click(settings, R.id.restore_btn);
        confirm();

        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(photo.toPath()));

        assertEquals(3, customers.size());
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), app.getString(R.string.db_tbl_user),
                app.getString(R.string.tc_user_note) + " IS NULL"));
        assertEquals(customers, rows(R.string.db_tbl_user, R.string.tc_id, R.string.tc_user_surname,
                R.string.tc_user_tel_no, R.string.tc_user_email, R.string.tc_user_note));
        assertEquals(appointments, rows(R.string.db_tbl_appointment, R.string.tc_rsv_user_id, R.string.tc_rsv_day,
                R.string.tc_rsv_hour, R.string.tc_rsv_end_minute, R.string.tc_rsv_title));
    }

    @Test
    public void singleFileBackupKeepsTheCustomerHistory() {
        ContentValues h = new ContentValues();
        h.put(app.getString(R.string.tc_hcur_hist_id), 1);
        h.put(app.getString(R.string.tc_hcur_cu_id), 2);
        h.put(app.getString(R.string.tc_hcur_cu_name), "Ann Berg");
        db.getWritableDatabase().insert(app.getString(R.string.tbl_history_cu_rsv), null, h);
        // Timeline titles are snapshotted before the backup so the test can check the restore
        // leaves that table as it was.
        List<String> timeline = rows(R.string.tbl_timeline, R.string.tc_tmln_title);

        AppConfigActivity settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        // The single-file backup button is reached by its label and writes a file ending in .hrb.
        clickText(settings, R.string.sc1_backup_single);
        assertTrue(status(settings), status(settings).endsWith(".hrb"));
        db.getWritableDatabase().delete(app.getString(R.string.tbl_history_cu_rsv), null, null);
        click(settings, R.id.restore_btn);
        confirm();

        assertEquals(List.of("2|Ann Berg|"), rows(R.string.tbl_history_cu_rsv, R.string.tc_hcur_cu_id, R.string.tc_hcur_cu_name));
        assertEquals(timeline, rows(R.string.tbl_timeline, R.string.tc_tmln_title));
    }

    @Test
    public void backupUnderOnePasswordIsNotRestoredUnderAnotherAndTheDataStays() {
        AppConfigActivity settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        // The backup is made under "alpha"; "beta" is set afterwards, so the restore runs under a
        // password that differs from the backup's.
        for (String password : new String[] { "alpha", "beta" }) {
            clickText(settings, R.string.sc1_cfg_bcp_password);
            View dialog = shadowOf(app).getLatestPopupWindow().getContentView();
            ((EditText) dialog.findViewById(R.id.name_edit)).setText(password);
            dialog.findViewById(R.id.ok_btn).performClick();
            ShadowLooper.idleMainLooper();
            if (password.equals("alpha")) click(settings, R.id.backup_btn);
        }
        // The snapshot holds the customers the database was created with; none are added here.
        List<String> customers = rows(R.string.db_tbl_user, R.string.tc_user_surname);
        click(settings, R.id.restore_btn);
        confirm();

        // A wrong password must end in the failed status and leave the customer table exactly as
        // it was.
        assertEquals(app.getString(R.string.text_failed), status(settings));
        assertFalse(customers.isEmpty());
        assertEquals(customers, rows(R.string.db_tbl_user, R.string.tc_user_surname));
    }

    @Test
    public void leavingTheCalendarWithChangesNotBackedUpTellsTheUserWhileTheNoticeRuns() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppConfigActivity settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        // Before the product is bought, the notice checkbox is shown but disabled.
        assertFalse("not offered without the product", notice(settings).isEnabled());

        // With the test grant on, the buy button of the fifth product row completes the purchase;
        // the grant is switched off again right after.
        AppStore.setGrantForTest(true);
        Robolectric.buildActivity(PurchaseProdAct.class).setup().get().<LinearLayout>findViewById(R.id.prod_list_ll)
                .getChildAt(4).findViewById(R.id.buy_btn).performClick();
        AppStore.setGrantForTest(false);
        settings = fromMenu(R.id.app_opt_settings, AppConfigActivity.class).get();
        notice(settings).setChecked(true);
        click(settings, R.id.ok_btn);
        // Emptying the tables leaves changes that no backup holds yet.
        emptyCustomersAndAppointments();

        // Pressing back on the calendar with unbacked changes must post exactly one notification
        // with the not-backed-up title.
        calendar.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(app.getString(R.string.text_DataNotBackedUp),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        notifications.cancelAll();
        settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        // A backup made after the changes, then saving settings with nothing changed, must leave
        // the calendar with nothing to warn about on back.
        click(settings, R.id.backup_btn);
        Thread.sleep(1000); // change stamps count whole seconds
        click(settings, R.id.ok_btn);
        CsAppMl21Activity again = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("backed up now, and a save without changes changes nothing", 0, shadowOf(notifications).getAllNotifications().size());

        // Adds a new change and moves the purchase time 200 days back; 200 * 86400000L is
        // 17,280,000,000 ms, beyond int range, so the long literal keeps the product exact.
        addCustomerWithAppointment("Berg", 3);
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putLong(LicenseUtils.getNtbcp180Key(), System.currentTimeMillis() - 200 * 86400000L).commit();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the purchase expired, back must post no notification even though changes are not
        // backed up.
        assertEquals("the notice's purchase expired", 0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void servantRenamedFromTheGroupsList() {
        // This menu item opens the groups list, expected to hold 15 rows.
        ActivityController<ActGroupMenuItems> groups = fromMenu(R.id.app_opt_dayWeekSwitch, ActGroupMenuItems.class);
        LinearLayout list = groups.get().findViewById(R.id.items_list_ll);
        assertEquals(15, list.getChildCount());
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(groups.get()).getNextStartedActivityForResult();
        // The editor intent carries the servant's row id in the "servant_id" extra; -1 would mean
        // it was missing.
        long id = edit.intent.getLongExtra("servant_id", -1);

        UpdateServantActivity editor = Robolectric.buildActivity(UpdateServantActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.surname_et)).setText("Stone");
        ((EditText) editor.findViewById(R.id.name_et)).setText("Rita");
        ((ViewGroup) editor.findViewById(R.id.color_slots_ll)).getChildAt(2).performClick();
        click(editor, R.id.ok_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        ContentValues servant = ServantDao.getServantById(id, app, db);
        assertEquals("Stone", servant.getAsString(app.getString(R.string.tc_servant_surname)));
        assertEquals("Rita", servant.getAsString(app.getString(R.string.tc_servant_name)));
        assertEquals(app.getResources().getInteger(R.integer.SERVANT3_CONST_ID),
                (int) servant.getAsInteger(app.getString(R.string.tc_servant_const_id)));

        // Pausing and resuming rebuilds the list, so one row's label must now begin with the new
        // surname and name.
        groups.pause().resume();
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++)
            listed |= ((Button) list.getChildAt(i)).getText().toString().startsWith("Stone Rita");
        assertTrue(listed);
    }
}
