/*
 * Finds appointments in the stored date range and shows them twice: once as tappable rows and once
 * as a list of check boxes for deleting. onCreate gets the search kind from readSearchType, which
 * subclasses override, and fills the header and either the group spinner or the input's name
 * suggestions. It then wires the date buttons, typed text and spinner so that each change reruns
 * search(). search() picks the query by kind, merges customer searches from one query per matching
 * customer sorted by start, and hands the result to showResults, which rebuilds both lists from
 * scratch. The shared state is searchType, customerId, the loaded customers or groups, and
 * dbHelper, which onDestroy closes.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.backup.AppointmentDao;
import app.backup.ConfirmDeleteDialog;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.SearchOptionsDialog;
import app.backup.SearchType;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.backup.UserStore;
import app.report.html.HtmlReportBuilder;
import app.search.SearchResult;

/**
 * Appointments of one customer (extra "cid", from the customer list) within the date range that
 * ListRowHelper stores. SearchRsv_v2 and SearchResourceRsv_v2 run this screen by customer name, by
 * text and by group. A tapped result returns its day as "y", "m", "d" and its start as "to_time";
 * ticked results are deleted after a confirm, and the options save the matching HTML report.
 */
public class SearchReservationActivity extends Activity {
    /** The kinds of HtmlReportBuilder.exportSearchReport; "md" = TEXT_SEARCH_MODE starts the text search. */
    public static final int SEARCH_BY_CUSTOMER = 1;
    public static final int SEARCH_BY_TEXT = 2;
    /**
     * Both names hold 2, so a caller passing either one selects the same report kind.
     */
    public static final int TEXT_SEARCH_MODE = SEARCH_BY_TEXT;

    /**
     * Lets the anonymous listeners below pass the activity without writing the outer-class this.
     */
    protected Activity act = this;
    /**
     * Created in onCreate; every query and report below uses it.
     */
    ReservationDbHelper dbHelper = null;
    /**
     * Only a default, since onCreate replaces it with readSearchType().
     */
    SearchType searchType = SearchType.BY_USER;
    /**
     * -1 means no fixed customer, so customers are matched by the typed text and the input stays
     * visible.
     */
    long customerId = -1;
    /**
     * Loaded only in the by-name case; it stays null otherwise, and matchingCustomers then finds
     * nobody.
     */
    ArrayList<RowEntry> customers = null;
    /**
     * Filled only for group searches, in the same order as the spinner's items, so a spinner
     * position indexes it directly.
     */
    ArrayList<RowEntry> groups = null;

    /** The kind of search this screen runs; the subclasses read theirs from the Intent. */
    protected SearchType readSearchType() {
        return SearchType.BY_USER;
    }

    /**
     * Read again on every call, so search and saveReport use the text as it is at that moment.
     */
    private String inputText() {
        return ((TextView) findViewById(R.id.search_input)).getText().toString();
    }

    private long selectedGroupId() {
        int pos = ((Spinner) findViewById(R.id.group_spinner)).getSelectedItemPosition();
        // Gives -1 when no groups are loaded or the spinner has no selection (position -1). With 3
        // groups at position 2, it returns groups.get(2).getRowId().
        if (groups == null || pos < 0 || pos >= groups.size()) return -1;
        return groups.get(pos).getRowId();
    }

    /**
     * Uses the same "surname name" form as the suggestion list, so picking a suggestion matches
     * its own customer.
     */
    private String customerName(RowEntry user) {
        return user.getValues().getAsString(getString(R.string.tc_user_surname)) + " "
                + user.getValues().getAsString(getString(R.string.tc_user_name));
    }

