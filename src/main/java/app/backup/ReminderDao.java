/*
 * Maintains the reminder table, whose rows hold a parent id, a type, a scheduled timestamp and a
 * last-fired timestamp, with column names taken from string resources. listDueReminders selects
 * either due or pending reminders relative to the current time. insertReminder replaces any
 * existing reminder for the same parent and type, and the other methods delete or update rows
 * directly.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class ReminderDao {

    /**
     * Values accepted for the type argument of listDueReminders; any other value leaves the
     * selection null, so every row is returned, ordered by time.
     */
    private static int TYPE_DUE=0;
    private static int TYPE_PENDING = 1;

    /**
     * Has no effect on the database.
     */
    public static void reset(Context ctx, ReservationDbHelper dbHelper){
        // Nothing to reset.
    }

    public static void deleteExpiredReminders(Context ctx, ReservationDbHelper dbHelper){
        String tableName = ctx.getString(R.string.tbl_reminder);
        String selection =  "NOT( "+ctx.getString(R.string.tc_rmd_ts)+" "+"<"+" "+"?"+" and ("
                +ctx.getString(R.string.tc_rmd_lastfired_ts)+" "+"<"+" "
                +ctx.getString(R.string.tc_rmd_ts)
                +" ))";
        // Current time in milliseconds, the same unit used for the timestamp bounds in
        // listDueReminders.
        String selectionArgs[] = new String[]{""+System.currentTimeMillis() };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName,selection,selectionArgs);

    }

    public static ArrayList<RowEntry> listDueReminders(Context ctx, ReservationDbHelper dbHelper, int type) {
        ArrayList<RowEntry>array = new ArrayList<>();
        String tableName = ctx.getString(R.string.tbl_reminder);
        String columns[] = new String[]{"*"};

        String selection = null;
        String selectionArgs[] = null;

        // Due means scheduled after 0, no later than one second from now, and not fired since it
        // was scheduled, that is, with last-fired below the scheduled time.
        if(type==TYPE_DUE){
            selection =        ctx.getString(R.string.tc_rmd_ts)+" "+">"+" "+"0 and "
                    + ctx.getString(R.string.tc_rmd_ts)+ " <= ? and "+
                    ctx.getString(R.string.tc_rmd_lastfired_ts)+" < "
                    +ctx.getString(R.string.tc_rmd_ts);
            // The one-second margin counts reminders about to fire as due. With now at 10000 the
            // bound is 11000: a reminder at 10500 or 11000 is due and one at 11001 is pending, so
            // the two types do not overlap.
            selectionArgs = new String[]{""+(System.currentTimeMillis()+1000)};

        }else if(type==TYPE_PENDING){
            selection = ctx.getString(R.string.tc_rmd_ts)+" "+">"+" "+"? and "
                    + ctx.getString(R.string.tc_rmd_lastfired_ts)+ " < "+
                    ctx.getString(R.string.tc_rmd_ts);
            selectionArgs = new String[]{""+(System.currentTimeMillis()+1000 )};

        }

        // Ascending time puts the earliest reminder first.
        String orderBy = ctx.getString(R.string.tc_rmd_ts)+" "+"ASC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs
                , null, null, orderBy, null);

        Long rowId;
        ContentValues rowValues;
        int i=0;

        // No match returns an empty list, not null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                rowId = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_id))));
                rowValues = new ContentValues();

                rowValues.put(ctx.getString(R.string.tc_rmd_parent_id),
                        cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_rmd_parent_id))));

                rowValues.put(ctx.getString(R.string.tc_rmd_type),
                        cursor.getInt(cursor.getColumnIndex(ctx.getString(R.string.tc_rmd_type))));

                rowValues.put(ctx.getString(R.string.tc_rmd_ts),
                        cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_rmd_ts))));

                rowValues.put(ctx.getString(R.string.tc_rmd_lastfired_ts),
                        cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_rmd_lastfired_ts))));

                RowEntry rowEntry = new RowEntry(rowId, rowValues);
                array.add(i++, rowEntry);
            } while ( cursor.moveToNext()) ;
        }
        if(cursor!=null)
            cursor.close();

        return array;
    }

    /**
     * When both parent id and type are present, any existing rows with that pair are deleted
     * first, so at most one reminder per pair remains from this path; without either key the row
     * is inserted as is. Returns the new row id, and insertOrThrow throws on failure.
     */
    public static long insertReminder(ContentValues values, Context ctx, ReservationDbHelper dbHelper){
        long retId=0;

        String tableName = ctx.getString(R.string.tbl_reminder);

        if( values.containsKey(ctx.getString(R.string.tc_rmd_parent_id)) &&
                values.containsKey(ctx.getString(R.string.tc_rmd_type))   ){

            String selection = ctx.getString(R.string.tc_rmd_parent_id)+" = ? and "
                    + ctx.getString(R.string.tc_rmd_type) + " = ?";
            String selectionArgs[] = new String[]{
                    ""+values.getAsLong(ctx.getString(R.string.tc_rmd_parent_id)),
                    ""+values.getAsInteger(ctx.getString(R.string.tc_rmd_type))
            };

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(tableName,selection,selectionArgs);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        retId = db.insertOrThrow(tableName, null, values);

        return retId;
    }
    /**
     * Matches the literal _id column and always returns true, whether or not a row was updated.
     */
    public static boolean updateReminder(long reminderId, ContentValues values, Context ctx, ReservationDbHelper dbHelper){
        boolean retVal = true;

        String tableName = ctx.getString(R.string.tbl_reminder);

        String selection = "_id = ?";
        String selectionArgs[] = new String[]{""+reminderId};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tableName, values, selection, selectionArgs);

        return retVal;
    }
}
