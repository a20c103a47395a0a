package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.backup.BackupManager;
import app.backup.ConfigStore;
import app.backup.DatabaseSetup;
import app.backup.DayPeriodDao;
import app.backup.ReminderHelper;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;

/**
 * The settings: every config value the app reads (a text field, a choice or a check box each),
 * the working period of each weekday, the theme, back up now (also sent on) and restore from the
 * newest backup in the backup folder. OK saves what changed and returns RESULT_OK; the calendar
 * restarts itself when the theme changed.
 */
public class AppConfigActivity extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;

    // one entry per setting shown: its config key, its input view, and for a choice the stored
    // values or for a check box the { on, off } values
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<View> inputs = new ArrayList<View>();
    private final ArrayList<String[]> choiceValues = new ArrayList<String[]>();
    private ContentValues stored;

    /** weekdays as the screen lists them, Monday first */
    private static final int[] weekdays = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
    private static final int[] weekdayNames = { R.string.text_weekday_Mon, R.string.text_weekday_Tue,
            R.string.text_weekday_Wed, R.string.text_weekday_Thu, R.string.text_weekday_Fri,
            R.string.text_weekday_Sat, R.string.text_weekday_Sun };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);

        dbHelper = new ReservationDbHelper(getApplicationContext());
        showSettings();

        findViewById(R.id.backup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backup(false);
            }
        });
        findViewById(R.id.backup_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backup(true);
            }
        });
        findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreNewest();
            }
        });
        findViewById(R.id.purchase_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, PurchaseProdAct.class));
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Builds the rows from the stored config and day periods. */
    private void showSettings() {
        stored = DatabaseSetup.loadConfig(activity);
        keys.clear();
        inputs.clear();
        choiceValues.clear();
        LinearLayout rows = (LinearLayout) findViewById(R.id.cfg_rows_ll);
        rows.removeAllViews();

        addSection(rows, R.string.sc1_cfg_calendar);
        addChoice(rows, R.string.app_cfg_param_theme, R.string.sc1_cfg_theme,
                new String[] { "0", "1", "2", "3", "4", "5" }, getResources().getStringArray(R.array.sc1_theme_names));
        addChoice(rows, R.string.app_cfg_param_view_days, R.string.sc1_cfg_view_days,
                new String[] { "7", "14", "31" }, null);
        addChoice(rows, R.string.app_cfg_param_time_slot_size, R.string.sc1_cfg_slot_size,
                new String[] { "5", "10", "15", "20", "30", "60" }, null);
        addText(rows, R.string.app_cfg_param_show_from_hour, R.string.sc1_cfg_from_hour, InputType.TYPE_CLASS_DATETIME);
        addText(rows, R.string.app_cfg_param_show_to_hour, R.string.sc1_cfg_to_hour, InputType.TYPE_CLASS_DATETIME);
        addChoice(rows, R.string.app_cfg_param_use_as_label, R.string.sc1_cfg_label,
                new String[] { "" + getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE),
                        "" + getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) },
                new String[] { getString(R.string.text_Title), getString(R.string.sc1_cfg_label_name) });
        addChoice(rows, R.string.app_cfg_param_keep_days, R.string.sc1_cfg_keep_days,
                new String[] { "ALWAYS", "DAY", "WEEK", "MONTH", "YEAR" },
                getResources().getStringArray(R.array.sc1_keep_days_names));

        addSection(rows, R.string.sc1_cfg_appointments);
        addText(rows, R.string.appCfg_defaultRsvDur, R.string.sc1_cfg_default_dur, InputType.TYPE_CLASS_NUMBER);
        String[] reminders = { "-1", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
        String[] reminderNames = new String[reminders.length];
        for (int i = 0; i < reminders.length; i++) {
            reminderNames[i] = ReminderHelper.describeReminder(activity, Integer.parseInt(reminders[i]));
        }
        addChoice(rows, R.string.appCfg_defaultRsvRmd, R.string.sc1_cfg_default_rmd, reminders, reminderNames);
        addChoice(rows, R.string.appCfg_defaultRsvSmsRmd, R.string.sc1_cfg_default_sms_rmd, reminders, reminderNames);
        addText(rows, R.string.appCfg_paymentUnits, R.string.sc1_cfg_pay_units, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_alertPeriodMs, R.string.sc1_cfg_alert_period, InputType.TYPE_CLASS_NUMBER);

        addSection(rows, R.string.sc1_cfg_messages);
        addFlag(rows, R.string.app_cfg_param_useGsm, R.string.sc1_cfg_use_gsm, "Y", "N");
        addFlag(rows, R.string.appCfg_autoSmsOnRsvCreated, R.string.sc1_cfg_auto_sms_created, "1", "0");
        addFlag(rows, R.string.appCfg_autoSmsOnRsvCancelled, R.string.sc1_cfg_auto_sms_cancelled, "1", "0");
        int multi = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        addText(rows, R.string.app_cfg_param_sms_sign, R.string.sc1_cfg_signature, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_msgSimpleTemplate, R.string.sc1_cfg_msg_simple, multi);
        addText(rows, R.string.appCfg_msgExtTemplate, R.string.sc1_cfg_msg_ext, multi);
        addText(rows, R.string.appCfg_msgRmdTemplate, R.string.sc1_cfg_msg_rmd, multi);
        addText(rows, R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, R.string.sc1_cfg_msg_created, multi);
        addText(rows, R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate, R.string.sc1_cfg_msg_cancelled, multi);

        addSection(rows, R.string.sc1_cfg_webcal);
        addText(rows, R.string.appCfg_webCal_coName, R.string.sc1_cfg_wc_name, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_webCal_coDescr, R.string.sc1_cfg_wc_descr, multi);
        addText(rows, R.string.appCfg_webCal_coTel, R.string.sc1_cfg_wc_tel, InputType.TYPE_CLASS_PHONE);
        addText(rows, R.string.appCfg_webCal_coEma, R.string.sc1_cfg_wc_email, InputType.TYPE_CLASS_TEXT);
        int coordinate = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED;
        addText(rows, R.string.appCfg_webCal_coLocLat, R.string.sc1_cfg_wc_lat, coordinate);
        addText(rows, R.string.appCfg_webCal_coLocLng, R.string.sc1_cfg_wc_lng, coordinate);
        addText(rows, R.string.appCfg_webCal_subDir, R.string.sc1_cfg_wc_subdir, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_webCal_pass, R.string.sc1_cfg_wc_pass,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addText(rows, R.string.appCfg_webCal_orderNo, R.string.sc1_cfg_wc_order, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_webCal_labelType, R.string.sc1_cfg_wc_label, InputType.TYPE_CLASS_TEXT);

        addSection(rows, R.string.sc1_cfg_backup);
        addText(rows, R.string.app_cfg_param_bcp_path, R.string.sc1_cfg_bcp_path, InputType.TYPE_CLASS_TEXT);

        showDayPeriods();
    }

    private void addSection(LinearLayout rows, int title) {
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.app_config_section, rows, false);
        header.setText(title);
        rows.addView(header);
    }

    private void addLabel(LinearLayout rows, int label) {
        TextView view = new TextView(activity);
        view.setText(label);
        rows.addView(view);
    }

    private void addInput(int key, View input, String[] values) {
        input.setTag(getString(key));
        keys.add(getString(key));
        inputs.add(input);
        choiceValues.add(values);
    }

    private String storedValue(int key) {
        String value = stored.getAsString(getString(key));
        return value == null ? "" : value;
    }

    private void addText(LinearLayout rows, int key, int label, int inputType) {
        addLabel(rows, label);
        EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setText(storedValue(key));
        rows.addView(edit);
        addInput(key, edit, null);
    }

    /** A choice among values; labels null shows the values themselves. */
    private void addChoice(LinearLayout rows, int key, int label, String[] values, String[] labels) {
        addLabel(rows, label);
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                labels != null ? labels : values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String current = storedValue(key).trim();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                spinner.setSelection(i);
            }
        }
        rows.addView(spinner);
        addInput(key, spinner, values);
    }

    private void addFlag(LinearLayout rows, int key, int label, String on, String off) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setChecked(storedValue(key).trim().equals(on));
        rows.addView(box);
        addInput(key, box, new String[] { on, off });
    }

    /** One row per weekday: open or closed, and the working period as "hh:mm". */
    private void showDayPeriods() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.day_periods_ll);
        rows.removeAllViews();
        for (int i = 0; i < weekdays.length; i++) {
            View row = getLayoutInflater().inflate(R.layout.app_config_day_row, rows, false);
            ((CheckBox) row.findViewById(R.id.day_cb)).setText(weekdayNames[i]);
            ContentValues period = DayPeriodDao.getDayPeriodValuesByDay(weekdays[i], activity, dbHelper);
            if (period != null) {
                ((CheckBox) row.findViewById(R.id.day_cb)).setChecked(
                        period.getAsInteger(getString(R.string.tc_dp_day_enabled)) == 1);
                ((EditText) row.findViewById(R.id.from_et)).setText(String.format(Locale.US, "%d:%02d",
                        period.getAsInteger(getString(R.string.tc_dp_from_hour24)),
                        period.getAsInteger(getString(R.string.tc_dp_from_mins))));
                ((EditText) row.findViewById(R.id.to_et)).setText(String.format(Locale.US, "%d:%02d",
                        period.getAsInteger(getString(R.string.tc_dp_to_hour24)),
                        period.getAsInteger(getString(R.string.tc_dp_to_mins))));
            }
            rows.addView(row);
        }
    }

    /**
     * Writes each changed setting, and each weekday's period. The shown weekdays of the config
     * (1 = Monday ... 7 = Sunday) follow the days marked open.
     */
    private void save() {
        for (int i = 0; i < keys.size(); i++) {
            View input = inputs.get(i);
            String value;
            if (input instanceof Spinner) {
                value = choiceValues.get(i)[((Spinner) input).getSelectedItemPosition()];
            } else if (input instanceof CheckBox) {
                value = choiceValues.get(i)[((CheckBox) input).isChecked() ? 0 : 1];
            } else {
                value = ((EditText) input).getText().toString();
            }
            if (!value.equals(stored.getAsString(keys.get(i)))) {
                saveValue(keys.get(i), value);
            }
        }

        String showDays = "";
        LinearLayout rows = (LinearLayout) findViewById(R.id.day_periods_ll);
        for (int i = 0; i < weekdays.length; i++) {
            View row = rows.getChildAt(i);
            boolean open = ((CheckBox) row.findViewById(R.id.day_cb)).isChecked();
            ContentValues cv = new ContentValues();
            cv.put(getString(R.string.tc_dp_day_enabled), open ? 1 : 0);
            int[] from = parseTime(((EditText) row.findViewById(R.id.from_et)).getText().toString());
            int[] to = parseTime(((EditText) row.findViewById(R.id.to_et)).getText().toString());
            if (from != null && to != null) {
                cv.put(getString(R.string.tc_dp_from_hour24), from[0]);
                cv.put(getString(R.string.tc_dp_from_mins), from[1]);
                cv.put(getString(R.string.tc_dp_to_hour24), to[0]);
                cv.put(getString(R.string.tc_dp_to_mins), to[1]);
            }
            DayPeriodDao.updateDayPeriodByDay(weekdays[i], cv, activity, dbHelper);
            if (open) {
                showDays += (showDays.isEmpty() ? "" : ",") + (i + 1);
            }
        }
        if (!showDays.equals(stored.getAsString(getString(R.string.app_cfg_param_show_days)))) {
            saveValue(getString(R.string.app_cfg_param_show_days), showDays);
        }
    }

    /** Updates the config row; a key that has no row yet (the theme, at first) gets one. */
    private void saveValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.tc_cfg_param_name), key);
        cv.put(getString(R.string.tc_cfg_param_value), value);
        if (stored.containsKey(key)) {
            ConfigStore.updateConfig(cv, activity, dbHelper);
        } else {
            dbHelper.getWritableDatabase().insert(getString(R.string.db_tbl_config), null, cv);
        }
    }

    /** "h:mm" as { hour, minute }, or null when it is no time of day. */
    private static int[] parseTime(String text) {
        try {
            String[] parts = text.trim().split(":");
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            if (hour >= 0 && hour <= 24 && minute >= 0 && minute <= 59) {
                return new int[] { hour, minute };
            }
        } catch (Exception e) {
            // not a time
        }
        return null;
    }

    private void showStatus(String text) {
        ((TextView) findViewById(R.id.status_tv)).setText(text);
    }

    /** Backs up into the configured backup folder, and hands the file on when send is set. */
    private void backup(boolean send) {
        String folder = DatabaseSetup.getConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
        if (folder == null || folder.trim().isEmpty()) {
            showStatus(getString(R.string.text_failed));
            return;
        }
        new File(folder).mkdirs();
        String file = BackupManager.backup(folder, activity, dbHelper, send);
        showStatus(file == null ? getString(R.string.text_failed) : getString(R.string.sc1_backup_written, file));
    }

    /** The newest backup file in the backup folder, or null. */
    private File newestBackup() {
        String folder = DatabaseSetup.getConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
        File[] files = folder == null ? null : new File(folder).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(getString(R.string.text_bcp_zipFileSuffix))
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    /** Asks first, then replaces all data with the newest backup and shows the restored settings. */
    private void restoreNewest() {
        final File file = newestBackup();
        if (file == null) {
            showStatus(getString(R.string.sc1_no_backup));
            return;
        }
        ThemeUtils.showDialog(activity, getString(R.string.sc1_restore_question, file.getName()),
                getString(R.string.sc1_restore), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean ok = BackupManager.restore(false, BackupManager.DECRYPT_MODE,
                                Uri.fromFile(file), activity, dbHelper);
                        showSettings();
                        showStatus(ok ? getString(R.string.sc1_restored, file.getName()) : getString(R.string.text_failed));
                        return false;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
