/*
 * Provides static data-access helpers for the appointment table of the app's SQLite database,
 * reached through a ReservationDbHelper, with the table name and most column names read from
 * string resources at each call. An appointment's date lives in separate year, month, day, hour
 * and minute columns, with the month zero-based as Calendar uses it. The SQL date filters rebuild
 * a zero-padded 'YYYY-MM-DD HH:MM:SS' text from those columns, so that text comparison follows
 * time order. Most readers return RowEntry lists or ContentValues, the reminder methods turn each
 * row's two reminder modes into timestamps, and exportAppointmentsAsText and importAppointment
 * share one numbered tag layout, 0 to 22, for backup text. Day-level moves, copies and deletes
 * call ReservationSmsSender.sendConfirmations around their database change, and deleteById asks a
 * ReminderScheduler to reschedule afterwards.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.contacts.ContactList;
import app.reminder.ReservationSmsSender;
import app.reminder.ReminderScheduler;
import app.search.SearchResult;
import app.services.ServiceItem;

/**
 * The class holds no fields, so each method asks the helper it is given for a database and builds
 * its own query. The Range lint check is suppressed because cursor values are read by passing
 * getColumnIndex straight into the getters, and getColumnIndex returns -1 for a column the cursor
 * lacks. Each reader must therefore select every column it later reads, or reading index -1 fails.
 */
@SuppressLint("Range")
public class AppointmentDao { // Appointments and services

    /**
     * Parses a service list of comma-separated 'id:quantity' or 'id:quantity:price' parts into
     * ServiceItem objects, kept in input order. For example "5:2:10.5,7:1,x:3" gives (5, 2, 10.5)
     * and (7, 1, -1). The third part has a non-numeric id, so its id stays at -1 and it is
     * dropped. The input must not be null, because split is called on it directly. An empty string
     * splits into one empty part and yields an empty list.
     */
    public static ArrayList<ServiceItem> parseServiceItems(final String raw) {
        ArrayList<ServiceItem> items = new ArrayList<>();
        int count = 0;
        String[] pairs = raw.split(",");
        for (String p : pairs) {
            String[] ps = p.split(":");
            // A part without a colon, such as "7", has only one field and adds nothing.
            if (ps.length >= 2) {
                long sid = -1;
                // An id that fails to parse keeps -1, and the id check below then drops the part,
                // so bad ids never reach the list.
                try { sid = Long.parseLong(ps[0]); } catch (Exception ignored) {}
                int qty = 0;
                // A quantity that fails to parse becomes 0, but unlike a bad id it still lets the
                // item through.
                try { qty = Integer.parseInt(ps[1]); } catch (Exception ignored) {}
                double price = -1;
                // The price part is optional. A missing third part throws, which is caught here,
                // and price stays at the -1 sentinel. getServicesSummary reads -1 as "use the
                // service's stored price".
                try { price = Double.parseDouble(ps[2]); } catch (Exception ignored) {}
                // Only ids above zero are kept, so 0 and negative ids are skipped as well. count
                // always equals the list size, so adding at that index appends.
                if (sid > 0) items.add(count++, new ServiceItem(sid, qty, price));
            }
        }
        return items;
    }

