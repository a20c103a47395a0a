/*
 * Reads and writes rows of the customer history table, whose table and column names all come from
 * string resources. getHistoryEntries turns each row into a tagged text record with base64 field
 * values, fetching each row's fields again through getHistoryValues. saveHistoryEntries parses
 * such tagged lines back into values and inserts them with insertHistory. Every method gets the
 * database from the passed ReservationDbHelper, directly or through insertHistory.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * Silences the lint check on getColumnIndex results, which can be -1 when a column is absent.
 */
@SuppressLint("Range")
public class CustomerHistoryStore {

    static public boolean deleteAllHistory(Context ctx, ReservationDbHelper dbHelper) {
        String CUSTOMER_HISTORY_TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns true once the table is cleared, whatever number of rows it held.
        return db.delete(CUSTOMER_HISTORY_TABLE, null, null)>=0;
    }

    /**
     * Matches on the tc_hcur_hist_id column, whereas getHistoryValues looks rows up by tc_id.
     */
    static public void deleteHistory(long rowId, Context ctx, ReservationDbHelper dbHelper) {
        String CUSTOMER_HISTORY_TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String whereClause = ctx.getString(R.string.tc_hcur_hist_id) + " = ?";
        String[] whereArgs = new String[]{ "" + rowId };

        db.delete(CUSTOMER_HISTORY_TABLE, whereClause, whereArgs);
    }

    static public ArrayList<String> getHistoryEntries(Context ctx, ReservationDbHelper dbHelper) {

        ArrayList<String> list = new ArrayList<>();

        String CUSTOMER_HISTORY_TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        String rootTag = ctx.getString(R.string.a45f);
        String[] cols = {ctx.getString(R.string.tc_id)};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(CUSTOMER_HISTORY_TABLE, cols, null, null, null, null, null, null);

        String lt = ctx.getString(R.string.lt);
        String nlt = ctx.getString(R.string.nlt);
        String gt = ctx.getString(R.string.gt);
        String dr = ctx.getString(R.string.dr);
        String ndr = ctx.getString(R.string.ndr);

        // The root tag opener is placed only before the first record, since data is reset to empty
        // after each row is added.
        String data = ctx.getString(R.string.ltt) + rootTag + ctx.getString(R.string.nltt);

        if(cursor!=null && cursor.moveToFirst()) {
            int n = 0;
            do {
                // Each record is dr, the row id and gt, then fields tagged 0, 1 and 2 holding the
                // history id, customer id and customer name, each written as lt+tag+gt, the value,
                // then nlt+tag+gt, and closed by ndr.
                Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_id))));

                data += dr + rowId + gt;
                ContentValues values = getHistoryValues(rowId, ctx, dbHelper);
                RowEntry entry = new RowEntry(rowId, values);

                // Values are turned into strings before encoding, so a null column is encoded as
                // the text null.
                data += lt + "0" + gt + BackupFile.encodeBase64("" + entry.getValues().getAsLong(ctx.getString(R.string.tc_hcur_hist_id)));
                data += nlt + "0" + gt;

                data += lt + "1" + gt + BackupFile.encodeBase64("" + entry.getValues().getAsLong(ctx.getString(R.string.tc_hcur_cu_id)));
                data += nlt + "1" + gt;

                data += lt + "2" + gt + BackupFile.encodeBase64("" + entry.getValues().getAsString(ctx.getString(R.string.tc_hcur_cu_name)));
                data += nlt + "2" + gt;

                data += ndr;
                list.add(n++, data);

                data = "";
            }while(cursor.moveToNext());
        }
        else {
            // An empty table or a null cursor yields null, not an empty list, so callers must
            // check for null.
            list = null;
        }
        if(cursor!=null) cursor.close();

        return list;
    }

    /**
     * Returns the three history fields of the row whose tc_id equals historyRowId, or null when no
     * row matches.
     */
    static public ContentValues getHistoryValues(long historyRowId, Context ctx, ReservationDbHelper dbHelper) {

        String CUSTOMER_HISTORY_TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        String[] columns = {"*"};
        String whereClause = ctx.getString(R.string.tc_id) + " = ?";
        String[] whereArgs = new String[]{ "" + historyRowId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(CUSTOMER_HISTORY_TABLE, columns, whereClause, whereArgs, null, null, null, null);

        ContentValues values = new ContentValues();
        if(cursor!=null && cursor.moveToFirst()) {
            values.put(ctx.getString(R.string.tc_hcur_hist_id), cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_hcur_hist_id))));
            values.put(ctx.getString(R.string.tc_hcur_cu_id), cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_hcur_cu_id))));
            values.put(ctx.getString(R.string.tc_hcur_cu_name), cursor.getString(cursor.getColumnIndex(ctx.getString(R.string.tc_hcur_cu_name))));
        }
        else {
            values = null;
        }
        if(cursor!=null) cursor.close();

        return values;
    }

    static public long insertHistory(ContentValues history, Context ctx, ReservationDbHelper dbHelper) {

        String CUSTOMER_HISTORY_TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // insertOrThrow raises SQLException instead of returning -1 when the insert fails, so the
        // failure reaches the caller.
        long rowId = db.insertOrThrow(CUSTOMER_HISTORY_TABLE, null, history);
        return rowId;
    }

    /**
     * Each row is expected to start with lt+tag+gt; the base64 value is taken from after the first
     * '>' character to the end of the line. Rows with other prefixes are ignored, and tc_id is set
     * to dataRowId so the row is inserted under that id.
     */
    static public void saveHistoryEntries(Context ctx, ReservationDbHelper dbHelper, long dataRowId, String[] rows) {

        ContentValues cvsH = new ContentValues();
        String lt = ctx.getString(R.string.lt);
        String gt = ctx.getString(R.string.gt);
        String key, valS;
        Long valN;

        try {
            cvsH.put(ctx.getString(R.string.tc_id), new Long(dataRowId));

            for(int n=0; n<rows.length; n++) {
                if(rows[n].startsWith(lt + "0" + gt)) {
                    key = ctx.getString(R.string.tc_hcur_hist_id);
                    valN = new Long(BackupFile.decodeBase64(rows[n].substring(rows[n].indexOf(">") + 1, rows[n].length())));
                    cvsH.put(key, valN);
                }
                else if(rows[n].startsWith(lt + "1" + gt)) {
                    key = ctx.getString(R.string.tc_hcur_cu_id);
                    valN = new Long(BackupFile.decodeBase64(rows[n].substring(rows[n].indexOf(">") + 1, rows[n].length())));
                    cvsH.put(key, valN);
                }
                else if(rows[n].startsWith(lt + "2" + gt)) {
                    key = ctx.getString(R.string.tc_hcur_cu_name);
                    valS = BackupFile.decodeBase64(rows[n].substring(rows[n].indexOf(">") + 1, rows[n].length()));
                    cvsH.put(key, valS);
                }
            }
        }
        catch(Exception e) {
            // Any parse or decode failure, such as a non-numeric id, drops the whole record, and
            // nothing is inserted.
            cvsH = null;
        }

        if(cvsH!=null) {
            insertHistory(cvsH, ctx, dbHelper);
        }

    }
}
