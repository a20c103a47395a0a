/*
 * Static helpers that read and write the timeline table, whose table and column names all come
 * from string resources. Besides single-row insert, update, lookup and delete, the class
 * serialises rows for backup. getTimelineLines lists every id, fetches each row with getValuesById
 * and writes its four fields Base64-encoded between tags numbered 0 to 3. importLines reverses
 * that for one record, decoding the tagged lines into ContentValues and inserting them under the
 * given id. queryEntries returns the rows of one parent in timestamp order, optionally limited to
 * a time window and to a text match on title or note.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class TimelineDao {
    /**
     * Passing a null where clause makes delete remove every row and return how many it removed.
     */
    public static boolean deleteAll(Activity act, ReservationDbHelper mReservationDbHelper) {
        boolean ret = true;
        String table = act.getResources().getString(R.string.tbl_timeline);

        int affected = mReservationDbHelper.getWritableDatabase().
                delete(table, null, null);
        // The result is true once the table is cleared, whatever number of rows it held.
        if (affected < 0) ret = false;
        return ret;
    }

    /**
     * The id is bound as an argument; the result is true whether or not a row with that id
     * existed.
     */
    public static boolean deleteById(long _id, Activity act, ReservationDbHelper mReservationDbHelper) {
        boolean ret = true;
        String table = act.getResources().getString(R.string.tbl_timeline);
        String whereClause = "_id = ?";
        String[] selectionArgs = {"" + _id};

        mReservationDbHelper.getWritableDatabase().
                delete(table, whereClause, selectionArgs);

        return ret;
    }

    /**
     * Returns one string per row, or null rather than an empty list when the table has no rows or
     * the query gives no cursor.
     */
    public static ArrayList<String> getTimelineLines(Context context, ReservationDbHelper mReservationDbHelper) {
        ArrayList<String> lines = new ArrayList<>();
        RowEntry rowEntry;
        String table = context.getResources().getString(R.string.tbl_timeline);
        String separator = context.getResources().getString(R.string.a42f);
        String[] projection = new String[]{
                context.getResources().getString(R.string.tc_id)
        };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        // Only ids are read here; the other fields come from getValuesById, which costs one extra
        // query per row.
        Cursor c = mReservationDbHelper.getWritableDatabase().
                query(table, projection, selection, selectionArgs,
                        null, null, sortOrder, null);
        int index = 0;
        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        // The header text sits at the start of the first element, since line is cleared only after
        // the first record is added; later elements start empty.
        String line = context.getResources().getString(R.string.ltt) + separator + context.getResources().getString(R.string.nltt);
        if (c != null && c.moveToFirst()) {
            do {
                Long _id = new Long(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                // Each record opens with dr, the id and gt, and closes with ndr after its four
                // fields.
                line += dr + _id + gt;
                ContentValues cv = getValuesById(_id, context, mReservationDbHelper);
                rowEntry = new RowEntry(_id, cv);
                // Each field is framed as lt, tag, gt, value, nlt, tag, gt, and importLines
                // matches it by the opening part; concatenating with an empty string turns a
                // missing value into the text "null" before encoding.
                line += lt + "0" + gt + BackupFile.encodeBase64("" + rowEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_parent_id))) + nlt + "0" + gt;
                line += lt + "1" + gt + BackupFile.encodeBase64("" + rowEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_ts))) + nlt + "1" + gt;
                line += lt + "2" + gt + BackupFile.encodeBase64("" + rowEntry.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_title))) + nlt + "2" + gt;
                line += lt + "3" + gt + BackupFile.encodeBase64("" + rowEntry.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_note))) + nlt + "3" + gt;
                line += ndr;
                lines.add(index++, line);
                line = "";
            } while (c.moveToNext());
        } else lines = null;
        if (c != null) c.close();
        return lines;
    }

    /**
     * Returns the parent id, timestamp, title and note of the row, but not its id, or null when no
     * row has that id.
     */
    public static ContentValues getValuesById(long _id, Context context, ReservationDbHelper mReservationDbHelper) {
        ContentValues ret = new ContentValues();
        String table = context.getResources().getString(R.string.tbl_timeline);
        String[] projection = new String[]{"*"};
        String selection = context.getResources().getString(R.string.tc_id)
                + " = ?";
        String[] selectionArgs = {"" + _id};
        String sortOrder = null;
        Cursor c = mReservationDbHelper.getWritableDatabase().
                query(table, projection, selection, selectionArgs,
                        null, null, sortOrder, null);
        if (c != null && c.moveToFirst()) {
            ret.put(context.getResources().getString(R.string.tc_tmln_parent_id),
                    c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_parent_id))));
            ret.put(context.getResources().getString(R.string.tc_tmln_ts),
                    c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_ts))));
            ret.put(context.getResources().getString(R.string.tc_tmln_title),
                    c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_title))));
            ret.put(context.getResources().getString(R.string.tc_tmln_note),
                    c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_note))));
        } else ret = null;
        if (c != null) c.close();
        return ret;
    }

    /* Uses timestamps 'from' - 'to' to query the timeline table. */
    public static ArrayList<RowEntry> queryEntries(Activity act, ReservationDbHelper mReservationDbHelper,
                                                   long parent_id, long from, long to, String filterTxt) {
        ArrayList<RowEntry> lines = new ArrayList<>();
        RowEntry rowEntry;
        String table = act.getResources().getString(R.string.tbl_timeline);

        String[] projection = new String[]{"*"};
        String selection;
        String[] selectionArgs;
        int index = 0;
        // The window applies only when both bounds are positive and is exclusive at each end: with
        // from 100 and to 200, rows stamped 100 or 200 are left out; a zero or negative bound
        // drops the time condition.
        if (from > 0 && to > 0) {
            selection =
                    act.getString(R.string.tc_tmln_parent_id) + " = ? AND " +
                            act.getString(R.string.tc_tmln_ts) + " > ? AND " +
                            act.getString(R.string.tc_tmln_ts) + " < ?";
            selectionArgs = new String[]{"" + parent_id, "" + from, "" + to};
        } else {
            selection = act.getString(R.string.tc_tmln_parent_id) + " = ?";
            selectionArgs = new String[]{"" + parent_id};
        }
        if (filterTxt != null && !filterTxt.isEmpty()) {
            selection +=
                " AND ( " +
                    act.getString(R.string.tc_tmln_title) +
                    " LIKE ? ESCAPE '\\'" +
                    "  OR " +
                    act.getString(R.string.tc_tmln_note) +
                    " LIKE ? ESCAPE '\\'" +
                " )";
            // the filter text is bound as an argument instead of being pasted into the SQL
            String likeArg = "%" + filterTxt + "%";
            // The argument array grows by two so that the pattern fills both LIKE placeholders
            // after the existing ones: with only a parent id there is one argument, so the pattern
            // lands at positions 1 and 2.
            String[] filteredArgs = new String[selectionArgs.length + 2];
            System.arraycopy(selectionArgs, 0, filteredArgs, 0, selectionArgs.length);
            filteredArgs[selectionArgs.length] = likeArg;
            filteredArgs[selectionArgs.length + 1] = likeArg;
            selectionArgs = filteredArgs;
        }

        String sortOrder = act.getResources().getString(R.string.tc_tmln_ts) + " ASC";
        Cursor c = mReservationDbHelper.getWritableDatabase().
                query(table, projection, selection, selectionArgs,
                        null, null, sortOrder, null);
        if (c != null && c.moveToFirst()) {
            do {
                Long _id = new Long(c.getLong(c.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                // index counts the rows read, so add(index - 1) appends each entry in cursor
                // order; the values carry timestamp, title and note but not the parent id.
                index++;
                ContentValues cv = new ContentValues();
                cv.put(act.getResources().getString(R.string.tc_tmln_ts),
                        c.getLong(c.getColumnIndex(act.getResources().getString(R.string.tc_tmln_ts))));
                cv.put(act.getResources().getString(R.string.tc_tmln_title),
                        c.getString(c.getColumnIndex(act.getResources().getString(R.string.tc_tmln_title))));
                cv.put(act.getResources().getString(R.string.tc_tmln_note),
                        c.getString(c.getColumnIndex(act.getResources().getString(R.string.tc_tmln_note))));
                rowEntry = new RowEntry(_id, cv);
                lines.add(index-1, rowEntry);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return lines;
    }

    /* Inserts  row and returns its DB ID. */
    public static long insert(ContentValues cv, Activity act, ReservationDbHelper mReservationDbHelper) {
        String table = act.getResources().getString(R.string.tbl_timeline);

        // insertOrThrow throws an SQLException on failure instead of returning -1, so callers only
        // ever get a row id back.
        long _id = mReservationDbHelper.getWritableDatabase().
                insertOrThrow(table, null, cv);
        return _id;
    }

    /**
     * Takes the lines of one exported record and inserts it with _id as its id; lines without one
     * of the four tags are ignored, and a field whose tag is absent is left out of the insert.
     */
    public static void importLines(Activity act, ReservationDbHelper mReservationDbHelper,
                                  long _id, String[] lines) {
        ContentValues cv = new ContentValues();
        String lt = act.getResources().getString(R.string.lt);
        String gt = act.getResources().getString(R.string.gt);
        try {
            cv.put(act.getResources().getString(R.string.tc_id), _id);
            for (String line : lines) {
                // The payload is everything after the first '>' character of the line, and it is
                // Base64-decoded; tags 0 and 1 are parsed as longs.
                if (line.startsWith(lt + "0" + gt)) {
                    cv.put(act.getResources().getString(R.string.tc_tmln_parent_id),
                            new Long(BackupFile.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())))
                    );
                } else if (line.startsWith(lt + "1" + gt)) {
                    cv.put(act.getResources().getString(R.string.tc_tmln_ts),
                            new Long(BackupFile.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())))
                    );
                } else if (line.startsWith(lt + "2" + gt)) {
                    cv.put(act.getResources().getString(R.string.tc_tmln_title),
                            BackupFile.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "3" + gt)) {
                    cv.put(act.getResources().getString(R.string.tc_tmln_note),
                            BackupFile.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                }
            }
            // Any exception, whether from bad Base64 or number text or from the insert, ends the
            // method without inserting and without reporting it.
            insert(cv, act, mReservationDbHelper);
        } catch (Exception e) {
        }
    }

    /**
     * Changes only the columns present in cv and returns true whether or not a row matched.
     */
    public static boolean updateById(long _id, ContentValues cv, Activity act, ReservationDbHelper mReservationDbHelper) {
        boolean ret = true;

        String table = act.getResources().getString(R.string.tbl_timeline);
        String selection = "_id = ?";
        String[] selectionArgs = {"" + _id};

        mReservationDbHelper.getWritableDatabase().
                update(table, cv, selection, selectionArgs);
        return ret;
    }
}
