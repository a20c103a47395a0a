/*
 * Builds reservation text messages from configured templates, the created template for mode 1 and
 * the cancelled one for mode 2, and hands them to a service in the separate gmin.app.libsms
 * package through an explicit intent with action "RUN". sendConfirmation handles one reservation
 * by id, and sendConfirmations handles every reservation of one day as a single batch. Both first
 * pass the same gates in order: the device must be SMS-capable, the useGsm setting must be "Y",
 * the SMS library must be installed, and for mode 1 or 2 the matching auto-SMS setting must be
 * "1". Names, numbers and texts travel as three parallel lists, where one index refers to one
 * recipient.
 */
package app.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TimeFormat;
import app.backup.DatabaseSetup;
import app.backup.PhoneDialer;
import app.backup.UserStore;
import app.backup.AppointmentDao;
import util.AnalyticsChecker;

public class ReservationSmsSender {

    /**
     * Sends at most one message, for reservation id. Returns quietly at the first failed gate, or
     * when the reservation is missing or empty, already started, its user can't be loaded, its
     * number is too short, or mode is neither 1 nor 2. In that last case the mode gate below
     * passes without a settings check, and the return only happens when the template is chosen.
     */
    public static void sendConfirmation(long id, int mode, Context context, ReservationDbHelper dbHelper)
    {
        if (!PhoneDialer.isSmsCapable(context)) {
            return;
        }

        if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
            return;
        }

        SmsReminderSender smsSender = new SmsReminderSender();

        if (!smsSender.isSmsLibInstalled(context)) {
            return;
        }

