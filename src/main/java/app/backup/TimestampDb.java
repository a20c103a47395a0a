/*
 * Maintains a one-row bookkeeping table, keyed by _id 0, that records when the database last
 * changed and when it was last uploaded, both for a general backup and for a web calendar.
 * createTimestampTable builds the table and its row. createTriggers adds insert, update and delete
 * triggers to each listed table; while the enabled column is 1, they set the change stamp, and for
 * some tables the calendar stamp too. The touch and set methods write the stamps directly. The
 * pending-upload checks convert the change stamp to milliseconds and compare it with the stored
 * upload value.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr.free.R;

@SuppressLint("Range")
public class TimestampDb {
    /**
     * Each entry gives a table name resource, the number used in its three trigger names, and
     * whether its changes also stamp the calendar column; the numbers must differ, since a trigger
     * whose name already exists is not created again.
     */
    private static TableTrigger[] triggerTables = {
        new TableTrigger(R.string.db_tbl_config, 301, true),
        new TableTrigger(R.string.db_tbl_servant, 302, false),
        new TableTrigger(R.string.db_tbl_user, 303, false),
        new TableTrigger(R.string.db_tbl_cuphoto, 304, false),
        new TableTrigger(R.string.db_tbl_appointment, 305, true),
        new TableTrigger(R.string.db_tbl_history, 307, false),
        new TableTrigger(R.string.tbl_history_rsv_service, 308, false),
        new TableTrigger(R.string.tbl_history_cu_rsv, 309, false),
        new TableTrigger(R.string.db_tbl_service, 310, false),
        new TableTrigger(R.string.tbl_cb_day_periods, 311, true),
        new TableTrigger(R.string.tbl_timeline, 313, false)
    };

    /* Creates delete, update and insert triggers that stamp the change time of each listed table. */
    public static void createTriggers(Context context) {
        // A helper is opened here and closed after the loop, so the caller needs no open database.
        SQLiteOpenHelper mReservationDbHelper = new ReservationDbHelper(context);
        //
        for (TableTrigger triggerTable : triggerTables) {
            // The WHEN clause reads the enabled column from the stamp table, so the trigger does
            // nothing unless that value is 1, and its UPDATE touches only the row with _id 0.
            String stmnt =
                    "CREATE TRIGGER IF NOT EXISTS " + "agt_" + triggerTable.triggerId +
                            " AFTER DELETE ON " + context.getString(triggerTable.nameRes) +
                            " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) +
                            " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 " +
                            " BEGIN  " +
                            " UPDATE " + context.getString(R.string.tbl_timestamp) +
                            "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    ;
            // The calendar stamp keeps fractional seconds, while the general stamp from datetime
            // has whole seconds.
            if (triggerTable.updatesWebcal) stmnt +=
                    "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            stmnt +=
                            "     WHERE _id = 0; " +
                            " END"
                    ;
            // IF NOT EXISTS leaves an earlier trigger of the same name untouched, so a changed
            // body only takes effect under a new name or after the old trigger is dropped.
            mReservationDbHelper.getWritableDatabase().execSQL(stmnt);
            //
            stmnt =
                    "CREATE TRIGGER IF NOT EXISTS " +  "agt2_" + triggerTable.triggerId +
                            " AFTER UPDATE ON " + context.getString(triggerTable.nameRes) +
                            " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) +
                            " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 " +
                            " BEGIN  " +
                            " UPDATE " + context.getString(R.string.tbl_timestamp) +
                            "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    ;
            if (triggerTable.updatesWebcal) stmnt +=
                    "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            stmnt +=
                            "     WHERE _id = 0; " +
                            ""+
                            " END"
                    ;
            mReservationDbHelper.getWritableDatabase().execSQL(stmnt);
            //
            stmnt =
                    "CREATE TRIGGER IF NOT EXISTS " + "agt3_" +  triggerTable.triggerId +
                    " AFTER INSERT ON " + context.getString(triggerTable.nameRes) +
                    " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) +
                            " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 " +
                    " BEGIN  " +
                    " UPDATE " + context.getString(R.string.tbl_timestamp) +
                    "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    ;
            if (triggerTable.updatesWebcal) stmnt +=
                    "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            stmnt +=
                            "     WHERE _id = 0; " +
                            " END"
                    ;
            mReservationDbHelper.getWritableDatabase().execSQL(stmnt);
        }
        //
        mReservationDbHelper.close();
    }

    /**
     * Creates the table with the enabled flag defaulting to 1 and every stamp to 0. It then adds
     * the row with _id 0 only when getNtbcpTimestamp reports -1, which it returns when the query
     * fails or finds no such row; calling it again leaves an existing row alone.
     */
    public static void createTimestampTable(Context context) {
        ReservationDbHelper mReservationDbHelper = new ReservationDbHelper(context);
        //
        String statmnt = "CREATE TABLE IF NOT EXISTS "+ context.getString(R.string.tbl_timestamp)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_triggers_enabled) + " INTEGER DEFAULT 1,"
                + context.getString(R.string.tc_db_updt_ts_ntbcp) + " DATETIME DEFAULT 0,"
                + context.getString(R.string.tc_upload_ts_ntbcp) + " DATETIME DEFAULT 0,"
                + context.getString(R.string.tc_db_updt_ts_webcal) + " DATETIME DEFAULT 0,"
                + context.getString(R.string.tc_upload_ts_webcal) + " DATETIME DEFAULT 0)";
        mReservationDbHelper.getWritableDatabase().execSQL(statmnt);
        //
        long ntbcp_ts = getNtbcpTimestamp(context, mReservationDbHelper);
        if (-1 == ntbcp_ts) {
            // The values fill _id, the enabled flag and the four stamps in column order.
            statmnt = "INSERT INTO " + context.getString(R.string.tbl_timestamp)
                    + " VALUES (  0, 1, 0, 0, 0, 0)";
            mReservationDbHelper.getWritableDatabase().execSQL(statmnt);
        }
        //
        mReservationDbHelper.close();
    }

    /**
     * Sets the change stamp directly, whatever the enabled flag holds; errors are ignored.
     */
    public static void touchNtbcpTimestamp(Context context, ReservationDbHelper mReservationDbHelper) {
        String statmnt =
                "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " +
                        context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')" +
                        " WHERE _id = 0;"
                ;
        try {
            mReservationDbHelper.getWritableDatabase().execSQL(statmnt);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the triggers, this writes the calendar stamp in whole seconds.
     */
    public static void touchWebcalTimestamp(Context context, ReservationDbHelper mReservationDbHelper) {
        String statmnt =
                "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " +
                        context.getString(R.string.tc_db_updt_ts_webcal) + "=datetime('now')" +
                        " WHERE _id = 0;"
                ;
        try {
            mReservationDbHelper.getWritableDatabase().execSQL(statmnt);
        } catch (Exception e) {
        }
    }

    /**
     * STRFTIME('%s') turns the stamp into Unix seconds and the query scales it by 1000, so a stamp
     * S seconds after the epoch returns S * 1000; -1 comes back when the query fails or the row is
     * missing.
     */
    public static long getNtbcpTimestamp(Context context, ReservationDbHelper mReservationDbHelper) {
        long ret = -1;
        String query = "SELECT _id, 1000*STRFTIME('%s', " + context.getString(R.string.tc_db_updt_ts_ntbcp) + ") AS ts1" +
                " FROM " + context.getString(R.string.tbl_timestamp) + " WHERE _id = 0;";
        Cursor c;
        try {
            c = mReservationDbHelper.getWritableDatabase().rawQuery(query, null);
        } catch (Exception e) {return ret;}
        if( null != c && c.moveToFirst()) {
            ret = c.getLong(c.getColumnIndex("ts1"));
            c.close();
        }
        else if( null != c ) c.close();
        return ret;
    }

    /**
     * Subtracts the stored upload value, taken as milliseconds, from the change stamp in
     * milliseconds: with a change stamp worth 1,000,000 ms and an upload stored as 999,500, ts1 is
     * 500 and the result is true; equal values or a failed query give false.
     */
    public static boolean hasPendingUpload(Context context, ReservationDbHelper mReservationDbHelper) {
        boolean ret = false;
        String query = "SELECT ( 1000*STRFTIME('%s', " + context.getString(R.string.tc_db_updt_ts_ntbcp) + ")  - " +
                context.getString(R.string.tc_upload_ts_ntbcp) + ") AS ts1" +
                " FROM " + context.getString(R.string.tbl_timestamp) + " WHERE _id = 0;";
        Cursor c;
        try {
            c = mReservationDbHelper.getWritableDatabase().rawQuery(query, null);
        } catch (Exception e) {return ret;}
        if( null != c && c.moveToFirst()) {
            long ts1 = c.getLong(c.getColumnIndex("ts1"));
            ret = ( ts1 > 0 );
            c.close();
        }
        else if( null != c ) c.close();
        return ret;
    }

    /**
     * The web-calendar twin of hasPendingUpload: true if the calendar data changed later than its
     * last upload, whose stamp is kept in milliseconds.
     */
    public static boolean hasPendingWebcalUpload(Context context, ReservationDbHelper mReservationDbHelper) {
        boolean ret = false;
        String query = "SELECT ( 1000*STRFTIME('%s', " + context.getString(R.string.tc_db_updt_ts_webcal) + ")  - " +
                context.getString(R.string.tc_upload_ts_webcal) + ") AS ts1" +
                " FROM " + context.getString(R.string.tbl_timestamp) + " WHERE _id = 0;";
        // Any exception inside the block, including a failed query, leaves the result false.
        try {
            Cursor c = mReservationDbHelper.getWritableDatabase().rawQuery(query, null);
            if (c.moveToFirst()) ret = c.getLong(c.getColumnIndex("ts1")) > 0;
            c.close();
        } catch (Exception e) {}
        return ret;
    }

    /**
     * val is written into the SQL as a number; the triggers fire only when it is 1, so 0 pauses
     * them.
     */
    public static void setTriggersEnabled(Context context, ReservationDbHelper mReservationDbHelper, int val) {
        String statmnt =
                "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " +
                        context.getString(R.string.tc_triggers_enabled) + "=" + val +
                        " WHERE _id = 0;"
                ;
        try {
            mReservationDbHelper.getWritableDatabase().execSQL(statmnt);
        } catch (Exception e) {
        }
    }

    /**
     * Writes only the general upload column of row 0; ts should be in milliseconds to match
     * hasPendingUpload, and errors are ignored.
     */
    public static void setUploadTimestamp(Context context, ReservationDbHelper mReservationDbHelper, long ts) {
        /* Update */
        String table = context.getResources().getString(R.string.tbl_timestamp);
        String selection = "_id = ?";
        String[] selectionArgs = {"0"};

        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.tc_upload_ts_ntbcp), ts);
        try {
            mReservationDbHelper.getWritableDatabase().update(
                table, values, selection, selectionArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Plain holder read by createTriggers; nameRes is a string resource id for the table name.
     */
    static class TableTrigger {
        int nameRes;
        int triggerId;
        boolean updatesWebcal;

        public TableTrigger(int tableNameRes, int triggerId, boolean updatesWebcal) {
            this.nameRes = tableNameRes;
            this.triggerId = triggerId;
            this.updatesWebcal = updatesWebcal;
        }
    }
}
