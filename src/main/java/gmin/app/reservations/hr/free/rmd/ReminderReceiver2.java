package gmin.app.reservations.hr.free.rmd;

import app.reminder.AlarmReceiver;

/**
 * The receiver that reminder alarms ("AT") and the reminder notifications' delete action ("BE")
 * are sent to; AlarmReceiver handles both.
 */
public class ReminderReceiver2 extends AlarmReceiver {
}
