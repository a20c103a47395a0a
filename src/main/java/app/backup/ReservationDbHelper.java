package app.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.rmd.BootCompleteReceiver;

import java.util.Calendar;

/**
 * Helper for basic database operation, such as upgrade and version of db
 */
public class ReservationDbHelper extends SQLiteOpenHelper
{
    private Context context;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
     * open.
     */
    private static int DB_VERSION = 4;  // Define current version of database to decide if an ugrade is required
    private static String db_name;

    /** Constructor for current class */
    public ReservationDbHelper(Context context)
    {
        super(
                context,
                context.getResources().getString( R.string.db_name),
                null,
                DB_VERSION);
        // The field is static, so the name set by the last constructed helper is shared by all
        // instances.
        db_name = context.getResources().getString( R.string.db_name);
        this.context = context;
    }

    /** helper method covering alarm creation */
    private void scheduleAlarm(Context context, int requestCode)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, BootCompleteReceiver.class);

        intent.setAction("hrf938uk9fd5");
        // The data URI carries requestCode, so intents with different codes are not equal and
        // their alarms do not replace each other. FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching one.
        intent.setData(Uri.parse("myalarms://"+requestCode));
        intent.putExtra("tmsg", "DB-UPGRADE-ACTION");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, 0
                | PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE
        );

        Calendar calendar = Calendar.getInstance();
        // seconds offsets
        calendar.add(Calendar.SECOND, 3 );

        // An exact alarm fires 3 seconds from now, even in Doze, and delivers the upgrade message
        // to BootCompleteReceiver.
        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /** ==! Automatically called DataBaseHelper methods */
    /** method is called only in case if DB files does not exists in file system */
    @Override
    public void onCreate( SQLiteDatabase db)
    {
    }

    /** method is called in case if DB files exists in file system */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only the step from 3 to 4 schedules the alarm. Other steps and a fresh install schedule
        // nothing.
        if ( oldVersion == 3
                && newVersion == 4
                && context != null )
        {
            scheduleAlarm(context, 0);
        }
    }
    /** ==! */
} // extends SQLiteOpenHelper class end
