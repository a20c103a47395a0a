/*
 * Static helpers over one task table in the app's SQLite database, with the table and every column
 * name read from string resources. Readers turn rows into ContentValues, RowEntry lists, a map
 * keyed by rsv_id, or reminder records built through computeReminderMillis. Writers insert, update
 * and delete rows by _id or by flag columns. exportTasksAsStrings writes each row as a tagged
 * Base64 record with fields numbered 0 to 10, and restoreTask reads that numbering back into an
 * insert. resetRdbIds sets rdb_id to -1 on every row, a value that deleteUnlinkedTasks and
 * deleteStaleTasks later select for deletion. No method keeps state between calls; each one gets a
 * writable database from the helper it is passed.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Lint flags passing getColumnIndex results to the cursor getters because that index can be -1.
 * This suppression covers every such call in the class, so a column resource that names no real
 * column fails only at run time.
 */
@SuppressLint("Range")
public class TodoTaskDao {
    // Modes 1-6 subtract a fixed offset from the due time; modes 7-10 fire at a fixed hour on the previous day.
    private static long computeReminderMillis(Calendar calendar, int mode) {
        // The caller's calendar is changed in place, not copied. Mode -1 means no reminder: it
        // returns 0 at once and leaves the calendar untouched.
        if (mode == -1) {
            return 0L;
        }

        // Clearing seconds first puts every result on a whole minute. For example, a 10:07:30 due
        // time with mode 3 becomes 10:07:00, then 30 minutes earlier, 09:37:00.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (mode == 1) {
            calendar.add(Calendar.MINUTE, -5);
        } else if (mode == 2) {
            calendar.add(Calendar.MINUTE, -15);
        } else if (mode == 3) {
            calendar.add(Calendar.MINUTE, -30);
        } else if (mode == 4) {
            calendar.add(Calendar.HOUR_OF_DAY, -1);
        } else if (mode == 5) {
            calendar.add(Calendar.HOUR_OF_DAY, -2);
        } else if (mode == 6) {
            calendar.add(Calendar.HOUR_OF_DAY, -4);
        } else if (mode == 7) {
            // For the day-before modes, a due time of 14:20 with mode 8 steps back one day and is
            // then pinned to 11:00 on that day. add() carries into the year, so a task due on the
            // first day of a year reminds on the last day of the previous year.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
        } else if (mode == 8) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 11);
        } else if (mode == 9) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 16);
        } else if (mode == 10) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 19);
        }

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Any mode other than -1 and 1 to 10 adds no offset, so the due time comes back truncated
        // to the minute.
        return calendar.getTimeInMillis();
    }

    /**
     * With a null where-clause, the update reaches every row. Until rdb_id is set again on a row,
     * deleteUnlinkedTasks would remove that row, and deleteStaleTasks would remove it too if its
     * rsv_id is not -1.
     */
    public static void resetRdbIds(Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        ContentValues ctVals = new ContentValues();
        ctVals.put(a.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db = rdb.getWritableDatabase();
        db.update(tblName, ctVals, null, null);
    }

    /**
     * Returns true once the table is cleared, whatever number of rows it held.
     */
    public static boolean deleteAllTasks(Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();
        int cnt = db.delete(tblName, null, null);

        return (cnt >= 0);
    }

    /**
     * Deletes the row whose _id equals id. The one-element loop runs exactly once, and the result
     * is true whether or not a row matched.
     */
    public static boolean deleteTask(long id, Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();

        long[] rowIds = { id };

        for (long rowId: rowIds) {
            String[] targs = new String[] {
                    Long.toString(rowId)
            };

            db.delete(tblName, "_id = ?", targs);
        }

        return true;
    }

    /**
     * One statement removes two groups of rows. The first is finished tasks (done 1) with rsv_id
     * -1 whose due time is before the cutoff. The second is any task whose rsv_id is not -1 and
     * whose rdb_id is -1, whatever its due time or state.
     */
    public static boolean deleteStaleTasks(Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        // The cutoff is today at 00:00:05 local time, moved back two years. A done task with
        // rsv_id -1 that was due at 23:00 two years and one day ago falls before it and is
        // deleted; one due at noon exactly two years ago is kept.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 5);
        c.add(Calendar.YEAR, -2);

        SQLiteDatabase db = rdb.getWritableDatabase();

        String selection = "( " +
                                a.getResources().getString(R.string.tc_todotask_rsv_id) + " == ? AND " +
                                a.getResources().getString(R.string.tc_todotask_due_ts) + " < ? AND " +
                                a.getResources().getString(R.string.tc_todotask_done) + " = ? ) OR " +
                                "( " +
                                a.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? AND " +
                                a.getResources().getString(R.string.tc_rdb_id) + " = ? )";
        // These bind in order to the five placeholders: rsv_id -1, the cutoff in milliseconds,
        // done 1, then rsv_id not -1 and rdb_id -1.
        String[] args = new String[]{
                "-1",
                Long.toString(c.getTimeInMillis()),
                "1",
                "-1",
                "-1"
        };
        // The result is true only when exactly one row was removed; deleting none or several rows
        // both give false.
        int cnt = db.delete(tblName, selection, args);

        return (cnt == 1);
    }

    /**
     * Builds one string per row. Each string is drStr plus the id plus grStr, then eleven fields
     * each written as ltStr+N+grStr, the Base64 of the value and nltStr+N+grStr, with N from 0 to
     * 10, and finally ndrStr. Returns null, not an empty list, when the query finds no rows or
     * gives no cursor.
     */
    public static ArrayList<String> exportTasksAsStrings(Context c, ReservationDbHelper rdb) {
        ArrayList<String> strs = new ArrayList<String>();
        String tblName = c.getResources().getString(R.string.db_tbl_todotask);

        String endLine = c.getResources().getString(R.string.a17f);

        SQLiteDatabase db = rdb.getWritableDatabase();
        // Only ids are read here. Each full row is then fetched again through loadTaskValues, so
        // exporting n rows runs n+1 queries.
        Cursor cur = db.query(tblName, new String[] {c.getResources().getString(R.string.tc_id)}, null, null, null, null, null, null);

        String ltStr = c.getResources().getString(R.string.lt);
        String nltStr = c.getResources().getString(R.string.nlt);
        String grStr = c.getResources().getString(R.string.gt);
        String drStr = c.getResources().getString(R.string.dr);
        String ndrStr = c.getResources().getString(R.string.ndr);

        // Only the first exported record carries the header prefix
        String strPrefix =  c.getResources().getString(R.string.ltt) + endLine +
                c.getResources().getString(R.string.nltt);
        int ndx = 0;
        if (cur != null && cur.moveToFirst()) {
            do {
                Long rowId = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                strPrefix += drStr + rowId + grStr;
                ContentValues record = loadTaskValues(rowId, c, rdb);
                if (record.getAsLong(c.getResources().getString(R.string.tc_todotask_due_ts)) == -1 &&
                        record.getAsLong(c.getResources().getString(R.string.tc_todotask_subitem_id)) != -1) {
                    ;
                }

                RowEntry recInfo = new RowEntry(rowId, record);
                // Every value goes through string concatenation before encoding. The field numbers
                // must match the tags restoreTask checks: for example 0 is due_ts, 6 the title and
                // 10 the reminder mode. A null numeric column leaves here as "null", which
                // restoreTask cannot parse as Long or Integer, so that record is not restored.
                strPrefix +=    ltStr + "0" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_due_ts)) + "") + nltStr + "0" + grStr +
                                ltStr + "1" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_rsv_id)) + "") + nltStr + "1" + grStr +
                                ltStr + "2" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_subitem_id)) + "") + nltStr + "2" + grStr +
                                ltStr + "3" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_subitem_type)) + "") + nltStr + "3" + grStr +
                                ltStr + "4" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_done)) + "") + nltStr + "4" + grStr +
                                ltStr + "5" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_done_ts)) + "") + nltStr + "5" + grStr +
                                ltStr + "6" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_title)) + "") + nltStr + "6" + grStr +
                                ltStr + "7" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_desc)) + "") + nltStr + "7" + grStr +
                                ltStr + "8" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_progress)) + "") + nltStr + "8" + grStr +
                                ltStr + "9" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsLong(c.getResources().getString(R.string.tc_create_ts)) + "") + nltStr + "9" + grStr +
                                ltStr + "10" + grStr + BackupFile.encodeBase64(recInfo.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_reminder_mode)) + "") + nltStr + "10" + grStr;
                strPrefix += ndrStr;

                // ndx always equals the list size, so add(ndx++, ...) appends and keeps cursor
                // order.
                strs.add(ndx++, strPrefix);
                strPrefix = "";
            } while (cur.moveToNext());
        } else {
            strs = null;
        }

        if (cur != null)
            cur.close();

        return strs;
    }

    /**
     * Reads the row with the given _id into ContentValues keyed by the column resource names.
     * These are the same eleven columns getAllTasks reads; _id itself is left out. Returns null
     * when no row matches.
     */
    public static ContentValues loadTaskValues(long id, Context c, ReservationDbHelper rdb) {
        ContentValues vals = new ContentValues();

        String tblName = c.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();
        String selection = c.getResources().getString(R.string.tc_id) + " = ?";
        String[] targs = new String[]{ Long.toString(id) };
        // Projection "*" returns all columns, and each one is then found by name, so the column
        // order in the table does not matter.
        Cursor cur = db.query(tblName, new String[] {"*"},
               selection, targs, null, null, null, null);

        if (cur != null && cur.moveToFirst()) {
            vals.put(c.getResources().getString(R.string.tc_todotask_due_ts), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_due_ts))));
            vals.put(c.getResources().getString(R.string.tc_todotask_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_reminder_mode))));
            vals.put(c.getResources().getString(R.string.tc_todotask_rsv_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_rsv_id))));
            vals.put(c.getResources().getString(R.string.tc_todotask_subitem_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_subitem_id))));
            vals.put(c.getResources().getString(R.string.tc_todotask_subitem_type), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_subitem_type))));
            vals.put(c.getResources().getString(R.string.tc_todotask_done), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_done))));
            vals.put(c.getResources().getString(R.string.tc_todotask_done_ts), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_done_ts))));
            vals.put(c.getResources().getString(R.string.tc_todotask_title), cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_title))));
            vals.put(c.getResources().getString(R.string.tc_todotask_desc), cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_desc))));
            vals.put(c.getResources().getString(R.string.tc_todotask_progress), cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_progress))));
            vals.put(c.getResources().getString(R.string.tc_create_ts), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_create_ts))));
        } else {
            vals = null;
        }

        if (cur != null)
            cur.close();

        return vals;
    }

    /**
     * Builds reminder records for open tasks. It selects rows with done_ts -1, a reminder mode
     * other than -1, and a due time at or after the start of today in local time, sorted by
     * due_ts. A row becomes a record (type 3, lastfired 0) only when its computed reminder lies
     * more than one second after now. Returns an empty list when nothing qualifies.
     */
    public static ArrayList<ContentValues> getDueReminders(Context c, ReservationDbHelper rdb) {
        ArrayList<ContentValues> alVals = new ArrayList<ContentValues>();
        String tblName = c.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();

        String[] projection = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_todotask_due_ts),
                c.getResources().getString(R.string.tc_todotask_done_ts),
                c.getResources().getString(R.string.tc_todotask_reminder_mode)
        };

        // due_ts holds milliseconds, so it is divided by 1000 before 'unixepoch'. Both sides are
        // in local time, so a task due at 00:30 today passes the filter and one due at 23:59
        // yesterday does not.
        String whereClause =  c.getResources().getString(R.string.tc_todotask_done_ts) + " == ? " +
                " AND ( " +
                    c.getResources().getString(R.string.tc_todotask_reminder_mode) + " <> ? " +
                " ) AND ( " +
                "   DATETIME(" +  c.getResources().getString(R.string.tc_todotask_due_ts) + "/1000,'unixepoch','localtime') "+
                " >= DATETIME('now', 'localtime', 'start of day') )";
        String[] whereArgs = new String[]{"-1", "-1"};
        String sortOrder = c.getResources().getString(R.string.tc_todotask_due_ts);

        Cursor cur = db.query(tblName, projection, whereClause, whereArgs, null,
                null, sortOrder, null);
        if (cur != null && cur.moveToFirst()) {
            int ndx = 0;
            Calendar cStore = Calendar.getInstance();
            cStore.set(Calendar.SECOND, 0);
            cStore.set(Calendar.MILLISECOND, 0);
            // now is read once, so every row is compared against the same instant.
            long now = System.currentTimeMillis();
            do {
                Long rowId = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                // One Calendar is reused for all rows. setTimeInMillis resets it from each row's
                // due time, and computeReminderMillis then changes it in place.
                cStore.setTimeInMillis(cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_due_ts))));

                cStore.set(Calendar.SECOND, 0);
                cStore.set(Calendar.MILLISECOND, 0);
                cStore.getTimeInMillis();
                long reminderTs = computeReminderMillis(cStore, cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_todotask_reminder_mode))));
                // For example, due 10:00 with mode 4 gives 09:00; if now is 09:30, that reminder
                // has passed and no record is made. A task due tomorrow with mode 10 gives 19:00
                // today and is kept while now is earlier than that.
                if (reminderTs > (now + 1000L)) {
                    ContentValues cv = new ContentValues();
                    cv.put(c.getString(R.string.tc_rmd_parent_id), rowId);
                    cv.put(c.getString(R.string.tc_rmd_type), 3);
                    cv.put(c.getString(R.string.tc_rmd_ts), reminderTs);
                    cv.put(c.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    alVals.add(ndx++, cv);
                }
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        return alVals;
    }

    /**
     * Reads every row in one query, sorted by due_ts ascending with the column name in backquotes,
     * and wraps each row as a RowEntry of its _id and values. Returns an empty list, not null,
     * when the table is empty.
     */
    public static ArrayList<RowEntry> getAllTasks(Activity a, ReservationDbHelper rdb) {

        ArrayList<RowEntry> recs = new ArrayList<RowEntry>();
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();
        String sortOrder = "`" + a.getResources().getString(R.string.tc_todotask_due_ts) + "` ASC";
        Cursor cur = db.query(tblName, new String[] {"*"}, null, null, null,
                null, sortOrder, null);

        if (cur != null && cur.moveToFirst()) {
            int ndx = 0;
            do {
                ContentValues vals = new ContentValues();
                Long rowId = cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_id)));

                vals.put(a.getResources().getString(R.string.tc_todotask_due_ts), cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_due_ts))));
                vals.put(a.getResources().getString(R.string.tc_todotask_reminder_mode), cur.getInt(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_reminder_mode))));
                vals.put(a.getResources().getString(R.string.tc_todotask_rsv_id), cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_rsv_id))));
                vals.put(a.getResources().getString(R.string.tc_todotask_subitem_id), cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_subitem_id))));
                vals.put(a.getResources().getString(R.string.tc_todotask_subitem_type), cur.getInt(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_subitem_type))));
                vals.put(a.getResources().getString(R.string.tc_todotask_done), cur.getInt(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_done))));
                vals.put(a.getResources().getString(R.string.tc_todotask_done_ts), cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_done_ts))));
                vals.put(a.getResources().getString(R.string.tc_todotask_title), cur.getString(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_title))));
                vals.put(a.getResources().getString(R.string.tc_todotask_desc), cur.getString(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_desc))));
                vals.put(a.getResources().getString(R.string.tc_todotask_progress), cur.getString(cur.getColumnIndex(a.getResources().getString(R.string.tc_todotask_progress))));
                vals.put(a.getResources().getString(R.string.tc_create_ts), cur.getLong(cur.getColumnIndex(a.getResources().getString(R.string.tc_create_ts))));

                RowEntry rec = new RowEntry(rowId, vals);
                recs.add(ndx++, rec);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        return recs;
    }

    /**
     * Maps each rsv_id to {_id, due_ts} for rows that have an rsv_id other than -1 and a
     * subitem_id of -1.
     */
    public static HashMap<Long, long[]> mapTasksByRsvId(Context c, ReservationDbHelper rdb) {
        HashMap<Long, long[]> tasksByRsvId = new HashMap<Long, long[]>();
        String tblName = c.getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();
        String[] projection = {
                c.getString(R.string.tc_id),
                c.getString(R.string.tc_todotask_due_ts),
                c.getString(R.string.tc_todotask_rsv_id),
                c.getString(R.string.tc_todotask_subitem_id),
                c.getString(R.string.tc_todotask_due_ts)
        };

        // Both placeholders bind to "-1": rsv_id must differ from it and subitem_id must equal it.
        String selection = c.getString(R.string.tc_todotask_rsv_id) + " != ? AND " +
                            c.getString(R.string.tc_todotask_subitem_id) + " = ?";
        String[] selectionArgs = new String[]{"-1", "-1"};

        Cursor cur = db.query(tblName, projection,
                selection, selectionArgs, null, null, null, null);

        if (cur != null && cur.moveToFirst()) {
            do {
                Long rsvId = cur.getLong(cur.getColumnIndex(c.getString(R.string.tc_todotask_rsv_id)));
                long[] ids = new long[]{ cur.getLong(cur.getColumnIndex(c.getString(R.string.tc_id))),
                                         cur.getLong(cur.getColumnIndex(c.getString(R.string.tc_todotask_due_ts)))};
                // When several rows share an rsv_id, put() keeps only the last one the cursor
                // returns. With no ORDER BY, the query does not fix which row that is.
                tasksByRsvId.put(rsvId, ids);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        return tasksByRsvId;
    }

    /**
     * Returns the new row id. insertOrThrow throws SQLException on a failed insert instead of
     * returning -1, so the error reaches the caller.
     */
    public static long insertTask(ContentValues vals, Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);
        SQLiteDatabase db = rdb.getWritableDatabase();

        long newRowId = db.insertOrThrow(tblName, null, vals);
        return newRowId;
    }

    /**
     * Parses the tagged parts of one exported record into a row and inserts it. Each part is
     * matched by its leading ltStr+N+grStr tag; the text after the first '>' is Base64-decoded and
     * kept as Long, Integer or String depending on the field. Parts with no known tag are ignored.
     * Columns with no part are left out of the insert.
     */
    public static void restoreTask(Activity a, ReservationDbHelper rdb, long rowId, String[] parts, boolean append) {
        ContentValues vals = new ContentValues();
        String ltStr = a.getResources().getString(R.string.lt);
        String grStr = a.getResources().getString(R.string.gt);
        try {
            // _id comes from the caller, not from the backup text, so the restored row takes the
            // id passed in.
            vals.put(a.getResources().getString(R.string.tc_id), rowId);
            for (String p : parts) {
                if (p.startsWith(ltStr + "0" + grStr)) {
                    // The value starts after the first '>' character in the part, whatever the tag
                    // strings contain.
                    vals.put(a.getResources().getString(R.string.tc_todotask_due_ts), new Long(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "1" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_rsv_id), new Long(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "2" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_subitem_id), new Long(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "3" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_subitem_type), new Integer(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "4" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_done), new Integer(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "5" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_done_ts), new Long(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "6" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_title), BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length())));
                } else if (p.startsWith(ltStr + "7" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_desc), BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length())));
                } else if (p.startsWith(ltStr + "8" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_progress), BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length())));
                } else if (p.startsWith(ltStr + "9" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_create_ts), new Long(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                } else if (p.startsWith(ltStr + "10" + grStr)) {
                    vals.put(a.getResources().getString(R.string.tc_todotask_reminder_mode), new Integer(BackupFile.decodeBase64(p.substring(p.indexOf(">") + 1, p.length()))));
                }
            }
            // exportTasksAsStrings writes a NULL text column as "null": it is read back as NULL
            for (String k : vals.keySet()) if ("null".equals(vals.get(k))) vals.putNull(k);
        } catch (Exception e) {
            // Any exception while decoding or parsing, such as a numeric field that decoded to
            // "null", drops the whole record so nothing is inserted.
            vals = null;
        }

        // The insert sits outside the try, so a database error from insertOrThrow propagates to
        // the caller and is not swallowed.
        if (vals != null)
            insertTask(vals, a, rdb);
    }

    /**
     * Deletes every row whose rdb_id is -1, whatever its rsv_id or done state. Called right after
     * resetRdbIds, it empties the table.
     */
    public static void deleteUnlinkedTasks(Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);
        SQLiteDatabase db = rdb.getWritableDatabase();

        String selection = a.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] selectionArgs = new String[]{"-1"};

        db.delete(tblName, selection, selectionArgs);
    }

    /**
     * Applies updVals to the row whose _id equals id. It returns true even when no row matched,
     * because the count from update() is never checked.
     */
    public static boolean updateTask(long id, ContentValues updVals, Activity a, ReservationDbHelper rdb) {
        String tblName = a.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = rdb.getWritableDatabase();

        String selection = "_id = ?";
        long[] rowIds = { id };

        for (long rowId: rowIds) {
            String[] selectionArgs = new String[] {
                Long.toString(rowId)
            };

            db.update(
                tblName,
                updVals,
                selection,
                selectionArgs);
        }

        return true;
    }
}
