/*
 * Reads, writes, exports and imports rows of the history table through static methods over a
 * ReservationDbHelper database, with table and column names taken from string resources. exportAll
 * turns each row into a tagged string of 24 Base64-encoded fields numbered 0 to 23.
 * importFromStrings parses those same numbered tags back into ContentValues and stores them via
 * insert, so the two must keep the same numbering and types. getSummaries and getEntriesForPeriod
 * pick rows by their reservation start or due timestamp, where -1 in the reservation start column
 * marks a row that is not a reservation. The synchronized methods share the class lock; the others
 * run without it.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.history.HistorySummary;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds no state of its own. Every method resolves table and column names from resources on each
 * call, so a caller needs a Context or Activity and a ReservationDbHelper.
 */
public class HistoryRepository {

    /**
     * Returns true once the table is cleared, whatever number of rows it held.
     */
    public static boolean deleteAll(Activity activity, ReservationDbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause makes SQLiteDatabase.delete remove every row and return the count of
        // rows removed.
        return db.delete(tableName, null, null) >= 0;
    }

    /**
     * Removes the history row with this id together with rows kept for it by HistoryServiceDao and
     * CustomerHistoryStore. It returns true whether or not a row matched.
     */
    public synchronized static boolean deleteById(long id, Activity activity, ReservationDbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + id};

