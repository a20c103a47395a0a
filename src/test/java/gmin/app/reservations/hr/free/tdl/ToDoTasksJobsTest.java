package gmin.app.reservations.hr.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.DatabaseSetup;
import app.backup.HistoryRepository;
import app.backup.ReminderDao;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TodoTaskDao;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr.free.CsAppMl21Activity;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.history.ActHistoryLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ToDoTasksJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReservationDbHelper db;

    @Before
    public void setUp() {
        new DatabaseSetup(app).createDatabase("");
        // A fresh helper opened after the database is created; the tests read tasks, history and
        // reminders through it.
        db = new ReservationDbHelper(app);
        // only the tasks made here
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_todotask), null, null);
    }

    /**
     * Opens the add dialog, types the title and confirms it with the ok button.
     */
    private static void add(ToDoTasksActivity t, String title) {
        t.findViewById(R.id.add_btn).performClick();
        ((EditText) t.findViewById(R.id.task_title_et)).setText(title);
        t.findViewById(R.id.ok_btn).performClick();
    }

    /** The list row (done box, text) of the task with this title. */
    private static LinearLayout row(ToDoTasksActivity t, String title) {
        LinearLayout rows = t.findViewById(R.id.tasks_ll);
        for (int k = 0; k < rows.getChildCount(); k++)
            if (((TextView) ((LinearLayout) rows.getChildAt(k)).getChildAt(1)).getText().toString().contains(title))
                return (LinearLayout) rows.getChildAt(k);
        return null;
    }

    /**
     * Keeps only the reminders from ReminderDao.listDueReminders whose type column is 3.
     */
    private ArrayList<RowEntry> taskReminders() {
        ArrayList<RowEntry> found = new ArrayList<RowEntry>();
        for (RowEntry r : ReminderDao.listDueReminders(app, db, 1))
            if (r.getValues().getAsInteger(app.getString(R.string.tc_rmd_type)) == 3) found.add(r);
        return found;
    }

    @Test
    public void twoTasksOneMarkedDoneGoesToTheHistory() {
        // The calendar's top spare hour button opens a popup whose tasks entry starts the task
        // screen for a result. That captured intent builds the screen under test, and idling
        // between steps lets the popup and the start run.
        CsAppMl21Activity cal = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        cal.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.app_opt_tasks).performClick();
        ShadowLooper.idleMainLooper();
        ToDoTasksActivity t = Robolectric.buildActivity(ToDoTasksActivity.class,
                shadowOf(cal).getNextStartedActivityForResult().intent).setup().get();

        add(t, "Order shampoo");
        add(t, "Call supplier");
        // Clicking a row's text reopens the task in the dialog, where the title is changed and
        // saved.
        row(t, "Call supplier").getChildAt(1).performClick();
        ((EditText) t.findViewById(R.id.task_title_et)).setText("Call the supplier");
        t.findViewById(R.id.ok_btn).performClick();
        ((CheckBox) row(t, "Order shampoo").getChildAt(0)).performClick();

        ArrayList<RowEntry> tasks = TodoTaskDao.getAllTasks(t, db);
        assertEquals(2, tasks.size());
        // The done flag must be 1 for the ticked task and 0 for the renamed one.
        for (RowEntry task : tasks)
            assertEquals(task.getValues().getAsString(app.getString(R.string.tc_todotask_title)).equals("Order shampoo") ? 1 : 0,
                    (int) task.getValues().getAsInteger(app.getString(R.string.tc_todotask_done)));
        // The row text spans several lines with the title on the second. For "…\nCall the
        // supplier" the split yields the new title at index 1.
        assertEquals("Call the supplier", ((TextView) row(t, "supplier").getChildAt(1)).getText().toString().split("\n")[1]);

        // Only the ticked task reaches the history, under its own title.
        ArrayList<RowEntry> history = HistoryRepository.getEntriesForPeriod(app, db, 5, 0);
        assertEquals(1, history.size());
        assertEquals("Order shampoo", history.get(0).getValues().getAsString(app.getString(R.string.tc_hist_title)));

        // The history and report buttons must each start their screen, checked by class name of
        // the next started activity.
        t.findViewById(R.id.history_btn).performClick();
        assertEquals(ActHistoryLog.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        t.findViewById(R.id.report_btn).performClick();
        assertEquals(ActHtmlViewerCL.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderIsType3UntilTheTaskIsDoneOrDeleted() {
        ToDoTasksActivity t = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // The due date is tomorrow, set through the date dialog and then the time dialog at 10:00.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 1);
        t.findViewById(R.id.add_btn).performClick();
        ((EditText) t.findViewById(R.id.task_title_et)).setText("Sharpen scissors");
        t.findViewById(R.id.due_btn).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the date dialog's positive button lets the screen show the time dialog that
        // the next line reads.
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        t.findViewById(R.id.reminder_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The popup's one-hour option sets a reminder one hour before the due time.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rmd_1h).performClick();
        ShadowLooper.idleMainLooper();
        t.findViewById(R.id.ok_btn).performClick();

        // The only task in the table is this one, as setUp emptied it.
        long id = TodoTaskDao.getAllTasks(t, db).get(0).getRowId();
        // The expected reminder time is 10:00 minus one hour, 9:00 on the due day, with seconds
        // and milliseconds cleared to match a whole-minute timestamp.
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        ArrayList<RowEntry> reminders = taskReminders();
        assertEquals(1, reminders.size());
        // The reminder's parent id must be the task's row id.
        assertEquals(id, (long) reminders.get(0).getValues().getAsLong(app.getString(R.string.tc_rmd_parent_id)));
        assertEquals("an hour before the due time", due.getTimeInMillis(),
                (long) reminders.get(0).getValues().getAsLong(app.getString(R.string.tc_rmd_ts)));

        CheckBox done = (CheckBox) row(t, "Sharpen scissors").getChildAt(0);
        // Ticking done removes the task's reminder, and unticking it brings exactly one back.
        done.performClick();
        assertEquals("done: no reminder", 0, taskReminders().size());
        ((CheckBox) row(t, "Sharpen scissors").getChildAt(0)).performClick();
        assertEquals("open again: reminded again", 1, taskReminders().size());

        // The task is reopened and deleted through the delete button and the popup's ok button,
        // which removes both the task and its reminder.
        row(t, "Sharpen scissors").getChildAt(1).performClick();
        t.findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, TodoTaskDao.getAllTasks(t, db).size());
        assertEquals("deleted: no reminder", 0, taskReminders().size());
    }
}
