/*
 * One screen serves two kinds of report. The radio group switches between the shown period, which
 * onCreate computes once into periodFrom and periodTo, and the full report, whose option boxes and
 * from/to dates are written to SharedPreferences as they change. writeReport passes either the
 * period bounds or nothing to HtmlReportBuilder and checks the returned path. For sharing, it
 * rebuilds the file's folder from the backup-path config and hands a content Uri to a send
 * chooser. dbHelper is opened in onCreate and closed in onDestroy.
 */
package gmin.app.reservations.hr.free.rpt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import gmin.app.reservations.hr.free.R;

import java.io.File;
import java.util.Calendar;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.report.html.HtmlReportBuilder;

import app.share.BackupSharer;

/**
 * Report choice of the calendar's "save to file": the shown period (extras "y", "m", "d" and "vd",
 * the number of days shown) or the full report with the sections and the range that
 * HtmlReportBuilder reads from the appShPref_htmlDlg_* preferences. The written HTML file is opened
 * in the HTML viewer or shared.
 */
public class SelRsvItems4rptDlg extends Activity {
    /**
     * A reference to the activity, for use inside anonymous listeners.
     */
    private Activity act = this;
    ReservationDbHelper dbHelper = null;
    SharedPreferences prefs = null;
    /**
     * periodFrom starts at the current time and is moved to the shown day in onCreate, where
     * periodTo is derived from it.
     */
    Calendar periodFrom = Calendar.getInstance(), periodTo = null;

    // each check box saves the report option of the same index
    final int[] optionBoxes = {R.id.inc_groups_cb, R.id.inc_srvcs_cb, R.id.inc_customers_cb, R.id.inc_payments_cb,
            R.id.rsv_dur_cb, R.id.rsv_participants_cb, R.id.rsv_title_cb, R.id.rsv_srvcs_cb, R.id.rsv_desc_cb};
    final int[] optionPrefs = {R.string.appShPref_htmlDlg_inc_groups, R.string.appShPref_htmlDlg_inc_srvcs,
            R.string.appShPref_htmlDlg_inc_customers, R.string.appShPref_htmlDlg_inc_payments,
            R.string.appShPref_htmlRsv_dur, R.string.appShPref_htmlRsv_participants, R.string.appShPref_htmlRsv_title,
            R.string.appShPref_htmlRsv_srvcs, R.string.appShPref_htmlRsv_desc};

    /**
     * A stored 0 means unset: the start then shows today, and the end shows the no-end label.
     */
    private void showRange() {
        Calendar c = Calendar.getInstance();
        long from = prefs.getLong(getString(R.string.appShPref_htmlDlg_from), 0);
        if (from > 0) c.setTimeInMillis(from);
        ((Button) findViewById(R.id.from_date_btn)).setText(TimeFormat.formatDayMonthYear(act, c));
        long to = prefs.getLong(getString(R.string.appShPref_htmlDlg_to), 0);
        // With to at 0, c is still set but its date is not shown.
        c.setTimeInMillis(to);
        ((Button) findViewById(R.id.to_date_btn)).setText(to > 0 ? TimeFormat.formatDayMonthYear(act, c) : getString(R.string.sc2_no_end));
    }

