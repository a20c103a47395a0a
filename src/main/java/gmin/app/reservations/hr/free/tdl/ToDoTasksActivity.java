package gmin.app.reservations.hr.free.tdl;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.history.ActHistoryLog;

import java.util.Calendar;

import app.backup.AppointmentDao;
import app.backup.ConfirmDeleteDialog;
import app.backup.HistoryRepository;
import app.backup.ReminderHelper;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.backup.TodoTaskDao;
import app.reminder.ReminderScheduler;
import app.report.html.HtmlReportBuilder;

/**
 * The to-do tasks: the list in due order, add and edit (title, description, progress, due time and
 * reminder), mark done, delete, and the report of the open tasks. A task marked done is copied to
 * the history (ActHistoryLog). Every change rebuilds the reminders, where the tasks come in as
 * type 3.
 */
public class ToDoTasksActivity extends Activity {
    /**
     * Lets the anonymous listeners below reach the activity, where this would mean the listener
     * itself.
     */
    private Activity act = this;
    /**
     * Opened in onCreate before the first loadTasks and shared by every DAO call here; closed in
     * onDestroy.
     */
    ReservationDbHelper dbHelper = null;

    // the task in the editor, -1 for a new one
    long editId = -1;
    /**
     * Replaced by a fresh Calendar on each openEditor call; the pickers change it in place, and
     * saveTask stores its milliseconds as the due time.
     */
    Calendar editDue = Calendar.getInstance();
    /**
     * Reminder mode of the task in the editor: taken from the stored task, from the reminder
     * popup, or -1 for a new task.
     */
    int editReminder = -1;

    /** Names the task filter in the report header: 1 = tasks of appointments, 2 = notes, else all. */
    public static String describeFilter(int filterId, int sort, int srcFilterId, Activity activity) {
        // For example, filterId 2 gives the notes label, while 0 or 7 fall through to the
        // open-tasks label.
        if (filterId == 1) return activity.getString(R.string.sc2_tasks_of_appointments);
        if (filterId == 2) return activity.getString(R.string.sc2_notes);
        return activity.getString(R.string.sc2_open_tasks);
    }

