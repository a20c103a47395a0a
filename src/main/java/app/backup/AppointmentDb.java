/*
 * Reads and writes rows of the appointment table through ReservationDbHelper, taking the table and
 * every column name from string resources. Rows whose state equals the APPOINTMENT_STATE_IN_CACHE
 * resource value are left out of the busy-hour scan, the overlap check and the age-based delete.
 * insert and updateState write first and then run ReminderScheduler twice: resetAndReschedule,
 * then reschedule from the current time. getBusyRangeForDays walks a run of consecutive days and
 * merges the start and stop hours that findBookedHours works out for each day.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import app.reminder.ReminderScheduler;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

/**
 * Lets getColumnIndex results go straight into the cursor getters without the lint range check;
 * every cursor read in this class does that.
 */
@SuppressLint("Range")
public class AppointmentDb {

    /**
     * Returns the new row id; insertOrThrow throws on a failed insert instead of returning -1, so
     * the scheduler calls below are then skipped.
     */
    public static long insert(Context context, ReservationDbHelper db, ContentValues values) {
        long res = -1;
        String table = context.getResources().getString(R.string.db_tbl_appointment);
        res = db.getWritableDatabase().insertOrThrow(table, null, values);

        // Runs only after the insert, so any read of the table by the scheduler already sees the
        // new row.
        new ReminderScheduler().resetAndReschedule(context, db);

        new ReminderScheduler().reschedule(context, System.currentTimeMillis(), 2);

        return res;
    }

    /*
    * int[] has 2 elements
    *       int[0] is START  hour-integer
    *       int[1] is STOP  hour-integer
    * */
    private static int[] findBookedHours(Context context, ReservationDbHelper db, int year, int month, int day, int visibleDays) {
        // Both entries stay -1 when the day has no row outside the cache state, and callers test
        // for that -1.
        int res[] = new int[] {-1, -1};

        String table = context.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = new String[]{
                context.getString(R.string.tc_rsv_hour),
                context.getString(R.string.tc_rsv_minute),
                context.getString(R.string.tc_rsv_end_hour),
                context.getString(R.string.tc_rsv_end_minute)
        };
        String whereClause = context.getString(R.string.tc_rsv_state) + " <> ? AND " +
                context.getString(R.string.tc_rsv_year) + " = ? AND " +
                context.getString(R.string.tc_rsv_month) + " = ? AND " +
                context.getString(R.string.tc_rsv_day) + " = ?";
        String[] whereArgs = new String[]{
                context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "",
                year + "",
                month + "",
                day + ""
        };

        Cursor crs = db.getWritableDatabase().query(table, columns, whereClause, whereArgs, null, null, null, null);

        if (crs != null && (crs.moveToFirst())) {
            int startHour;
            int _start, _stop;
            do {
                // _start and _stop are whole hours; the stop hour is rounded up so a partly used
                // hour counts as booked.
                startHour = crs.getInt(crs.getColumnIndex(context.getString(R.string.tc_rsv_hour)));
                _start = startHour;
                _stop = startHour;
                int minute = crs.getInt(crs.getColumnIndex(context.getString(R.string.tc_rsv_minute)));
                int min = TimeFormat.minutesBetween(startHour, minute,
                        crs.getInt(crs.getColumnIndex(context.getString(R.string.tc_rsv_end_hour))),
                        crs.getInt(crs.getColumnIndex(context.getString(R.string.tc_rsv_end_minute))));
                // Adding the start minute makes the count relative to the full start hour, e.g.
                // from 9:30 with a 105-minute span, min = 135, moreHours = 2, remainder 15, so
                // _stop = 9 + 2 + 1 = 12.
                min += minute;

                int moreHours = min / 60;
                _stop += moreHours;
                if (min % 60 > 0) _stop++;

                // The day's range is the earliest start and the latest stop over all its rows.
                if (res[0] == -1 || _start < res[0]) { res[0] = _start; }
                if (res[1] == -1 || _stop > res[1]) { res[1] = _stop; }

            } while (crs.moveToNext());
        }
        // The cursor is closed here whether or not any row was found.
        if (crs != null) crs.close();

        return res;
    }

