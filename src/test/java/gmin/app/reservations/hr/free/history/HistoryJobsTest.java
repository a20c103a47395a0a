/*
 * Robolectric tests drive the history screens the way a user does. They fill the history by adding
 * and ticking tasks on the task screen, or by inserting entries directly, then open the history
 * list. Rows are found after a forced measure and layout of the RecyclerView, and touches are
 * replayed as down and up events separated by real sleeps. Edits and deletions are checked against
 * both the list and HistoryRepository. Results between activities are passed along by hand,
 * because Robolectric does not deliver them on its own.
 */
package gmin.app.reservations.hr.free.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

import app.backup.DatabaseSetup;
import app.backup.HistoryRepository;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import gmin.app.reservations.hr.free.DatePickerAct;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HistoryJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh helper opened after the database is created in setUp; the tests query and insert
     * through it.
     */
    private ReservationDbHelper db;

    @Before
    public void setUp() {
        // The task table is emptied after creation, so each test sees only the tasks it adds
        // itself.
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_todotask), null, null);
    }

    /** The history screen, opened from the task screen after these tasks were added and ticked done. */
    private ActHistoryLog historyOfDoneTasks(String... titles) {
        // Each title is added through the task dialog and then ticked done by clicking the check
        // box, the first child, of the last row; the new task is appended there. The history
        // button's captured intent then builds the history screen.
        ToDoTasksActivity t = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        LinearLayout rows = t.findViewById(R.id.tasks_ll);
        for (String title : titles) {
            t.findViewById(R.id.add_btn).performClick();
            ((EditText) t.findViewById(R.id.task_title_et)).setText(title);
            t.findViewById(R.id.ok_btn).performClick();
            ((CheckBox) ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0)).performClick();
        }
        t.findViewById(R.id.history_btn).performClick();
        return Robolectric.buildActivity(ActHistoryLog.class, shadowOf(t).getNextStartedActivity()).setup().get();
    }

    /** The list row showing this name, laid out as the screen draws it. */
    private static View row(ActHistoryLog log, String name) {
        // Measuring and laying out at 800 by 1400 pixels makes the RecyclerView create its child
        // rows. Rows that do not fit in that area are not children and are not found.
        RecyclerView rv = log.findViewById(R.id.history_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 1400);
        // Matches only when the name text equals the given name exactly; an empty string finds a
        // row whose name is blank.
        for (int k = 0; k < rv.getChildCount(); k++)
            if (((TextView) rv.getChildAt(k).findViewById(R.id.item_name_tv)).getText().toString().equals(name)) return rv.getChildAt(k);
        return null;
    }

    /** A touch on the row; 700 ms and more is a long press, timed by the wall clock. */
    private static void press(View row, long ms) throws InterruptedException {
        // Both events are stamped from one uptime value, with the up event ms later, while the
        // thread really sleeps ms between them. A 10 ms press is a tap, and 750 ms passes the 700
        // ms long-press mark.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(ms);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling lets the screen's posted reactions to the touch run before the caller checks the
        // footer.
        ShadowLooper.idleMainLooper();
    }

    private String comment(long id) {
        // Reads the closing comment stored for this history row.
        return HistoryRepository.loadValues(id, app, db).getAsString(app.getString(R.string.tc_hist_closing_comment));
    }

    @Test
    public void commentChangedAndOneEntryDeleted() throws Exception {
        ActHistoryLog log = historyOfDoneTasks("Order shampoo", "Call supplier");
        // A short tap selects the entry and shows its title in the footer bar.
        press(row(log, "Order shampoo"), 10);
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar_rl).getVisibility());
        assertEquals("Order shampoo", ((TextView) log.findViewById(R.id.fotter_hist_td_title_tv)).getText().toString());

        log.findViewById(R.id.edit_btn).performClick();
        // The editor is started for a result; its intent carries the entry's id extra, which the
        // checks below read back.
        Intent edit = shadowOf(log).getNextStartedActivityForResult().intent;
        ActEditHistoryEntry ed = Robolectric.buildActivity(ActEditHistoryEntry.class, edit).setup().get();
        ((EditText) ed.findViewById(R.id.comment_et)).setText("paid cash");
        ed.findViewById(R.id.ok_btn).performClick();
        // The editor's result code is handed to the history screen manually, with null data.
        shadowOf(log).receiveResult(edit, shadowOf(ed).getResultCode(), null);
        assertEquals("paid cash", comment(edit.getLongExtra("id", -1)));
        // The list row must show the new comment without the screen being reopened.
        assertEquals("paid cash", ((TextView) row(log, "Order shampoo").findViewById(R.id.updt_comment_tv)).getText().toString());

        // A long press on the other entry, then the top-right button and the popup's ok button,
        // delete it. Each click is followed by idling so the popup and the deletion run.
        press(row(log, "Call supplier"), 750);
        log.findViewById(R.id.top_right_btn).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(row(log, "Call supplier"));
        // One entry is left in the repository, and the edited entry keeps its comment after the
        // other one was deleted.
        assertEquals(1, HistoryRepository.getEntriesForPeriod(app, db, 5, 0).size());
        assertEquals("paid cash", comment(edit.getLongExtra("id", -1)));
    }

    @Test
    public void commentTypedBeforeTheDatePickerIsKept() {
        historyOfDoneTasks("Order shampoo");
        long id = HistoryRepository.getEntriesForPeriod(app, db, 5, 0).get(0).getRowId();
        // The controller is kept so the editor can be paused, stopped and restarted around the
        // date picker.
        ActivityController<ActEditHistoryEntry> ec = Robolectric.buildActivity(ActEditHistoryEntry.class,
                new Intent().putExtra("id", id)).setup();
        ActEditHistoryEntry ed = ec.get();
        ((EditText) ed.findViewById(R.id.comment_et)).setText("paid cash");
        // The header label opens the date picker for a result, after the comment was typed but
        // before it was saved.
        ed.findViewById(R.id.hdr_label).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        // Pausing and stopping the editor mimics it going to the background while the picker is in
        // front.
        ec.pause().stop();
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, 3);
        picker.findViewById(R.id.ok_btn).performClick();
        // The picker's result reaches the editor while it is stopped, before restart, start and
        // resume, matching the order in which Android delivers a result before the activity
        // resumes.
        shadowOf(ed).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ec.restart().start().resume();
        // Saving only now shows that the comment typed before the picker, and the picked date,
        // both reach the database.
        ed.findViewById(R.id.ok_btn).performClick();

        assertEquals("paid cash", comment(id));
        Calendar done = Calendar.getInstance();
        done.setTimeInMillis(HistoryRepository.loadValues(id, app, db).getAsLong(app.getString(R.string.tc_hist_complete_ts)));
        // Only the day and month of the completion time are checked.
        assertEquals(3, done.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, done.get(Calendar.MONTH));
    }

    @Test
    public void todayInTheAfternoonListsTheMorningsEntry() {
        TimeZone zone = TimeZone.getDefault();
        // The zone offset (15 − utcHour + 36) % 24 − 12 puts the local clock at about 15:00
        // whatever the real UTC hour. For UTC 10 it gives 41 % 24 − 12 = +5, so GMT+5 and 15:00.
        // For UTC 20 it gives 31 % 24 − 12 = −5, so GMT−5 and 15:00. The offset always lies
        // between −12 and +11.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
        try {
            Calendar morning = Calendar.getInstance();
            // Only the hour is changed, so the entry sits at 9 o'clock on the same local day,
            // earlier than the afternoon now.
            morning.set(Calendar.HOUR_OF_DAY, 9);
            ContentValues v = new ContentValues();
            v.put(app.getString(R.string.tc_hist_title), "Haircut");
            v.put(app.getString(R.string.tc_hist_rsv_from_ts), morning.getTimeInMillis());
            HistoryRepository.insert(v, app, db);
            // The history view length preference is written to the package-named preferences
            // before the screen opens, so the screen reads the value 1.
            app.getSharedPreferences(app.getPackageName(), 0).edit().putInt(app.getString(R.string.appShPref_viewHistoryLogLen), 1).commit();
            assertNotNull(row(Robolectric.buildActivity(ActHistoryLog.class).setup().get(), "Haircut"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails,
            // keeping later tests on the original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void appointmentEntryWithoutTitleOrCustomerShowsItsFooter() throws Exception {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        // The title and participants are stored as nulls, while the reservation id marks the entry
        // as tied to an appointment.
        v.putNull(app.getString(R.string.tc_hist_title));
        v.put(app.getString(R.string.tc_hist_rsv_id), 5);
        // The reservation started an hour earlier (3 600 000 ms).
        v.put(app.getString(R.string.tc_hist_rsv_from_ts), System.currentTimeMillis() - 3600000);
        v.putNull(app.getString(R.string.tc_hist_rsv_participants_text));
        HistoryRepository.insert(v, app, db);
        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class).setup().get();

        // The row is found by its empty name text, since the title is null.
        press(row(log, ""), 10);
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_rsv_info_ll).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.fotter_rsv_title_tv).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.fotter_rsv_participants_tv).getVisibility());
    }

    @Test
    public void appointmentEntryStillListsItsCustomerOnceTheFooterNamedThem() throws Exception {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        v.put(app.getString(R.string.tc_hist_title), "Haircut");
        v.put(app.getString(R.string.tc_hist_rsv_id), 5);
        v.put(app.getString(R.string.tc_hist_rsv_from_ts), System.currentTimeMillis() - 3600000);
        v.put(app.getString(R.string.tc_hist_rsv_participants_text), "1");
        HistoryRepository.insert(v, app, db);
        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class).setup().get();
        String name = ((TextView) row(log, "Haircut").findViewById(R.id.rsv_participants_tv)).getText().toString();

        press(row(log, "Haircut"), 10);
        assertEquals(name, ((TextView) log.findViewById(R.id.fotter_rsv_participants_tv)).getText().toString());
        ((EditText) log.findViewById(R.id.search_etv)).setText("hair");
        assertEquals(name, ((TextView) row(log, "Haircut").findViewById(R.id.rsv_participants_tv)).getText().toString());
    }
}
