/*
 * Manages rows of the cuphoto table, each holding a cu id, a file name, a title and a description,
 * and converts them to tagged text for backup and back. exportToText and loadRecords first list
 * the _id values and then call loadValues once per row, so each row costs one more query.
 * importFromText reads one record's lines in the same per-field tag format, Base64-decodes each
 * value and inserts the row under the given _id. The value -1 is a marker in two columns:
 * resetRdbIds puts it in the rdb id of every row and deleteUnsynced removes rows still holding it,
 * while assignCuId fills in rows whose cu id is -1.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/*
* Inserts, updates, deletes and exports cuphoto records.
*
* access: static
* */

public class CuPhotoDb {
    /**
     * Row id column name used by the listing queries and for the _id put on import.
     */
    static String idColumn = "_id";

    /**
     * With no where clause every row gets -1, so a later deleteUnsynced removes all rows that were
     * not given another rdb id in between.
     */
    public static void resetRdbIds(Activity act, ReservationDbHelper databaseHelper) {
        String table = act.getResources().getString(R.string.db_tbl_cuphoto);
        ContentValues values=new ContentValues();
        values.put(act.getResources().getString(R.string.tc_rdb_id),-1);
        databaseHelper.getWritableDatabase().update(table, values,  null, null);
    }

    /**
     * Deletes every row in the table. The result is true once it is cleared, whatever number of
     * rows it held.
     */
    public static boolean deleteAll(Activity act, ReservationDbHelper databaseHelper){
        String  table=act.getResources().getString(R.string.db_tbl_cuphoto);
        int rows = 0;
        rows = databaseHelper.getWritableDatabase().delete(table, null, null);
        return (rows >= 0);
    }

