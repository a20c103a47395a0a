/*
 * Reads, writes and serializes rows of the history service table, taking the table and column
 * names from string resources and opening the writable database through the helper on every call.
 * listHistoryServices queries only row ids, fetches each row's five values with
 * getHistoryServiceValues, and turns them into one text record per row, with each value passed
 * through BackupFile.encodeBase64 between numbered tags 0 to 4. importHistoryService reverses this
 * for one record split into parts, rebuilding ContentValues and inserting them with
 * insertHistoryService under the original row id.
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
 * Silences the lint warning about getColumnIndex possibly returning -1 before its result is passed
 * to the cursor getters.
 */
@SuppressLint("Range")
public class HistoryServiceDao {

    /**
     * Deletes every row in the history service table. Returns true once it is cleared, whatever
     * number of rows it held.
     */
    public static boolean deleteAllHistoryServices(Context ctx, ReservationDbHelper dbHelper){

        String tableName = ctx.getString(R.string.tbl_history_rsv_service);
        SQLiteDatabase db = dbHelper.getWritableDatabase(); // helper is object extends SQLiteOpenHelper
        int delRows = db.delete(tableName,null,null);

        return delRows >= 0;
    }

    /**
     * Matches on the history id column, not the row id column tc_id, so every row carrying that
     * history id is removed; no match deletes nothing.
     */
    public static void deleteHistoryService(long id, Context ctx, ReservationDbHelper dbHelper){
        String tableName = ctx.getString(R.string.tbl_history_rsv_service);
        String whereClause = ctx.getString(R.string.tc_hrs_hist_id) + " = ?";
        String whereArgs[] = new String[]{""+id};
        SQLiteDatabase db = dbHelper.getWritableDatabase(); // helper is object extends SQLiteOpenHelper
        db.delete(tableName,whereClause,whereArgs);
    }

