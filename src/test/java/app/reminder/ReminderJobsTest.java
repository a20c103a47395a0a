/*
 * Drives the reminder pipeline end to end under Robolectric with a paused main looper.
 * Appointments written through AppointmentDb arm alarms with the AT action plus a daily rebuild
 * alarm, and a boot broadcast rearms them from stored rows. A due reminder goes from
 * ReminderReceiver2 to ReminderService, which posts one notification and starts the alarm sound.
 * SMS reminders and booking confirmations go out as a start of the SMS app's service. setUp builds
 * the database before each test, and the tests read alarms, notifications and started services
 * back through the Robolectric shadows.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.ReminderDao;
import app.backup.ReminderHelper;
import app.backup.ReservationDbHelper;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr.free.rmd.ReminderReceiver2;

/** J14: reminders rebuilt and armed, fired as notifications with the alarm sound, and SMS through the SMS app. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReminderJobsTest {
    /**
     * One minute in milliseconds; the reminder offsets below are counted in it.
     */
    private static final long MIN = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ReservationDbHelper db;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    /**
     * Creates the database before each test; the shadows record every alarm set and every
     * notification posted by the code under test.
     */
    @Before
    public void setUp() {
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notes = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Adds an appointment of customer 1 at the given minute, with phone and SMS reminder options. */
    private long appointment(Calendar at, int phoneRmd, int smsRmd) {
        // End time equals start and duration is 0, so each appointment is a single instant; it
        // always belongs to customer 1 and group 1, whose phone number the SMS tests rely on.
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), at.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_rsv_month), at.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), at.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), at.get(Calendar.HOUR_OF_DAY));
        v.put(app.getString(R.string.tc_rsv_minute), at.get(Calendar.MINUTE));
        v.put(app.getString(R.string.tc_rsv_end_hour), at.get(Calendar.HOUR_OF_DAY));
        v.put(app.getString(R.string.tc_rsv_end_minute), at.get(Calendar.MINUTE));
        v.put(app.getString(R.string.tc_rsv_duration), 0);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), 1);
        v.put(app.getString(R.string.tc_rsv_title), "Haircut");
        // Phone option 2 arms 15 minutes before the start and 4 arms one hour before, as the alarm
        // times asserted below show; -1 arms none.
        v.put(app.getString(R.string.tc_reminder_mode), phoneRmd);
        v.put(app.getString(R.string.tc_sms_reminder_mode), smsRmd);
        return AppointmentDb.insert(app, db, v);
    }

    private static Calendar inMinutes(int minutes) {
        // Seconds and milliseconds are zeroed so the start, and every offset from it, lands on a
        // whole minute and can be compared with alarm times exactly.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The 15-minute reminder row that the rebuild wrote while it was ahead; now it is due. */
    private void dueReminder(long appointmentId, int type, Calendar at) {
        ContentValues r = new ContentValues();
        r.put(app.getString(R.string.tc_rmd_parent_id), appointmentId);
        r.put(app.getString(R.string.tc_rmd_type), type);
        // The row's time is 15 minutes before the appointment; with the appointments used here
        // only 10 minutes ahead it is already 5 minutes past, so the reminder is due at once, and
        // lastfired 0 marks it as not yet fired.
        r.put(app.getString(R.string.tc_rmd_ts), at.getTimeInMillis() - 15 * MIN);
        r.put(app.getString(R.string.tc_rmd_lastfired_ts), 0L);
        ReminderDao.insertReminder(r, app, db);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Keeps only the reminder alarms, whose intents carry the action AT, and drops the
            // daily rebuild alarm.
            if ("AT".equals(shadowOf(a.operation).getSavedIntent().getAction())) list.add(a);
        }
        return list;
    }

    @Test
    public void twoAppointmentsArmTheEarliestReminderAndTheDailyRebuild() {
        // 2 and 3 days ahead: 2880 and 4320 minutes.
        Calendar later = inMinutes(3 * 24 * 60);
        Calendar sooner = inMinutes(2 * 24 * 60);
        appointment(later, 4, -1);                 // 1 h before
        long id = appointment(sooner, 2, -1);      // 15 min before

        // The alarm that peekNextScheduledAlarm returns is expected to be the daily rebuild sent
        // to BootCompleteReceiver, identified by its action string and component.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        Intent daily = shadowOf(next.operation).getSavedIntent();
        assertEquals("hrf938uk9fd5", daily.getAction());
        assertEquals("gmin.app.reservations.hr.free.rmd.BootCompleteReceiver", daily.getComponent().getClassName());

        List<ShadowAlarmManager.ScheduledAlarm> at = reminderAlarms();
        assertEquals(2, at.size());
        long earliest = Math.min(at.get(0).getTriggerAtMs(), at.get(1).getTriggerAtMs());
        // sooner with the 15-minute option is 2880 - 15 = 2865 minutes ahead, earlier than later's
        // 4320 - 60 = 4260.
        assertEquals(sooner.getTimeInMillis() - 15 * MIN, earliest);
        Intent fired = shadowOf(at.get(0).operation).getSavedIntent();
        assertEquals(ReminderReceiver2.class.getName(), fired.getComponent().getClassName());

        // moved a day on: the old alarm goes, the new one stands
        sooner.add(Calendar.DATE, 1);
        // Moving the appointment through updateState re-arms its reminder; two alarms afterwards
        // means the old one was cancelled, not left beside the new one.
        AppointmentDb.updateState(app, db, id, app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), sooner.get(Calendar.YEAR),
                sooner.get(Calendar.MONTH), sooner.get(Calendar.DAY_OF_MONTH), sooner.get(Calendar.HOUR_OF_DAY), sooner.get(Calendar.MINUTE));
        at = reminderAlarms();
        assertEquals(2, at.size());
        for (ShadowAlarmManager.ScheduledAlarm a : at) assertTrue(a.getTriggerAtMs() != earliest);
        // Now 4320 - 15 = 4305 minutes ahead.
        long moved = sooner.getTimeInMillis() - 15 * MIN;
        assertTrue(at.get(0).getTriggerAtMs() == moved || at.get(1).getTriggerAtMs() == moved);
    }

    @Test
    public void bootRearmsTheRemindersOfStoredAppointments() {
        Calendar at = inMinutes(24 * 60);
        // Inserted with no reminder, so no alarm is armed; the option is then written by a raw
        // update, which arms nothing either, leaving only the boot path to arm it.
        long id = appointment(at, -1, -1);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_reminder_mode), 4);
        db.getWritableDatabase().update(app.getString(R.string.db_tbl_appointment), v, "_id=?", new String[] { "" + id });
        assertEquals(0, reminderAlarms().size());

        // With the looper paused, the broadcast is delivered only when the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Option 4 gives one hour before: 60 * 60 * 1000 = 3,600,000 ms earlier than the start.
        assertEquals(at.getTimeInMillis() - 60 * 60 * 1000, reminderAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void remindersOnTheDayBeforeShowTheClockOfTheirHour() {
        // The day-before options 7 to 10 pair with the clock icons of 8 am, 11 am, 4 pm and 7 pm.
        int[][] optionIcon = { { 7, R.drawable.ic_clock2_8am }, { 8, R.drawable.ic_clock2_11am },
                { 9, R.drawable.ic_clock2_4pm }, { 10, R.drawable.ic_clock2_7pm } };
        for (int[] o : optionIcon) assertEquals(o[1], ReminderHelper.getReminderIcon(app, o[0]));
    }

    @Test
    public void aDueReminderRingsAndNotifiesOnceUntilTheNotificationIsDismissed() throws Exception {
        Calendar at = inMinutes(10);
        dueReminder(appointment(at, 2, -1), 0, at);

        // Delivers the AT broadcast as the alarm would; the receiver only starts ReminderService,
        // which Robolectric does not run, so the test creates it from the recorded intent and
        // calls startCommand itself.
        app.sendBroadcast(new Intent(app, ReminderReceiver2.class).setAction("AT").putExtra("at", 0));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ReminderService.class, service).create().startCommand(0, 1);

        List<Notification> posted = notes.getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.text_NC_ID_Notifications_stbar), n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Haircut"));
        // getNextStartedService takes services from a queue in start order, so after
        // ReminderService the next one is the alarm sound.
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The default is false, so true proves alen was written.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", false));

        // marked fired: the next pass shows nothing
        app.getSystemService(NotificationManager.class).cancelAll();
        // After cancelAll the manager holds nothing, and a second check posts nothing because the
        // reminder was marked fired.
        new ReminderScheduler().checkReminders(app);
        assertEquals(0, notes.size());

        // dismissing the notification stops the sound
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // The default is true here, so false proves alen was written false.
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", true));
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anSmsReminderWaitsForTheSmsAppThenGoesToItWithTheFilledText() {
        Calendar at = inMinutes(10);
        dueReminder(appointment(at, -1, 2), 1, at);

        // without the SMS app: the notice, nothing sent, the reminder stays due
        new ReminderScheduler().checkReminders(app);
        assertNull(shadowOf(app).getNextStartedService());
        Notification notice = notes.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.text_Err_SmsLibNotInstalled), notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, ReminderDao.listDueReminders(app, db, 0).size());

        installSmsApp();
        new ReminderScheduler().checkReminders(app);
        // With the app installed, the same pass starts its service with the RUN action, numbers in
        // the tn list and texts in the ts list, and the reminder leaves the due list.
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"), sms.getComponent());
        assertEquals("RUN", sms.getAction());
        assertEquals("+41601601601", sms.getStringArrayListExtra("tn").get(0));
        String text = sms.getStringArrayListExtra("ts").get(0);
        assertTrue(text, text.startsWith("Reminder: your appointment is on ") && text.endsWith("Android Application"));
        // The test name asks for filled text, checked here as no '[' left in it.
        assertFalse(text, text.contains("["));
        assertEquals(0, ReminderDao.listDueReminders(app, db, 0).size());
    }

    @Test
    public void noReminderOrConfirmationSmsGoesToACustomerWithNoPhone() {
        Calendar at = inMinutes(10);
        dueReminder(appointment(at, -1, 2), 1, at);
        ContentValues noPhone = new ContentValues();
        noPhone.putNull(app.getString(R.string.tc_user_tel_no));
        // Clears customer 1's phone number, which every appointment from the helper uses, so both
        // the reminder and the confirmation below have no number to send to.
        db.getWritableDatabase().update(app.getString(R.string.db_tbl_user), noPhone, "_id=1", null);
        installSmsApp();

        new ReminderScheduler().checkReminders(app);
        assertNull(shadowOf(app).getNextStartedService());

        DatabaseSetup.setConfigValue(app, app.getString(R.string.app_cfg_param_useGsm), "Y");
        DatabaseSetup.setConfigValue(app, app.getString(R.string.appCfg_autoSmsOnRsvCreated), "1");
        // GSM use and automatic SMS on new appointments are both switched on, so the missing
        // number is the only thing holding the confirmation back.
        ReservationSmsSender.sendConfirmation(appointment(inMinutes(24 * 60), -1, -1), 1, app, db);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewAppointmentIsConfirmedBySmsOnlyWhenTheSettingsAskForIt() {
        installSmsApp();
        DatabaseSetup.setConfigValue(app, app.getString(R.string.app_cfg_param_useGsm), "Y");
        long id = appointment(inMinutes(24 * 60), -1, -1);

        // GSM use alone is not enough: without the auto-SMS setting no confirmation starts.
        ReservationSmsSender.sendConfirmation(id, 1, app, db);
        assertNull(shadowOf(app).getNextStartedService());

        DatabaseSetup.setConfigValue(app, app.getString(R.string.appCfg_autoSmsOnRsvCreated), "1");
        ReservationSmsSender.sendConfirmation(id, 1, app, db);
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sms.getComponent().getClassName());
        assertEquals("+41601601601", sms.getStringArrayListExtra("tn").get(0));
        String text = sms.getStringArrayListExtra("ts").get(0);
        assertTrue(text, text.startsWith("Your appointment on ") && text.endsWith("is booked.\nAndroid Application"));
    }

    /**
     * Registers the SMS app's package and service in Robolectric's package manager so the code
     * finds the service present.
     */
    private void installSmsApp() {
        PackageInfo p = new PackageInfo();
        p.packageName = "gmin.app.libsms";
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
    }
}