    /** Start of the reservation in epoch ms, or -1 when there is no such reservation. */
    public static long reservationTime(long rsvId, Activity activity, ReservationDbHelper db) {
        // A null result means no appointment has that id, which callers see as -1.
        ContentValues values = AppointmentDao.getAppointmentValues(rsvId, activity, db);
        if (values == null) return -1;
        Calendar cal = Calendar.getInstance();
        // The stored fields go straight into Calendar.set, so the month is read as Calendar's
        // zero-based month; the seconds are given as 0 because the instance starts at the current
        // time.
        cal.set(values.getAsInteger(activity.getString(R.string.tc_rsv_year)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_month)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_day)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_minute)), 0);
        // Calendar.set leaves the current milliseconds in place, so without this line the same
        // reservation would give a different value on each call.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void rescheduleReminders() {
        // Rebuilds all reminders from the database rather than only the changed task, so the same
        // call serves insert, update, done and delete.
        new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
    }

    void loadTasks() {
        LinearLayout tasksLL = findViewById(R.id.tasks_ll);
        tasksLL.removeAllViews();
        // Six dp of vertical padding per row; for example, at density 2.0 this is 12 pixels.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        // One Calendar is reused to format each task's due time.
        Calendar due = Calendar.getInstance();
        for (final RowEntry task : TodoTaskDao.getAllTasks(act, dbHelper)) {
            final ContentValues values = task.getValues();
            long dueTs = values.getAsLong(getString(R.string.tc_todotask_due_ts));
            due.setTimeInMillis(dueTs);
            // A due time of 0 or less means no due date, so the text starts straight with the
            // title.
            String text = dueTs > 0 ? TimeFormat.formatDateTime(act, due) + "\n" : "";
            text += values.getAsString(getString(R.string.tc_todotask_title));
            String desc = values.getAsString(getString(R.string.tc_todotask_desc));
            if (desc != null && !desc.isEmpty()) text += "\n" + desc;

            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, pad, 0, pad);
            CheckBox doneBox = new CheckBox(act);
            // The box is checked before the listener is attached, so showing the stored state does
            // not call markDone.
            doneBox.setChecked(values.getAsInteger(getString(R.string.tc_todotask_done)) == 1);
            doneBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    // Each toggle writes at once and rebuilds the list, which replaces this
                    // checkbox.
                    markDone(task.getRowId(), checked);
                }
            });
            TextView tv = new TextView(act);
            tv.setText(text);
            // Done tasks are drawn struck through.
            if (doneBox.isChecked()) tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own stored values fill the editor, so no reload is needed to edit
                    // it.
                    openEditor(task.getRowId(), values);
                }
            });
            row.addView(doneBox);
            // Zero width with weight 1 lets the text take the width left beside the checkbox and
            // wrap inside it.
            row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tasksLL.addView(row);
        }
        // The empty hint shows only when no task produced a row.
        findViewById(R.id.empty_tv).setVisibility(tasksLL.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Done stamps the time (so the task's reminder ends) and copies the task to the history. */
    void markDone(long taskId, boolean done) {
        // One time value serves as both the done stamp and the history entry's completion time.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_todotask_done), done ? 1 : 0);
        // Unchecking writes -1 and removes no history entry; checking the task again adds a second
        // history entry.
        values.put(getString(R.string.tc_todotask_done_ts), done ? now : -1);
        TodoTaskDao.updateTask(taskId, values, act, dbHelper);

        // The task is read back after the update, so the history gets the title, description,
        // progress and due time as stored; if no task is found, no history entry is written.
        ContentValues task = TodoTaskDao.loadTaskValues(taskId, act, dbHelper);
        if (done && task != null) {
            ContentValues entry = new ContentValues();
            entry.put(getString(R.string.tc_hist_complete_ts), now);
            entry.put(getString(R.string.tc_hist_td_due_ts), task.getAsLong(getString(R.string.tc_todotask_due_ts)));
            entry.put(getString(R.string.tc_hist_title), task.getAsString(getString(R.string.tc_todotask_title)));
            entry.put(getString(R.string.tc_hist_desc), task.getAsString(getString(R.string.tc_todotask_desc)));
            entry.put(getString(R.string.tc_hist_progress), task.getAsString(getString(R.string.tc_todotask_progress)));
            HistoryRepository.insert(entry, act, dbHelper);
        }
        // Reminders are rebuilt from the new done state, then the list is redrawn with the new
        // strike-through.
        rescheduleReminders();
        loadTasks();
    }

    /** Opens the editor on a stored task, or on a new one (values null) due at the next full hour. */
    void openEditor(long taskId, ContentValues values) {
        // The editor state is reset on every open, so nothing from the previously edited task
        // carries over.
        editId = taskId;
        editDue = Calendar.getInstance();
        editReminder = -1;
        String title = "", desc = "", progress = "";
        if (values != null) {
            title = values.getAsString(getString(R.string.tc_todotask_title));
            desc = values.getAsString(getString(R.string.tc_todotask_desc));
            progress = values.getAsString(getString(R.string.tc_todotask_progress));
            long dueTs = values.getAsLong(getString(R.string.tc_todotask_due_ts));
            // A stored due time of 0 or less keeps the current time as the starting value.
            if (dueTs > 0) editDue.setTimeInMillis(dueTs);
            editReminder = values.getAsInteger(getString(R.string.tc_todotask_reminder_mode));
        } else {
            // For a new task opened at 14:37 this gives 15:37, then 15:00 on the next line, and
            // the seconds and milliseconds are cleared below.
            editDue.add(Calendar.HOUR_OF_DAY, 1);
            editDue.set(Calendar.MINUTE, 0);
        }
        editDue.set(Calendar.SECOND, 0);
        editDue.set(Calendar.MILLISECOND, 0);
        ((EditText) findViewById(R.id.task_title_et)).setText(title);
        ((EditText) findViewById(R.id.task_desc_et)).setText(desc);
        ((EditText) findViewById(R.id.task_progress_et)).setText(progress);
        // A new task has no row to delete, so the delete button is hidden.
        findViewById(R.id.delete_btn).setVisibility(taskId == -1 ? View.GONE : View.VISIBLE);
        // The button texts come from the edit state, so they are drawn before the panel is shown.
        showEditorValues();
        findViewById(R.id.task_edit_ll).setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the due and reminder buttons from editDue and editReminder; called after each change
     * to either.
     */
    private void showEditorValues() {
        ((Button) findViewById(R.id.due_btn)).setText(getString(R.string.text_Due) + ": " + TimeFormat.formatDateTime(act, editDue));
        ((Button) findViewById(R.id.reminder_btn)).setText(getString(R.string.text_Remind) + ": "
                + ReminderHelper.describeReminder(act, editReminder));
    }

    /**
     * Used after a save or a delete: hides the panel, then reschedules the reminders and reloads
     * the list.
     */
    private void closeEditor() {
        findViewById(R.id.task_edit_ll).setVisibility(View.GONE);
        rescheduleReminders();
        loadTasks();
    }

    /**
     * Gathers the text fields and the edit state; editId -1 inserts the task with a creation
     * stamp, and any other id updates that task.
     */
    void saveTask() {
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.task_title_et)).getText().toString());
        values.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.task_desc_et)).getText().toString());
        values.put(getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.task_progress_et)).getText().toString());
        values.put(getString(R.string.tc_todotask_due_ts), editDue.getTimeInMillis());
        values.put(getString(R.string.tc_todotask_reminder_mode), editReminder);
        if (editId == -1) {
            values.put(getString(R.string.tc_create_ts), System.currentTimeMillis());
            TodoTaskDao.insertTask(values, act, dbHelper);
        } else {
            TodoTaskDao.updateTask(editId, values, act, dbHelper);
        }
        closeEditor();
    }

    /**
     * Asks for the date first, then the time, with each dialog starting from the current editDue
     * value.
     */
    private void pickDueTime() {
        new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Calendar.set(year, month, day) keeps the hour and minute already in editDue
                // until the time dialog sets them.
                editDue.set(year, month, day);
                new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        editDue.set(Calendar.HOUR_OF_DAY, hour);
                        editDue.set(Calendar.MINUTE, minute);
                        showEditorValues();
                    }
                }, editDue.get(Calendar.HOUR_OF_DAY), editDue.get(Calendar.MINUTE), true).show();
                // Shows the new date at once, so it stays visible even if the time dialog is
                // dismissed without a choice.
                showEditorValues();
            }
        }, editDue.get(Calendar.YEAR), editDue.get(Calendar.MONTH), editDue.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Receives the reminder popup's choice in arg1 and keeps it for saveTask; nothing is written
     * until the task is saved.
     */
    final Handler.Callback reminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            editReminder = msg.arg1;
            showEditorValues();
            return true;
        }
    };

    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the id of the pressed dialog button; only the ok button deletes, and it
            // deletes the task the editor was opened on.
            if (msg.arg1 == R.id.ok_btn) {
                TodoTaskDao.deleteTask(editId, act, dbHelper);
                closeEditor();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the window feature are set first because requestWindowFeature has to come
        // before setContentView.
        ThemeUtils.applyTheme(act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_todo_tasks);

        dbHelper = new ReservationDbHelper(getApplicationContext());

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(-1, null);
            }
        });
        findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // every open task, whatever its due date
                HtmlReportBuilder.exportTasksReport(0, 0, 0, Long.MAX_VALUE, act, dbHelper);
            }
        });
        findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act, ActHistoryLog.class));
            }
        });
        findViewById(R.id.due_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDueTime();
            }
        });
        findViewById(R.id.reminder_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the ids of the popup's choice buttons together with reminderCallback,
                // which receives the chosen mode.
                ReminderHelper.showReminderPopup(act, v, getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
                                R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19}, reminderCallback);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTask();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; nothing was written, so the list and the reminders
                // stay as they are.
                findViewById(R.id.task_edit_ll).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDelete(v, getString(R.string.sc2_delete_q),
                        ((EditText) findViewById(R.id.task_title_et)).getText().toString(), deleteCallback, false);
            }
        });

        loadTasks();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