        // Modes 1 and 2 each need their own auto-SMS setting to be exactly "1" after trimming;
        // other modes skip this check.
        if (mode == 1) { // CREATING NEW RESERVATION
            if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().equals("1")) {
                return;
            }
        } else if (mode == 2) {
            if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().equals("1")) {
                return;
            }
        }

        ContentValues reservation;
        reservation = AppointmentDao.getAppointmentValues(id, context, dbHelper);
        if (reservation == null || reservation.size() == 0) {
            return;
        }

        ArrayList<String> contactNameList = new ArrayList<>();
        ArrayList<String> toNumList = new ArrayList<>();
        ArrayList<String> txtStrList = new ArrayList<>();

        Calendar compCalendar = Calendar.getInstance();
        // Seconds are zeroed so the comparison below works on the reservation's minute; the five
        // stored fields then replace the current date and time.
        compCalendar.set(Calendar.SECOND, 0);
        compCalendar.set(
                reservation.getAsInteger(
                        context.getString(R.string.tc_rsv_year)),
                reservation.getAsInteger(
                        context.getString(R.string.tc_rsv_month)),
                reservation.getAsInteger(
                        context.getString(R.string.tc_rsv_day)),
                reservation.getAsInteger(
                        context.getString(R.string.tc_rsv_hour)),
                reservation.getAsInteger(
                        context.getString(R.string.tc_rsv_minute)));

        // A reservation whose start is already past gets no message: one set for 10:00 today is
        // skipped when this runs at 10:05, but sent when it runs at 9:55.
        if (compCalendar.getTimeInMillis() < (System.currentTimeMillis())) {
            return;
        }

        long user_id = reservation.getAsLong(context.getString(R.string.tc_rsv_user_id));

        ContentValues customer = UserStore.loadUserValues(user_id, context, dbHelper);
        if (customer == null) {
            return;
        }
        // Display-name variant 2 goes into the contact list, while variants 0 and 1 fill the fname
        // and name placeholders below.
        String uname = UserStore.getDisplayName(context, dbHelper, user_id, 2);
        String phone_number = customer.getAsString(context.getString(R.string.tc_user_tel_no));
        // A missing number, or one shorter than four characters after trimming, is treated as
        // absent.
        if (phone_number == null || phone_number.trim().length()<4) {
            return;
        }
        String smstxt = "";

        if (mode == 1) { // CREATING NEW RESERVATION
            smstxt += DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
        } else if (mode == 2) {
            smstxt += DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
        } else {
            return;
        }

        // String.replace substitutes every literal occurrence of each placeholder taken from the
        // string resources; a template without that placeholder is left unchanged by the step. The
        // date text uses the calendar built above.
        smstxt =  smstxt.replace(context.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(context, compCalendar));
        // The duration comes from the start and end hour and minute through
        // TimeFormat.minutesBetween, and TimeFormat.formatDuration turns it into text.
        Integer dur = TimeFormat.minutesBetween(
                reservation.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                reservation.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                reservation.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                reservation.getAsInteger(context.getString(R.string.tc_rsv_end_minute))
                );
        smstxt =  smstxt.replace(context.getString(R.string.smsPattern_duration),
                TimeFormat.formatDuration(context, dur));
        smstxt =  smstxt.replace(context.getString(R.string.smsPattern_fname), UserStore.getDisplayName(context, dbHelper, user_id, 0));
        smstxt =  smstxt.replace(context.getString(R.string.smsPattern_name), UserStore.getDisplayName(context, dbHelper, user_id, 1));
        smstxt =  smstxt.replace(context.getString(R.string.smsPattern_signature), DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));

        // Each list holds the single recipient at index 0, which keeps the three lists aligned.
        contactNameList.add(0, uname);
        toNumList.add(0, phone_number);
        txtStrList.add(0, smstxt);

        // The SMS library is checked again right before the intent is built, so the send only goes
        // out while it is present.
        if (smsSender.isSmsLibInstalled(context)) {

            // Analytics logging runs only when enabled, and any exception it throws is caught and
            // dropped so the message is still sent.
            if (AnalyticsChecker.isEnabled(context)) {
                try {
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                    Bundle selectcontentparams = new Bundle();
                    selectcontentparams.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr-free");

                    selectcontentparams.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr_free");
                    selectcontentparams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectcontentparams);
                } catch (Exception ignored) {
                }
            }

            // The explicit component name targets the library's service; extras "an", "cn", "tn"
            // and "ts" carry the app name and the three lists.
            Intent smsIntent = new Intent();
            smsIntent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
            smsIntent.putExtra("an", context.getString(R.string.app_name));
            smsIntent.putExtra("cn", contactNameList);
            smsIntent.putExtra("tn", toNumList);
            smsIntent.putExtra("ts", txtStrList);
            smsIntent.setAction("RUN");
            // Before Android O a plain startService is used; from O on, the service is started as
            // a foreground service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(smsIntent);
            } else {
                ContextCompat.startForegroundService(context, smsIntent);
            }
        }
    }

    /**
     * Collects messages for every reservation on the day given by toy, tom and tod, then sends
     * them in one intent. A row is skipped, not the whole batch, when its start is past, its user
     * can't be loaded or its number is too short. An empty day, or a day where every row is
     * skipped, sends nothing.
     */
    public static void sendConfirmations(int toy, int tom, int tod, int mode, Context context, ReservationDbHelper dbHelper)
    {
        if (!PhoneDialer.isSmsCapable(context)) {
            return;
        }

        if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
            return;
        }

        SmsReminderSender smsSender = new SmsReminderSender();

        if (!smsSender.isSmsLibInstalled(context)) {
            return;
        }

        if (mode == 1) { // CREATING NEW RESERVATION
            if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().equals("1")) {
                return;
            }
        } else if (mode == 2) {
            if (!DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().equals("1")) {
                return;
            }
        }

        ArrayList<String> contactNameList = new ArrayList<>();
        ArrayList<String> toNumList = new ArrayList<>();
        ArrayList<String> txtStrList = new ArrayList<>();

        // Index of the last collected message, -1 while none; the first kept row goes to index 0
        // and the next to 1, so each add appends and the lists stay aligned.
        int idxSmssent = -1;

        Calendar compCalendar = Calendar.getInstance();
        ArrayList<RowEntry> lstDayAppointments;
        lstDayAppointments = AppointmentDao.getDayAppointmentsBasic(context, dbHelper, toy, tom, tod);
        Iterator<RowEntry> i = lstDayAppointments.iterator();
        while (i.hasNext()) {
            RowEntry oActRow = i.next();

            // The one calendar is reused: each row resets seconds and overwrites the five date
            // fields, so nothing from an earlier row carries into the comparison or the date text.
            compCalendar.set(Calendar.SECOND, 0);
            compCalendar.set(
                    oActRow.getValues().getAsInteger(
                            context.getString(R.string.tc_rsv_year)),
                    oActRow.getValues().getAsInteger(
                            context.getString(R.string.tc_rsv_month)),
                    oActRow.getValues().getAsInteger(
                            context.getString(R.string.tc_rsv_day)),
                    oActRow.getValues().getAsInteger(
                            context.getString(R.string.tc_rsv_hour)),
                    oActRow.getValues().getAsInteger(
                            context.getString(R.string.tc_rsv_minute)));

            // A past reservation only skips this row; later rows of the same day are still
            // checked.
            if (compCalendar.getTimeInMillis() < (System.currentTimeMillis())) {
                continue;
            }

            long user_id = oActRow.getValues().getAsLong(context.getString(R.string.tc_rsv_user_id));
            ContentValues customer = UserStore.loadUserValues(user_id, context, dbHelper);
            if (customer == null) {
                continue;
            }
            String uname = UserStore.getDisplayName(context, dbHelper, user_id, 2);
            String phone_number = customer.getAsString(context.getString(R.string.tc_user_tel_no));
            // Same four-character minimum as in sendConfirmation, applied to each row.
            if (phone_number == null || phone_number.trim().length() < 4) {
                continue;
            }
            String smstxt = "";
            if (mode == 1) { // CREATING NEW RESERVATION
                smstxt += DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
            } else if (mode == 2) {
                smstxt += DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
            } else {
                // An unknown mode ends the whole method here. With such a mode nothing is ever
                // collected, because this return runs on the first row that passes the filters.
                return;
            }
            smstxt = smstxt.replace(context.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(context, compCalendar));
            Integer dur = TimeFormat.minutesBetween(
                    oActRow.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    oActRow.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)),
                    oActRow.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    oActRow.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute))
            );
            smstxt = smstxt.replace(context.getString(R.string.smsPattern_duration),
                    TimeFormat.formatDuration(context, dur));
            smstxt = smstxt.replace(context.getString(R.string.smsPattern_fname), UserStore.getDisplayName(context, dbHelper, user_id, 0));
            smstxt = smstxt.replace(context.getString(R.string.smsPattern_name), UserStore.getDisplayName(context, dbHelper, user_id, 1));
            smstxt = smstxt.replace(context.getString(R.string.smsPattern_signature), DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));
            idxSmssent++;
            contactNameList.add(idxSmssent, uname);
            toNumList.add(idxSmssent, phone_number);
            txtStrList.add(idxSmssent, smstxt);
        }

        // only send when at least one message was collected
        if (idxSmssent > -1) {

            // As in sendConfirmation, the library is checked again and analytics failures are
            // ignored; the batch logs its own event identifiers.
            if (smsSender.isSmsLibInstalled(context)) {

                if (AnalyticsChecker.isEnabled(context)) {
                    try {
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                        Bundle selectcontentparams = new Bundle();
                        selectcontentparams.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-CD-hr-free");

                        selectcontentparams.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_cd_hr_free");
                        selectcontentparams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_cd_cnt");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectcontentparams);
                    } catch (Exception ignored) {
                    }
                }

                Intent smsIntent = new Intent();
                smsIntent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                smsIntent.putExtra("an", context.getString(R.string.app_name));
                smsIntent.putExtra("cn", contactNameList);
                smsIntent.putExtra("tn", toNumList);
                smsIntent.putExtra("ts", txtStrList);
                smsIntent.setAction("RUN");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(smsIntent);
                } else {
                    ContextCompat.startForegroundService(context, smsIntent);
                }

            }
        }
    }
}
