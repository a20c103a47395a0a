/*
 * Fires due reminders and rebuilds the alarm schedule. checkReminders reads due reminder rows and
 * drops those whose appointment is missing or not in the OK state, or whose task is missing or
 * done. For types 0, 2 and 3 it shows a notification and starts alarm audio; for type 1 it sends
 * an SMS through SmsReminderSender. It stamps each handled row as fired and then calls
 * resetAndReschedule, which deletes expired rows, inserts the current appointment and task
 * reminders, and calls scheduleAlarms. scheduleAlarms cancels the exact alarms stored under
 * "rtcCodes", sets exact alarms for the 11 earliest reminders at most, stores their codes, and
 * arms a daily wake-up. The package-named SharedPreferences carry state between runs: the alarm
 * codes, the "alen" flag and the last notification id.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;

import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr.free.rmd.BgWorkerAudio;
import gmin.app.reservations.hr.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.hr.free.rmd.ReminderReceiver2;
import gmin.app.reservations.hr.free.webcal.SrvcWebCal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TimeFormat;
import app.backup.TodoTaskDao;
import app.backup.ReminderDao;
import app.backup.NotificationHelper;
import app.backup.DatabaseSetup;
import app.backup.LicenseUtils;
import app.backup.ServantDao;
import app.backup.UserStore;
import app.backup.AppointmentDao;
import app.backup.TimestampDb;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.WorkManager;

public class ReminderScheduler {

    /**
     * One reminder row cut down to what scheduling needs: the row id, the id of its appointment or
     * task, the fire time in epoch milliseconds and the reminder type. It is a non-static inner
     * class, so it is created inside instance methods such as scheduleAlarms.
     */
    class AlarmEntry implements Comparable<AlarmEntry>  {
        long dbId;
        long parentId; // appointment_id or task_id
        long timestamp;
        int alarmType;

        public AlarmEntry(long dbId, long parentId, long timestamp, int alarmType) {
            this.dbId        = dbId;
            this.parentId = parentId;
            this.timestamp = timestamp;
            this.alarmType = alarmType;
        }

        /**
         * Orders entries by fire time only. Two entries with the same timestamp compare as 0
         * whatever their type or ids, so their order after sorting is not set by this method.
         */
        public int compareTo(AlarmEntry o) {
            if (timestamp < o.timestamp) return -1;
            if (timestamp > o.timestamp) return 1;
            else return 0;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getAlarmType() {
            return alarmType;
        }

        public String toString() {

            return "rmd_ts: "+timestamp+" rtcAlarmType: "+alarmType+"  dbID: "+dbId;
        }
    }

    /**
     * Builds the alarm list from the reminder table, which resetAndReschedule has just rebuilt. It
     * cancels the old alarms first, sorts the entries by time, sets exact alarms for the earliest
     * ones, records their request codes, and arms the daily alarm last.
     */
    public void scheduleAlarms(Context context, ReservationDbHelper db) {
        long scheduleFrom = System.currentTimeMillis();
        Calendar toDate = Calendar.getInstance();
        final int dowToday = toDate.get(Calendar.DAY_OF_WEEK);


        List<AlarmEntry> daily_alarms = new ArrayList<AlarmEntry>();
        // The same preferences file stores the codes that cancelAlarms reads. Cancelling runs
        // before the new list is built, so the old codes are read before they are overwritten.
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // reset the existing RTC
        cancelAlarms(context);

        // Query the RMD table
        // and load alarm_ts, type, parent_id of item
        Calendar c = Calendar.getInstance();
        List<RowEntry> reminders;

        // Passes 1 as the last argument, while checkReminders passes 0 to the same query. Which
        // rows come back is decided inside ReminderDao.
        reminders = ReminderDao.listDueReminders(context, db,1);
        for (RowEntry reminderEntry: reminders) {

            // The parent id and type columns must be non-null, because unboxing a null into long
            // or int throws.
            long parent_id = reminderEntry.getValues().getAsLong(context.getString(R.string.tc_rmd_parent_id));
            int rtcAlarmType = reminderEntry.getValues().getAsInteger(context.getString(R.string.tc_rmd_type));

            // filter out alarm(s) of deleted items (types 0-2: appointments, 3: task)
            if (rtcAlarmType == 0 ||
                    rtcAlarmType == 1 ||
                    rtcAlarmType == 2) {

                ContentValues appEntry = AppointmentDao.getAppointmentValues(parent_id, context, db);
                // A reminder whose appointment row is gone gets no alarm. Its row stays in the
                // table.
                if (appEntry == null || appEntry.size() == 0) continue;
                else {
                    c.setTimeInMillis(reminderEntry.getValues().getAsLong(context.getString(R.string.tc_rmd_ts)));
                }
            }
            else  if (rtcAlarmType == 3) {
                ContentValues tskEntry = TodoTaskDao.loadTaskValues(parent_id, context, db);
                // The same rule applies to tasks: a reminder whose task row is missing is skipped.
                if (tskEntry == null || tskEntry.size() == 0) continue;
            }

            // The fire time comes from the reminder row's own timestamp column, not from the
            // appointment or task.
            AlarmEntry entry = new AlarmEntry( reminderEntry.getRowId(),
                    parent_id,
                    reminderEntry.getValues().getAsLong(context.getString(R.string.tc_rmd_ts)),
                    rtcAlarmType);

            daily_alarms.add(entry);
        }


        // Collects the codes as "code," pieces, so the string has a trailing comma. It stays empty
        // when nothing is scheduled, and cancelAlarms then has nothing to cancel.
        String scheduledCodes = "";
        if (daily_alarms.size() > 0) {
            // Sorts ascending, so index 0 is the earliest reminder and the cap below keeps the
            // nearest ones.
            daily_alarms.sort( (AlarmEntry alarm, AlarmEntry other) -> compareAlarms(alarm, other) );

            // schedule the earliest alarms only (stops after index 10)
            for (int i = 0; i < daily_alarms.size(); i++) {

                // RtcRequestCode is a unique number for every alarm: minutes since the start of 2023
                long minsFrom_2023 = ((daily_alarms.get(i).timestamp - 1672531201000L) / (1000 * 60)) % 2147483647;
                // Example: a timestamp 90 minutes past the reference point gives (5400000 / 60000)
                // % 2147483647 = 90. The modulo keeps the value within int range. A timestamp
                // before the reference gives a negative code, because Java's % keeps the
                // dividend's sign. Two reminders in the same minute get the same code and data
                // URI, so the later one replaces the earlier PendingIntent and only one alarm
                // stays set for that minute.
                int RtcRequestCode = (int) minsFrom_2023;
                scheduleAlarm(context, daily_alarms.get(i) , RtcRequestCode, false);      // schedule this alarm
                scheduledCodes += RtcRequestCode + ",";

                // Breaks after scheduling index 10, so 11 alarms at most are set. Entries after
                // that get no alarm in this pass, and their codes are not stored.
                if (i >= 10) break;
            }
        }

        // the request codes set here are the ones cancelAlarms clears next time
        settings.edit().putString("rtcCodes", scheduledCodes).commit();

        // schedule the daily RTC
        scheduleDailyAlarm(context, 2);
    }


    /**
     * Used as the sort comparator. It only delegates to AlarmEntry.compareTo.
     */
    private static int compareAlarms( AlarmEntry alarm,  AlarmEntry other){
        return alarm.compareTo(other);
    }


    // Sets up the daily alarm for BootCompleteReceiver, shortly after midnight of the next day
    private void scheduleDailyAlarm(Context context, int requestCode) {

        // Retrieve a PendingIntent that will perform a broadcast
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The component and action identify the daily broadcast. The data URI below makes it
        // distinct from the reminder alarms.
        Intent alarmIntent = new Intent(context, BootCompleteReceiver.class);
        alarmIntent.setAction("hrf938uk9fd5");


        alarmIntent.setData(Uri.parse("myalarms"+"://" + requestCode ));

        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and updates its extras.
        // FLAG_IMMUTABLE sets the mutability flag that the platform requires from Android 12 on.
        PendingIntent alarmPendingIntent =
                PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        Calendar calendarTomorow = Calendar.getInstance();
        // Example: called at 15:30 on one day, these steps give 00:00:12 on the next day. Seconds
        // and milliseconds are set explicitly so that the current values don't carry over.
        calendarTomorow.set(Calendar.MILLISECOND, 0);
        calendarTomorow.set(Calendar.SECOND, 12);
        calendarTomorow.set(Calendar.MINUTE, 0);

        calendarTomorow.set(Calendar.HOUR_OF_DAY, 0);

        // Adding a day to DAY_OF_YEAR rolls over month and year ends through Calendar's normal
        // arithmetic.
        calendarTomorow.add(Calendar.DAY_OF_YEAR, 1);

        // setup expected alarm
        AlarmManagerCompat.setAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendarTomorow.getTimeInMillis(), alarmPendingIntent);
    }




    // Sets up ReminderReceiver2 for the given reminder
    private void scheduleAlarm(Context context, AlarmEntry alarmEntry, int requestCode, boolean debug) {

        // Retrieve a PendingIntent that will perform a broadcast
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = null;

        // The type was copied from the reminder row in scheduleAlarms.
        int alarmType = alarmEntry.getAlarmType();

        if (alarmType == 0 ||
                alarmType == 1 ||
                alarmType == 2 ||
                alarmType == 3) {
            // All four types go to the same receiver with the same action. The receiver can tell
            // them apart only by the "at" extra set below.
            alarmIntent = new Intent(context, ReminderReceiver2.class);
            alarmIntent.setAction("AT");
        }

        // alarm_ID is provided in the intent' data pair
        alarmIntent.setData(Uri.parse("myalarms" + "://" + requestCode));
        // Extras play no part in PendingIntent matching, so two alarms with the same code but
        // different types still match each other.
        alarmIntent.putExtra("at", alarmEntry.getAlarmType());


        // Request code, component, action and data must equal what cancelAlarms rebuilds from the
        // stored code, or that alarm cannot be cancelled later.
        PendingIntent alarmPendingIntent =
                PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);

        // Set the alarm - a wakeup Alarm and fire with the PendingIntent at a time
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, alarmEntry.getTimestamp(), alarmPendingIntent);
    }

    /**
     * Sets the "alen" flag, stops any running audio service, and starts it again. If the platform
     * refuses the start, the audio runs through a WorkManager job instead.
     */
    private void startAlarmAudio(Context context) {

        // set state
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alen", true);
        editor.commit();    // write synchronously

        // reset AlarmAudio service state
        AlarmAudioService.stop(context);

        Intent audioIntent = new Intent(context, AlarmAudioService.class);
        try {
            // Starting a service from the background throws on Android 8 and later, which is the
            // case the catch handles.
            context.startService(audioIntent);
        } catch (Exception e) {

            // service could not be started, run the audio via a background worker instead
            WorkRequest job = null;
            Data.Builder builder = new Data.Builder()
                    .putString("act", "BB");

            // The one-shot job gets "act" = "BB" as its input data.
            job = new OneTimeWorkRequest.Builder(BgWorkerAudio.class)
                    .setInputData(builder.build())
                    .build();
            WorkManager.getInstance(context).enqueue(job);
        }
    }

    // checks due reminders, shows notifications / sends SMS and marks them as fired
    public void checkReminders(Context context) {

        // Read once, so every reminder in this pass is compared against the same instant.
        long now = java.lang.System.currentTimeMillis();

        // Reused across iterations. Each branch below overwrites the date and time before reading
        // it.
        Calendar calendarNow = Calendar.getInstance();

        // Opened here and closed at the end. It is also passed to resetAndReschedule, which must
        // run before the close.
        ReservationDbHelper db = new ReservationDbHelper(context);
        // Triggers are set to 0 for the whole pass of resets, fired stamps and rescheduling, and
        // set back to 1 just before the database closes.
        TimestampDb.setTriggersEnabled(context, db, 0);

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The stored value is the next id to use. It starts at 10 when nothing is stored.
        int lastNotificationId = preferences.getInt(context.getString(R.string.shPref_lastUsedRsvNotyficationID), 10);

        // Reused for every update and cleared before each one, so no column leaks from one row to
        // the next.
        ContentValues rcvArgs = new ContentValues();

        // reset RFD to none
        ReminderDao.reset(context, db);

        List<RowEntry> dueReminders = ReminderDao.listDueReminders(context, db,0);
        boolean noSmsLib = false;
        boolean noSmsPermission = false;
        String smsWarning = "";
        // Ensures the audio starts at most once per pass, however many reminders fire.
        boolean isAudioPlaying = false;




        for (RowEntry rmdEntry: dueReminders) {

            long parent_id = rmdEntry.getValues().getAsLong(context.getString(R.string.tc_rmd_parent_id));
            int rmdType = rmdEntry.getValues().getAsInteger(context.getString(R.string.tc_rmd_type));

            long reminderTimestamp = 0;
            String time ="";

            // find the execute Date and Time
            if (rmdType == 0 ||
                    rmdType == 1 ||
                    rmdType == 2) {

                ContentValues appEntry = AppointmentDao.getAppointmentValues(parent_id, context, db);
                // Reminders of missing appointments, or of appointments whose state is not
                // APPOINTMENT_STATE_OK, are skipped without being marked fired.
                if (appEntry == null || appEntry.size() == 0
                        || appEntry.getAsInteger(context.getString(R.string.tc_rsv_state)) != context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
                    continue;

                // The five-argument set leaves seconds and milliseconds as they were, so they are
                // cleared first to give an exact minute.
                calendarNow.set(Calendar.MILLISECOND, 0);
                calendarNow.set(Calendar.SECOND,      0);

                // The stored year, month, day, hour and minute go straight into Calendar.set, so
                // the stored month must follow Calendar's numbering.
                calendarNow.set(appEntry.getAsInteger(context.getString(R.string.tc_rsv_year)),
                        appEntry.getAsInteger(context.getString(R.string.tc_rsv_month)),
                        appEntry.getAsInteger(context.getString(R.string.tc_rsv_day)),
                        appEntry.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                        appEntry.getAsInteger(context.getString(R.string.tc_rsv_minute)));

                reminderTimestamp = calendarNow.getTimeInMillis();
                time = TimeFormat.formatDateTime(context, calendarNow);
            }
            else if (rmdType == 3) {
                ContentValues tskEntry = TodoTaskDao.loadTaskValues(parent_id, context, db);
                if (tskEntry == null || tskEntry.size() == 0)
                    continue;

                // skip completed tasks
                if (tskEntry.getAsInteger(context.getString(R.string.tc_todotask_done_ts)) != -1) continue;

                // The time comes from the task's due timestamp. Only tasks whose done timestamp is
                // -1 get this far.
                calendarNow.setTimeInMillis(tskEntry.getAsLong(context.getString(R.string.tc_todotask_due_ts)));
                reminderTimestamp = calendarNow.getTimeInMillis();
                time = TimeFormat.formatDateTime(context, calendarNow);
            }

            // SMS reminders are sent only when the appointment is at least one minute ahead
            if (rmdType != 1 || reminderTimestamp - now >= 60000) {
                // Types 0, 2 and 3 always reach here. For type 1, an appointment at 10:00 with now
                // at 9:59:30 gives 30000 ms, so no SMS is sent and the row stays unmarked.
                SmsReminderSender smsSender = new SmsReminderSender();
                boolean markFired = false;

                if (rmdType == 0 ||
                        rmdType == 2 ||
                        rmdType == 3) {

                    // Example: with lastNotificationId 200, the notification uses id 200, the next
                    // id becomes 201, and it wraps to 10. Shown ids therefore stay within 10 to
                    // 200.
                    int nextNotificationId = lastNotificationId + 1;
                    showNotification(context, db, parent_id, time, rmdType, lastNotificationId);
                    lastNotificationId = nextNotificationId;
                    if (lastNotificationId > 200) lastNotificationId = 10;

                    // Types 0, 2 and 3 count as fired here, whether or not showNotification found
                    // a record to show.
                    if (!isAudioPlaying) {
                        startAlarmAudio(context);
                        isAudioPlaying = true;
                    }
                    markFired = true;
                }
                else if (rmdType == 1) {

                    // missing SMS lib/permissions case
                    if (!SmsReminderSender.isSmsLibInstalled(context))
                        noSmsLib = true;
                    else if (   !SmsReminderSender.hasSmsPermissions(context))
                        noSmsPermission = true;
                    else {
                        // here we send the SMS
                        smsSender.sendSmsReminder(context, db, parent_id);
                        // Only a send attempt marks an SMS reminder fired. A missing library or
                        // missing permission leaves the row unmarked.
                        markFired = true;
                    }
                }

                if ( markFired) {
                    // mark reminder as FIRED - set timestamp of current check
                    rcvArgs.clear();
                    // The stamp is the time of marking, not the `now` read at the start.
                    rcvArgs.put(context.getString(R.string.tc_rmd_lastfired_ts), System.currentTimeMillis());
                    ReminderDao.updateReminder(rmdEntry.getRowId(), rcvArgs, context, db);
                }
            }
        } // end "for" due in


        // SMS warning notification
        if (noSmsLib || noSmsPermission) {
            // If both flags are set, the permission text is assigned last and replaces the library
            // text.
            if (noSmsLib) {
                smsWarning = context.getString(R.string.text_Err_SmsLibNotInstalled);
            }
            boolean permissionMissing;
            if (noSmsPermission) {
                smsWarning = context.getString(R.string.text_Err_SmsLibNotPermited);
                permissionMissing = true;
            } else {
                permissionMissing = false;
            }
            // Uses the next unused notification id, so the warning does not overwrite a reminder
            // notification shown in this pass.
            NotificationHelper.showMessageNotification(context, context.getString(R.string.text_NC_ID_Notifications_stbar), context.getString(R.string.text_NCname_Notifications_stbar),
                    lastNotificationId, smsWarning, R.drawable.ic_stbar_autosms_error, permissionMissing);
        }

        // persisting changes
        SharedPreferences.Editor editor = preferences.edit();
        // Saving the next id means the following pass continues the 10 to 200 cycle instead of
        // starting over.
        editor.putInt(context.getString(R.string.shPref_lastUsedRsvNotyficationID), lastNotificationId);
        editor.commit();    // write synchronously

        // reset and reschedule db
        resetAndReschedule(context, db);

        // Turned back on only after the rescheduling writes have finished.
        TimestampDb.setTriggersEnabled(context, db, 1);

        db.close();
    }

    /**
     * Loads the appointment or task again and returns without showing anything when it is gone.
     * Type 0 shows the time and a label, and type 3 shows the time and the task title.
     */
    private void showNotification(Context context, ReservationDbHelper db, long parent_id, String time, int rmdType, int notificationId) {
        ContentValues record = null;

        if (rmdType == 0 || rmdType == 1 || rmdType == 2 ) {
            record = AppointmentDao.getAppointmentValues(parent_id, context, db);
            if (record == null || record.size() == 0) return;
        }

        if  (rmdType == 3) {
            record = TodoTaskDao.loadTaskValues(parent_id, context, db);
            if (record == null || record.size() == 0) return;
        }

        switch (rmdType) {
            case 0: {// appointment reminder

                // buildLabel never returns an empty string, so its fallback " ..." is used when
                // nothing else is found.
                String lbl =buildLabel(parent_id, context, db);
                String summary = " ...";
                if (lbl.trim().length() > 0) summary = lbl;

                // Example: a time of "10:00" and the label "Smith Anna" give "10:00  Smith Anna".
                lbl =  time + "  " + summary;
                NotificationHelper.showReminderNotification(context, context.getString(R.string.text_NC_ID_Notifications_stbar), context.getString(R.string.text_NCname_Notifications_stbar),
                        notificationId, lbl, R.drawable.notify_ico_rsv);
            }; break;
            case 3: {// task reminder
                String summary = " ..." ;
                // A title that is empty after trimming keeps the " ..." placeholder.
                String name = record.getAsString(context.getString(R.string.tc_todotask_title));
                if (!name.trim().isEmpty()){
                    summary = name;
                }
                NotificationHelper.showReminderNotification(context, context.getString(R.string.text_NC_ID_Notifications_stbar), context.getString(R.string.text_NCname_Notifications_stbar),
                        notificationId, time + "  " + summary, R.drawable.task_noty_ico);
            }; break;
        }
    }


    // deletes expired reminders, re-inserts reminders of appointments and tasks and reschedules the alarms
    public void resetAndReschedule(Context context, ReservationDbHelper db) {

        // Expired rows are removed before the inserts, so scheduleAlarms only sees rows that are
        // still current.
        ReminderDao.deleteExpiredReminders(context, db);

        // appointment reminders
        List<ContentValues> appointmentReminders = AppointmentDao.buildReminderValues(context, db);
        // Appointment reminders are inserted first, then task reminders. Both go into the same
        // table through insertReminder.
        for (ContentValues episodicRmd : appointmentReminders) {
            ReminderDao.insertReminder(episodicRmd, context, db);
        }

        // THEN TASK REMINDERS
        List<ContentValues> taskReminders = TodoTaskDao.getDueReminders(context, db);
        for (ContentValues episodicRmd : taskReminders) {
            ReminderDao.insertReminder(episodicRmd, context, db);
        }

        // Runs last because it reads the table rebuilt above, and it replaces every alarm set by
        // the previous pass.
        scheduleAlarms(context, db);
    }

    /**
     * Marks a data change and rebuilds the reminders from the current time. Kind 1 stamps the
     * change for the backup, kind 2 for the web calendar; ts is the time of the change, which the
     * callers take as now, as the stamps do.
     */
    public void reschedule(Context context, long ts, int kind) {
        // Uses its own database connection, which it closes after rescheduling.
        ReservationDbHelper db = new ReservationDbHelper(context);
        // A kind other than 1 or 2 writes no stamp but still rebuilds the reminders.
        if (kind == 1) TimestampDb.touchNtbcpTimestamp(context, db);
        else if (kind == 2) TimestampDb.touchWebcalTimestamp(context, db);
        resetAndReschedule(context, db);
        db.close();
    }

    /**
     * True when the web calendar licence runs and the calendar data changed after its last
     * upload ("GDC").
     */
    public static boolean isGdcDue(Context context) {
        // Returns false without opening the database when the web calendar licence is not active.
        if (!LicenseUtils.isWebcalActive(context)) return false;
        ReservationDbHelper db = new ReservationDbHelper(context);
        boolean due = TimestampDb.hasPendingWebcalUpload(context, db);
        // The connection is closed before returning, so callers get a plain boolean.
        db.close();
        return due;
    }

    /**
     * True when the web calendar licence runs and the data changed after the last backup upload
     * ("GDG").
     */
    public static boolean isGdgDue(Context context) {
        if (!LicenseUtils.isWebcalActive(context)) return false;
        ReservationDbHelper db = new ReservationDbHelper(context);
        boolean due = TimestampDb.hasPendingUpload(context, db);
        db.close();
        return due;
    }

    /**
     * Queues the web calendar updates that are due, "GDC" and "GDG"; SrvcWebCal waits for a
     * network when there is none.
     */
    public static void scheduleCheck(Context context) {
        // Each check opens and closes its own connection. GDC is queued before GDG when both are
        // due.
        if (isGdcDue(context)) SrvcWebCal.enqueueUpdate(context, "GDC");
        if (isGdgDue(context)) SrvcWebCal.enqueueUpdate(context, "GDG");
    }

    private void cancelAlarms(Context context) {
        // Rebuilds every PendingIntent that scheduleAlarms set from the codes saved last time, and
        // cancels each one. It then cancels the daily broadcast intent.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = null;
        PendingIntent alarmPendingIntent = null;

        // cancel previous alarms
        alarmIntent = new Intent(context, ReminderReceiver2.class);
        // The class and action must equal those used in scheduleAlarm for the rebuilt intents to
        // match.
        alarmIntent.setAction("AT");
        // Each alarm matches only its own request code and data URI, so the codes that the last
        // scheduleAlarms set are cancelled one by one.
        String codes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("rtcCodes", "");
        // Example: "90,1530," splits into "90" and "1530", because String.split drops trailing
        // empty pieces. An empty string gives one empty piece, which the next line skips.
        for (String code : codes.split(",")) {
            if (code.isEmpty()) continue;
            alarmIntent.setData(Uri.parse("myalarms" + "://" + code));
            // Negative codes such as "-5" parse as well. Every stored piece was written from an
            // int, so parseInt gets integer text.
            alarmPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(code), alarmIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // A failure to cancel one code is ignored, so the rest are still cancelled.
                alarmMgr.cancel(alarmPendingIntent);
            } catch (Exception e) {
            }
        }

        // cancel DAILY scheduler
        Intent dailyIntent = new Intent(context, BootCompleteReceiver.class);
        dailyIntent.setAction("hrf938uk9fd5");

        PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(context, 0, dailyIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (dailyPendingIntent != null) {
            try {
                alarmMgr.cancel(dailyPendingIntent);
            }catch (Exception e){
                // nop
            }
        }
    }

    /**
     * Picks the notification label from the configured option. With the title option it returns a
     * non-blank title, and otherwise falls through to the customer's name. Any other option uses
     * the group entry's surname and name. It returns " ..." when everything is blank.
     */
    private String buildLabel(long rsvID, Context context, ReservationDbHelper db){

        String label ="";

        // A negative id or a null context returns the empty label, which showNotification then
        // replaces with " ...".
        if (rsvID < 0 || context == null) return label;

        ContentValues record = AppointmentDao.getAppointmentValues(rsvID, context, db);
        if (record == null) return label;
        // The group id column must be non-null for this unboxing. Its entry is loaded once and
        // used both for the label option and for the fallback.
        long gid =  record.getAsLong(context.getResources().getString(R.string.tc_rsv_grp_id));
        ContentValues groupEntry = ServantDao.getServantById(gid, context, db);

        // understand which one should be used as label name/title

        String labelOption = DatabaseSetup.getConfigValue(context, context.getResources().getString(R.string.app_cfg_param_use_as_label));
        // The config value must be integer text, or parseInt throws.
        int opt_label_use_as = Integer.parseInt(labelOption);


        if (opt_label_use_as == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            String title = record.getAsString(context.getString(R.string.tc_rsv_title));
            if (title.trim().length() != 0) {
                return title;
            }
            // A blank title switches the option to name, so the next branch builds the label from
            // the customer.
            opt_label_use_as = context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);
        }

        // label from the user's name
        if ((opt_label_use_as == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))){

            // The customer is found through the appointment's user id column.
            long customerId = record.getAsLong(context.getString(R.string.tc_rsv_user_id));
            ContentValues userValues = UserStore.loadUserNameValues(customerId, context, db);

            if (label.length() > 0) label +=  ", " ;

            if (userValues != null) {
                // surname
                if (userValues.getAsString(context.getString(R.string.tc_user_surname)).length() > 0){

                    // Example: surname "Smith" and name "Anna" give "Smith Anna". The space is
                    // added only when both parts are present.
                    label += userValues.getAsString(context.getString(R.string.tc_user_surname)) ;

                    if (!userValues.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) {
                        label +=  " ";
                    }
                }
                // Added even when the surname is empty, so a customer with only a name gets just
                // "Anna".
                label += userValues.getAsString(context.getString(R.string.tc_user_name)) ;
            }
        }
        else {
            // Surname and name are joined with no separator: "Smith" and "Anna" give "SmithAnna".
            if (groupEntry != null)
                label =  groupEntry.getAsString(context.getResources().getString(R.string.tc_servant_surname))+
                        groupEntry.getAsString(context.getResources().getString(R.string.tc_servant_name));
        }

        // FAIL SAFE
        if (label.trim().length() == 0 && groupEntry != null) {
            // Covers a title or name that came out blank: the group entry's surname and name are
            // used when that entry exists.
            label =  groupEntry.getAsString(context.getResources().getString(R.string.tc_servant_surname))+
                    groupEntry.getAsString(context.getResources().getString(R.string.tc_servant_name));
        }

        // Makes sure the caller never gets an empty or blank label.
        if (label.trim().length()==0) label = " ...";


        return label;
    }

}
