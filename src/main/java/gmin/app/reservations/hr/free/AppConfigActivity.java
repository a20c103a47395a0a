/*
 * Builds the settings screen from rows created in code. Each add helper places a label and an
 * input view, and records the key, the view and any fixed value array at the same index of three
 * parallel lists; save walks those lists to turn every view back into a string. The config loaded
 * into stored supplies both the initial values and the baseline that lets unchanged keys be
 * skipped. Weekday periods live in a separate container that save reads back by position. Restore
 * rebuilds everything through showSettings, while the volume and tone dialogs write at once and
 * update stored themselves.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.backup.BackupFile;
import app.backup.BackupManager;
import app.backup.ConfigStore;
import app.backup.DatabaseSetup;
import app.backup.DayPeriodDao;
import app.backup.EditDialogHelper;
import app.backup.LicenseUtils;
import app.backup.ReminderHelper;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.TimestampDb;
import app.backup.VolumeDialog;

/**
 * The settings: every config value the app reads (a text field, a choice or a check box each),
 * the working period of each weekday, the theme, back up now (also sent on, or as a single file)
 * and restore from the newest backup in the backup folder. OK saves what changed and returns
 * RESULT_OK; the calendar restarts itself when the theme changed. The reminder tone and the backup
 * password are kept as soon as their own dialogs close.
 */