    public static ArrayList<String> listHistoryServices(Context ctx, ReservationDbHelper dbHelper){

        ArrayList<String> strArray = new ArrayList<>();
        String tableName = ctx.getString(R.string.tbl_history_rsv_service);
        String delimiter = ctx.getString(R.string.a44f);
        // Only the id column is read here; the field values come from a second query per row in
        // getHistoryServiceValues.
        String columns[] = new String[]{ctx.getString(R.string.tc_id)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, columns, null, null
                , null, null, null, null);

        Long rowId;
        ContentValues rowValues;

        String tagOpen = ctx.getString(R.string.lt);
        String tagClose = ctx.getString(R.string.nlt);
        String tagEndOpen= ctx.getString(R.string.gt);
        String dataOpen = ctx.getString(R.string.dr);
        String dataClose= ctx.getString(R.string.ndr);

        int i=0;

        // The header is prepended to the first record only, because string is reset to empty after
        // each add.
        String string = ctx.getString(R.string.ltt)+delimiter+ctx.getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                rowId = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_id))));

                // Example: a row with id 7 starts with dataOpen, 7 and tagEndOpen. It then gets
                // five fields, each made of tagOpen, a digit, tagEndOpen, the encoded value,
                // tagClose, the same digit and tagEndOpen, and it ends with dataClose.
                string += dataOpen+rowId+ tagEndOpen;

                rowValues = HistoryServiceDao.getHistoryServiceValues(rowId, ctx, dbHelper);
                RowEntry rowEntry = new RowEntry(rowId, rowValues);

                // Numbers are encoded from their decimal text, so a history id of 42 is encoded
                // from the string 42; for a found row, getHistoryServiceValues fills all five
                // keys.
                string += tagOpen   + "0" + tagEndOpen  +
                        BackupFile.encodeBase64(""+rowEntry.getValues().getAsLong(ctx.getString(R.string.tc_hrs_hist_id)))
                        + tagClose  + "0" + tagEndOpen;

                string += tagOpen   + "1" + tagEndOpen  +
                        BackupFile.encodeBase64(""+rowEntry.getValues().getAsLong(ctx.getString(R.string.tc_hrs_srvc_id)))
                        + tagClose  + "1" + tagEndOpen;

                string += tagOpen   + "2" + tagEndOpen  +
                        BackupFile.encodeBase64(""+rowEntry.getValues().getAsString(ctx.getString(R.string.tc_hrs_srvc_name)))
                        + tagClose  + "2" + tagEndOpen;

                string += tagOpen   + "3" + tagEndOpen  +
                        BackupFile.encodeBase64(""+rowEntry.getValues().getAsInteger(ctx.getString(R.string.tc_hrs_rsv_srvc_amount)))
                        + tagClose  + "3" + tagEndOpen;

                string += tagOpen   + "4" + tagEndOpen  +
                        BackupFile.encodeBase64(""+rowEntry.getValues().getAsDouble(ctx.getString(R.string.tc_hrs_rsv_srvc_cost)))
                        + tagClose  + "4" + tagEndOpen;

                string += dataClose;

                strArray.add(i++, string);
                string = "";
            } while ( cursor.moveToNext()) ;
        } else {
            // An empty table or a null cursor yields null rather than an empty list, so callers
            // must check for null before iterating.
            strArray = null;
        }
        if(cursor!=null)
            cursor.close();

        return strArray;

    }
    /**
     * Returns the five field values of the row whose tc_id equals id, or null when no such row
     * exists; the row id itself is not among the returned values.
     */
    public static ContentValues getHistoryServiceValues(long id, Context ctx, ReservationDbHelper dbHelper){

        ContentValues rowValues = new ContentValues();

        String tableName = ctx.getString(R.string.tbl_history_rsv_service);
        String columns[] = new String[]{"*"};
        String selection = ctx.getString(R.string.tc_id)+" = ?";
        String selectionArgs[] = new String[]{""+id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs
                , null, null, null, null);

        if( cursor!= null && cursor.moveToFirst()  ) {

            rowValues.put(ctx.getString(R.string.tc_hrs_hist_id),
                    cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_hrs_hist_id)))  );

            rowValues.put(ctx.getString(R.string.tc_hrs_srvc_id),
                    cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.tc_hrs_srvc_id)))  );

            rowValues.put(ctx.getString(R.string.tc_hrs_srvc_name),
                    cursor.getString(cursor.getColumnIndex(ctx.getString(R.string.tc_hrs_srvc_name)))  );

            rowValues.put(ctx.getString(R.string.tc_hrs_rsv_srvc_amount),
                    cursor.getInt(cursor.getColumnIndex(ctx.getString(R.string.tc_hrs_rsv_srvc_amount)))  );

            rowValues.put(ctx.getString(R.string.tc_hrs_rsv_srvc_cost),
                    cursor.getDouble(cursor.getColumnIndex(ctx.getString(R.string.tc_hrs_rsv_srvc_cost)))  );


        }else{
            rowValues = null;
        }
        if(cursor!=null)
            cursor.close();

        return rowValues;
    }
    /**
     * insertOrThrow raises SQLException instead of returning -1 when the insert fails, such as on
     * a constraint violation; otherwise it returns the new row id.
     */
    public static long insertHistoryService(ContentValues values, Context ctx, ReservationDbHelper dbHelper){

        String tableName = ctx.getString(R.string.tbl_history_rsv_service);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long retId = db.insertOrThrow(tableName, null, values);
        return retId;
    }

    /**
     * Each part is expected to begin with tagOpen, a digit 0 to 4 and the end tag. Parts matching
     * no digit are ignored, and a missing field is simply absent from the insert. rowId is written
     * into tc_id so the restored row keeps its backed-up id.
     */
    public static void importHistoryService(Context ctx, ReservationDbHelper dbHelper, long rowId, String strArray[]){

        ContentValues values = new ContentValues();
        boolean err=false;

        String openTag = ctx.getString(R.string.lt);
        String endTag = ctx.getString(R.string.gt);

        try{
            values.put(ctx.getString(R.string.tc_id), rowId);

            // A null strArray or null part, a decode failure or an unparseable number lands in the
            // catch and drops the whole row without inserting anything.
            for( String s : strArray){
                if( s.startsWith(openTag + "0" + endTag) ){
                    // The value is everything after the first > character; for field 3, decoded
                    // text 5 becomes Integer 5, while text such as 5.0 throws
                    // NumberFormatException.
                    String res = s.substring(s.indexOf(">") + 1, s.length());
                    values.put(ctx.getString(R.string.tc_hrs_hist_id), new Long(BackupFile.decodeBase64(res)));
                }else if( s.startsWith(openTag + "1" + endTag)){
                    String res = s.substring(s.indexOf(">") + 1, s.length());
                    values.put(ctx.getString(R.string.tc_hrs_srvc_id), new Long(BackupFile.decodeBase64(res)));
                }else if( s.startsWith(openTag + "2" + endTag)){
                    String res = s.substring(s.indexOf(">") + 1, s.length());
                    values.put(ctx.getString(R.string.tc_hrs_srvc_name), BackupFile.decodeBase64(res));
                }else if( s.startsWith(openTag + "3" + endTag)){
                    String res = s.substring(s.indexOf(">") + 1, s.length());
                    values.put(ctx.getString(R.string.tc_hrs_rsv_srvc_amount), new Integer(BackupFile.decodeBase64(res)));
                }else if( s.startsWith(openTag + "4" + endTag)){
                    String res = s.substring(s.indexOf(">") + 1, s.length());
                    values.put(ctx.getString(R.string.tc_hrs_rsv_srvc_cost), new Double(BackupFile.decodeBase64(res)));
                }
            }

        }catch(Exception ex){
            err = true;
            values = null;
        }

        // The insert sits outside the try, so a failing insertOrThrow propagates to the caller
        // instead of being swallowed.
        if(!err){
            insertHistoryService(values, ctx, dbHelper);
        }
    }
}