    /** The given customer, or else every customer whose "surname name" holds the typed text. */
    private ArrayList<Long> matchingCustomers(String text) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // A customer fixed by "cid" wins, and the typed text is ignored.
        if (customerId != -1) {
            ids.add(customerId);
            return ids;
        }
        // The match is a case-insensitive substring: "kow" matches "Kowalski Anna". Blank text
        // returns no ids, so nothing is listed rather than every customer.
        String part = text.trim().toLowerCase();
        if (part.isEmpty() || customers == null) return ids;
        for (RowEntry user : customers)
            if (customerName(user).toLowerCase().contains(part)) ids.add(user.getRowId());
        return ids;
    }

    void search() {
        // The range is read from the store on each search, so a date picked in pickDate applies
        // straight away.
        long from = ListRowHelper.loadStoredTime(act, true);
        long to = ListRowHelper.loadStoredTime(act, false);
        String text = inputText();
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        if (searchType == SearchType.BY_TEXT) {
            // % and _ are matched as typed, escaped as the search report escapes them
            if (!text.trim().isEmpty())
                results = AppointmentDao.searchAppointments(act, dbHelper, SearchType.BY_TEXT,
                        text.replace("%", "\\%").replace("_", "\\_"), -1, from, to);
        } else if (searchType == SearchType.BY_GROUP) {
            // A missing group selection passes -1 as the id.
            results = AppointmentDao.searchAppointments(act, dbHelper, SearchType.BY_GROUP, "", selectedGroupId(), from, to);
        } else {
            // Runs one query per matching customer, so the pieces must be merged and sorted. For
            // example, A gives 10:00 and 14:00 and B gives 12:00, and the sort puts them at 10:00,
            // 12:00, 14:00.
            for (long id : matchingCustomers(text))
                results.addAll(AppointmentDao.searchAppointments(act, dbHelper, SearchType.BY_USER, "", id, from, to));
            Collections.sort(results, new Comparator<SearchResult>() {
                @Override
                public int compare(SearchResult a, SearchResult b) {
                    // Long.compare avoids the int wraparound that subtracting two millisecond
                    // values could cause.
                    return Long.compare(a.getStartMillis(), b.getStartMillis());
                }
            });
        }
        // The raw text is passed on for highlighting, not the escaped form used in the query.
        showResults(results, text);
    }

    private void showResults(ArrayList<SearchResult> results, String text) {
        LinearLayout rowsLL = findViewById(R.id.results_ll);
        LinearLayout cbRowsLL = findViewById(R.id.cb_rows_ll);
        // Both lists are cleared first so that a rerun does not add to the old rows.
        rowsLL.removeAllViews();
        cbRowsLL.removeAllViews();
        // Titles and notes are marked only in text searches, and only while the preference is on
        // (it defaults to true).
        boolean markText = searchType == SearchType.BY_TEXT && getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.appShPref_highlightText), true);
        // The customer name is marked only when customers were matched by typed name.
        boolean markName = searchType == SearchType.BY_USER && customerId == -1;
        // 6 dp in pixels: at density 2.0 this gives 12 px padding and a 24 px icon strip.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);

        for (final SearchResult result : results) {
            ContentValues values = AppointmentDao.getAppointmentValues(result.getAppointmentId(), act, dbHelper);
            // An appointment whose values cannot be loaded gets neither a row nor a check box, so
            // empty_tv counts only rows that are shown.
            if (values == null) continue;
            final Calendar start = Calendar.getInstance();
            start.setTimeInMillis(result.getStartMillis());
            // The start comes from the result, and the end clock comes from the stored end hour
            // and minute.
            String when = TimeFormat.formatDateTime(act, start) + " - " + TimeFormat.formatClock(act,
                    values.getAsInteger(getString(R.string.tc_rsv_end_hour)), values.getAsInteger(getString(R.string.tc_rsv_end_minute)));
            String name = UserStore.getDisplayName(act, dbHelper, values.getAsLong(getString(R.string.tc_rsv_user_id)), 2);
            String title = values.getAsString(getString(R.string.tc_rsv_title));
            String note = values.getAsString(getString(R.string.tc_rsv_note));

            SpannableStringBuilder label = new SpannableStringBuilder(when);
            // 60 is the length limit passed to highlightSearchTerm for the name, title and note
            // alike.
            label.append("\n").append(ListRowHelper.highlightSearchTerm(act, name, text, 60, markName));
            // A blank title or note adds no line.
            if (title != null && !title.trim().isEmpty())
                label.append("\n").append(ListRowHelper.highlightSearchTerm(act, title, text, 60, markText));
            if (note != null && !note.trim().isEmpty())
                label.append("\n").append(ListRowHelper.highlightSearchTerm(act, note, text, 60, markText));

            LinearLayout row = new LinearLayout(act);
            row.setPadding(pad, pad, pad, pad);
            View icon = new View(act);
            icon.setBackgroundResource(result.getIconResId());
            // The icon is a strip twice the padding wide and as tall as the row.
            row.addView(icon, new LinearLayout.LayoutParams(pad * 2, LinearLayout.LayoutParams.MATCH_PARENT));
            TextView tv = new TextView(act);
            tv.setPadding(pad, 0, 0, 0);
            tv.setText(label);
            row.addView(tv);
            // start is a new final Calendar for each row, so each row opens its own day.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDay(start);
                }
            });
            rowsLL.addView(row);

            LinearLayout cbRow = new LinearLayout(act);
            // Each check box carries its appointment id, which the delete step relies on; its
            // label repeats only the time and name.
            CheckRow cb = new CheckRow(act, result.getAppointmentId());
            cb.setText(when + "\n" + name);
            cbRow.addView(cb);
            cbRowsLL.addView(cbRow);
        }
        // The empty message appears when no row was added, including when every result was
        // skipped.
        findViewById(R.id.empty_tv).setVisibility(rowsLL.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the day back to the calendar that asked for it; started without a caller (from the
     * customer list), it opens the calendar on that day.
     */
    void openDay(Calendar start) {
        // The month is Calendar's zero-based month.
        Intent data = new Intent();
        data.putExtra("y", start.get(Calendar.YEAR));
        data.putExtra("m", start.get(Calendar.MONTH));
        data.putExtra("d", start.get(Calendar.DAY_OF_MONTH));
        // Zero-padded HH:MM in Locale.US so the digits are ASCII; 9:05 becomes "09:05".
        data.putExtra("to_time", String.format(Locale.US, "%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        // There is no calling activity when the screen was started with startActivity rather than
        // for a result.
        if (getCallingActivity() == null) {
            data.setClass(act, CsAppMl21Activity.class);
            // CLEAR_TOP brings an existing calendar instance forward and closes the screens above
            // it.
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(data);
        } else {
            setResult(RESULT_OK, data);
        }
        // Both paths close this screen.
        finish();
    }

    private void showRange() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ListRowHelper.loadStoredTime(act, true));
        ((Button) findViewById(R.id.from_date_btn)).setText(TimeFormat.formatDayMonthYear(act, c));
        c.setTimeInMillis(ListRowHelper.loadStoredTime(act, false));
        ((Button) findViewById(R.id.to_date_btn)).setText(TimeFormat.formatDayMonthYear(act, c));
    }

    /**
     * true edits the stored start of the range, false the end.
     */
    private void pickDate(final boolean start) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ListRowHelper.loadStoredTime(act, start));
        new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // set changes only the date fields, so the stored time of day is kept.
                c.set(year, month, day);
                // The store is written before showRange and search because both read the range
                // from it.
                ListRowHelper.saveStoredTime(act, start, c.getTimeInMillis());
                showRange();
                search();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Switches between the results and the ticked rows with the delete button. */
    private void toggleSelection() {
        ListRowHelper.toggleSelectionBar(act);
        // Visibility is read after the toggle, so the results list is shown exactly when the
        // check-box list is hidden.
        boolean selecting = findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE;
        findViewById(R.id.results_ll).setVisibility(selecting ? View.GONE : View.VISIBLE);
    }

    /** Writes the report of this search under the backup folder and opens it in the viewer. */
    private void saveReport() {
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.setTimeInMillis(ListRowHelper.loadStoredTime(act, true));
        to.setTimeInMillis(ListRowHelper.loadStoredTime(act, false));
        String folder = DatabaseSetup.getConfigValue(act, getString(R.string.app_cfg_param_bcp_path));
        // Each %t pattern takes the next Calendar, giving four-digit year, two-digit month and
        // two-digit day: the start day's digits, a dash, the end day's digits, then ".html".
        String fileName = String.format(Locale.US, "%tY%tm%td-%tY%tm%td.html", from, from, from, to, to, to);
        if (searchType == SearchType.BY_GROUP) {
            HtmlReportBuilder.exportGroupReport(act, dbHelper, selectedGroupId(), from, to, folder, "Grp_" + fileName);
        } else if (searchType == SearchType.BY_TEXT) {
            HtmlReportBuilder.exportSearchReport(act, dbHelper, -1, from, to, folder, "Srch_" + fileName,
                    inputText(), SEARCH_BY_TEXT);
        } else {
            ArrayList<Long> ids = matchingCustomers(inputText());
            // A customer report needs exactly one customer. Zero or several matches show the toast
            // and write nothing. A fixed "cid" always gives one.
            if (ids.size() != 1) {
                Toast.makeText(act, R.string.sc2_pick_one_customer, Toast.LENGTH_LONG).show();
                return;
            }
            HtmlReportBuilder.exportSearchReport(act, dbHelper, ids.get(0), from, to, folder, "Cu_" + fileName,
                    "", SEARCH_BY_CUSTOMER);
        }
    }

    final Handler.Callback optionsCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The delete item toggles selection and the save item writes the report; any other
            // item id reruns the search.
            if (msg.arg1 == R.id.srch_opt_del) toggleSelection();
            else if (msg.arg1 == R.id.srch_opt_save) saveReport();
            else search();
            return true;
        }
    };

    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only OK acts; any other button leaves the ticks as they are.
            if (msg.arg1 == R.id.ok_btn) {
                // Called with the helper and false, after the confirm, to remove the ticked
                // appointments. The delete button calls it with null and true only to count them.
                ListRowHelper.countCheckedRows(act, dbHelper, false);
                ((CheckBox) findViewById(R.id.all_cb)).setChecked(false);
                // Leaves selection mode, then reruns the search so the removed rows disappear.
                toggleSelection();
                search();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(act);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_reservations);

        // Uses the application context so the helper does not hold this activity.
        dbHelper = new ReservationDbHelper(getApplicationContext());
        // Read before the branches below, which depend on whether a customer is fixed.
        customerId = getIntent().getLongExtra("cid", -1);
        searchType = readSearchType();

        TextView header = findViewById(R.id.hdr_label);
        AutoCompleteTextView input = findViewById(R.id.search_input);
        if (searchType == SearchType.BY_GROUP) {
            header.setText(R.string.sc2_search_by_group);
            input.setVisibility(View.GONE);
            groups = ServantDao.getServantList(act, dbHelper);
            ArrayList<String> names = new ArrayList<String>();
            for (RowEntry group : groups)
                names.add(group.getValues().getAsString(getString(R.string.tc_servant_surname)) + " "
                        + group.getValues().getAsString(getString(R.string.tc_servant_name)));
            Spinner spinner = findViewById(R.id.group_spinner);
            spinner.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_spinner_dropdown_item, names));
            spinner.setVisibility(View.VISIBLE);
            // Android also calls this for the spinner's first selection once it is laid out, so
            // the list is filled for the first group.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    search();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        } else if (searchType == SearchType.BY_TEXT) {
            header.setText(R.string.sc2_search_by_text);
            input.setHint(R.string.sc2_hint_text);
        } else if (customerId != -1) {
            header.setText(UserStore.getDisplayName(act, dbHelper, customerId, 2));
            input.setVisibility(View.GONE);
        } else {
            header.setText(R.string.sc2_search_by_name);
            input.setHint(R.string.sc2_hint_name);
            // Loaded once and used both for the suggestions and by matchingCustomers.
            customers = UserStore.loadAllUsers(0, act, dbHelper);
            ArrayList<String> names = new ArrayList<String>();
            if (customers != null)
                for (RowEntry user : customers) names.add(customerName(user));
            input.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_dropdown_item_1line, names));
        }
        // Every edit reruns the search, so results follow the typing.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });

        ListRowHelper.setupSelectAll(act);
        findViewById(R.id.from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        findViewById(R.id.to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
                from.setTimeInMillis(ListRowHelper.loadStoredTime(act, true));
                to.setTimeInMillis(ListRowHelper.loadStoredTime(act, false));
                new SearchOptionsDialog().show(act, optionsCallback, from, to, searchType == SearchType.BY_TEXT);
            }
        });
        findViewById(R.id.delBtn_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With null and true this only counts the ticked rows; zero means there is nothing
                // to confirm.
                int count = ListRowHelper.countCheckedRows(act, null, true);
                if (count == 0) return;
                // Puts the count in the question, such as "(3)".
                ConfirmDeleteDialog.showConfirmDelete(v, getString(R.string.sc2_delete_q) + " (" + count + ")", "",
                        deleteCallback, false);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fills the range labels and the first results once everything is wired.
        showRange();
        search();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only then closes the screen.
        if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) toggleSelection();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
