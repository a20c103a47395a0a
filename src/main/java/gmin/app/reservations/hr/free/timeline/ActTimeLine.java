/*
 * Shows one customer's timeline entries as tappable text rows and keeps one editor panel on the
 * same screen for a new or a stored entry. Tapping a row or the add button fills editId and
 * editTime through openEditor, and the date button changes editTime. Saving or a confirmed delete
 * writes through TimelineDao, sets RESULT_OK for the caller and reloads the list. customerId comes
 * from the starting intent and ties both the query and every saved entry to that customer.
 */
package gmin.app.reservations.hr.free.timeline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

import app.backup.ConfirmDeleteDialog;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.backup.TimelineDao;
import app.backup.UserStore;

/**
 * The timeline of one customer (extra "pi", the customer id): the entries oldest first, each with
 * its time, title and note; add, edit and delete.
 */
public class ActTimeLine extends Activity {
    /**
     * Lets the anonymous listeners reach the activity, where this would mean the listener itself.
     */
    private Activity act = this;
    ReservationDbHelper dbHelper = null;
    /**
     * Read from the "pi" extra in onCreate; -1 means no customer, and the screen then closes.
     */
    long customerId = -1;

    // the entry in the editor, -1 for a new one
    long editId = -1;
    /**
     * Replaced on each openEditor call; the date and time dialogs change it in place, and
     * saveEntry stores its milliseconds.
     */
    Calendar editTime = Calendar.getInstance();

    /**
     * Rebuilds the list from scratch for the current customer; called on start and after each save
     * or delete.
     */
    void loadEntries() {
        LinearLayout entriesLL = findViewById(R.id.timeline_ll);
        entriesLL.removeAllViews();
        // Six dp of padding on every side; for example, at density 3.0 this is 18 pixels.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        Calendar cal = Calendar.getInstance();
        for (final RowEntry entry : TimelineDao.queryEntries(act, dbHelper, customerId, 0, 0, null)) {
            final ContentValues values = entry.getValues();
            cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_tmln_ts)));
            String text = TimeFormat.formatDateTime(act, cal) + "\n" + values.getAsString(getString(R.string.tc_tmln_title));
            String note = values.getAsString(getString(R.string.tc_tmln_note));
            // An empty or missing note adds no line.
            if (note != null && !note.isEmpty()) text += "\n" + note;

            TextView tv = new TextView(act);
            tv.setPadding(pad, pad, pad, pad);
            tv.setText(text);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's stored values fill the editor, so no reload is needed to edit it.
                    openEditor(entry.getRowId(), values);
                }
            });
            entriesLL.addView(tv);
        }
        // The empty hint shows only when the customer has no entries.
        findViewById(R.id.empty_tv).setVisibility(entriesLL.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Opens the editor on a stored entry, or on a new one (values null) stamped now. */
    void openEditor(long entryId, ContentValues values) {
        editId = entryId;
        // A new entry keeps the current time, seconds included; for a stored entry, its stored
        // time replaces it below.
        editTime = Calendar.getInstance();
        String title = "", note = "";
        if (values != null) {
            editTime.setTimeInMillis(values.getAsLong(getString(R.string.tc_tmln_ts)));
            title = values.getAsString(getString(R.string.tc_tmln_title));
            note = values.getAsString(getString(R.string.tc_tmln_note));
        }
        ((EditText) findViewById(R.id.tl_title_et)).setText(title);
        ((EditText) findViewById(R.id.tl_note_et)).setText(note);
        ((Button) findViewById(R.id.tl_date_btn)).setText(TimeFormat.formatDateTime(act, editTime));
        // Only a stored entry can be deleted, so the button is hidden for a new one.
        findViewById(R.id.delete_btn).setVisibility(entryId == -1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.tl_edit_ll).setVisibility(View.VISIBLE);
    }

    /**
     * Called only after a save or a delete; cancel just hides the panel because nothing changed.
     */
    private void closeEditor() {
        findViewById(R.id.tl_edit_ll).setVisibility(View.GONE);
        loadEntries();
    }

    void saveEntry() {
        ContentValues values = new ContentValues();
        // Every entry is stored under the customer this screen was opened for.
        values.put(getString(R.string.tc_tmln_parent_id), customerId);
        values.put(getString(R.string.tc_tmln_ts), editTime.getTimeInMillis());
        values.put(getString(R.string.tc_tmln_title), ((EditText) findViewById(R.id.tl_title_et)).getText().toString());
        values.put(getString(R.string.tc_tmln_note), ((EditText) findViewById(R.id.tl_note_et)).getText().toString());
        // editId -1 adds a new row, and any other id overwrites that entry.
        if (editId == -1) TimelineDao.insert(values, act, dbHelper);
        else TimelineDao.updateById(editId, values, act, dbHelper);
        // RESULT_OK tells the caller the timeline changed; it stays set even if a later edit is
        // cancelled.
        setResult(RESULT_OK);
        closeEditor();
    }

    private void pickTime() {
        new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The hour and minute already in editTime stay until the time dialog sets them,
                // and the button shows the new date at once even if that dialog is dismissed.
                editTime.set(year, month, day);
                new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        editTime.set(Calendar.HOUR_OF_DAY, hour);
                        editTime.set(Calendar.MINUTE, minute);
                        ((Button) findViewById(R.id.tl_date_btn)).setText(TimeFormat.formatDateTime(act, editTime));
                    }
                }, editTime.get(Calendar.HOUR_OF_DAY), editTime.get(Calendar.MINUTE), true).show();
                ((Button) findViewById(R.id.tl_date_btn)).setText(TimeFormat.formatDateTime(act, editTime));
            }
        }, editTime.get(Calendar.YEAR), editTime.get(Calendar.MONTH), editTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the id of the pressed dialog button; only the ok button deletes, and it
            // deletes the entry the editor was opened on.
            if (msg.arg1 == R.id.ok_btn) {
                TimelineDao.deleteById(editId, act, dbHelper);
                setResult(RESULT_OK);
                closeEditor();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline);

        // A missing extra gives -1.
        customerId = getIntent().getLongExtra("pi", -1);
        // without a customer there is no timeline to show
        if (customerId == -1) {
            // Finishing here skips creating the helper, so onDestroy has to check it for null.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The helper is opened only when a customer is given, and it serves the header name and
        // all list and edit calls.
        dbHelper = new ReservationDbHelper(getApplicationContext());
        ((TextView) findViewById(R.id.hdr_label)).setText(UserStore.getDisplayName(act, dbHelper, customerId, 2));

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(-1, null);
            }
        });
        findViewById(R.id.tl_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tl_edit_ll).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDelete(v, getString(R.string.sc2_delete_q),
                        ((EditText) findViewById(R.id.tl_title_et)).getText().toString(), deleteCallback, false);
            }
        });

        // First load of the customer's entries, after all buttons are wired.
        loadEntries();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