        // The dependent rows keyed by the same history id are cleared before the history row
        // itself. An exception from either call stops the method before the history row is
        // touched.
        HistoryServiceDao.deleteHistoryService(id, activity, dbHelper);
        CustomerHistoryStore.deleteHistory(id, activity, dbHelper);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The count of deleted rows is ignored, so an unknown id still leads to the true result
        // below.
        db.delete(tableName, whereClause, whereArgs);
        return true;
    }


    /**
     * Builds one string per history row, in cursor order, for a backup. It returns null instead of
     * an empty list when the table has no rows or the query gives no cursor. Only the ids are
     * queried here; each row's columns are fetched again through loadValues, one query per row.
     */
    public static ArrayList<String> exportAll(Context context, ReservationDbHelper dbHelper) {
        ArrayList<String> list = new ArrayList<>();
        String tableName = context.getResources().getString(R.string.db_tbl_history);
        // Sits between the two header strings that open the first exported element only.
        String rowSeparator = context.getResources().getString(R.string.a40f);
        String[] projection = {context.getResources().getString(R.string.tc_id)};

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projection, null, null, null, null, null, null);
        String ltTag = context.getResources().getString(R.string.lt);
        String nltTag = context.getResources().getString(R.string.nlt);
        String gtTag = context.getResources().getString(R.string.gt);
        String drTag = context.getResources().getString(R.string.dr);
        String ndrTag = context.getResources().getString(R.string.ndr);

        String data = context.getResources().getString(R.string.ltt) + rowSeparator + context.getResources().getString(R.string.nltt);
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; true; i++) {
                Long currentId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                data = data + drTag + currentId + gtTag;
                ContentValues values = loadValues(currentId, context, dbHelper);
                RowEntry entry = new RowEntry(currentId, values);
                // Every field has the form ltTag, number, gtTag, Base64 of the value, nltTag,
                // number, gtTag. The value is made into text with "" + value, so a missing or NULL
                // column is written as the text "null". For example, adults_cnt 2 becomes ltTag
                // "19" gtTag, then Base64 of "2", then nltTag "19" gtTag.
                data = data + ltTag + '0' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_complete_ts))) + nltTag + '0' + gtTag;
                data = data + ltTag + '1' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_title))) + nltTag + '1' + gtTag;
                data = data + ltTag + '2' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_td_due_ts))) + nltTag + '2' + gtTag;
                data = data + ltTag + '3' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_grp_name))) + nltTag + '3' + gtTag;
                data = data + ltTag + '4' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_from_ts))) + nltTag + '4' + gtTag;
                data = data + ltTag + '5' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_to_ts))) + nltTag + '5' + gtTag;
                data = data + ltTag + '6' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_dur))) + nltTag + '6' + gtTag;
                data = data + ltTag + '7' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_desc))) + nltTag + '7' + gtTag;
                data = data + ltTag + '8' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_progress))) + nltTag + '8' + gtTag;
                data = data + ltTag + '9' + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_closing_comment))) + nltTag + '9' + gtTag;
                data = data + ltTag + "10" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_participants_text))) + nltTag + "10" + gtTag;
                data = data + ltTag + "11" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_services_text))) + nltTag + "11" + gtTag;
                // The payment columns are held as doubles by loadValues. getAsString gives their
                // Double text form, such as "12.5", which Double.valueOf parses back on import.
                data = data + ltTag + "12" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))) + nltTag + "12" + gtTag;
                data = data + ltTag + "13" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))) + nltTag + "13" + gtTag;
                data = data + ltTag + "14" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))) + nltTag + "14" + gtTag;
                data = data + ltTag + "15" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))) + nltTag + "15" + gtTag;
                data = data + ltTag + "16" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))) + nltTag + "16" + gtTag;
                data = data + ltTag + "17" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_employee_text))) + nltTag + "17" + gtTag;
                data = data + ltTag + "18" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_resource_text))) + nltTag + "18" + gtTag;
                data = data + ltTag + "19" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))) + nltTag + "19" + gtTag;
                data = data + ltTag + "20" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))) + nltTag + "20" + gtTag;
                data = data + ltTag + "21" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))) + nltTag + "21" + gtTag;
                data = data + ltTag + "22" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))) + nltTag + "22" + gtTag;
                data = data + ltTag + "23" + gtTag + BackupManager.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_id))) + nltTag + "23" + gtTag;
                data = data + ndrTag;
                // i always equals the current list size, so add(i, …) appends.
                list.add(i, data);
                // The loop has no condition of its own. It ends only when the cursor has no
                // further row, after the current row has been added.
                if (!cursor.moveToNext()) {
                    break;
                }
                data = "";
            }
        } else {
            list = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns id, time and kind for rows whose reservation start or due timestamp lies strictly
     * between from and to. Both bounds are exclusive, so a row exactly at from or to is left out.
     * When nothing matches, the result is an empty list, never null.
     */
    public static ArrayList<HistorySummary> getSummaries(Context context, ReservationDbHelper dbHelper, long from, long to) {
        ArrayList<HistorySummary> list = new ArrayList<>();
        String tableName = context.getString(R.string.db_tbl_history);
        String[] projection = new String[]{
                BaseColumns._ID,
                context.getString(R.string.tc_hist_complete_ts),
                context.getString(R.string.tc_hist_rsv_id),
                context.getString(R.string.tc_hist_td_due_ts),
                context.getString(R.string.tc_hist_rsv_from_ts),
                context.getString(R.string.tc_hist_closing_comment)};
        // In SQLite, | is bitwise OR. Applied to the two 0/1 comparison results, it keeps a row
        // when either range test holds.
        String selection = "  (" + context.getString(R.string.tc_hist_rsv_from_ts) + " > ?  AND " + context.getString(R.string.tc_hist_rsv_from_ts) + " < ?  ) | ( "
                + context.getString(R.string.tc_hist_td_due_ts) + " > ?  AND " + context.getString(R.string.tc_hist_td_due_ts) + " < ?  )";
        String[] selectionArgs = new String[]{"" + from, "" + (to), "" + from, "" + (to)};
        // Sorting by the sum of both timestamps orders rows by whichever one is set. With a
        // reservation start of -1 and a due time of 1000, the sort key is 999.
        String sortOrder = context.getString(R.string.tc_hist_rsv_from_ts) + " + " + context.getString(R.string.tc_hist_td_due_ts) + " DESC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            while (true) {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                long time;
                boolean isRsv;
                // A reservation start other than -1 marks a reservation: its start becomes the
                // time and isRsv is true. Otherwise the due timestamp is used and isRsv is false.
                if (cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts))) != -1L) {
                    time = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));
                    isRsv = true;
                } else {
                    time = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_td_due_ts)));
                    isRsv = false;
                }

                list.add(i, new HistorySummary(id, time, isRsv));
                if (!cursor.moveToNext()) {
                    break;
                }
                i++;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads every listed column of the history row with this id into ContentValues keyed by the
     * resource column names. It returns null when no row matches or no cursor is returned. The
     * cursor is closed in both cases.
     */
    public synchronized static ContentValues loadValues(long id, Context context, ReservationDbHelper dbhelper) {
        ContentValues values = new ContentValues();
        String tableName = context.getResources().getString(R.string.db_tbl_history);
        String[] projection = {"*"};
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {"" + id};
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, null, null);
        // The early null leaves values unset, so the caller must check before reading from it.
        // exportAll passes the result straight into a RowEntry.
        if (cursor == null || !cursor.moveToFirst()) {
            values = null;
        } else {
            values.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
            values.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
            values.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
            values.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
            values.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
            // The four payment amounts and the coordinates are read as doubles, the two counts as
            // ints, and the timestamps and reservation id as longs. importFromStrings parses back
            // to the same types.
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id))));
        }
        if (cursor != null) {
            cursor.close();
        }
        return values;
    }

    /**
     * Returns full rows whose reservation start or due timestamp is after a cutoff chosen by
     * period, newest first by the same summed sort key as getSummaries. rsvPeriod narrows the kind
     * of row: 1 keeps reservations only, 2 keeps non-reservations only, and any other value keeps
     * both.
     */
    public synchronized static ArrayList<RowEntry> getEntriesForPeriod(Context context, ReservationDbHelper dbHelper, int period, int rsvPeriod) {
        ArrayList<RowEntry> list = new ArrayList<>();
        String tableName = context.getResources().getString(R.string.db_tbl_history);
        String[] projection = {"*"};
        String selection = "(" + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? ) |  ( "
                + context.getResources().getString(R.string.tc_hist_td_due_ts) + " > ? )";
        // The cutoff starts from the current time with the seconds zeroed and the time set to
        // 23:59 of today. Periods 1 to 4 then step back 1, 3, 7 or 31 days. Any other period
        // leaves the cutoff on the current day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        switch (period) {
            case 1:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                cal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                cal.add(Calendar.DAY_OF_YEAR, -31);
                break;
            // Case 5 sets the date to year 1970, month index 1 (February, since Calendar months
            // start at 0), day 1, and keeps the 23:59 time. Nearly every stored timestamp
            // therefore passes the test.
            case 5:
                cal.set(1970, 1, 1);
                break;
        }

        // The same cutoff fills both placeholders. A row passes if either timestamp is later than
        // it, through the bitwise OR in the selection.
        String[] selectionArgs = {"" + cal.getTimeInMillis(), "" + cal.getTimeInMillis()};
        String sortOrder = context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " + " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                long rsvFrom = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)));
                // Traced for rsvPeriod 1 with a reservation start of -1: the first group is false,
                // so the row is skipped. For rsvPeriod 2 the row is kept only when the start is
                // -1. For rsvPeriod 0 both groups are true, so every row is kept.
                if ((rsvPeriod != 1 || rsvFrom != -1L) && (rsvPeriod != 2 || rsvFrom == -1L)) {
                    Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
                    values.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
                    values.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
                    values.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
                    values.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
                    values.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
                    values.put(context.getResources().getString(R.string.tc_hist_rsv_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id))));

                    // i counts only the kept rows, so it stays equal to the list size and add(i,
                    // …) appends.
                    list.add(i, new RowEntry(id, values));
                    i++;
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * insertOrThrow raises an SQLException on a constraint failure, such as an id that already
     * exists, instead of returning -1. On success it returns the new row id.
     */
    public synchronized static long insert(ContentValues values, Context context, ReservationDbHelper dbhelper) {

        String tableName = context.getResources().getString(R.string.db_tbl_history);

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        return db.insertOrThrow(tableName, null, values);

    }

    /**
     * Rebuilds one history row from the field strings of one exported row and inserts it under the
     * given id. An exception while parsing discards the whole row without inserting anything. A
     * failure inside insert is not caught and reaches the caller.
     */
    public static void importFromStrings(Activity activity, ReservationDbHelper dbHelper, long id, String[] rowEntries) {
        ContentValues values = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        try {
            // The id from the backup is stored as the row id, so an import into a table that
            // already holds that id fails in insertOrThrow.
            values.put(activity.getResources().getString(R.string.tc_id), id);
            for (String field : rowEntries) {
                // A tag includes the gt string after the number, so the test for "1" does not also
                // match fields numbered 10 to 19. A field that matches no number is ignored.
                if (field.startsWith(lt + '0' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + '1' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_title), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + '2' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + '3' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_grp_name), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + '4' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + '5' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + '6' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_dur), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + '7' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_desc), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + '8' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_progress), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + '9' + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_closing_comment), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "10" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_participants_text), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "11" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_services_text), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "12" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "13" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "14" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "15" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "16" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "17" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_employee_text), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "18" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_resource_text), BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length())));
                } else if (field.startsWith(lt + "19" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "20" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "21" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "22" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                } else if (field.startsWith(lt + "23" + gt)) {
                    values.put(activity.getResources().getString(R.string.tc_hist_rsv_id), Long.valueOf(BackupManager.base64Decode(field.substring(field.indexOf(">") + 1, field.length()))));
                }
            }
            // exportAll writes a NULL text column as "null": it is read back as NULL
            for (String k : values.keySet()) if ("null".equals(values.get(k))) values.putNull(k);
        } catch (Exception ex) {
            // Setting values to null is the signal that skips the insert below.
            values = null;
        }

        if (values != null) {
            // The row id from insert is not used, and this method returns nothing to say whether a
            // row was stored.
            insert(values, activity, dbHelper);
        }

    }

    /**
     * Writes the given values into the history row with this id. The row count from update is
     * ignored, so it returns true even when no row matches.
     */
    public synchronized static boolean updateById(long id, ContentValues values, Activity activity, ReservationDbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the columns present in values are changed; the rest of the row keeps its stored
        // contents.
        db.update(tableName, values, whereClause, whereArgs);
        return true;
    }


}