    /** Saves a bound of the full report; the end bound can also be cleared (0 = open end). */
    private void pickDate(final int prefName, final boolean clearable) {
        // The picker opens on the stored date, or on today when none is stored.
        final Calendar c = Calendar.getInstance();
        long stored = prefs.getLong(getString(prefName), 0);
        if (stored > 0) c.setTimeInMillis(stored);
        DatePickerDialog dialog = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Hour, minute and second are zeroed; the millisecond field keeps the value
                // getInstance gave it.
                c.set(year, month, day, 0, 0, 0);
                // Committed synchronously so showRange reads the new value.
                prefs.edit().putLong(getString(prefName), c.getTimeInMillis()).commit();
                showRange();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Only the end bound gets the neutral button, which stores 0.
        if (clearable) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.sc2_no_end), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                prefs.edit().putLong(getString(prefName), 0).commit();
                showRange();
            }
        });
        dialog.show();
    }

    /**
     * Writes the chosen report, then either the builder opens it in the viewer, or it is sent to
     * another app. A failed write leaves this screen open with the builder's "not saved" dialog.
     */
    private void writeReport(boolean view) {
        String path;
        // The period report gets clones of the bounds, so periodFrom and periodTo stay as onCreate
        // computed them.
        if (((RadioButton) findViewById(R.id.rpt_period_rb)).isChecked())
            path = HtmlReportBuilder.exportPeriodReport(act, dbHelper, new DatabaseSetup(act), periodFrom.getTimeInMillis(),
                    (Calendar) periodFrom.clone(), (Calendar) periodTo.clone(), view);
        else
            path = HtmlReportBuilder.exportFullReport(act, dbHelper, view);
        // Only a path under "/HTML/" counts as written; the rest of the path is the file name used
        // for sharing.
        if (!path.startsWith("/HTML/")) return;

        if (!view) {
            // the same folder the builder writes to
            String folder = DatabaseSetup.getConfigValue(act, getString(R.string.app_cfg_param_bcp_path));
            // An empty or missing backup path falls back to the external storage root.
            if (folder == null || folder.trim().isEmpty()) folder = Environment.getExternalStorageDirectory().getAbsolutePath();
            // For a returned "/HTML/r.html" and folder "/sdcard/x", the file shared is "r.html" in
            // "/sdcard/x/HTML".
            Uri uri = new BackupSharer().shareFile(act, folder + File.separator + "HTML", path.substring("/HTML/".length()));
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/html");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants read access so the receiving app can open the Uri.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.sc2_share)));
        }
        // Both kinds of write end here. For sharing, the chooser has already been started.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_rsv_items4rpt_dlg);

        dbHelper = new ReservationDbHelper(getApplicationContext());
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // the shown period: from its first day 00:00 to 23:59 of its last day
        int y = getIntent().getIntExtra("y", -1), viewDays = getIntent().getIntExtra("vd", 1);
        // Only a positive year replaces today; "m" is the zero-based Calendar month.
        if (y > 0) periodFrom.set(y, getIntent().getIntExtra("m", 0), getIntent().getIntExtra("d", 1));
        periodFrom.set(Calendar.HOUR_OF_DAY, 0);
        periodFrom.set(Calendar.MINUTE, 0);
        periodFrom.set(Calendar.SECOND, 0);
        periodTo = (Calendar) periodFrom.clone();
        // A "vd" below 1 counts as one day. With vd 3 the end is 23:59 two days after periodFrom:
        // add 3 days, then subtract one minute.
        periodTo.add(Calendar.DATE, Math.max(viewDays, 1));
        periodTo.add(Calendar.MINUTE, -1);
        ((RadioButton) findViewById(R.id.rpt_period_rb)).setText(getString(R.string.sc2_shown_period) + ": "
                + TimeFormat.formatDayMonthYear(act, periodFrom) + " - " + TimeFormat.formatDayMonthYear(act, periodTo));

        ((RadioGroup) findViewById(R.id.rpt_kind_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The full report's options show only while that choice is checked.
                findViewById(R.id.rpt_full_opts_ll).setVisibility(checkedId == R.id.rpt_full_rb ? View.VISIBLE : View.GONE);
            }
        });

        // optionBoxes and optionPrefs are parallel, so they must keep the same length and order.
        for (int i = 0; i < optionBoxes.length; i++) {
            final String prefName = getString(optionPrefs[i]);
            CheckBox box = findViewById(optionBoxes[i]);
            // Options never saved start checked.
            box.setChecked(prefs.getBoolean(prefName, true));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    // Each toggle is committed at once, so the builder reads the current choices.
                    prefs.edit().putBoolean(prefName, checked).commit();
                }
            });
        }

        findViewById(R.id.from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start bound can't be cleared.
                pickDate(R.string.appShPref_htmlDlg_from, false);
            }
        });
        findViewById(R.id.to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(R.string.appShPref_htmlDlg_to, true);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true has the builder open the written file in the viewer.
                writeReport(true);
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false writes the file and then sends it to another app.
                writeReport(false);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Runs after prefs is set, since showRange reads the stored bounds.
        showRange();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
