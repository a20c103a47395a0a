/*
 * Sends appointment reminders as SMS through a separate SMS library app, and checks whether that
 * library is present and allowed to send. sendSmsReminder loads the appointment and its customer
 * and fills the configured template's date, duration, name and signature placeholders. It then
 * starts the library's service with one-element lists of label, phone and text. isSmsLibInstalled
 * resolves the library's service component, and hasSmsPermissions reads the grant flags of the
 * library package's requested permissions. ReminderScheduler runs both checks before calling
 * sendSmsReminder.
 */
package app.reminder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.ReservationDbHelper;
import app.backup.TimeFormat;
import app.backup.CustomerRepository;
import app.backup.DatabaseSetup;
import app.backup.UserStore;
import app.backup.AppointmentDao;

import util.AnalyticsChecker;
import util.DialogHelper;

public class SmsReminderSender {

    // tests if SMS library is installed/running
    public static boolean isSmsLibInstalled(Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, 0);
        return resolveInfo.size() > 0;
    }


    // tests if full permissions for SMS library are granted
    public static boolean hasSmsPermissions(Context context) {
        // Inspects the library package, not this app. An unknown package makes getPackageInfo
        // throw, which the catch turns into false.
        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);

            String [] p = pi.requestedPermissions;

            // A package that requests no permissions counts as permitted.
            if (p == null) return true; // there are no permissions

            // Each flag starts true, so a permission the library does not request does not count
            // against it.
            boolean hasPerm_C = true, hasPerm_S = true, hasPerm_W = true;

            for (int i = 0; i< (p!=null? p.length: 0); i++) {

                if (p[i] != null && !p[i].isEmpty() &&
                        (       p[i].equals(Manifest.permission.READ_PHONE_STATE) ||
                                p[i].equals(Manifest.permission.SEND_SMS) ||
                                p[i].equals(Manifest.permission.WAKE_LOCK)) ) {

                    // requestedPermissionsFlags runs in parallel with requestedPermissions, so
                    // index i holds the grant state of p[i].
                    boolean isDeclaredPerm = (pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                    if (p[i].equals(Manifest.permission.READ_PHONE_STATE))  hasPerm_C &= isDeclaredPerm;
                    if (p[i].equals(Manifest.permission.SEND_SMS))          hasPerm_S &= isDeclaredPerm;
                    if (p[i].equals(Manifest.permission.WAKE_LOCK))         hasPerm_W &= isDeclaredPerm;
                }
            }

             // Example: SEND_SMS granted but READ_PHONE_STATE not granted makes hasPerm_C false,
             // so the method returns false.
             return  (hasPerm_C && hasPerm_S && hasPerm_W);

        } catch (Exception e) { return false; }
    }


    /**
     * Shows a dialog with the text_SmsLibRequired message and a link.
     */
    public static void showSmsLibRequired(Activity activity) {
        DialogHelper.showLinkDialog(activity,
                "!",
                activity.getString(R.string.text_SmsLibRequired),
                "http://www.devsite.example/apps/SMSlib");
    }


    /**
     * Returns without sending when the appointment or customer cannot be found, or the phone
     * number is missing or shorter than 4 characters after trimming.
     */
    public void sendSmsReminder(Context context, ReservationDbHelper db, long appointmentID) {


        // The library takes parallel lists. Each call fills index 0 of each list with a single
        // message.
        List<String> nameLabels = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        List<String> texts = new ArrayList<String>();

        Calendar calendar;
        // Starts from the current time. Only the date, hour, minute and second are replaced below,
        // so the milliseconds keep their current value.
        calendar = Calendar.getInstance();

        // load appointment part
        ContentValues appointment = AppointmentDao.getAppointmentValues(appointmentID, context, db);

        // An unknown appointment ends the call without any SMS or feedback.
        if (appointment == null || appointment.size() == 0) return;

        // load user part
        long customerId = appointment.getAsLong(context.getString(R.string.tc_rsv_user_id));
        ContentValues userValues = CustomerRepository.getCustomerById(context, customerId);
        // The customer is looked up through CustomerRepository, while the label comes from
        // UserStore with the same id.
        if (userValues == null || userValues.size() == 0) return;

        String sentToName = UserStore.getDisplayName(context, db, customerId, 2);
        String sentTo = userValues.getAsString(context.getString(R.string.tc_user_tel_no)) ;
        // Example: "123 " trims to 3 characters and is rejected, while "1234" passes.
        if (sentTo == null || sentTo.trim().length() < 4) return;

        //fill SMS text template part
        calendar.set(Calendar.YEAR, appointment.getAsInteger(context.getString(R.string.tc_rsv_year)));
        calendar.set(Calendar.MONTH, appointment.getAsInteger(context.getString(R.string.tc_rsv_month)));
        calendar.set(Calendar.DATE, appointment.getAsInteger(context.getString(R.string.tc_rsv_day)));

        calendar.set(Calendar.HOUR_OF_DAY, appointment.getAsInteger(context.getString(R.string.tc_rsv_hour)));
        calendar.set(Calendar.MINUTE, appointment.getAsInteger(context.getString(R.string.tc_rsv_minute)));
        calendar.set(Calendar.SECOND, 0);
        // String.replace swaps every literal occurrence of the date pattern, so the template may
        // use it more than once.
        String txt =
                DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_msgRmdTemplate))
                .replace(context.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(context, calendar));

        // The minute count from start to end of the appointment.
        int minutes = TimeFormat.minutesBetween(
                appointment.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_end_minute)));

        // The replacements run in order: date, duration, first name, name, signature. A pattern
        // that appears inside the inserted signature is not replaced, because the signature goes
        // in last.
        txt = txt.replace(context.getString(R.string.smsPattern_duration), TimeFormat.formatDuration(context,  minutes));
        txt = txt.replace(context.getString(R.string.smsPattern_fname),    UserStore.getDisplayName(context, db, customerId, 0));
        txt = txt.replace(context.getString(R.string.smsPattern_name),     UserStore.getDisplayName(context, db, customerId, 1));
        txt = txt.replace(context.getString(R.string.smsPattern_signature), DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));


        nameLabels.add(0, sentToName);
        phones.add(0, sentTo);
        texts.add(0, txt);

        // Checked again here, so when the library is missing the method only builds the text and
        // sends nothing.
        boolean isInstalledSmsLib = SmsReminderSender.isSmsLibInstalled(context);

        if (isInstalledSmsLib) {
            // Sending SMS with sms library
            if (AnalyticsChecker.isEnabled(context)) {

                // Analytics failures are swallowed so that they cannot stop the SMS from being
                // sent.
                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                } catch (Exception e) {
                    // NOP
                }
            }


            Intent intent = new Intent();

            intent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
            intent.putExtra("an", context.getString(R.string.app_name));   // sms app name
            // The cast to ArrayList selects the Serializable overload of putExtra, because a plain
            // List cannot be passed that way.
            intent.putExtra("cn", (ArrayList)nameLabels);  // customer name
            intent.putExtra("tn", (ArrayList)phones);      // customer tel. no.
            intent.putExtra("ts", (ArrayList)texts);       // sms texts
            // Together with the explicit class name, the "RUN" action picks the library service's
            // run entry.
            intent.setAction("RUN");

            // Android 8 and later restrict starting services from the background, so from then on
            // the service is started as a foreground service.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            }
            else {
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }
}