    public static void deleteByCuId(long cuId, Activity act, ReservationDbHelper databaseHelper){

        // Called before the rows are removed, while the rows for cuId are still in the table.
        PhotoHelper.deletePhotos(cuId, act, databaseHelper);

        String  table=act.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause= act.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        String[] whereArgs = {cuId+""};

        databaseHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /*
    * Delete a cuphoto record
    * rowId is the _id of the cuphoto table
    * */
    public static boolean deleteById(long rowId, Activity act, ReservationDbHelper databaseHelper) {
        String  table=act.getResources().getString(R.string.db_tbl_cuphoto);

        String[] whereArgs = {rowId+""};

        // Runs before the row delete, while the row for rowId still exists.
        PhotoHelper.deletePhoto(rowId, act, databaseHelper);

        // delete db-record
        databaseHelper.getWritableDatabase().delete(table, "_id = ?", whereArgs);
        // Returns true whatever number of rows the delete removed.
        return true;
    }

   /**
    * Returns one string per row in cursor order, or null rather than an empty list when the table
    * has no rows.
    */
   public static ArrayList<String> exportToText(Context ctx, ReservationDbHelper databaseHelper) {
        ArrayList<String> records = new ArrayList<String>();
	    String  table=ctx.getResources().getString(R.string.db_tbl_cuphoto);
        // Record-type name written once, in the header of the first string.
        String recordType = ctx.getResources().getString(R.string.a16f);

        Cursor rowCrsOrig=null;
		String[] columns=new String[]{idColumn};
        rowCrsOrig=databaseHelper.getReadableDatabase().query(table, columns, null, null, null, null,
                            null, null );


        String lt= ctx.getResources().getString(R.string.lt);
        String nlt= ctx.getResources().getString(R.string.nlt);
        String gt= ctx.getResources().getString(R.string.gt);
        String dr= ctx.getResources().getString(R.string.dr);
        String ndr= ctx.getResources().getString(R.string.ndr);
        // The first record alone is prefixed with the record-type header; str is reset to empty after
        // each record, so later records start without it.
        String str= ctx.getResources().getString(R.string.ltt)+recordType+ctx.getResources().getString(R.string.nltt);

        if (rowCrsOrig!=null && (rowCrsOrig.moveToFirst())) {
            int counter=0;
            do {
                Long idOrig = new Long(rowCrsOrig.getLong(rowCrsOrig.getColumnIndex(idColumn)));
                str=str+dr+idOrig+gt;

                ContentValues valuesRec = loadValues(idOrig, ctx, databaseHelper);

                RowEntry recRow=new RowEntry(idOrig,valuesRec);
                // Each field is wrapped as lt+index+gt, value, nlt+index+gt, with index 0 to 3 for
                // cu id, file name, title and description. A null field turns into the text "null"
                // before encoding.
                str+=lt+0+gt+BackupFile.encodeBase64(""+recRow.getValues().getAsLong(ctx.getResources().getString(R.string.tc_cuphoto_cuId)))+nlt+0+gt;
                str+=lt+1+gt+BackupFile.encodeBase64(""+recRow.getValues().getAsString(ctx.getResources().getString(R.string.tc_cuphoto_fname)))+nlt+1+gt;
                str+=lt+2+gt+BackupFile.encodeBase64(""+recRow.getValues().getAsString(ctx.getResources().getString(R.string.tc_cuphoto_title)))+nlt+2+gt;
                str+=lt+3+gt+BackupFile.encodeBase64(""+recRow.getValues().getAsString(ctx.getResources().getString(R.string.tc_cuphoto_descr)))+nlt+3+gt;

                str+=ndr;
                // counter always equals the list size here, so each record is appended at the end.
                records.add(counter, str);
                counter++;
                str="";
            } while (rowCrsOrig.moveToNext());
        }
        else{
            records=null;
        }

        if (rowCrsOrig!=null) rowCrsOrig.close();
        return records;
    }

    /**
     * Returns the cu id, file name, title and description of one row, or null when no row has
     * rowId.
     */
    public static ContentValues loadValues(long rowId, Context context, ReservationDbHelper db) {
        ContentValues values = new ContentValues();
        Cursor crs=null;
        String  table=context.getResources().getString(R.string.db_tbl_cuphoto);
        // All columns are read, but only the four named ones are copied; _id and the rdb id are
        // not in the result.
        String[] columns = {"*"};

        String[] whereArgs = {rowId + ""};
        crs = db.getReadableDatabase().query(table, columns, "_id = ?",
                whereArgs, null, null, null, null);

        if (crs!=null && (crs.moveToFirst())){

            values.put(context.getResources().getString(R.string.tc_cuphoto_cuId),crs.getLong(crs.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_cuId))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_fname), crs.getString(crs.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_fname))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_title), crs.getString(crs.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_title))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_descr), crs.getString(crs.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_descr))));
        }
        else {
            values=null;
        }
        if (crs!=null) crs.close();
        return values;
    }

    /*
    * Load the cuphoto records linked to the given cu id
    *
    * params: cuId - cu id to filter by, -9999 loads all records
    *
    * returns: list of loaded records, or null if none found
    * */

    public static ArrayList<RowEntry> loadRecords(long cuId, Activity act, ReservationDbHelper databaseHelper) {
        ArrayList<RowEntry> rowsEntryArr = new ArrayList<RowEntry>();
        String  table=act.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause=null;
        String[] columns=new String[]{idColumn,act.getResources().getString(R.string.tc_cuphoto_cuId)};
        Cursor rowCrsOrig=null;
        whereClause= act.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        String[] whereArgs = {cuId+""};

        // -9999 drops the filter so every row is loaded.
        if (cuId==-9999){
            whereClause=null;
            whereArgs=null;
        }
        rowCrsOrig=databaseHelper.getReadableDatabase().query(table, columns, whereClause, whereArgs, null, null,
                null, null);
        if (rowCrsOrig!=null && (rowCrsOrig.moveToFirst())) {
            int counter=0;
            do {
                Long idOrig = new Long(rowCrsOrig.getLong(rowCrsOrig.getColumnIndex(idColumn)));
                ContentValues valuesRec = loadValues(idOrig, act, databaseHelper);

                RowEntry recRow=new RowEntry(idOrig,valuesRec);
                rowsEntryArr.add(counter, recRow);
                counter++;
            } while (rowCrsOrig.moveToNext());
        }
        else{
            rowsEntryArr=null;
        }

        if (rowCrsOrig!=null) rowCrsOrig.close();
        return rowsEntryArr;
    }

    /**
     * Returns the new row id; insertOrThrow throws on failure, and values may carry an explicit
     * _id, as importFromText sets.
     */
    @SuppressWarnings("unused")
    public static long insert(ContentValues values, Activity act, ReservationDbHelper databaseHelper) {
        long res=0;
        String table=act.getResources().getString(R.string.db_tbl_cuphoto);
        res=databaseHelper.getWritableDatabase().insertOrThrow(table, null, values);
        return res;
    }


    /*
    * Insert a cuphoto record built from the given tagged lines {lines}
    *
    * params: activity
    *           - activity for getting access to resources
    *         rowId - _id of the record to insert
    *         lines - tagged lines, each holding one column value
    *         restoreFromFolder - not used
    * returns: void
    *           - nothing is inserted if a line cannot be parsed
    * */
    public static void importFromText(Activity act, ReservationDbHelper databaseHelper, long rowId, String[] lines, boolean restoreFromFolder) {
        // The row keeps the _id from the backup rather than getting a new one.
        ContentValues values=new ContentValues();

        String lt=act.getResources().getString(R.string.lt);
        String gt=act.getResources().getString(R.string.gt);

        String columnName="";
        String value="";

        try{
            columnName=idColumn ;
            values.put(columnName, rowId);
            for(String linestr : lines){
                 // Lines with no matching tag are skipped; a tag repeated in a later line
                 // overwrites the earlier value.
                 if (linestr.startsWith(lt+0+gt)){
                     columnName=act.getResources().getString(R.string.tc_cuphoto_cuId);
                     // The value is everything after the first '>' in the line, so the tag must
                     // end at that character.
                     value = linestr.substring(linestr.indexOf(">") + 1, linestr.length());
                     value=BackupFile.decodeBase64(value);
                     // A non-numeric cu id, such as the text "null" that export writes for a null
                     // value, makes new Long throw, and the catch then drops the whole record.
                     values.put(columnName, new Long(value));
                 }
                 else if (linestr.startsWith(lt+1+gt)){
                    columnName=act.getResources().getString(R.string.tc_cuphoto_fname);
                    value = linestr.substring(linestr.indexOf(">") + 1, linestr.length());
                    value=BackupFile.decodeBase64(value);
                    values.put(columnName, value);
                }
                 else if (linestr.startsWith(lt+2+gt)){
                    columnName=act.getResources().getString(R.string.tc_cuphoto_title);
                    value = linestr.substring(linestr.indexOf(">") + 1, linestr.length());
                    value=BackupFile.decodeBase64(value);
                    values.put(columnName, value);
                }
                 else if (linestr.startsWith(lt+3+gt)){
                    columnName=act.getResources().getString(R.string.tc_cuphoto_descr);
                    value = linestr.substring(linestr.indexOf(">") + 1, linestr.length());
                    value=BackupFile.decodeBase64(value);
                    values.put(columnName, value);
                }
            }
        }
        catch(Exception e){ values=null;}

        // values is null only after an exception, so a record with any bad line is not inserted at
        // all.
        if (values!=null) {
            insert(values, act, databaseHelper);
        }
    }

    public static void deleteUnsynced(Activity act, ReservationDbHelper databaseHelper) {
        String table=act.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause= act.getResources().getString(R.string.tc_rdb_id) + " = ?";
        // -1 is the value resetRdbIds writes, so this removes rows not given an rdb id since then.
        String[] whereArgs = {"-1"};
        databaseHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /*
    * Update a cuphoto record
    * rowId is the _id of the cuphoto table
    *
    * */
    public static boolean update(long rowId, ContentValues values, Activity act, ReservationDbHelper databaseHelper) {
        String  table=act.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = {rowId+""};

        // update db-record
        databaseHelper.getWritableDatabase().update(table, values, "_id = ?", whereArgs);
        // Returns true however many rows matched, including none.
        return true;
    }

    /*
    * Assign the given cu id to every cuphoto row whose cu id is -1
    * */
    public static void assignCuId(long cuId, Activity act, ReservationDbHelper databaseHelper) {
        String table=act.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause= act.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        // Only rows still holding -1 as cu id are changed; rows already linked keep theirs.
        String[] whereArgs = {-1+""};

        ContentValues values =new ContentValues();
        values.put(act.getResources().getString(R.string.tc_cuphoto_cuId), cuId);
        databaseHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
