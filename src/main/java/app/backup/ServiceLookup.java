package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * ServiceLookup, the data access for the services table: lookup by id, the full list, and the backup
 * export and import of its rows (record type a21f).
 */
@SuppressLint("Range")
public class ServiceLookup {
    /** Column resources carried by the backup, in the order of their field tags. */
    private static final int[] columns = { R.string.tc_srvc_name, R.string.tc_srvc_note,
            R.string.tc_srvc_is_default, R.string.tc_srvc_enabled, R.string.tc_srvc_def_dur_mins,
            R.string.tc_srvc_price };

    /**
     * Returns the service with the given id (name, note, flags, duration and price), or null if
     * there is no such row.
     */
    public static ContentValues getServiceValues(long serviceId, Context context, ReservationDbHelper dbHelper) {
        ContentValues ret = null;
        // The id is bound as a selection argument, so it is compared as the text of the number.
        String selection = context.getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = { "" + serviceId };
        Cursor c = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_service), null,
                selection, selectionArgs, null, null, null);
        // Only the first matching row is read. With no row, ret stays null.
        if (c != null && c.moveToFirst()) ret = readValues(context, c);
        if (c != null) c.close();
        return ret;
    }

    /** Returns every service ordered by name; the list is empty when there is none. */
    public static ArrayList<RowEntry> getAllServices(Context context, ReservationDbHelper dbHelper) {
        ArrayList<RowEntry> list = new ArrayList<>();
        Cursor c = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_service), null,
                null, null, null, null, context.getString(R.string.tc_srvc_name) + " COLLATE NOCASE");
        if (c != null && c.moveToFirst()) {
            do {
                // The row id comes from the _id column. The other values are read with the same
                // keys that columns uses, so exportServices can find them.
                list.add(new RowEntry(c.getLong(c.getColumnIndex(context.getString(R.string.tc_id))),
                        readValues(context, c)));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return list;
    }

    /**
     * Keys are the column names themselves. Name and note are kept as text, the flags and duration
     * as int, and the price as double.
     */
    private static ContentValues readValues(Context context, Cursor c) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.tc_srvc_name),
                c.getString(c.getColumnIndex(context.getString(R.string.tc_srvc_name))));
        values.put(context.getString(R.string.tc_srvc_note),
                c.getString(c.getColumnIndex(context.getString(R.string.tc_srvc_note))));
        values.put(context.getString(R.string.tc_srvc_is_default),
                c.getInt(c.getColumnIndex(context.getString(R.string.tc_srvc_is_default))));
        values.put(context.getString(R.string.tc_srvc_enabled),
                c.getInt(c.getColumnIndex(context.getString(R.string.tc_srvc_enabled))));
        values.put(context.getString(R.string.tc_srvc_def_dur_mins),
                c.getInt(c.getColumnIndex(context.getString(R.string.tc_srvc_def_dur_mins))));
        values.put(context.getString(R.string.tc_srvc_price),
                c.getDouble(c.getColumnIndex(context.getString(R.string.tc_srvc_price))));
        return values;
    }

    /**
     * Exports every service as one backup line; the first line carries the a21f header. Returns
     * null when the table is empty.
     */
    public static ArrayList<String> exportServices(Context context, ReservationDbHelper dbHelper) {
        ArrayList<RowEntry> services = getAllServices(context, dbHelper);
        // Null rather than an empty list, so callers write no a21f record at all.
        if (services.isEmpty()) return null;
        ArrayList<String> lines = new ArrayList<>();
        String lt = context.getString(R.string.lt);
        String nlt = context.getString(R.string.nlt);
        String gt = context.getString(R.string.gt);
        // Only the first line starts with the header, because line is reset to "" after each row.
        String line = context.getString(R.string.ltt) + context.getString(R.string.a21f)
                + context.getString(R.string.nltt);
        for (RowEntry service : services) {
            // A row is dr, the id and gt, then one field per column tagged by its index: lt, i,
            // gt, the base64 value, nlt, i, gt. Import maps the index back to columns, so
            // reordering columns changes how older backups read.
            line += context.getString(R.string.dr) + service.getRowId() + gt;
            for (int i = 0; i < columns.length; i++) {
                // A null name or note is exported as the text "null" and comes back as that text.
                line += lt + i + gt
                        + BackupFile.encodeBase64("" + service.getValues().getAsString(context.getString(columns[i])))
                        + nlt + i + gt;
            }
            // ndr closes the row.
            lines.add(line + context.getString(R.string.ndr));
            line = "";
        }
        return lines;
    }

    /** Deletes every service. */
    public static void deleteAll(Activity act, ReservationDbHelper dbHelper) {
        // A null where clause deletes every row.
        dbHelper.getWritableDatabase().delete(act.getString(R.string.db_tbl_service), null, null);
    }

    /**
     * Inserts one service from the fields of a backup line under its exported id; a row whose
     * fields cannot be read is skipped.
     */
    public static void importService(Activity act, ReservationDbHelper dbHelper, long id, String[] fields,
                                     boolean keepSettings) {
        String lt = act.getString(R.string.lt);
        String gt = act.getString(R.string.gt);
        ContentValues cv = new ContentValues();
        // The row keeps its exported id, so other rows that refer to this service by id still
        // match after import.
        cv.put(act.getString(R.string.tc_id), id);
        try {
            for (String field : fields) {
                for (int i = 0; i < columns.length; i++) {
                    // A field is matched by its index tag. Fields with no known tag are ignored,
                    // and a column with no field is left out of the insert.
                    if (!field.startsWith(lt + i + gt)) continue;
                    // The value is the text after the first '>', decoded from base64.
                    String value = BackupFile.decodeBase64(field.substring(field.indexOf(">") + 1));
                    // Name and note stay text, price is parsed as Double, and the rest as Integer.
                    // A value that won't parse throws, and the catch below then drops the whole
                    // row.
                    if (columns[i] == R.string.tc_srvc_name || columns[i] == R.string.tc_srvc_note)
                        cv.put(act.getString(columns[i]), value);
                    else if (columns[i] == R.string.tc_srvc_price)
                        cv.put(act.getString(columns[i]), Double.valueOf(value));
                    else
                        cv.put(act.getString(columns[i]), Integer.valueOf(value));
                }
            }
            // Any exception, including a failed insert, skips this row silently and the import
            // goes on.
            dbHelper.getWritableDatabase().insertOrThrow(act.getString(R.string.db_tbl_service), null, cv);
        } catch (Exception e) {
        }
    }
}