    /*
    * Returns true when the time from hour:minute for {duration} minutes on the given day overlaps
    * another appointment of the same servant group that is not in the cache; the appointment with
    * id {appointmentId} itself is left out. Ranges that only touch do not overlap.
    * */
    public static boolean checkSlotFree(Context context, ReservationDbHelper db, int year, int month, int day, int hour, int minute, int duration, long servantGroupId, long appointmentId, ContentValues appConfig) {
        // Example: 10:00 for 30 minutes gives from = 600, so a row overlaps when its start < 630
        // and its end > 600; a row from 10:30 starts at 630 and does not count.
        int from = hour * 60 + minute;
        String start = "(" + context.getString(R.string.tc_rsv_hour) + "*60+" + context.getString(R.string.tc_rsv_minute) + ")";
        String end = "(" + context.getString(R.string.tc_rsv_end_hour) + "*60+" + context.getString(R.string.tc_rsv_end_minute) + ")";
        String whereClause = context.getString(R.string.tc_rsv_state) + " <> ? AND " +
                context.getString(R.string.tc_rsv_year) + " = ? AND " +
                context.getString(R.string.tc_rsv_month) + " = ? AND " +
                context.getString(R.string.tc_rsv_day) + " = ? AND " +
                context.getString(R.string.tc_rsv_grp_id) + " = ? AND _id <> ? AND " +
                start + " < CAST(? AS INTEGER) AND " + end + " > CAST(? AS INTEGER)";
        // The order must match the placeholders: state, year, month, day, group, excluded id, then
        // the new end (from + duration) for the start test and the new start for the end test.
        String[] whereArgs = new String[]{
                context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "",
                year + "", month + "", day + "", servantGroupId + "", appointmentId + "",
                (from + duration) + "", from + ""
        };
        // The limit of 1 stops at the first overlapping row, since only its existence matters.
        Cursor crs = db.getWritableDatabase().query(context.getString(R.string.db_tbl_appointment),
                new String[]{"_id"}, whereClause, whereArgs, null, null, null, "1");
        boolean taken = crs.moveToFirst();
        crs.close();
        return taken;
    }

    /*
    * Find booked hours among the {visibleDays} days starting at the given date and return the range
    * in result [start hour, stop hour]
    *
    * */
    public static int[] getBusyRangeForDays(Context context, ReservationDbHelper db, int year, int month, int day, int visibleDays) {
        // Stays {-1, -1} when no visible day has a booking, and also when visibleDays is 0 or
        // less.
        int[] booked = new int[] {-1, -1};

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        int[] result = null;
        // Example: days with {-1,-1}, {9,12}, {8,11} leave booked at {-1,-1}, then {9,12}, then
        // {8,12}.
        for (int dayIndex = 0; dayIndex < visibleDays; dayIndex++) {
            result = findBookedHours(context, db, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), visibleDays);
            if (booked[0] != -1) {
                if (result[0] != -1 && result[0] < booked[0]) { booked[0] = result[0]; }
            } else { booked[0] = result[0]; }   // case when previous is -1
            if (booked[0] == -1 || result[0] != -1 && result[1] > booked[1]) { booked[1] = result[1]; }
            // Calendar.add rolls over month and year ends, so the scan can cross into the next
            // month.
            cal.add(Calendar.DATE, 1);
        }

