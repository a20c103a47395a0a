/*
 * Robolectric tests that drive the search screens and the HTML reports the way a user reaches
 * them, from the calendar's options popup and from the customer list. The main looper is paused,
 * so every UI step is followed by idleMainLooper to run what it posted. setUp builds the database,
 * inserts three appointments dated relative to today and starts the calendar held in `cal`.
 * fromCalendarMenu taps through the popups, checks which screen was started, keeps that intent in
 * `asked` and builds the screen from it. Results are read back through rows(), and reports through
 * viewed(), which follows the viewer intent's "fp" extra to a content URI and reads it.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.backup.AppointmentDb;
import app.backup.AppointmentDao;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import gmin.app.reservations.hr.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;

/** J12 search and J13 HTML reports, run from the calendar's options menu and the customer list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchReportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calendar activity built in setUp; it starts every searched screen and receives its result.
     */
    private CsAppMl21Activity cal;
    /**
     * Intent of the screen fromCalendarMenu last started; receiveResult needs that same intent to
     * match the pending request.
     */
    private Intent asked;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the first test's temporary storage in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        new DatabaseSetup(app).createDatabase("");
        // Day +1 09:00 user 1 group 1, day +2 10:00 user 2 group 2, day +3 11:00 user 1 group 2:
        // "perm" matches the first title and the third note, group 2 holds the last two, and user
        // 1 owns the first and third.
        add(1, 9, 1, 1, "Perm wave", "bring photo");
        add(2, 10, 2, 2, "Beard trim", "short");
        add(3, 11, 1, 2, "Colour", "perm later");
        // setup() runs create, start and resume; idling then runs work those steps posted.
        cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Stores one appointment on today plus dayOffset, from hour:00 to hour:45 (45 minutes), and
     * returns the row id AppointmentDb.insert gives back, e.g. add(1, 9, ...) is tomorrow 09:00 to
     * 09:45.
     */
    private long add(int dayOffset, int hour, long user, long group, String title, String note) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based and stored as is; the text search test compares
        // cal.selectedMonth against the same zero-based value.
        v.put(app.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), hour);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), hour);
        v.put(app.getString(R.string.tc_rsv_end_minute), 45);
        v.put(app.getString(R.string.tc_rsv_duration), 45);
        v.put(app.getString(R.string.tc_rsv_user_id), user);
        v.put(app.getString(R.string.tc_rsv_grp_id), group);
        v.put(app.getString(R.string.tc_rsv_title), title);
        v.put(app.getString(R.string.tc_rsv_note), note);
        return AppointmentDb.insert(app, new ReservationDbHelper(app), v);
    }

    /** The customers have no note, as those taken from the phone's contacts. */
    private void noNotes() {
        // Runs without a WHERE clause, so the note of every customer row becomes NULL.
        new ReservationDbHelper(app).getWritableDatabase().execSQL("UPDATE " + app.getString(R.string.db_tbl_user)
                + " SET " + app.getString(R.string.tc_user_note) + " = NULL");
    }

    /** Taps the given ids one after the other in the popups they open. */
    private void tapPopups(int... ids) {
        for (int id : ids) {
            // Looks up the newest popup on each pass, so a later id may sit in a popup the
            // previous tap opened.
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the calendar's options menu, follows the taps and starts the screen they ask for. */
    private <T extends Activity> T fromCalendarMenu(Class<T> screen, int... ids) {
        // This button opens the calendar's options popup, the first of the popups the ids are
        // tapped in.
        cal.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowLooper.idleMainLooper();
        tapPopups(ids);
        // Asserts on the class name so a wrong menu id fails here rather than in building the
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(cal).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        asked = started.intent;
        T a = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Makes the screen see the calendar as its caller, as when it is started for a result.
        shadowOf(a).setCallingActivity(cal.getComponentName());
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void type(Activity a, String text) {
        ((TextView) a.findViewById(R.id.search_input)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the second child's text of each result row, each followed by '|', so the row count
     * equals the number of '|' and an empty list gives "".
     */
    private static String rows(Activity a) {
        StringBuilder b = new StringBuilder();
        LinearLayout rows = a.findViewById(R.id.results_ll);
        for (int i = 0; i < rows.getChildCount(); i++)
            b.append(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText()).append('|');
        return b.toString();
    }

    private static int count(String s, String part) {
        // Pattern.quote keeps "|" literal instead of a regex alternation, and limit -1 keeps
        // trailing empty pieces: "a|b|" splits into 3 pieces, giving 2.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    /** The report the HTML viewer was asked to show. */
    private String viewed(Activity a) throws Exception {
        // Takes the next started activity, asserts it is the HTML viewer, and reads the file its
        // "fp" extra names as a URI.
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals("gmin.app.lib.modcsappcommon.ActHtmlViewerCL", v.getComponent().getClassName());
        return read(Uri.parse(v.getStringExtra("fp")));
    }

    private String read(Uri uri) throws Exception {
        // Reads the whole stream as UTF-8; try-with-resources closes it even when an assertion
        // later fails.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void textSearchFindsTitlesAndNotesAndSendsTheCalendarToTheDay() {
        SearchRsv_v2 s = fromCalendarMenu(SearchRsv_v2.class, R.id.app_opt_search, R.id.searchbytext_btn);
        type(s, "perm");
        String found = rows(s);
        // Matching ignores case: "Perm wave" matches by title and "perm later" by note, two rows.
        assertEquals(2, count(found, "|"));
        assertTrue(found.contains("Perm wave") && found.contains("perm later"));
        CharSequence label = ((TextView) ((ViewGroup) ((LinearLayout) s.findViewById(R.id.results_ll)).getChildAt(0)).getChildAt(1)).getText();
        // The first row's label must be a Spanned carrying exactly one background-colour span over
        // the matched text.
        assertEquals("the match is highlighted", 1, ((Spanned) label).getSpans(0, label.length(), BackgroundColorSpan.class).length);

        type(s, "no such text");
        assertEquals("", rows(s));
        assertEquals(View.VISIBLE, s.findViewById(R.id.empty_tv).getVisibility());

        // Typing "perm" again brings back the rows the previous search emptied, so row 0 is the
        // day +1, 09:00 appointment.
        type(s, "perm");
        ((LinearLayout) s.findViewById(R.id.results_ll)).getChildAt(0).performClick();
        assertTrue(s.isFinishing());
        Intent result = shadowOf(s).getResultIntent();
        // Hands the finished screen's result to the calendar under the request recorded in
        // `asked`, as a real return would.
        shadowOf(cal).receiveResult(asked, Activity.RESULT_OK, result);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), cal.selectedDay);
        assertEquals(day.get(Calendar.MONTH), cal.selectedMonth);
        assertEquals("09:00", result.getStringExtra("to_time"));
    }

    @Test
    public void textSearchOptionsChooseTheColumns() {
        SearchRsv_v2 s = fromCalendarMenu(SearchRsv_v2.class, R.id.app_opt_search, R.id.searchbytext_btn);
        // With both columns searched "perm" first gives two rows; unticking the title box must
        // leave only the note match.
        type(s, "perm");
        s.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.opt_title_cb)).setChecked(false);
        ShadowLooper.idleMainLooper();
        String found = rows(s);
        assertEquals("only the note matches", 1, count(found, "|"));
        assertTrue(found.contains("perm later"));

        s.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.opt_descr_cb)).setChecked(false);
        ShadowLooper.idleMainLooper();
        // With both title and description unticked nothing is searched, so the list is empty.
        assertEquals("no column left to search", "", rows(s));
    }

    @Test
    public void nameSearchListsTheCustomersAppointmentsAndDeletesTicked() {
        SearchRsv_v2 s = fromCalendarMenu(SearchRsv_v2.class, R.id.app_opt_search, R.id.searchbyname_btn);
        // A name matching no customer gives no rows before the real search.
        type(s, "nobody");
        assertEquals("", rows(s));
        type(s, "smith");
        String found = rows(s);
        assertTrue(found.contains("Perm wave") && found.contains("Colour") && !found.contains("Beard trim"));
        // Every listed row holds the customer's name once, so the name count equals the row count.
        assertEquals(count(found, "|"), count(found, "John Smith"));

        s.findViewById(R.id.menu_btn).performClick();
        // The delete option switches the list to tick rows held in cb_rows_ll; row 0's first child
        // is a CheckRow carrying the appointment id.
        tapPopups(R.id.srch_opt_del);
        LinearLayout ticks = s.findViewById(R.id.cb_rows_ll);
        CheckRow first = (CheckRow) ((ViewGroup) ticks.getChildAt(0)).getChildAt(0);
        first.setChecked(true);
        s.findViewById(R.id.delBtn_btn).performClick();
        ShadowLooper.idleMainLooper();
        tapPopups(R.id.ok_btn);
        // After confirming, the ticked appointment is gone from the database and the list is one
        // row shorter.
        assertNull(AppointmentDao.getAppointmentValues(first.getEntryId(), app, new ReservationDbHelper(app)));
        assertEquals(count(found, "|") - 1, count(rows(s), "|"));
    }

    @Test
    public void groupSearchListsOnlyThatGroupAndSavesItsReport() throws Exception {
        SearchResourceRsv_v2 s = fromCalendarMenu(SearchResourceRsv_v2.class, R.id.app_opt_search, R.id.searchbygroup_btn);
        // Scans the screen's groups for row id 2 to get its spinner position; with no such group
        // the loop runs off the list and throws.
        int pos = 0;
        while (((SearchReservationActivity) s).groups.get(pos).getRowId() != 2) pos++;
        ((android.widget.Spinner) s.findViewById(R.id.group_spinner)).setSelection(pos);
        ShadowLooper.idleMainLooper();
        String found = rows(s);
        assertTrue(found.contains("Beard trim") && found.contains("Colour") && !found.contains("Perm wave"));

        s.findViewById(R.id.menu_btn).performClick();
        // Saving the shown results must produce a report with the same group 2 appointments and
        // nothing from group 1.
        tapPopups(R.id.srch_opt_save);
        String html = viewed(s);
        assertTrue(html.contains("Beard trim") && html.contains("Colour") && !html.contains("Perm wave"));
        // the sum sits under the services column: date, customers, title, then services
        assertTrue(html.contains("Total:</b></i></td><td></td><td></td><td id=\"cdt1\"><table"));
    }

    @Test
    public void reportsListAnAppointmentWithNoNote() throws Exception {
        // Adds a day +2 12:00 appointment with a NULL note; the to-do task row points at it so the
        // to-do report includes it too.
        long id = add(2, 12, 1, 2, "Wash", null);
        ContentValues task = new ContentValues();
        task.put(app.getString(R.string.tc_todotask_rsv_id), id);
        new ReservationDbHelper(app).getWritableDatabase().insert(app.getString(R.string.db_tbl_todotask), null, task);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(app.getString(R.string.appShPref_searchInDescr), false).commit();

        // The same NULL-note appointment is checked in four reports: text search, group search,
        // the period report and the to-do report.
        SearchRsv_v2 s = fromCalendarMenu(SearchRsv_v2.class, R.id.app_opt_search, R.id.searchbytext_btn);
        type(s, "wash");
        s.findViewById(R.id.menu_btn).performClick();
        tapPopups(R.id.srch_opt_save);
        assertTrue(viewed(s).contains("Wash"));
        SearchResourceRsv_v2 g = fromCalendarMenu(SearchResourceRsv_v2.class, R.id.app_opt_search, R.id.searchbygroup_btn);
        int pos = 0;
        while (((SearchReservationActivity) g).groups.get(pos).getRowId() != 2) pos++;
        ((android.widget.Spinner) g.findViewById(R.id.group_spinner)).setSelection(pos);
        ShadowLooper.idleMainLooper();
        g.findViewById(R.id.menu_btn).performClick();
        tapPopups(R.id.srch_opt_save);
        assertTrue(viewed(g).contains("Wash"));
        SelRsvItems4rptDlg dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(viewed(dlg).contains("Wash"));
        // The to-do screen is built directly, not through the calendar menu.
        ToDoTasksActivity t = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        t.findViewById(R.id.report_btn).performClick();
        assertTrue(viewed(t).contains("Wash"));
    }

    @Test
    public void customerListSearchOpensTheCalendarOnTheDayAndSavesTheCustomerReport() throws Exception {
        // Clears the customer notes first, so the customer list and its report are built from
        // customers with no note.
        noNotes();
        Activity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup list = customers.findViewById(R.id.customerRows_layout);
        int row = 0;
        while (!list.getChildAt(row).hasOnClickListeners()) row++;
        list.getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        tapPopups(R.id.search_btn);
        Intent started = shadowOf(customers).getNextStartedActivity();
        // The started intent opens the customer's search screen, whose header label holds the
        // customer name used below.
        SearchReservationActivity s = Robolectric.buildActivity(SearchReservationActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        String name = ((TextView) s.findViewById(R.id.hdr_label)).getText().toString();
        String found = rows(s);
        assertTrue(count(found, "|") > 0);
        assertEquals(count(found, "|"), count(found, name));

        s.findViewById(R.id.menu_btn).performClick();
        tapPopups(R.id.srch_opt_save);
        String html = viewed(s);
        // The report repeats the name in a plain cell once per result row, the same count as on
        // screen.
        assertEquals(count(found, "|"), count(html, "<td>" + name + "</td>"));
        // One empty cell fewer than in the group report sits between the label and the services
        // table.
        assertTrue(html.contains("Total:</b></i></td><td></td><td id=\"cdt1\"><table"));

        ((LinearLayout) s.findViewById(R.id.results_ll)).getChildAt(0).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        CsAppMl21Activity day = Robolectric.buildActivity(CsAppMl21Activity.class, open).setup().get();
        // Clicking a row opens the calendar with the row's day in the "d" extra, and the new
        // calendar must select that day.
        assertEquals(open.getIntExtra("d", -1), day.selectedDay);
    }

    @Test
    public void periodReportHoldsTheShownPeriodOnly() throws Exception {
        // Day +8 is expected to fall outside the period the calendar shows by default, so it must
        // not reach the report.
        add(8, 9, 2, 1, "Outside", "after the week");
        SelRsvItems4rptDlg dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.ok_btn).performClick();
        String html = viewed(dlg);
        assertTrue(html.contains("Perm wave") && html.contains("Beard trim") && html.contains("perm later"));
        assertFalse(html.contains("Outside"));
    }

    @Test
    public void withNoBackupFolderSetTheReportsOpenFromTheStorageRoot() throws Exception {
        // Stores an empty value under the backup path parameter, then checks that the default
        // report, the full report and the to-do report all still reach the viewer.
        DatabaseSetup.setConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path), "");
        SelRsvItems4rptDlg dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(viewed(dlg).contains("Perm wave"));
        dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.rpt_full_rb).performClick();
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(viewed(dlg).contains("Beard trim"));
        ToDoTasksActivity t = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        t.findViewById(R.id.report_btn).performClick();
        // Only the closing tag is checked, showing a complete document came back.
        assertTrue(viewed(t).contains("</html>"));
    }

    @Test
    public void periodReportOfTwoWeeksKeepsLateAppointmentsOnTheHourGrid() throws Exception {
        // Two appointments on day +9, at 07:00 and 21:00, expected inside the two-week view but
        // not the default one.
        add(9, 7, 2, 1, "Early", "");
        add(9, 21, 2, 1, "Late", "");
        cal.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowLooper.idleMainLooper();
        tapPopups(R.id.app_opt_monthView);
        // The month-view option must switch the calendar to 14 shown days before the report is
        // taken.
        assertEquals(14, cal.viewDays);
        SelRsvItems4rptDlg dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.ok_btn).performClick();
        String html = viewed(dlg);
        // a slot starts 2 px above the 4 px lower label of its hour
        assertEquals(top(html, ">9:00 AM<") - 2, top(html, ">Perm wave<"));
        // The 21:00 appointment must sit on the 9:00 PM grid line, 2 px above its label, just as
        // the 09:00 one does at 9:00 AM.
        assertEquals(top(html, ">9:00 PM<") - 2, top(html, ">Late<"));
    }

    /**
     * Returns the "top: Npx;" value of the first tag whose content is exactly text; [^>]* stops
     * the match crossing into another tag, so a match on "top: 118px;\">9:00 AM<" gives 118.
     */
    private static int top(String html, String text) {
        Matcher m = Pattern.compile("top: (\\d+)px;[^>]*" + Pattern.quote(text)).matcher(html);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void fullReportIsSharedAsAContentUri() throws Exception {
        // Notes are cleared first, so the full report is built from customers with no note.
        noNotes();
        SelRsvItems4rptDlg dlg = fromCalendarMenu(SelRsvItems4rptDlg.class, R.id.app_opt_save2file);
        dlg.findViewById(R.id.rpt_full_rb).performClick();
        dlg.findViewById(R.id.share_btn).performClick();
        // The share button starts a chooser; the ACTION_SEND intent it wraps sits in EXTRA_INTENT.
        Intent send = shadowOf(dlg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file must be shared as a content URI, which read() opens through the content
        // resolver.
        assertEquals("content", uri.getScheme());
        String html = read(uri);
        assertTrue(html.contains("Haircut") && html.contains("John Smith") && html.contains("Beard trim"));
        assertTrue(html.contains("<td id=\"cgrpnm\">John Smith</td>"));
    }
}
