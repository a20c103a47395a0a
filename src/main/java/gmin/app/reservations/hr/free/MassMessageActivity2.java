/*
 * Keeps the chosen recipients in five parallel lists, one index per customer. Three paths fill
 * them: the group and servant callbacks reached through targetCallback, and onActivityResult after
 * the date picker returns. Each path first clears the lists, then adds customers without
 * duplicates, and ends with showRecipients redrawing the list and the count. The send buttons read
 * the lists at the moment of the tap, so sending before a target is chosen only reports that there
 * are no recipients. The database helper created in onCreate serves every lookup, and onDestroy
 * closes it.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.AppointmentDao;
import app.backup.DatabaseSetup;
import app.backup.GroupSelectDialog;
import app.backup.MassMessageTargetDialog;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.backup.UserStore;
import app.reminder.SmsReminderSender;

/**
 * One message to many customers. The recipients are chosen by MassMessageTargetDialog: the
 * customers of a group, the customers with upcoming appointments of a servant, or the customers
 * with appointments on a date (DatePickerAct). The message starts from the simple message template
 * with the signature filled in; the name placeholders are filled per recipient. It goes out
 * through the external SMS app's service, as the calendar's "SMS to all" does, or by e-mail.
 */
public class MassMessageActivity2 extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;

    /**
     * Request code passed to DatePickerAct; onActivityResult ignores results that carry any other
     * code.
     */
    final private int dateRequestCode = 12931;

    // the recipients, one entry per customer in each list
    private final ArrayList<Long> customerIds = new ArrayList<Long>();
    private final ArrayList<String> surnames = new ArrayList<String>();
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> phones = new ArrayList<String>();
    private final ArrayList<String> emails = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_message_act);

        dbHelper = new ReservationDbHelper(getApplicationContext());

        // The signature placeholder is filled once here, into the editable text; the name
        // placeholders stay in the text so that messageFor can fill them per recipient when the
        // message is sent.
        String text = DatabaseSetup.getConfigValue(activity, getString(R.string.appCfg_msgSimpleTemplate));
        text = text.replace(getString(R.string.smsPattern_signature),
                DatabaseSetup.getConfigValue(activity, getString(R.string.app_cfg_param_sms_sign)));
        ((EditText) findViewById(R.id.msg_et)).setText(text);

        findViewById(R.id.target_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MassMessageTargetDialog.showMassMessageTargetDialog(activity, view,
                        getString(R.string.sc1_recipients), targetCallback);
            }
        });
        findViewById(R.id.send_sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms();
            }
        });
        findViewById(R.id.send_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts with an empty target label and a count of zero, because the lists are still
        // empty.
        showRecipients("");
    }

    /** arg1 holds the id of the chosen target button */
    final Handler.Callback targetCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each dialog is anchored to the target button; the date picker gets that button's id
            // as "svi", which DatePickerAct echoes back.
            View anchor = findViewById(R.id.target_btn);
            if (msg.arg1 == R.id.btn_grpmsg_mode_cugrp) {
                GroupSelectDialog.showGroupSelectDialog(activity, anchor, dbHelper, groupCallback);
            } else if (msg.arg1 == R.id.btn_grpmsg_mode_rsvgrp) {
                GroupSelectDialog.showGroupSelectDialog(activity, anchor, dbHelper, servantCallback);
            } else if (msg.arg1 == R.id.btn_grpmsg_mode_rsvdate) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.target_btn);
                startActivityForResult(intent, dateRequestCode);
            }
            return false;
        }
    };

    /** The customers of the chosen group (msg.obj, the servant id). */
    final Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj is expected to hold the chosen id as a Long.
            long groupId = (Long) msg.obj;
            clearRecipients();
            // Loads every customer and keeps those whose group column equals the chosen id;
            // addRecipient skips any id already in the list.
            ArrayList<RowEntry> users = UserStore.loadAllUsers(0, activity, dbHelper);
            if (users != null) {
                for (RowEntry user : users) {
                    if (user.getValues().getAsLong(getString(R.string.tc_user_group_id)) == groupId) {
                        addRecipient(user.getRowId(), user.getValues());
                    }
                }
            }
            showRecipients(getString(R.string.sc1_target_group, servantName(groupId)));
            return false;
        }
    };

    /** The customers with upcoming appointments of the chosen servant (msg.obj). */
    final Handler.Callback servantCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long servantId = (Long) msg.obj;
            clearRecipients();
            // Only upcoming appointments count; a customer with several appointments of this
            // servant is added once, because addCustomer checks the id list first.
            for (RowEntry appointment : AppointmentDao.getUpcomingAppointments(activity, dbHelper)) {
                ContentValues values = appointment.getValues();
                if (values.getAsLong(getString(R.string.tc_rsv_grp_id)) == servantId) {
                    addCustomer(values.getAsLong(getString(R.string.tc_rsv_user_id)));
                }
            }
            showRecipients(getString(R.string.sc1_target_servant, servantName(servantId)));
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel, another request code or a result without data leaves the current recipients
        // unchanged.
        if (requestCode != dateRequestCode || resultCode != RESULT_OK || data == null) {
            return;
        }
        int year = data.getIntExtra("y", -1), month = data.getIntExtra("m", -1), day = data.getIntExtra("d", -1);
        // -1 is the default returned for an absent extra; DatePickerAct sets all three on OK.
        if (year == -1 || month == -1 || day == -1) {
            return;
        }
        clearRecipients();
        // Every appointment of that day counts, whatever its servant.
        for (RowEntry appointment : AppointmentDao.getDayAppointmentsBasic(activity, dbHelper, year, month, day)) {
            addCustomer(appointment.getValues().getAsLong(getString(R.string.tc_rsv_user_id)));
        }
        Calendar date = Calendar.getInstance();
        // The month is zero-based, as DatePickerAct returns it; the time fields only complete the
        // Calendar used for the date label.
        date.set(year, month, day, 0, 0, 1);
        showRecipients(getString(R.string.sc1_target_date, TimeFormat.formatDayMonthYear(activity, date)));
    }

    /**
     * Joins surname and name and trims the result, so an empty part leaves no leading or trailing
     * space; an id with no servant row gives an empty name.
     */
    private String servantName(long servantId) {
        ContentValues servant = ServantDao.getServantById(servantId, activity, dbHelper);
        if (servant == null) {
            return "";
        }
        return (servant.getAsString(getString(R.string.tc_servant_surname)) + " "
                + servant.getAsString(getString(R.string.tc_servant_name))).trim();
    }

    private void clearRecipients() {
        customerIds.clear();
        surnames.clear();
        names.clear();
        phones.clear();
        emails.clear();
    }

    /**
     * A null id, an id already in the list, or an id with no stored customer adds nothing.
     */
    private void addCustomer(Long customerId) {
        if (customerId == null || customerIds.contains(customerId)) {
            return;
        }
        ContentValues values = UserStore.loadUserValues(customerId, activity, dbHelper);
        if (values != null) {
            addRecipient(customerId, values);
        }
    }

    /**
     * Keeps the five lists the same length: either all of them get an entry or none does.
     */
    private void addRecipient(long customerId, ContentValues values) {
        if (customerIds.contains(customerId)) {
            return;
        }
        customerIds.add(customerId);
        surnames.add(textOf(values, R.string.tc_user_surname));
        names.add(textOf(values, R.string.tc_user_name));
        phones.add(textOf(values, R.string.tc_user_tel_no));
        emails.add(textOf(values, R.string.tc_user_email));
    }

    /**
     * Missing values become empty strings, so later code can call isEmpty and contains without
     * null checks.
     */
    private String textOf(ContentValues values, int column) {
        String text = values.getAsString(getString(column));
        return text == null ? "" : text.trim();
    }

    private void showRecipients(String target) {
        ((TextView) findViewById(R.id.target_tv)).setText(target);
        ((TextView) findViewById(R.id.status_tv)).setText("");
        LinearLayout list = (LinearLayout) findViewById(R.id.rcpt_list_ll);
        list.removeAllViews();
        for (int i = 0; i < customerIds.size(); i++) {
            TextView row = new TextView(activity);
            // Each row shows the name, phone and e-mail separated by three spaces; an empty field
            // still leaves its separators.
            row.setText((surnames.get(i) + " " + names.get(i)).trim() + "   " + phones.get(i) + "   " + emails.get(i));
            list.addView(row);
        }
        ((TextView) findViewById(R.id.rcpt_count_tv)).setText(getString(R.string.sc1_recipient_count, customerIds.size()));
    }

    /** The message for one recipient, or with the name placeholders emptied when i is -1. */
    private String messageFor(int i) {
        // Reads the edit field on every call, so edits made after choosing recipients are used.
        // For i = 0 the surname placeholder becomes surnames.get(0) and the name placeholder
        // becomes names.get(0).
        String text = ((EditText) findViewById(R.id.msg_et)).getText().toString();
        text = text.replace(getString(R.string.smsPattern_fname), i < 0 ? "" : surnames.get(i));
        return text.replace(getString(R.string.smsPattern_name), i < 0 ? "" : names.get(i));
    }

    private void sendSms() {
        ArrayList<String> smsNames = new ArrayList<String>();
        ArrayList<String> smsPhones = new ArrayList<String>();
        ArrayList<String> smsTexts = new ArrayList<String>();
        for (int i = 0; i < customerIds.size(); i++) {
            // Customers without a phone are skipped, and so is a number already taken, so two
            // customers who share a phone get one SMS, written for the first of them.
            if (phones.get(i).isEmpty() || smsPhones.contains(phones.get(i))) {
                continue;
            }
            smsNames.add((surnames.get(i) + " " + names.get(i)).trim());
            smsPhones.add(phones.get(i));
            smsTexts.add(messageFor(i));
        }
        // Checked before the library check, so the user first learns that there is nobody to text.
        if (smsPhones.isEmpty()) {
            ((TextView) findViewById(R.id.status_tv)).setText(R.string.sc1_no_phone_recipients);
            return;
        }
        if (!SmsReminderSender.isSmsLibInstalled(activity)) {
            SmsReminderSender.showSmsLibRequired(activity);
            return;
        }

        // The three lists travel as parallel extras, matched index by index: names, numbers and
        // texts.
        Intent i = new Intent();
        i.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
        i.putExtra("an", getString(R.string.app_name));
        i.putExtra("cn", smsNames);
        i.putExtra("tn", smsPhones);
        i.putExtra("ts", smsTexts);
        i.setAction("RUN");
        // From Android O on, the service is started through ContextCompat.startForegroundService;
        // earlier versions use plain startService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(i);
        } else {
            ContextCompat.startForegroundService(activity, i);
        }
        ((TextView) findViewById(R.id.status_tv)).setText(getString(R.string.sc1_sms_handed_over, smsPhones.size()));
    }

    private void sendEmail() {
        ArrayList<String> addresses = new ArrayList<String>();
        for (String email : emails) {
            // Only values containing @ count as addresses, and each is added once.
            if (email.contains("@") && !addresses.contains(email)) {
                addresses.add(email);
            }
        }
        if (addresses.isEmpty()) {
            ((TextView) findViewById(R.id.status_tv)).setText(R.string.sc1_no_email_recipients);
            return;
        }
        // The addresses go in BCC, so that the customers don't see one another.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_BCC, addresses.toArray(new String[0]));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // One shared text goes to every address, so the name placeholders are emptied instead of
        // being filled for one customer.
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageFor(-1));
        // The message/rfc822 type steers the chooser toward e-mail apps.
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.text_email)));
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