        return booked;
    }

    /*
    * Delete all non-cached entries that are at least {minAgeDays} days old
    *
    * */
    public static void deleteOlderThan(Context context, ReservationDbHelper db, int minAgeDays) {
        // A zero or negative age deletes nothing.
        if (minAgeDays <= 0) return;
        Resources res = context.getResources();

        // Builds a YYYY-MM-DD text from the stored fields, padding to two digits with substr('0'
        // || x, -2), e.g. month 0 and day 5 become 01 and 05, and compares it with today minus
        // minAgeDays in SQLite's date('now').
        String whereClause =
                res.getString(R.string.tc_rsv_state) + " <> ?  AND ( strftime('%Y-%m-%d', "
                        + res.getString(R.string.tc_rsv_year) + "||'-'"
                        + "||substr('0' || ("
                        + res.getString(R.string.tc_rsv_month)
                        // cause January has index=0 !
                        + "+1), -2)"
                        + " ||'-'"
                        + "||substr('0' || ("
                        + res.getString(R.string.tc_rsv_day)
                        + "), -2),"
                        + "  '-0 day' ) <=  DATE('now', '-"+minAgeDays+" day')  )";


        String[] whereArgs = new String[]{
                res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + ""
        };

        // Rows in the cache state survive whatever their date.
        db.getWritableDatabase().delete(context.getResources().getString(R.string.db_tbl_appointment), whereClause, whereArgs);

        // The helper is closed after the delete, so callers must get the database from it again.
        db.close();

    }

    /**
     * Returns false without writing when no row has rowId; otherwise writes the row and runs the
     * scheduler, returning true.
     */
    public static boolean updateState(Context context, ReservationDbHelper db,
                                            long rowId, Integer state,
                                            int tcRsvYear, int tcRsvMonth, int tcRsvDay, int tcRsvHour, int tcRsvMinute
    ) {
        String table = context.getResources().getString(R.string.db_tbl_appointment);
        String[] whereArgs = {rowId + ""};
        ContentValues values = new ContentValues();

        ContentValues currentApp = AppointmentDao.getAppointmentValues(rowId, context, db);
        if (currentApp==null) {
            return false;
        }

        // keep the current length of the appointment when moving its start
        if (state!=context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            // state is unboxed for the comparison above, so it must not be null; the duration
            // comes from the stored start and end.
            int duration = TimeFormat.minutesBetween(currentApp.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            // The end is computed on the stored date, with the new hour and minute when in range.
            // Example: stored 9:00 to 10:30 (90 minutes) moved to 14:15 gives an end of 15:45.
            c.set(
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    currentApp.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    tcRsvHour >= 0 && tcRsvHour < 25 ? tcRsvHour : currentApp.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    tcRsvMinute >= 0 && tcRsvMinute < 60 ? tcRsvMinute : currentApp.getAsInteger(context.getString(R.string.tc_rsv_minute)));
            // Past midnight the end hour wraps, e.g. a 90-minute slot starting 23:00 ends at 0:30.
            c.add(Calendar.MINUTE, duration);
            values.put(context.getString(R.string.tc_rsv_end_hour), c.get(Calendar.HOUR_OF_DAY));
            values.put(context.getString(R.string.tc_rsv_end_minute), c.get(Calendar.MINUTE));
        }

        values.put(context.getResources().getString(R.string.tc_rsv_state), state);
        // A non-positive year or day and a negative month (0 is January) leave the stored values
        // as they are. An out-of-range hour or minute does the same, though an hour of 24 still
        // passes the check.
        if (tcRsvYear > 0) {
            values.put(context.getResources().getString(R.string.tc_rsv_year), tcRsvYear);
        }
        if (tcRsvMonth >= 0) {
            values.put(context.getResources().getString(R.string.tc_rsv_month), tcRsvMonth);
        }
        if (tcRsvDay > 0) {
            values.put(context.getResources().getString(R.string.tc_rsv_day), tcRsvDay);
        }
        if (tcRsvHour >= 0 && tcRsvHour < 25) {
            values.put(context.getResources().getString(R.string.tc_rsv_hour), tcRsvHour);
        }
        if (tcRsvMinute >= 0 && tcRsvMinute < 60) {
            values.put(context.getResources().getString(R.string.tc_rsv_minute), tcRsvMinute);
        }

        // update db-record
        db.getWritableDatabase().update(table, values, "_id = ?", whereArgs);

        // Runs after the update, so any read of the table by the scheduler sees the new values.
        new ReminderScheduler().resetAndReschedule(context, db);

        new ReminderScheduler().reschedule(context, System.currentTimeMillis(), 2);

        return true;
    }
}