    /**
     * Sets the group id to gid on every appointment whose user id equals uid, however many rows
     * that is, including none. Nothing is returned, so the caller can't tell how many rows
     * changed.
     */
    public static void setGroupIdByUser(final Context ctx, final ReservationDbHelper dbh, final long uid, final long gid) {
        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String whereClause = ctx.getResources().getString(R.string.tc_rsv_user_id) + " = ?";
        String[] whereArgs = new String[]{"" + uid};

        ContentValues contentValues = new ContentValues();
        contentValues.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), gid);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.update(targetTable, contentValues, whereClause, whereArgs);
    }

    /**
     * Writes the given column values over the row whose _id equals appmntId, changing only the
     * columns present in appmntRow. The ContentValues keys must be real column names of the
     * appointment table, because the update hands them straight to SQLite.
     */
    public static boolean updateById(final long appmntId, ContentValues appmntRow,
                                     final Context ctx,
                                     final ReservationDbHelper dbh
    ) {
        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] whereArgs = new String[] { "" + appmntId };

        SQLiteDatabase db = dbh.getWritableDatabase();

        // The method reports true whatever count update returns, including zero when no row has
        // this id. An SQLite error surfaces as an exception from update instead.
        int resp =
                db.update(
                        targetTable,  // table name
                        appmntRow,     // parameter name : fields to be updated
                        "_id = ?",  // where clause
                        whereArgs
                );

        return true;
    }

    /**
     * Answers whether at least one appointment still has a phone or SMS reminder more than 15
     * seconds ahead of now. It queries rows that are outside the cache state, have a reminder mode
     * set and start at or after the start of today. It then rebuilds each start time in a Calendar
     * and asks ReminderHelper.computeReminderTime for both reminder times. It returns true at the
     * first time that passes the margin.
     */
    public static boolean hasUpcomingReminder(final Context ctx, final ReservationDbHelper dbh) {

        // Now is read once, so every row is compared with the same instant however long the loop
        // runs.
        final Long nowTs = System.currentTimeMillis();

        Calendar rmndrCal = Calendar.getInstance();
        // One Calendar is reused for all rows. Its seconds are zeroed here and again after each
        // set, while its milliseconds stay at those of the moment it was created.
        rmndrCal.set(Calendar.SECOND, 0);


        String targetTable = ctx.getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getString(R.string.tc_id),
                ctx.getString(R.string.tc_rsv_year),
                ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day),
                ctx.getString(R.string.tc_rsv_hour),
                ctx.getString(R.string.tc_rsv_minute),
                ctx.getString(R.string.tc_rsv_state),
                ctx.getString(R.string.tc_reminder_minutes),
                ctx.getString(R.string.tc_reminder_mode),
                ctx.getString(R.string.tc_sms_reminder_mode),
        };

        // where clause >>>
        String whereClause =
                ctx.getString(R.string.tc_rsv_state) + " <> ? "
                        + " AND ( "
                        + ctx.getString(R.string.tc_reminder_mode) + " <> ? OR "
                        + ctx.getString(R.string.tc_sms_reminder_mode) + " <> ? "
                        + " ) AND ( "
                        // SQLite date format
                        + "strftime('%Y-%m-%d %H:%M:%S', "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                        +  ctx.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                        + ctx.getString(R.string.tc_rsv_day) + "), -2) "
                        + " ||' '"
                        +"||substr('0' || ("
                        + ctx.getString(R.string.tc_rsv_hour) + "), -2) "
                        + " ||':'"
                        +"||substr('0' || ("
                        + ctx.getString(R.string.tc_rsv_minute) + "), -2) "
                        + " ||':'||'00', '-0 day' ) >= "
                        +"DATETIME('now', 'localtime', 'start of day') )"
                ; // <<<

        // The three placeholders bind in order: the state must differ from
        // APPOINTMENT_STATE_IN_CACHE, and at least one of the phone or SMS reminder modes must
        // differ from -1. The date test builds text from the columns: the year, then the month
        // plus one, then day, hour and minute. Each of those is zero-padded by keeping the last
        // two characters of '0' followed by the number, so a stored month of 2 becomes '03' and a
        // day of 12 stays '12'. That text is compared with the local start of today, so rows from
        // earlier days drop out.
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1",
                "-1",
        };

        SQLiteDatabase db = dbh.getWritableDatabase();

        // No order is requested, and none is needed, because any single qualifying row settles the
        // answer.
        Cursor resp =
                db.query(
                        targetTable,  // table name
                        targetCols,   // columns to get
                        whereClause,
                        whereVals,
                        null,
                        null,
                        null,
                        null
                );


        // cursor object iterator
        if (resp != null  &&  resp.moveToFirst()) {

            // A continue inside this do-while jumps to the while test, so moveToNext still runs
            // and a skipped row doesn't stall the loop.
            do {
                // A row with both modes at -1 has no reminder of either kind, so it is skipped
                // before any time is computed.
                if (
                        resp.getLong(resp.getColumnIndex(ctx.getString(R.string.tc_reminder_mode)))
                                == -1
                        && resp.getLong(resp.getColumnIndex(ctx.getString(R.string.tc_sms_reminder_mode)))
                        == -1
                ) {
                    continue;
                }

                // The stored month goes into Calendar.set unchanged, because the column is
                // zero-based like Calendar.MONTH; a stored 0 is the first month of the year.
                rmndrCal.set(
                        resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_rsv_year)) ),
                        resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_rsv_month)) ),
                        resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_rsv_day)) ),
                        resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_rsv_hour)) ),
                        resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_rsv_minute)) )
                );
                rmndrCal.set(Calendar.SECOND, 0);
                // This is the appointment start in epoch milliseconds, the base from which both
                // reminder times are derived.
                Long rmndrCalTs = rmndrCal.getTimeInMillis();

                // The phone and SMS reminder times come from the same base and differ only in the
                // mode passed in.
                Long phoneRmndrTs =
                        ReminderHelper.computeReminderTime(
                                resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_reminder_mode)) ),
                                rmndrCalTs
                        );
                Long smsRmndrTs =
                        ReminderHelper.computeReminderTime(
                                resp.getInt( resp.getColumnIndex(ctx.getString(R.string.tc_sms_reminder_mode)) ),
                                rmndrCalTs
                        );

                // A reminder counts only if it is more than 15 000 ms ahead. With now at 10:00:00,
                // a reminder at 10:00:10 is ignored, while one at 10:00:20 makes the method return
                // true.
                if (phoneRmndrTs > nowTs + 15_000) {
                    // The cursor is closed on this early exit as well, because the close at the
                    // end is never reached from here.
                    resp.close();
                    return true;
                }
                if (smsRmndrTs > nowTs + 15_000) {
                    resp.close();
                    return true;
                }

            } while (resp.moveToNext());
        }


        if (resp != null)
            resp.close();

        // False covers a null cursor, an empty result, and rows whose reminders are all in the
        // past or within the 15 second margin.
        return false;
    }


    /**
     * Turns an appointment time and a reminder mode into the reminder's epoch milliseconds,
     * changing apptCal in place. A caller that needs the appointment time again must reset the
     * Calendar, as buildReminderValues does between the phone and SMS reminders. Modes 1 to 6
     * subtract a fixed offset, and modes 7 to 10 pick a fixed hour on the previous day. Any other
     * mode except -1 leaves the appointment time itself.
     */
    private static long computeReminderTimeMillis(Calendar apptCal, int reminderMode) {
        // Mode -1 means no reminder. The 0 returned lies before any current time, so a caller that
        // keeps only future times drops it; apptCal is left untouched in this case.
        if (reminderMode == -1) {
            return 0L;
        }

        // Seconds and milliseconds are cleared first, so the offsets below start from a whole
        // minute.
        apptCal.set(Calendar.SECOND, 0);
        apptCal.set(Calendar.MILLISECOND, 0);

        switch (reminderMode) {

            case 1: // 5 minutes before
                // add carries across hours and days, so an appointment at 09:02 with mode 1 gives
                // 08:57.
                apptCal.add(Calendar.MINUTE, -5);
                break;
            case 2: // 15 minutes before
                apptCal.add(Calendar.MINUTE, -15);
                break;
            case 3: // 30 minutes before
                apptCal.add(Calendar.MINUTE, -30);
                break;

            case 4: // 1 hour before
                // Hour offsets also roll the date back when needed: 00:30 with mode 4 becomes
                // 23:30 on the previous day.
                apptCal.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5: // 2 hours before
                apptCal.add(Calendar.HOUR_OF_DAY, -2);
                break;
            case 6: // 4 hours before
                apptCal.add(Calendar.HOUR_OF_DAY, -4);
                break;

            case 7: // previous day at 8:00
                // For modes 7 to 10 the appointment's own hour and minute are discarded. Moving
                // back a day and then setting minute 0 and hour 8 turns an appointment at 14:45
                // into 08:00 of the day before.
                apptCal.add(Calendar.DAY_OF_YEAR, -1);
                apptCal.set(Calendar.MINUTE, 0);
                apptCal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 8: // previous day at 11:00
                apptCal.add(Calendar.DAY_OF_YEAR, -1);
                apptCal.set(Calendar.MINUTE, 0);
                apptCal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 9: // previous day at 16:00
                apptCal.add(Calendar.DAY_OF_YEAR, -1);
                apptCal.set(Calendar.MINUTE, 0);
                apptCal.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 10: // previous day at 19:00
                apptCal.add(Calendar.DAY_OF_YEAR, -1);
                apptCal.set(Calendar.MINUTE, 0);
                apptCal.set(Calendar.HOUR_OF_DAY, 19);
                break;
        }

        // Zeroed again, so every return value is a whole minute whichever branch ran.
        apptCal.set(Calendar.SECOND, 0);
        apptCal.set(Calendar.MILLISECOND, 0);
        return apptCal.getTimeInMillis();
    }



    /**
     * Scans a comma-separated list of user ids and reports, as bit flags, which contact details
     * those users have. Bit 1 stands for a non-empty phone number and bit 2 for a non-empty email,
     * ORed over all users. With "3,-1,7", where user 3 has only a phone and user 7 only an email,
     * the -1 is skipped and the result is 1 | 2 = 3.
     */
    public static int getContactOptions(final String in,
                                      final Context ctx,
                                      final ReservationDbHelper dbh
    ) {
        int resp = 0;

        // Null input and blank input both give 0, the value for no contact details.
        if (in == null) {
            return 0;
        } else if (in.trim().length() > 0) {
            // Only the whole string is trimmed. A part such as " 7" keeps its space, fails
            // Long.parseLong and adds nothing.
            String[] inParts = in.trim().split(",");
            for (String s: inParts) {
                try {
                    if (Long.parseLong(s) != -1) {
                        // A user that can't be loaded, shown by null or empty values, contributes
                        // no flags.
                        ContentValues usrVals = UserStore.loadUserValues(Long.parseLong(s), ctx, dbh);
                        if (! (usrVals == null || usrVals.size() == 0)) {
                            // A missing phone value makes this check throw; the catch below then
                            // skips the rest of that user, the email check included.
                            if (!usrVals.getAsString(ctx.getResources().getString(R.string.tc_user_tel_no) ).isEmpty()) {
                                resp = resp | 1;
                            }
                            if (!usrVals.getAsString(ctx.getResources().getString(R.string.tc_user_email) ).isEmpty()) {
                                resp = resp | 2;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        return resp;
    }

    /**
     * Deletes every appointment in the OK state on the given day. Year, month and day must match
     * the stored columns exactly, with the month zero-based. Rows in any other state on that day
     * remain.
     */
    public static void deleteByDate(final Context ctx, final ReservationDbHelper dataBaseHelper, final int year, final int month, final int day
    ) {
        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereArgs = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + year,
                "" + month,
                "" + day
        };

        // The sender is called with mode 2 before the delete, while the day's rows are still in
        // the table; after the delete that day would no longer hold them.
        ReservationSmsSender.sendConfirmations(year, month, day, 2, ctx, dataBaseHelper);

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        db.delete(
                targetTable,  // table name
                whereClause,  // where clause
                whereArgs
        );
    }

    /**
     * Sets the rdb id of every appointment row to -1, since there is no where clause.
     * deleteUnsynced removes all rows whose rdb id is -1, so calling it after this method would
     * empty the table.
     */
    public static void clearRdbIds(final Activity act, ReservationDbHelper dataBaseHelper) {
        String targetTable = act.getResources().getString(R.string.db_tbl_appointment);
        ContentValues cv = new ContentValues();
        cv.put(act.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        int resp =
                db.update(
                        targetTable,  // table name
                        cv,     // parameter name : fields to be updated
                        null,  // where clause
                        null
                );
    }


    /**
     * Removes every appointment row and returns true. Unlike deleteById it doesn't reschedule
     * reminders, and unlike deleteByDate it sends no confirmations.
     */
    public static boolean deleteAllAppointments(final Activity act,
                                                ReservationDbHelper dataBaseHelper) {
        String targetTable = act.getResources().getString(R.string.db_tbl_appointment);

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        int resp = db.delete(
                targetTable,  // table name
                null,  // where clause
                null
        );

        // The result is true once the table is cleared, whatever the delete count.
        if (resp >= 0) {
            return true;
        }
        return false;
    }


    /**
     * Duplicates each OK appointment of the source day onto the target day, then sends mode 1
     * confirmations for the target day. Each copy is a new row: _id isn't put, so SQLite assigns a
     * fresh one. The rtc start, rtc duration and rdb id columns are left out as well, so they take
     * whatever the table gives columns absent from an insert.
     */
    public static void copyAppointmentsToDate(final Context ctx,
                                              final ReservationDbHelper dataBaseHelper,
                                              final int srcYear, final int srcMonth, final int srcDay,
                                              final int trgYear, final int trgMonth, final int trgDay) {
        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        // Only rows in APPOINTMENT_STATE_OK are copied, matched on the exact stored year, month
        // and day.
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereArgs = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + srcYear,
                "" + srcMonth,
                "" + srcDay
        };
        String[] targetFields = new String[]{
                "*"
        };

        // One ContentValues is reused for every insert and cleared at the top of each pass, so no
        // column from an earlier row leaks into the next.
        ContentValues row = new ContentValues();
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetFields,  // fields to return
                        whereClause,   // where clause
                        whereArgs,
                        null, null, null, null
                );

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            do {
                row.clear();

                // The date columns take the target values; every other copied column keeps the
                // source row's value, state included.
                row.put(ctx.getResources().getString(R.string.tc_rsv_year), trgYear);
                row.put(ctx.getResources().getString(R.string.tc_rsv_month), trgMonth);
                row.put(ctx.getResources().getString(R.string.tc_rsv_day), trgDay);

                // Repeat mode, sequence id and sequence end date are copied unchanged, so the copy
                // carries the same sequence values as its source.
                row.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_state), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_title), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_note), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

                row.put(ctx.getResources().getString(R.string.tc_reminder_minutes), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                row.put(ctx.getResources().getString(R.string.tc_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                row.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));

                row.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
                row.put(ctx.getResources().getString(R.string.tc_rsv_srvcs), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_srvcs))));

                // insertOrThrow throws on a failed insert and nothing here catches it. The
                // exception then leaves the method before the confirmations are sent.
                long resp = db.insertOrThrow(targetTable, null, row);
            } while (rbdResponse.moveToNext());
        }

        if (rbdResponse != null)
            rbdResponse.close();

        // Confirmations for the target day run only after every copy has been inserted.
        ReservationSmsSender.sendConfirmations(trgYear, trgMonth, trgDay, 1, ctx, dataBaseHelper);
    }

    /**
     * Deletes the appointment with this _id, then has a new ReminderScheduler reschedule from the
     * current time with argument 2. The result is true even when no row had this id.
     */
    public static boolean deleteById(final long appmntId, final Activity act, ReservationDbHelper dataBaseHelper) {
        String targetTable = act.getResources().getString(R.string.db_tbl_appointment);
        String[] whereArgs = new String[] { "" + appmntId };

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        int resp = db.delete(
                targetTable,  // table name
                "_id = ?",  // where clause
                whereArgs
        );

        (new ReminderScheduler()).reschedule(act, System.currentTimeMillis(), 2);

        return true;
    }

    /**
     * Builds the backup text of every appointment, one string per row. Each string holds the row
     * id and 23 tagged fields numbered 0 to 22, whose values are Base64 text from
     * BackupFile.encodeBase64. The tag numbers are the ones importAppointment matches, so the two
     * methods must change together. The method returns null rather than an empty list when the
     * table has no rows.
     */
    public static ArrayList<String> exportAppointmentsAsText(final Context ctx,
                                                             ReservationDbHelper dataBaseHelper) {
        ArrayList<String> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        // This column separator appears only in the header.
        String colSep = ctx.getResources().getString(R.string.a15f);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_id),
        };

        // Only ids are selected here. Each row's full values are fetched afterwards by
        // getAppointmentValues, one extra query per appointment.
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetCols,    // fields to return
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

        // These resource strings are the markers of the backup format. ltt goes before a field
        // number ahead of the value, and nltt goes before the repeated number after it. gt follows
        // each number and the row id, and dr and nr are placed at the start and end of each row.
        String ltt  = ctx.getResources().getString(R.string.lt);
        String nltt = ctx.getResources().getString(R.string.nlt);
        String gt   = ctx.getResources().getString(R.string.gt);
        String dr   = ctx.getResources().getString(R.string.dr);
        String nr   = ctx.getResources().getString(R.string.ndr);


        String currentRow = "";
        // The header goes into currentRow before the loop and isn't reset until the first row is
        // added. It therefore becomes the start of the first list element rather than an element
        // of its own.
        currentRow += ctx.getResources().getString(R.string.ltt) + colSep + ctx.getResources().getString(R.string.nltt);

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            int counter = 0;
            do { // iterating through appointments one by one

                currentRow += dr;

                Long appointmentId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));
                // The row id follows dr and is closed by gt, ahead of the fields.
                currentRow += appointmentId + gt;

                // The values are wrapped in a RowEntry and read back through getValues for each
                // field below.
                ContentValues currentAppntmntValues = AppointmentDao.getAppointmentValues(appointmentId, ctx, dataBaseHelper);
                RowEntry currentAppntmnt = new RowEntry(appointmentId, currentAppntmntValues);

                // Each value is turned into text with "" + value before encoding, so a null value
                // is encoded as the four letters null. Field 0 is the repeat mode.
                currentRow += ltt + "0" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))) + nltt + "0" + gt;
                currentRow += ltt + "1" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_seq_id))) + nltt + "1" + gt;
                // Field 2, the sequence end date, is stored as text, so it is read with
                // getAsString.
                currentRow += ltt + "2" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsString(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))) + nltt + "2" + gt;

                currentRow += ltt + "3" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_year))) + nltt + "3" + gt;
                currentRow += ltt + "4" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_month))) + nltt + "4" + gt;
                currentRow += ltt + "5" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_day))) + nltt + "5" + gt;

                currentRow += ltt + "6" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_hour))) + nltt + "6" + gt;
                currentRow += ltt + "7" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_minute))) + nltt + "7" + gt;

                currentRow += ltt + "8" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_duration))) + nltt + "8" + gt;
                // Field 9 here and field 13 below, the user and group ids, are read as Long.
                currentRow += ltt + "9" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsLong(ctx.getResources().getString(R.string.tc_rsv_user_id))) + nltt + "9" + gt;

                currentRow += ltt + "10" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_state))) + nltt + "10" + gt;

                currentRow += ltt + "11" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsString(ctx.getResources().getString(R.string.tc_rsv_title))) + nltt + "11" + gt;
                currentRow += ltt + "12" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsString(ctx.getResources().getString(R.string.tc_rsv_note))) + nltt + "12" + gt;
                currentRow += ltt + "13" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsLong(ctx.getResources().getString(R.string.tc_rsv_grp_id))) + nltt + "13" + gt;

                currentRow += ltt + "14" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_reminder_minutes))) + nltt + "14" + gt;
                currentRow += ltt + "15" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_reminder_mode))) + nltt + "15" + gt;
                currentRow += ltt + "16" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsString(ctx.getResources().getString(R.string.tc_rsv_progress_note))) + nltt + "16" + gt;
                currentRow += ltt + "17" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sms_reminder_mode))) + nltt + "17" + gt;
                currentRow += ltt + "18" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsString(ctx.getResources().getString(R.string.tc_rsv_srvcs))) + nltt + "18" + gt;

                // Fields 19 to 22 come after the services field: the rtc timestamp and duration,
                // then end hour and minute. importAppointment matches the numbers, not the order
                // in which fields are written.
                currentRow += ltt + "19" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsLong(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts))) + nltt + "19" + gt;
                currentRow += ltt + "20" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsLong(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms))) + nltt + "20" + gt;
                currentRow += ltt + "21" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_end_hour))) + nltt + "21" + gt;
                currentRow += ltt + "22" + gt + BackupFile.encodeBase64("" + currentAppntmnt.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_rsv_end_minute))) + nltt + "22" + gt;

                currentRow += nr;

                // counter equals the list size, so each row is appended; currentRow is then
                // emptied for the next appointment.
                resp.add(counter++, currentRow);
                currentRow = "";
            } while (rbdResponse.moveToNext());
        } else
            resp = null;

        if (rbdResponse != null)
            rbdResponse.close();

        // Null, not an empty list, signals that there was nothing to export, so callers must check
        // for it.
        return resp;
    }

    /**
     * Loads every stored column of one appointment except its _id and rdb id into ContentValues
     * keyed by column name; null means no row has this id. Types follow the reader used. Date
     * parts, modes and state are ints; user, group and rtc values are longs; text fields are
     * strings.
     */
    public static ContentValues getAppointmentValues(final long appntId, final Context ctx, final ReservationDbHelper db) {
        ContentValues resp = new ContentValues();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] selectedFields = new String[]{ "*" };
        String whereClause = ctx.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereVals = new String[] { "" + appntId };

        SQLiteDatabase rdb = db.getWritableDatabase();

        Cursor rbdAppmnt =
                rdb.query(
                        targetTable,
                        selectedFields,
                        whereClause,
                        whereVals,
                        null,  // groupBy
                        null,  // having
                        null,  // orderBy
                        null   // limit
                );

        // Only the first matching row is read.
        if (rbdAppmnt != null  &&  rbdAppmnt.moveToFirst()) {
            resp.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), rbdAppmnt.getString(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdAppmnt.getLong(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_state), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_title), rbdAppmnt.getString(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_note), rbdAppmnt.getString(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdAppmnt.getLong(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

            resp.put(ctx.getResources().getString(R.string.tc_reminder_minutes), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
            resp.put(ctx.getResources().getString(R.string.tc_reminder_mode), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
            resp.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), rbdAppmnt.getInt(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));

            resp.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), rbdAppmnt.getString(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_srvcs), rbdAppmnt.getString(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_srvcs))));
            // The rtc fields are read here but not in copyAppointmentsToDate, so an export keeps
            // them while a copy doesn't.
            resp.put(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts), rbdAppmnt.getLong(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
            resp.put(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms), rbdAppmnt.getLong(rbdAppmnt.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
        } else
            resp = null;

        if (rbdAppmnt != null)
            rbdAppmnt.close();

        return resp;
    }

    /**
     * Builds one reminder record for each future phone or SMS reminder of each appointment. Rows
     * are queried in start order with the same state and mode filter as hasUpcomingReminder, but
     * here the date test is strictly after the start of today. Each record holds the parent
     * appointment id and type 0 for the reminder mode or type 1 for the SMS reminder mode. It also
     * holds the reminder time and a last-fired time of 0.
     */
    public static ArrayList<ContentValues> buildReminderValues(final Context ctx, final ReservationDbHelper dbh) {
        // build reminder values list from db

        ArrayList<ContentValues> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_reminder_mode),
                ctx.getResources().getString(R.string.tc_sms_reminder_mode),
        };


        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                        + " AND ( "
                        + ctx.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                        + ctx.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? "
                        + " ) AND ( "
                        // SQLite date format
                        + "strftime('%Y-%m-%d %H:%M:%S', "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                        +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                        + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2) "
                        + " ||' '"
                        +"||substr('0' || ("
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + "), -2) "
                        + " ||':'"
                        +"||substr('0' || ("
                        + ctx.getResources().getString(R.string.tc_rsv_minute) + "), -2) "
                        + " ||':'||'00', '-0 day' ) > "
                        +"DATETIME('now', 'localtime', 'start of day') )"
                ; // <<<

        // The bindings match the where clause: not the cache state, and a phone or SMS mode other
        // than -1. The comparison here is '>', so an appointment at exactly midnight today is left
        // out. hasUpcomingReminder and getDueReminders use '>=' and keep it.
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1",
                "-1",
        };

        // order by clause
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_year) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_month) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_day) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute);

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetCols,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );
        // cursor object iterator
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            // The Calendar is created once for all rows; each row overwrites its fields and clears
            // seconds and milliseconds.
            Calendar rmndrCal = Calendar.getInstance();
            rmndrCal.set(Calendar.SECOND, 0);
            rmndrCal.set(Calendar.MILLISECOND, 0);
            // Now is fixed before the loop, so all rows are judged against the same instant.
            long now = System.currentTimeMillis();

            int counter = 0;
            do {
                Long apntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                // appointment day and time >>>
                int apntmntYear =  rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year)));
                int apntmntMonth = rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month)));
                int apntmntDay =   rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day)));

                int apntmntHour =   rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour)));
                int apntmntMinute = rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute)));

                // The month goes in as stored, zero-based.
                rmndrCal.set(apntmntYear, apntmntMonth, apntmntDay, apntmntHour, apntmntMinute);
                rmndrCal.set(Calendar.SECOND, 0);
                rmndrCal.set(Calendar.MILLISECOND, 0);
                // baseTs keeps the appointment time, because computeReminderTimeMillis moves
                // rmndrCal to the reminder time.
                long baseTs = rmndrCal.getTimeInMillis();

                long phoneReminderTs = computeReminderTimeMillis(
                        rmndrCal,
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode)))
                );

                // Only reminders more than one second ahead are listed. For an appointment at
                // 14:00 with mode 4 the reminder is 13:00; with now at 12:59:59.500 the limit is
                // 13:00:00.500, so the reminder is skipped. A mode of -1 returns 0 and is always
                // skipped.
                if (phoneReminderTs > now + 1_000) {
                    ContentValues item = new ContentValues();
                    item.put(ctx.getString(R.string.tc_rmd_parent_id), apntmntId);
                    // Type 0 marks a record that comes from the reminder mode column.
                    item.put(ctx.getString(R.string.tc_rmd_type), 0);
                    item.put(ctx.getString(R.string.tc_rmd_ts), phoneReminderTs);
                    // lastfired starts at 0 for every new record.
                    item.put(ctx.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    resp.add(counter++, item);
                }

                // Resets the Calendar to the appointment time before the SMS reminder is computed.
                // Without this, the SMS offset would be applied to the phone reminder time: mode 1
                // for both would give 10 minutes before the appointment instead of 5.
                rmndrCal.setTimeInMillis(baseTs);
                long smsReminderTs = computeReminderTimeMillis(
                        rmndrCal,
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode)))
                );

                if (smsReminderTs > now + 1_000) {
                    ContentValues item = new ContentValues();
                    item.put(ctx.getString(R.string.tc_rmd_parent_id), apntmntId);
                    // Type 1 marks a record that comes from the SMS reminder mode column.
                    item.put(ctx.getString(R.string.tc_rmd_type), 1);
                    item.put(ctx.getString(R.string.tc_rmd_ts), smsReminderTs);
                    item.put(ctx.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    resp.add(counter++, item);
                }
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        // An empty list means no future reminders; this method never returns null.
        return resp;
    }

    /**
     * Returns, in start order, every appointment not in the cache state whose date lies between
     * the local dates of from and to, both ends included. from and to are epoch milliseconds, and
     * -1 means no bound on that side. Only the day is compared, so with from at 15:00 an
     * appointment at 08:00 on that same day is still returned. Each RowEntry holds the row id and
     * most columns, but not the services string or the rdb id.
     */
    public static ArrayList<RowEntry>  getCachedAppointmentsBetween(
            final Context ctx,
            final ReservationDbHelper dbh,
            final long from, final long to) {
        // from >>> *_ms
        // to >>> *_ms

        ArrayList<RowEntry> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);

        String[] targetFields = new String[] {
                "*"
        };


        // The bounds are written into the SQL as numbers and divided by 1000 in SQLite, an integer
        // division that gives seconds. DATE with 'unixepoch' and 'localtime' then turns them into
        // a local 'YYYY-MM-DD' date. A from of -1 becomes 0, the epoch start, and a to of -1
        // becomes a fixed large millisecond value, so the range is open on that side.
        String whereClause =
            ctx.getResources().getString(R.string.tc_rsv_state) + " <> ?  "
                + "AND " + "strftime('%Y-%m-%d', "
                + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                + " '-0 day' ) "
                + " >= " + "DATE( " + ((from == -1)? 0: from) + "/1000,'unixepoch','localtime') "

                + " AND " + "strftime('%Y-%m-%d', "
                + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                + " '-0 day' ) "
                + " <= " + "DATE( " + ((to == -1)? 67_092_816_972_922L: to) + "/1000,'unixepoch','localtime') "
        ;


        // Only the state is bound; the date bounds are already in the SQL text.
        String[] whereVals = new String[] {
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };


        // sorting mechanism by year + month + day + hour + minute;
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_year) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_month) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_day) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute)
                ;

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetFields,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            int counter = 0;
            do {
                // The id goes into the RowEntry separately and isn't among the content values.
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                ContentValues appntmntContent = new ContentValues();

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_state), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_title), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_note), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_reminder_minutes), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));

                RowEntry entry = new RowEntry(appntmntId, appntmntContent);
                resp.add(counter++, entry);
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        // An empty list is returned when no row matches.
        return resp;
    }

    /**
     * Returns, in start order, the id, date and time of every appointment in the OK state whose
     * date lies between the local dates of from and to, both ends included, with -1 meaning no
     * bound. The date test is the same as in getCachedAppointmentsBetween. Only the state rule
     * differs: here it requires equality with OK instead of anything but the cache state.
     */
    public static ArrayList<RowEntry>  getOkAppointmentsBetween(
            final Context ctx,
            final ReservationDbHelper dbh,
            final long from, final long to) {
        // from >>> *_ms
        // to >>> *_ms

        ArrayList<RowEntry> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);

        // State is selected for the query, but only the id and the date and time columns are
        // copied into the result.
        String[] targetFields = new String[] {
                ctx.getString(R.string.tc_id),
                ctx.getString(R.string.tc_rsv_state),
                ctx.getString(R.string.tc_rsv_year),
                ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day),
                ctx.getString(R.string.tc_rsv_hour),
                ctx.getString(R.string.tc_rsv_minute)
        };


        String whereClause =
            ctx.getResources().getString(R.string.tc_rsv_state) + " = ?  "
                + "AND " + "strftime('%Y-%m-%d', "
                + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                + " '-0 day' ) "
                + " >= " + "DATE( " + ((from == -1)? 0: from) + "/1000,'unixepoch','localtime') "

                + " AND " + "strftime('%Y-%m-%d', "
                + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                + " '-0 day' ) "
                + " <= " + "DATE( " + ((to == -1)? 67_092_816_972_922L: to) + "/1000,'unixepoch','localtime') "
        ;


        String[] whereVals = new String[] {
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)
        };


        // sorting mechanism by year + month + day + hour + minute;
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_year) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_month) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_day) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute)
                ;

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetFields,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            int counter = 0;
            do {
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                ContentValues appntmntContent = new ContentValues();

                // The content values hold just the year, zero-based month, day, hour and minute.
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                appntmntContent.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                RowEntry entry = new RowEntry(appntmntId, appntmntContent);
                resp.add(counter++, entry);
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        return resp;
    }


    /**
     * Lists appointments outside the cache state from the local current day on, ordered by start
     * and then by duration. Each entry carries times, duration, group, id, title and user id. The
     * SQL admits rows from one day before the UTC current date, so rows of the local current day
     * pass in any time zone. A Java check then trims the result to today and later in local time.
     */
    public static ArrayList<RowEntry> getUpcomingAppointments(final Context ctx, final ReservationDbHelper dbh) {
        ArrayList<RowEntry> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour),
                ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_rsv_duration),
                ctx.getResources().getString(R.string.tc_rsv_grp_id),
                ctx.getResources().getString(R.string.tc_rsv_title),
                ctx.getResources().getString(R.string.tc_rsv_user_id)
        };


        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                        + " AND ( "
                        // SQLite date format
                        + "strftime('%Y-%m-%d', "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                        +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                        + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                        + " '-0 day' ) >= " +
                            // previous day
                        " DATE('now', '-1 day') )"
                ; // <<<

        // The single binding excludes the cache state. The date bound in the SQL is DATE('now',
        // '-1 day'), which SQLite evaluates in UTC because no 'localtime' modifier is given.
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
        };

        // order by clause
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_year) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_month) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_day) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_duration);

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetCols,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );

        // cursor object iterator
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            // filterTs is today at 00:01 local time. The Calendar keeps that hour and minute for
            // every row below, so comparing a row's day at 00:01 with filterTs compares days only.
            Calendar clndrPrev = Calendar.getInstance();
            clndrPrev.set(Calendar.SECOND, 0);
            clndrPrev.set(Calendar.MINUTE, 1);
            clndrPrev.set(Calendar.HOUR_OF_DAY, 0);
            long filterTs = clndrPrev.getTimeInMillis();

            int counter = 0;
            do {
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                // Only year, month and day are replaced. The 00:01 time, zero seconds and current
                // milliseconds stay, and filterTs holds the same values.
                clndrPrev.set(Calendar.YEAR, rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                clndrPrev.set(Calendar.MONTH, rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                clndrPrev.set(Calendar.DAY_OF_MONTH, rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                // A row dated today gives exactly filterTs and is kept. A row from yesterday,
                // which the SQL margin may let in, is one day less and is dropped.
                if (clndrPrev.getTimeInMillis() >= filterTs) {

                    ContentValues vals = new ContentValues();

                    vals.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                    vals.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                    vals.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));

                    vals.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

                    // The id is stored in the values too, unlike most other readers, which keep it
                    // only in the RowEntry.
                    vals.put(ctx.getResources().getString(R.string.tc_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_title), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    // The user id is read as a string here, while other readers store a long.
                    // getAsLong on these values still yields the number, because ContentValues
                    // converts numeric strings.
                    vals.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

                    RowEntry item = new RowEntry(appntmntId, vals);
                    resp.add(counter++, item);
                }
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        return resp;
    }


    /**
     * Lists every appointment outside the cache state on one day, ordered by hour, minute and
     * duration. Each entry carries times, duration, group, both reminder modes, title and user id.
     * The month argument is zero-based, as stored.
     */
    public static ArrayList<RowEntry> getDayAppointments(final Context ctx, final ReservationDbHelper dbh, final int mYear, final int mMonth, final int mDay) {
        ArrayList<RowEntry> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_title),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour),
                ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_rsv_duration),
                ctx.getResources().getString(R.string.tc_rsv_grp_id),
                ctx.getResources().getString(R.string.tc_reminder_mode),
                ctx.getResources().getString(R.string.tc_sms_reminder_mode),
                ctx.getResources().getString(R.string.tc_rsv_user_id)
        };


        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                        + " AND ( "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? )";
        // The bindings in order are the excluded state, then year, month and day.
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "" + mYear,
                "" + mMonth,
                "" + mDay
        };

        // order by clause
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_duration);

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetCols,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );

        // cursor object iterator
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            int counter = 0;
            do {
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                ContentValues apntmntVals = new ContentValues();

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

                // Both reminder modes are included here, unlike in getDayAppointmentsBasic.
                apntmntVals.put(ctx.getResources().getString(R.string.tc_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_title), rbdResponse.getString(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));


                RowEntry item = new RowEntry(appntmntId, apntmntVals);
                resp.add(counter++, item);
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();


        return resp;
    }


    /**
     * Finds appointments outside the cache state whose date lies between the local days of
     * periodBeginTs and periodEndTs, both ends included, narrowed by type. BY_GROUP matches
     * referenceId as the group id in SQL, and BY_USER matches it as the user id in the loop.
     * BY_TEXT matches text within title and note, as chosen in shared preferences. Each hit
     * becomes a SearchResult with the row id, start time in milliseconds and its group's icon id,
     * in start order; any other type runs no query and gives an empty list.
     */
    public static ArrayList<SearchResult> searchAppointments(
            final Context ctx, ReservationDbHelper dbh,
            final SearchType type, final String text, final long referenceId,
            long periodBeginTs, long periodEndTs
    ) {
        ArrayList<SearchResult> resp = new ArrayList<>();
        // Both period bounds become Calendars so that their year, month and day can be written
        // into the SQL below.
        Calendar periodBegin = Calendar.getInstance();
        Calendar periodEnd = Calendar.getInstance();

        // search period: first and last day
        periodBegin.setTimeInMillis(periodBeginTs);
        periodBegin.set(Calendar.SECOND, 0);
        periodEnd.setTimeInMillis(periodEndTs);
        periodEnd.set(Calendar.SECOND, 0);

        // icon id per group id
        HashMap<Long, Integer> iconIdMappings = ServantDao.getServantIconMap(ctx, dbh);

        long rowId, rowGroupId, rowUserId;
        int rowDay, rowMonth, rowYear;
        long timePoint;

        // This is the index for the next result; it equals the list size, so add appends.
        int lpCounter = 0;

        // The search options are kept in the app's private shared preferences file named after the
        // package.
        SharedPreferences sharedPreferences
                = ctx.getSharedPreferences(
                ctx.getPackageName(),
                Context.MODE_PRIVATE
        );

        // Both options default to true, so with nothing saved a text search covers both title and
        // note.
        boolean lsSearchInTitle = sharedPreferences.getBoolean(
                ctx.getString(R.string.appShPref_searchInTitle), true
        );
        boolean lsSearchInDescr = sharedPreferences.getBoolean(
                ctx.getString(R.string.appShPref_searchInDescr), true
        );


        String targetTable = ctx.getString(R.string.db_tbl_appointment);
        // _id is named literally here rather than through the tc_id resource.
        String[] targetCols = new String[] {
                "_id",

                ctx.getString(R.string.tc_rsv_year),
                ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day),

                ctx.getString(R.string.tc_rsv_hour),
                ctx.getString(R.string.tc_rsv_minute),

                ctx.getString(R.string.tc_rsv_end_hour),
                ctx.getString(R.string.tc_rsv_end_minute),

                ctx.getString(R.string.tc_rsv_grp_id),

                ctx.getString(R.string.tc_rsv_state),

                ctx.getString(R.string.tc_rsv_title),
                ctx.getString(R.string.tc_rsv_note),

                ctx.getString(R.string.tc_rsv_duration),

                ctx.getString(R.string.tc_rsv_user_id)
        };

        // where clause
        String whereClause = "";

        // Each row's date text is compared with texts built the same way from the two Calendars,
        // whose MONTH is zero-based too, so the '+1' and padding give matching formats. BETWEEN
        // includes both end days. The Calendar values are written into the SQL as numbers rather
        // than bound.
        whereClause +=
                ctx.getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( strftime('%Y-%m-%d', "
                    + ctx.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                    +  ctx.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                    + ctx.getString(R.string.tc_rsv_day) + "), -2), "
                    + " '-0 day' ) "
                        + "BETWEEN strftime('%Y-%m-%d', "
                            + periodBegin.get(Calendar.YEAR) + "||'-'||substr('0' || ("
                            + periodBegin.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || ("
                            + periodBegin.get(Calendar.DAY_OF_MONTH) + "), -2), "
                            + " '-0 day' ) "
                        + "AND strftime('%Y-%m-%d', "
                        + periodEnd.get(Calendar.YEAR) + "||'-'||substr('0' || ("
                        + periodEnd.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || ("
                        + periodEnd.get(Calendar.DAY_OF_MONTH) + "), -2), "
                        + " '-0 day' ) "
                        + ")"
                ;

        // whereVals stays null for a type that none of the branches handle, and the query is then
        // skipped.
        String[] whereVals = null;

        // For group search the group id is bound as the second value, after the excluded state.
        if (type == SearchType.BY_GROUP) {
            whereClause += " AND " + ctx.getString(R.string.tc_rsv_grp_id) + " = ?";

            whereVals =
                new String[]{
                    "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                    "" + referenceId
                };
        } else if (type == SearchType.BY_USER) {
            // User search binds only the state; the user id is checked per row in the loop.
            whereVals =
                new String[]{
                    "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
                };
        } else if (type == SearchType.BY_TEXT) {
            // With both title and note search turned off there is nothing to match, so the empty
            // list is returned at once.
            if (! (lsSearchInTitle || lsSearchInDescr)) return resp;
            whereClause += " AND ";

            boolean openBracket = false;
            if (lsSearchInTitle) {
                whereClause += ctx.getString(R.string.tc_rsv_title);
                openBracket = true;
            }
            // When both options are on, title and note are joined with SQLite's || so one LIKE
            // covers both. In SQLite a NULL title or note makes the joined text NULL, and that row
            // doesn't match.
            if (lsSearchInDescr) {
                if (openBracket)
                    whereClause += "||";
                whereClause += ctx.getString(R.string.tc_rsv_note);
                openBracket = true;
            }
            // The search text is bound between % signs, so it matches anywhere in the joined text;
            // for text "ab" the bound value is "%ab%". A % or _ inside the text still acts as a
            // wildcard unless preceded by a backslash, which the ESCAPE clause makes the escape
            // character.
            if (openBracket) {
                // search text is passed as a bound argument
                whereClause +=
                        " LIKE ? ESCAPE '\\'";

                whereVals =
                    new String[]{
                        "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                        "%" + text + "%"
                    };
            } else {
                whereVals =
                    new String[]{
                        "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
                    };
            }
        }

        if (whereVals != null) {
            // Search opens the database through getReadableDatabase, unlike the other methods in
            // this class.
            SQLiteDatabase db = dbh.getReadableDatabase();

            String orderByClause =
                    ctx.getString(R.string.tc_rsv_year) + ","
                            + ctx.getString(R.string.tc_rsv_month) + ","
                            + ctx.getString(R.string.tc_rsv_day) + ","
                            + ctx.getString(R.string.tc_rsv_hour) + ","
                            + ctx.getString(R.string.tc_rsv_minute)
            ;

            Cursor rbdResponse =
                    db.query(targetTable,   // table name
                            targetCols,     // fields to return
                            whereClause, whereVals,
                            null, null,
                            orderByClause, null
                    );

            if (rbdResponse != null && rbdResponse.moveToFirst()) { // cursor object is not null
                do {
                    rowId = rbdResponse.getLong(rbdResponse.getColumnIndex("_id"));
                    // The user id is read for every row because BY_USER filters here rather than
                    // in SQL.
                    rowUserId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_user_id)));

                    // by user: keep only this user's appointments
                    if (!(type != SearchType.BY_USER || rowUserId == referenceId))
                        continue;

                    rowDay = rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_day)));
                    rowMonth = rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_month)));
                    rowYear = rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_year)));

                    // periodEnd is no longer needed for the SQL, so it is reused here to compute
                    // each row's start time from the zero-based stored month.
                    periodEnd.set(rowYear, rowMonth, rowDay,
                            rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_hour))),
                            rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_minute))));
                    periodEnd.set(Calendar.SECOND, 0);
                    // timePoint is the row's start in epoch milliseconds, with seconds zeroed.
                    timePoint = periodEnd.getTimeInMillis();

                    rowGroupId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getString(R.string.tc_rsv_grp_id)));

                    // The group-to-icon map comes from ServantDao.getServantIconMap. get returns
                    // null for a group id with no entry, and unboxing that null to int throws, so
                    // every result row's group must be in the map.
                    int iconId =
                            iconIdMappings.get(rowGroupId);

                    // Both text fields of the result are left empty here.
                    SearchResult resultHolder =
                        new SearchResult(rowId, timePoint, iconId, "", "");

                    resp.add(lpCounter++, resultHolder);
                } while (rbdResponse.moveToNext());
            }

            if (rbdResponse != null)
                rbdResponse.close();
        }

        return resp;
    }


    /**
     * Looks up the user of one appointment and returns UserStore.getDisplayName for that user id
     * and the given type. "?" is returned when no appointment has this id.
     */
    public static String getUserNamePart(final Context ctx, ReservationDbHelper dbh, final long apntmntId, final int type) {
        String resp = "?";

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_rsv_user_id),
        };

        String whereClause = ctx.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereVals = new String[]{"" + apntmntId};

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse = db.query(
                targetTable,   // table name
                targetCols,    // fields to return
                whereClause,
                whereVals,
                null,
                null,
                null,
                null
        );

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            resp =
                UserStore.getDisplayName(
                        ctx,
                        dbh,
                        rbdResponse.getLong(
                            rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))
                        ),
                        type
                );
        }
        if (rbdResponse != null)
            rbdResponse.close();

        return resp;
    }

    /**
     * Gathers phone contacts for the users of every OK appointment on one day into a ContactList
     * of three parallel lists: display names, phone numbers and empty extras. Users that can't be
     * loaded or have no phone number are skipped. A number already collected isn't added again, so
     * two appointments of the same user give one entry. The result is never null; a day without
     * matches gives empty lists.
     */
    public static ContactList getDayContacts(final Context ctx,
                                             final ReservationDbHelper dbh,
                                             final int year, final int month, final int day) {
        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[] {
                ctx.getResources().getString(R.string.tc_rsv_user_id)
        };

        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + year,
                "" + month,
                "" + day
        };

        // counter is the shared index of the three lists and rises only when an entry is added.
        int counter = 0;
        ContactList resp = null;
        ArrayList<String> nums = new ArrayList<>();
        ArrayList<String> displayNames = new ArrayList<>();
        ArrayList<String> extras = new ArrayList<>();

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse = db.query(
                targetTable,   // table name
                targetCols,    // fields to return - mask
                whereClause,
                whereVals,
                null,
                null,
                null,
                null
        );

        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            do {
                ContentValues usrMetaValues =
                    UserStore.loadUserValues(
                            rbdResponse.getLong(
                                rbdResponse.getColumnIndex(
                                    ctx.getResources().getString(R.string.tc_rsv_user_id)
                                )),
                            ctx, dbh
                    );

                // An unknown user, shown by null or empty values, contributes no contact.
                if ( usrMetaValues == null || usrMetaValues.size() == 0 ) {
                    continue;
                } else
                if (usrMetaValues.getAsString(
                    ctx.getResources().getString(R.string.tc_user_tel_no)).isEmpty()
                ) {
                    continue;
                }

                // Duplicates are detected by exact number text, so the same number written in two
                // different forms counts twice.
                if (nums.contains(
                        usrMetaValues.getAsString(
                            ctx.getResources().getString(R.string.tc_user_tel_no)
                        ))
                ) {
                    // skip numbers already listed
                    continue;
                }

                // The display name is the surname, a space, then the given name: surname "S" and
                // name "N" give "S N". Without a surname the name stands alone.
                String fN = usrMetaValues.getAsString(
                        ctx.getResources().getString(R.string.tc_user_surname)
                );
                if (! (fN == null || fN.isEmpty()) )
                    fN += " ";

                fN +=
                    usrMetaValues.getAsString(
                            ctx.getResources().getString(R.string.tc_user_name)
                    )
                ;

                // The number, the name and the empty extra go in at the same index, which keeps
                // the three lists aligned.
                nums.add(counter, usrMetaValues.getAsString(
                            ctx.getResources().getString(R.string.tc_user_tel_no)
                        )
                );

                displayNames.add(counter, fN);
                extras.add(counter, "");

                counter++;
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        resp =
            new ContactList(
                displayNames, nums, extras
            );

        return resp;
    }

    /**
     * Lists the OK-state appointments of one day with id, date, times, duration and user id, in no
     * requested order. Unlike getDayAppointments, it requires the OK state instead of excluding
     * the cache state, and it reads no title, group or reminder modes.
     */
    public static ArrayList<RowEntry> getDayAppointmentsBasic(final Context ctx, final ReservationDbHelper dbh, final int mYear, final int mMonth, final int mDay) {
        ArrayList<RowEntry> resp = new ArrayList<>();

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);

        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + mYear,
                "" + mMonth,
                "" + mDay
        };

        String targetCols[] = new String[] {
                ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour),
                ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_duration),
                ctx.getResources().getString(R.string.tc_rsv_user_id)
        };

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable, // table name
                        targetCols, // fields to return - mask
                        whereClause, // where clause
                        whereVals,
                        null, null, null, null
                );

        // cursor object iterator
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            int counter = 0;
            do {
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                ContentValues apntmntVals = new ContentValues();

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));

                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                apntmntVals.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

                RowEntry item = new RowEntry(appntmntId, apntmntVals);
                resp.add(counter++, item);
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();


        return resp;
    }

    /**
     * Collects up to 50 appointments, in start order, that have a phone or SMS reminder later than
     * 3.5 minutes before now. There is only this lower bound, so reminders further in the future
     * are returned as well. Each RowEntry carries the date, times, duration, user, state, group,
     * reminder minutes and both modes.
     */
    public static ArrayList<RowEntry> getDueReminders(final Context ctx, final ReservationDbHelper dbh, final long now) {
        ArrayList<RowEntry> resp = new ArrayList<>();

        Calendar nowCal = Calendar.getInstance();
        // Now is moved into a Calendar only to clear its seconds; its milliseconds are kept.
        nowCal.setTimeInMillis(now);
        nowCal.set(Calendar.SECOND, 0);
        long nowTs = nowCal.getTimeInMillis();

        // The window reaches 210 000 ms back. With now at 10:00:40, nowTs is 10:00:00 and the
        // window starts at 09:56:30, so a reminder at 09:57 still counts and one at 09:56 doesn't.
        long nowTsMinusOverduePeriod = nowTs - 210_000; // 3.5 minutes

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] targetCols = new String[]{
                ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour),
                ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_duration),
                ctx.getResources().getString(R.string.tc_rsv_user_id),
                ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_rsv_grp_id),
                ctx.getResources().getString(R.string.tc_reminder_minutes),
                ctx.getResources().getString(R.string.tc_reminder_mode),
                ctx.getResources().getString(R.string.tc_sms_reminder_mode)
        };


        // where clause >>>
        String whereClause =
            ctx.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( "
                + ctx.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + ctx.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? "
                + " ) AND ( "
                    // SQLite date format
                    + "strftime('%Y-%m-%d %H:%M:%S', "
                    + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                    +  ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                    + ctx.getResources().getString(R.string.tc_rsv_day) + "), -2) "
                    + " ||' '"
                    +"||substr('0' || ("
                    + ctx.getResources().getString(R.string.tc_rsv_hour) + "), -2) "
                    + " ||':'"
                    +"||substr('0' || ("
                    + ctx.getResources().getString(R.string.tc_rsv_minute) + "), -2) "
                    + " ||':'||'00', '-0 day' ) >= "
                    +"DATETIME('now', 'localtime', 'start of day') )"
                ; // <<<

        // These are the same bindings as in hasUpcomingReminder: not the cache state, and a phone
        // or SMS mode other than -1.
        String[] whereVals = new String[]{
            "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
            "-1",
            "-1",
        };

        // order by clause
        String orderByClause =
                ctx.getResources().getString(R.string.tc_rsv_year) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_month) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_day) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_hour) + ","
                        + ctx.getResources().getString(R.string.tc_rsv_minute)
        ;

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable,   // table name
                        targetCols,    // fields to return
                        whereClause,
                        whereVals,
                        null,
                        null,
                        orderByClause,
                        null
                );
        // cursor object iterator
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            // One Calendar serves all rows; each row sets its own date and time and clears the
            // seconds.
            Calendar clnd = Calendar.getInstance();
            clnd.set(Calendar.SECOND, 0);

            int counter = 0;
            do {
                Long appntmntId = rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                // Rows with both modes at -1 are passed over, and continue in this do-while still
                // runs the while test.
                if (
                    rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode)))
                        == -1
                    &&
                    rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode)))
                            == -1
                ) {
                    continue;
                }

                clnd.set(
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))),
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))),
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))),
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))),
                        rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute)))
                );
                clnd.set(Calendar.SECOND, 0);
                long clndTs = clnd.getTimeInMillis();

                // ReminderHelper.computeReminderTime derives both reminder times from the same
                // start, once per mode.
                long phoneRmndrTs =
                    ReminderHelper.computeReminderTime(
                            rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))),
                            clndTs
                    );
                long smsRmndrTs =
                        ReminderHelper.computeReminderTime(
                                rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))),
                                clndTs
                        );

                // A reminder counts only if its mode is above -1 and its time is after the window
                // start. The SMS check runs only when the phone reminder hasn't already qualified.
                boolean dueCondition = false;
                // either mode may be -1 (no reminder)

                if (
                    rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))) > -1
                        && phoneRmndrTs > nowTsMinusOverduePeriod
                ) {
                    dueCondition = true;
                }

                if (!dueCondition) {
                    if (
                        rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))) > -1
                            && smsRmndrTs > nowTsMinusOverduePeriod
                    ) {
                        dueCondition = true;
                    }
                }


                if (dueCondition) {
                    ContentValues cv = new ContentValues();

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_year), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    cv.put(ctx.getResources().getString(R.string.tc_rsv_month), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    cv.put(ctx.getResources().getString(R.string.tc_rsv_day), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    cv.put(ctx.getResources().getString(R.string.tc_rsv_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    cv.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    cv.put(ctx.getResources().getString(R.string.tc_rsv_duration), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_user_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_user_id))));

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_state), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));

                    cv.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), rbdResponse.getLong(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));

                    cv.put(ctx.getResources().getString(R.string.tc_reminder_minutes), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                    cv.put(ctx.getResources().getString(R.string.tc_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    cv.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), rbdResponse.getInt(rbdResponse.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));

                    RowEntry item = new RowEntry(appntmntId, cv);
                    // The loop test stops reading once 50 rows have been collected. moveToNext is
                    // evaluated first, so the cursor advances once more before the count ends the
                    // loop.
                    resp.add(counter++, item);
                }
            } while(rbdResponse.moveToNext() && counter < 50);
        }
        if (rbdResponse != null)
            rbdResponse.close();

        return resp;
    }

    /**
     * Inserts one appointment row and returns its new row id, or -1 if opening the database or the
     * insert throws; no exception leaves the method. Values such as an explicit _id go in as
     * given.
     */
    public static long insertAppointment(final ContentValues row, final Activity act,
                                         final ReservationDbHelper dbh) {
        String targetTable = act.getResources().getString(R.string.db_tbl_appointment);

        long resp = -1;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            // insertOrThrow throws instead of returning -1, so every failure turns into -1 in the
            // catch below, including a constraint clash on an existing _id.
            resp = db.insertOrThrow(targetTable, null, row);
        } catch (Exception ex) {
            return -1;
        }

        return resp;
    }

    /**
     * Rebuilds one appointment from backup parts and inserts it under the given id. Each part is
     * expected to start with ltt, a field number from 0 to 22 and gt, followed by Base64 text that
     * BackupFile.decodeBase64 turns back into the value. Numeric fields are then parsed as Integer
     * or Long. Parts with any other prefix are ignored, and a single failure in any part drops the
     * whole appointment.
     */
    public static void importAppointment(final Activity act,
                                         final ReservationDbHelper dbh,
                                         final long appntId, final
                                         String[] baseVals,
                                         final boolean deleteOld
    ) {
        ContentValues resp = new ContentValues();

        String ltt = act.getResources().getString(R.string.lt);
        String gt  = act.getResources().getString(R.string.gt);

        try
        {
            // The id from the backup is kept, so the row returns under its old id, and an id
            // already in the table makes the insert fail.
            resp.put(act.getResources().getString(R.string.tc_id), appntId);

            // Parts may come in any order, because each one is matched by its prefix.
            for (String specificValue : baseVals) {
                // Tags are tested in number order, so the prefix for 1 is tested before those for
                // 10 to 19. The chain relies on ltt + "1" + gt not being a prefix of ltt + "10" +
                // gt.
                if (specificValue.startsWith(ltt + "0" + gt)) {
                    // The value is everything after the first '>' in the part, so that character
                    // must close the opening marker and must not occur before it.
                    resp.put( act.getResources().getString(R.string.tc_rsv_repeat_mode),
                                            new Integer(BackupFile.decodeBase64(
                                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "1" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_seq_id),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "2" + gt)) {
                    // Field 2 and the other text fields are stored as decoded, without parsing.
                    resp.put( act.getResources().getString(R.string.tc_rsv_seq_to_date),
                            BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            )
                    );
                } else
                if (specificValue.startsWith(ltt + "3" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_year),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "4" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_month),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "5" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_day),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "6" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_hour),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "7" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_minute),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "8" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_duration),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "9" + gt)) {
                    // The user id is parsed as a Long, and its value decides below whether the
                    // appointment is inserted at all.
                    resp.put( act.getResources().getString(R.string.tc_rsv_user_id),
                            new Long(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "10" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_state),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "11" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_title),
                            BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            )
                    );
                } else
                if (specificValue.startsWith(ltt + "12" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_note),
                            BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            )
                    );
                } else
                if (specificValue.startsWith(ltt + "13" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_grp_id),
                            new Long(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "14" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_reminder_minutes),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "15" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_reminder_mode),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "16" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_progress_note),
                            BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            )
                    );
                } else
                if (specificValue.startsWith(ltt + "17" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_sms_reminder_mode),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "18" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_srvcs),
                            BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            )
                    );
                } else
                if (specificValue.startsWith(ltt + "19" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_rtc_start_ts),
                            new Long(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "20" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
                            new Long(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "21" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_end_hour),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                } else
                if (specificValue.startsWith(ltt + "22" + gt)) {
                    resp.put( act.getResources().getString(R.string.tc_rsv_end_minute),
                            new Integer(BackupFile.decodeBase64(
                                    specificValue.substring(specificValue.indexOf(">")+1, specificValue.length())
                            ))
                    );
                }


            }
        } catch (Exception e) {
            // A decode or parse failure anywhere leaves no partial row, because the whole
            // appointment is dropped.
            resp = null;
        }

        if (resp != null) {
            if (resp.getAsLong(act.getResources().getString(R.string.tc_rsv_user_id)) == -1) {
                // entries without a user are skipped
                return;
            }
            // The insert result is discarded, so a failure such as a clashing id leaves the table
            // unchanged without telling the caller.
            insertAppointment(resp, act, dbh);
        }
    }

    /**
     * Answers whether the day has no appointment in the OK state. Rows in other states don't
     * count, so a day holding only such rows is reported as empty.
     */
    public static boolean isDayEmpty(
            final Context ctx,
            final ReservationDbHelper dbh,
            final int uiYear, final int uiMonth, final int uiDay) {

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);

        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + uiYear,
                "" + uiMonth,
                "" + uiDay
        };

        String targetCols[] = new String[] {
                ctx.getResources().getString(R.string.tc_id),
        };

        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor rbdResponse =
                db.query(
                        targetTable, // table name
                        targetCols, // fields to return - mask
                        whereClause, // where clause
                        whereVals,
                        null, null, null, null
                );

        // Rows are counted by stepping through the cursor, though only zero versus non-zero
        // matters.
        int counter = 0;
        if (rbdResponse != null  &&  rbdResponse.moveToFirst()) {
            do {
                counter = counter + 1;
            } while (rbdResponse.moveToNext());
        }
        if (rbdResponse != null)
            rbdResponse.close();

        if (counter == 0)
            return true;
        return false;
    }

    /**
     * Moves every OK appointment of the source day to the target day by rewriting its year, month
     * and day columns in place, so ids and all other values stay. Mode 2 confirmations go out for
     * the source day before the update, and mode 1 confirmations for the target day after it. Each
     * call therefore runs while the rows sit on the day being reported.
     */
    public static void updateAppointmentDate(final Context ctx,
                                             final ReservationDbHelper dbh,
                                             final int srcYear, final int srcMonth, final int srcDay,
                                             final int trgYear, final int trgMonth, final int trgDay
    ) {

        String targetTable = ctx.getResources().getString(R.string.db_tbl_appointment);

        // where clause >>>
        String whereClause =
                ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                        + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] whereVals = new String[]{
                "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + srcYear,
                "" + srcMonth,
                "" + srcDay
        };

        // Only the three date columns change; hour, minute and duration are kept.
        ContentValues row = new ContentValues();
        row.put(ctx.getResources().getString(R.string.tc_rsv_year), trgYear);
        row.put(ctx.getResources().getString(R.string.tc_rsv_month), trgMonth);
        row.put(ctx.getResources().getString(R.string.tc_rsv_day), trgDay);

        ReservationSmsSender.sendConfirmations(srcYear, srcMonth, srcDay, 2, ctx, dbh);

        SQLiteDatabase db = dbh.getWritableDatabase();
        int resp =
                db.update(
                        targetTable,  // table name
                        row,     // parameter name : fields to be updated
                        whereClause,  // where clause
                        whereVals
                );

        ReservationSmsSender.sendConfirmations(trgYear, trgMonth, trgDay, 1, ctx, dbh);
    }

    /**
     * Turns a service list in the parseServiceItems format into two values. "txt" holds the names
     * of the known services, one per line, followed by a line with the total duration and total
     * price, and "tot" holds the price sum. Each price is the one in the list or, for -1, the
     * service's stored price; durations add each service's default minutes, and quantity isn't
     * applied to either. With service 3 at a stored 10 and service 4 at a listed 5.5, tot is 15.5
     * and the last line shows " / 15.50" plus the unit.
     */
    public static ContentValues getServicesSummary(final String apntmnt_services,
                                                     final Context ctx,
                                                     final ReservationDbHelper dbh
    ) {
        ContentValues resp = new ContentValues();

        ArrayList<ServiceItem> srvcsParsed = parseServiceItems(apntmnt_services);

        // Both keys are set up front, so the result holds an empty text and a 0.0 total even when
        // nothing matches.
        resp.put("txt", "");
        resp.put("tot", 0.0);

        double tot = 0.0;
        boolean noSrvc = true;
        int total_duration = 0;

        for (int i = 0; i < srvcsParsed.size(); i++) {
            // Each item's id is looked up with ServiceLookup.getServiceValues. An unknown id
            // yields null or empty values, and the item is skipped, adding neither name nor price.
            ContentValues servicesArray = ServiceLookup.getServiceValues(srvcsParsed.get(i).getId(), ctx, dbh);
            if (servicesArray == null  ||  servicesArray.size() == 0) continue;

            // A newline goes in only between names, so the text never starts with one.
            if (!resp.getAsString("txt").isEmpty()) {
                resp.put(
                        "txt",
                        resp.getAsString("txt") + '\n'
                );
            }
            resp.put(
                    "txt",
                    resp.getAsString("txt")
                    + servicesArray.getAsString(ctx.getResources().getString(R.string.tc_srvc_name))
            );
            // -1 is the marker parseServiceItems leaves when the list gives no price for the item,
            // so the service's own price is used. A listed price of 0 is kept as 0.
            tot +=
                srvcsParsed.get(i).getPrice() != -1 ?
                    srvcsParsed.get(i).getPrice()
                        :
                    servicesArray.getAsDouble(ctx.getResources().getString(R.string.tc_srvc_price))
            ;

            // The default duration in minutes is summed for the duration part of the summary.
            total_duration +=
                servicesArray.getAsInteger(ctx.getResources().getString(R.string.tc_srvc_def_dur_mins));

            // This flag is set once any service is found, so the summary line is added only then.
            noSrvc = false;
        }

        // With no known service the text stays empty and tot stays 0.0.
        if (!noSrvc) {
            String unitSuffix; // payment unit

            resp.put(
                    "txt",
                    resp.getAsString("txt")
                    + "\n ( "
                    + TimeFormat.formatDuration(ctx, total_duration)
            );

            // The payment units come from the config value and are trimmed before splitting.
            String paymentUnits =
                    DatabaseSetup.getConfigValue(
                            ctx, ctx.getResources().getString(R.string.appCfg_paymentUnits)
                    ).trim();
            // Only the first token, cut at a comma or a space, is used: a setting of "EUR, USD"
            // gives the suffix " EUR". An empty setting splits into one empty token and gives just
            // a space.
            unitSuffix =
                    " " + paymentUnits.
                            split("[,\\ ]")[0];

            // A whole total is printed without decimals and any other total with two, both through
            // String.format in the default locale: 15.0 gives "15" and 15.5 gives "15.50".
            resp.put(
                    "txt",
                    resp.getAsString("txt")
                    + " / " + (tot % 1 == 0 ? String.format("%.0f", tot): "" + String.format("%.2f", tot)) + unitSuffix
            );

            resp.put(
                    "txt",
                    resp.getAsString("txt") + " )"
            );
        }

        // tot is stored again as a number, replacing the 0.0 placeholder, for callers that need
        // the total unformatted.
        resp.put("tot", tot);

        return resp;
    }

    /**
     * Removes every appointment whose rdb id is -1, the value clearRdbIds writes into all rows. No
     * confirmations are sent and no reminders are rescheduled.
     */
    public static void deleteUnsynced(final Activity act, ReservationDbHelper dbh) {
        String targetTable = act.getResources().getString(R.string.db_tbl_appointment);
        String whereClause = act.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereVals = new String[] {"-1"};

        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(
            targetTable,
            whereClause,
            whereVals
        );
    }
}