public class AppConfigActivity extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;

    // one entry per setting shown: its config key, its input view, and for a choice the stored
    // values or for a check box the { on, off } values
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<View> inputs = new ArrayList<View>();
    /**
     * Null for text fields, whose value is read straight from the EditText.
     */
    private final ArrayList<String[]> choiceValues = new ArrayList<String[]>();
    /**
     * Config as showSettings last loaded it; save compares against it so only changed keys are
     * written, and saveValue uses its keys to choose between update and insert.
     */
    private ContentValues stored;
    /**
     * Private preferences that hold values kept outside the config table: the backup password and
     * the notice flag.
     */
    private SharedPreferences prefs;
    private CheckBox noticeBox;
    private Button toneButton;
    /**
     * Request code that onActivityResult checks to recognise the tone picker's answer.
     */
    private static final int TONE_PICKER_ID = 24131;

    /** weekdays as the screen lists them, Monday first */
    private static final int[] weekdays = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
    /**
     * Parallel to weekdays: index i of both arrays is the same day.
     */
    private static final int[] weekdayNames = { R.string.text_weekday_Mon, R.string.text_weekday_Tue,
            R.string.text_weekday_Wed, R.string.text_weekday_Thu, R.string.text_weekday_Fri,
            R.string.text_weekday_Sat, R.string.text_weekday_Sun };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);

        // Opened with the application context and closed in onDestroy; every row builder and save
        // uses this one helper.
        dbHelper = new ReservationDbHelper(getApplicationContext());
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Must run after prefs is set, because the notice box reads it.
        showSettings();

        findViewById(R.id.backup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zip backup, kept in the folder and not sent.
                backup(false, false);
            }
        });
        findViewById(R.id.backup_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zip backup, then handed on to another app.
                backup(true, false);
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
                // The writes happen before setResult and finish, so the config is stored by the
                // time RESULT_OK is delivered.
                save();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing from the rows is written, but the volume, tone and password, which their
                // dialogs saved already, stay saved.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Builds the rows from the stored config and day periods. */
    private void showSettings() {
        // Reloaded on every call, so after a restore the rows show the restored values.
        stored = DatabaseSetup.loadConfig(activity);
        // The three lists are cleared together so their indexes stay aligned with the rebuilt
        // rows.
        keys.clear();
        inputs.clear();
        choiceValues.clear();
        LinearLayout rows = (LinearLayout) findViewById(R.id.cfg_rows_ll);
        rows.removeAllViews();

        addSection(rows, R.string.sc1_cfg_calendar);
        // The stored values "0" to "5" pair by position with the names in sc1_theme_names.
        addChoice(rows, R.string.app_cfg_param_theme, R.string.sc1_cfg_theme,
                new String[] { "0", "1", "2", "3", "4", "5" }, getResources().getStringArray(R.array.sc1_theme_names));
        // The number of days shown, listed exactly as it is stored.
        addChoice(rows, R.string.app_cfg_param_view_days, R.string.sc1_cfg_view_days,
                new String[] { "7", "14", "31" }, null);
        addChoice(rows, R.string.app_cfg_param_time_slot_size, R.string.sc1_cfg_slot_size,
                new String[] { "5", "10", "15", "20", "30", "60" }, null);
        addText(rows, R.string.app_cfg_param_show_from_hour, R.string.sc1_cfg_from_hour, InputType.TYPE_CLASS_DATETIME);
        addText(rows, R.string.app_cfg_param_show_to_hour, R.string.sc1_cfg_to_hour, InputType.TYPE_CLASS_DATETIME);
        // The option values are the integer resources that ReservationTextFormatter compares with,
        // turned into strings so they match the stored text.
        addChoice(rows, R.string.app_cfg_param_use_as_label, R.string.sc1_cfg_label,
                new String[] { "" + getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE),
                        "" + getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) },
                new String[] { getString(R.string.text_Title), getString(R.string.sc1_cfg_label_name) });
        // Stored as these words; sc1_keep_days_names must list its labels in the same order.
        addChoice(rows, R.string.app_cfg_param_keep_days, R.string.sc1_cfg_keep_days,
                new String[] { "ALWAYS", "DAY", "WEEK", "MONTH", "YEAR" },
                getResources().getStringArray(R.array.sc1_keep_days_names));

        addSection(rows, R.string.sc1_cfg_appointments);
        addText(rows, R.string.appCfg_defaultRsvDur, R.string.sc1_cfg_default_dur, InputType.TYPE_CLASS_NUMBER);
        // The choices -1 and 1 to 10, each labelled by ReminderHelper.describeReminder for that
        // number.
        String[] reminders = { "-1", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
        String[] reminderNames = new String[reminders.length];
        for (int i = 0; i < reminders.length; i++) {
            reminderNames[i] = ReminderHelper.describeReminder(activity, Integer.parseInt(reminders[i]));
        }
        addChoice(rows, R.string.appCfg_defaultRsvRmd, R.string.sc1_cfg_default_rmd, reminders, reminderNames);
        // Uses the same values and labels as the default reminder above.
        addChoice(rows, R.string.appCfg_defaultRsvSmsRmd, R.string.sc1_cfg_default_sms_rmd, reminders, reminderNames);
        addText(rows, R.string.appCfg_paymentUnits, R.string.sc1_cfg_pay_units, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_alertPeriodMs, R.string.sc1_cfg_alert_period, InputType.TYPE_CLASS_NUMBER);
        addVolume(rows);
        // Only the tone's title is shown here; pickTone reads the stored Uri when the picker
        // opens.
        String tone = storedValue(R.string.appCfg_rmdToneName);
        toneButton = addButton(rows, getString(R.string.sc1_cfg_rmd_tone,
                tone.isEmpty() ? getString(R.string.sc1_cfg_rmd_tone_default) : tone), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTone();
            }
        });

        addSection(rows, R.string.sc1_cfg_messages);
        addFlag(rows, R.string.app_cfg_param_useGsm, R.string.sc1_cfg_use_gsm, "Y", "N");
        addFlag(rows, R.string.appCfg_autoSmsOnRsvCreated, R.string.sc1_cfg_auto_sms_created, "1", "0");
        addFlag(rows, R.string.appCfg_autoSmsOnRsvCancelled, R.string.sc1_cfg_auto_sms_cancelled, "1", "0");
        // Multi-line text, used for the message templates and the description.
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
        // Decimal and signed, so negative latitudes and longitudes can be typed.
        int coordinate = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED;
        addText(rows, R.string.appCfg_webCal_coLocLat, R.string.sc1_cfg_wc_lat, coordinate);
        addText(rows, R.string.appCfg_webCal_coLocLng, R.string.sc1_cfg_wc_lng, coordinate);
        addText(rows, R.string.appCfg_webCal_subDir, R.string.sc1_cfg_wc_subdir, InputType.TYPE_CLASS_TEXT);
        // The password variation masks the typed text.
        addText(rows, R.string.appCfg_webCal_pass, R.string.sc1_cfg_wc_pass,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addText(rows, R.string.appCfg_webCal_orderNo, R.string.sc1_cfg_wc_order, InputType.TYPE_CLASS_TEXT);
        addText(rows, R.string.appCfg_webCal_labelType, R.string.sc1_cfg_wc_label, InputType.TYPE_CLASS_TEXT);

        addSection(rows, R.string.sc1_cfg_backup);
        addText(rows, R.string.app_cfg_param_bcp_path, R.string.sc1_cfg_bcp_path, InputType.TYPE_CLASS_TEXT);
        // the notice on leaving the calendar is the not-backed-up product's; it is offered while that runs
        noticeBox = new CheckBox(activity);
        noticeBox.setText(R.string.sc1_cfg_ntbcp);
        // While the product is inactive the box is disabled and unchecked whatever prefs holds;
        // save still writes its state, so pressing OK then clears the stored flag.
        noticeBox.setEnabled(LicenseUtils.isNtbcpActive(activity));
        noticeBox.setChecked(noticeBox.isEnabled() && prefs.getBoolean("ntbcp", false));
        rows.addView(noticeBox);
        addButton(rows, getString(R.string.sc1_cfg_bcp_password), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers the current password for editing; the callback gets the new text in
                // msg.obj and commits it at once, whether the screen later ends with OK or Cancel.
                EditDialogHelper.showEditDialog(activity, view, getString(R.string.text_NewPasswordC),
                        prefs.getString(getString(R.string.appBackupPass_shPrefName), ""), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                prefs.edit().putString(getString(R.string.appBackupPass_shPrefName), (String) msg.obj).commit();
                                return false;
                            }
                        });
            }
        });
        addButton(rows, getString(R.string.sc1_backup_single), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backup(false, true);
            }
        });

        // Weekday rows are built last, in their own container and outside the three lists.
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

    private Button addButton(LinearLayout rows, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        rows.addView(button);
        return button;
    }

    private void addInput(int key, View input, String[] values) {
        input.setTag(getString(key));
        // The entries added here share one index across keys, inputs and choiceValues, which save
        // relies on to pair a view with its key.
        keys.add(getString(key));
        inputs.add(input);
        choiceValues.add(values);
    }

    private String storedValue(int key) {
        // A key missing from the config reads as "", so an absent setting shows empty.
        String value = stored.getAsString(getString(key));
        return value == null ? "" : value;
    }

    private void addText(LinearLayout rows, int key, int label, int inputType) {
        addLabel(rows, label);
        EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        // Shown untrimmed; save compares the edited text exactly, so any change in spacing counts
        // as a change.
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
        // The last matching entry wins. With no match the spinner stays at position 0, so OK would
        // store values[0], e.g. a stored view-days value of "10" would be saved as "7".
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
        // Only a stored value equal to on checks the box; anything else, including "", shows off,
        // and OK then writes off whenever it differs, e.g. a stored "" becomes "N".
        box.setChecked(storedValue(key).trim().equals(on));
        rows.addView(box);
        addInput(key, box, new String[] { on, off });
    }

    /** The reminder volume: VolumeDialog plays the reminder tone while it is set, and it is stored at once. */
    private void addVolume(LinearLayout rows) {
        final Button button = new Button(activity);
        button.setText(getString(R.string.text_audioVolume) + "  " + storedValue(R.string.appCfg_rmdVolume));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int volume;
                try {
                    // A missing or non-numeric stored volume starts the dialog at 5.
                    volume = Integer.parseInt(storedValue(R.string.appCfg_rmdVolume).trim());
                } catch (NumberFormatException e) {
                    volume = 5;
                }
                // The stored tone Uri is passed so the dialog previews the tone chosen here.
                VolumeDialog.show(activity, view, dbHelper, volume, storedValue(R.string.appCfg_rmdToneUriStr), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        saveValue(getString(R.string.appCfg_rmdVolume), "" + msg.arg1);
                        // The volume is not in the parallel lists, so save never writes it.
                        // Putting it into stored makes a second change in this session update the
                        // row that the first saveValue may have inserted.
                        stored.put(getString(R.string.appCfg_rmdVolume), "" + msg.arg1);
                        button.setText(getString(R.string.text_audioVolume) + "  " + msg.arg1);
                        return true;
                    }
                });
            }
        });
        rows.addView(button);
    }

    /** One row per weekday: open or closed, and the working period as "hh:mm". */
    private void showDayPeriods() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.day_periods_ll);
        rows.removeAllViews();
        for (int i = 0; i < weekdays.length; i++) {
            View row = getLayoutInflater().inflate(R.layout.app_config_day_row, rows, false);
            ((CheckBox) row.findViewById(R.id.day_cb)).setText(weekdayNames[i]);
            // A weekday with no stored period keeps the layout's blank row, and save never writes
            // it.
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
     * Writes each changed setting, and each weekday whose period changed. The shown weekdays of the
     * config (1 = Monday ... 7 = Sunday) follow the days marked open.
     */
    private void save() {
        for (int i = 0; i < keys.size(); i++) {
            View input = inputs.get(i);
            String value;
            if (input instanceof Spinner) {
                // A spinner stores the value at the selected position, not the label it shows.
                value = choiceValues.get(i)[((Spinner) input).getSelectedItemPosition()];
            } else if (input instanceof CheckBox) {
                // Index 0 is the on value, 1 the off value.
                value = choiceValues.get(i)[((CheckBox) input).isChecked() ? 0 : 1];
            } else {
                value = ((EditText) input).getText().toString();
            }
            // A key that is not in stored compares against null, so it is always written, through
            // saveValue's insert.
            if (!value.equals(stored.getAsString(keys.get(i)))) {
                saveValue(keys.get(i), value);
            }
        }

        String showDays = "";
        LinearLayout rows = (LinearLayout) findViewById(R.id.day_periods_ll);
        // Rows are read back by position, which matches weekdays because showDayPeriods added them
        // in the same order.
        for (int i = 0; i < weekdays.length; i++) {
            View row = rows.getChildAt(i);
            boolean open = ((CheckBox) row.findViewById(R.id.day_cb)).isChecked();
            ContentValues cv = new ContentValues();
            cv.put(getString(R.string.tc_dp_day_enabled), open ? 1 : 0);
            int[] from = parseTime(((EditText) row.findViewById(R.id.from_et)).getText().toString());
            int[] to = parseTime(((EditText) row.findViewById(R.id.to_et)).getText().toString());
            // When either time fails to parse, only the open flag goes into cv, so the stored
            // times stay as they were.
            if (from != null && to != null) {
                cv.put(getString(R.string.tc_dp_from_hour24), from[0]);
                cv.put(getString(R.string.tc_dp_from_mins), from[1]);
                cv.put(getString(R.string.tc_dp_to_hour24), to[0]);
                cv.put(getString(R.string.tc_dp_to_mins), to[1]);
            }
            ContentValues period = DayPeriodDao.getDayPeriodValuesByDay(weekdays[i], activity, dbHelper);
            // Updates only when some column and value pair in cv is missing from the stored
            // period; a weekday without a stored period is never written.
            if (period != null && !period.valueSet().containsAll(cv.valueSet())) {
                DayPeriodDao.updateDayPeriodByDay(weekdays[i], cv, activity, dbHelper);
            }
            if (open) {
                // Numbers Monday as 1, e.g. Monday, Tuesday and Saturday open give "1,2,6".
                showDays += (showDays.isEmpty() ? "" : ",") + (i + 1);
            }
        }
        if (!showDays.equals(stored.getAsString(getString(R.string.app_cfg_param_show_days)))) {
            saveValue(getString(R.string.app_cfg_param_show_days), showDays);
        }
        // Written on every OK, unlike the config keys, which are written only when changed.
        prefs.edit().putBoolean("ntbcp", noticeBox.isChecked()).commit();
    }

    /** Updates the config row; a key that has no row yet (the theme, at first) gets one. */
    private void saveValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.tc_cfg_param_name), key);
        cv.put(getString(R.string.tc_cfg_param_value), value);
        // The choice rests on stored's keys, not on the table, so callers that save the same key
        // twice in one session put the value into stored after the first save.
        if (stored.containsKey(key)) {
            ConfigStore.updateConfig(cv, activity, dbHelper);
        } else {
            dbHelper.getWritableDatabase().insert(getString(R.string.db_tbl_config), null, cv);
        }
    }

    /** The system's tone picker, for the tone that the reminder alarm rings. */
    private void pickTone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // The silent entry is not offered.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        String tone = storedValue(R.string.appCfg_rmdToneUriStr);
        // The current tone is preselected only when one is stored.
        if (!tone.isEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
        }
        startActivityForResult(intent, TONE_PICKER_ID);
    }

    /** Keeps the picked tone: its Uri and its title. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or missing data change nothing.
        if (requestCode != TONE_PICKER_ID || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        String name = "";
        try {
            // Any exception while reading the title leaves name empty.
            name = RingtoneManager.getRingtone(activity, tone).getTitle(activity);
        } catch (Exception e) {
            // no title: the button says default
        }
        // A null Uri is stored as "", which pickTone treats as no tone chosen.
        saveValue(getString(R.string.appCfg_rmdToneUriStr), tone == null ? "" : tone.toString());
        saveValue(getString(R.string.appCfg_rmdToneName), name);
        // Copied into stored so the next picker opening preselects this tone and the next save of
        // the Uri updates the row instead of inserting one.
        stored.put(getString(R.string.appCfg_rmdToneUriStr), tone == null ? "" : tone.toString());
        toneButton.setText(getString(R.string.sc1_cfg_rmd_tone,
                name.isEmpty() ? getString(R.string.sc1_cfg_rmd_tone_default) : name));
    }

    /** "h:mm" as { hour, minute }, or null when it is no time of day. */
    private static int[] parseTime(String text) {
        try {
            String[] parts = text.trim().split(":");
            // Hours 0 to 24 are accepted, so "24:00" can end a day. For example "9" gives {9, 0},
            // while "9:75" and "9:x" give null.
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

    /**
     * Backs up into the configured backup folder, as the zip, handed on when send is set, or as the
     * single file; the data then counts as backed up until it changes again.
     */
    private void backup(boolean send, boolean singleFile) {
        String folder = DatabaseSetup.getConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
        // With no folder configured, nothing is written and the status shows failure.
        if (folder == null || folder.trim().isEmpty()) {
            showStatus(getString(R.string.text_failed));
            return;
        }
        // Creates any missing folders of the path before writing.
        new File(folder).mkdirs();
        // A non-null name means the write succeeded. The send flag goes only to BackupManager, so
        // the single file is never handed on.
        String file = singleFile ? BackupFile.createBackup(folder, activity, dbHelper)
                : BackupManager.backup(folder, activity, dbHelper, send);
        if (file != null) {
            // The timestamp is set to now, and only after a successful write.
            TimestampDb.setUploadTimestamp(activity, dbHelper, System.currentTimeMillis());
        }
        showStatus(file == null ? getString(R.string.text_failed) : getString(R.string.sc1_backup_written, file));
    }

    /** The newest backup file in the backup folder, or null. */
    private File newestBackup() {
        String folder = DatabaseSetup.getConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
        // An unset folder, or one that cannot be listed, gives null, which restoreNewest reports
        // as no backup.
        File[] files = folder == null ? null : new File(folder).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Files with the zip suffix or ".hrb" both count. The latest modification time
                // wins; on equal times the file listed first stays.
                if ((file.getName().endsWith(getString(R.string.text_bcp_zipFileSuffix)) || file.getName().endsWith(".hrb"))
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
                        // ".hrb" files go to BackupFile and any other match, the zip, to
                        // BackupManager, both in decrypt mode.
                        boolean ok = file.getName().endsWith(".hrb")
                                ? BackupFile.restoreBackup(false, BackupFile.MODE_DECRYPT, file.getPath(), activity, dbHelper)
                                : BackupManager.restore(false, BackupManager.DECRYPT_MODE, Uri.fromFile(file), activity, dbHelper);
                        // Rebuilt so the rows show the restored values and stored holds them as
                        // the new baseline for save.
                        showSettings();
                        showStatus(ok ? getString(R.string.sc1_restored, file.getName()) : getString(R.string.text_failed));
                        return false;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate; the null check covers a destroy before it was
        // assigned.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
