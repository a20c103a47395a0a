/*
 * Stores and reads day-period rows in a SQLite table with six integer columns: calendar day, day
 * enabled, from hour, from minutes, to hour and to minutes, by their resource names. It also turns
 * these rows into and out of tagged, Base64-coded backup text. getDayPeriodStrings writes each row
 * as a block of six numbered fields. saveDayPeriod parses those fields back and inserts the row
 * under its stored id. The other methods read one row by id or by day, read all rows ordered by
 * day, insert, update by day or clear the table, each opening the database through
 * ReservationDbHelper.getWritableDatabase.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * DayPeriodDao
 * Persistence helpers for the day periods table.
 */

public class DayPeriodDao {

    /**
     * Name of the key column: the only column read by getDayPeriodStrings' first query, the column
     * that getDayPeriodValues selects on, and the column saveDayPeriod sets to the backed-up id.
     */
    static String idColumn = "_id";

	/*
     * Clear all day periods
     */
    public static boolean clearDayPeriods(Activity activity, ReservationDbHelper oDbHelper)
    {
        // delete with a null where clause removes every row of the table.
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        // The table name is read from string resources on each call, as in every method here.
        String tbl_cb_day_periods = activity.getResources().getString(R.string.tbl_cb_day_periods);
        // Returns true once the table is cleared, whatever number of rows it held.
        if (db.delete(tbl_cb_day_periods, null, null) >= 0)
            return true;
        else
            return false;
    };

    /**
     * Builds one backup string per row, in the order the table returns them. Each string holds an
     * opening tag carrying the row id, then six fields tagged 0 to 5 (calendar day, day enabled,
     * from hour, from minutes, to hour, to minutes), then a closing tag. Returns null, not an
     * empty list, when the table is empty or the query returns null.
     */
    public static ArrayList<String> getDayPeriodStrings(Context ctx, ReservationDbHelper oDbHelper) {
        ArrayList<String> aDayPeriodStrings = new ArrayList<String>();
        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        String stag = ctx.getResources().getString(R.string.a22f);
        //* Table contents:
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        String[] sqMasterPlanColumns = {idColumn};
        Cursor dayPeriodCursor = db.query(tbl,
				sqMasterPlanColumns, null, null, null, null, null, null);

        // The tag pieces come from string resources; saveDayPeriod reads the same lt and gt
        // resources to recognise the fields.
        String tcLess = ctx.getResources().getString(R.string.lt);
        String tcMore = ctx.getResources().getString(R.string.gt);
        String tcCloseLess = ctx.getResources().getString(R.string.nlt);
		String dayOpen = ctx.getResources().getString(R.string.dr);
		String dayOClose = ctx.getResources().getString(R.string.ndr);
		// This header prefixes only the first row's string, since plan is reset to empty after
		// each row.
		String plan = ctx.getResources().getString(R.string.ltt)+stag+ctx.getResources().getString(R.string.nltt);
		Long dayPeriodId;

		// Works for not empty results
		if (dayPeriodCursor != null && dayPeriodCursor.moveToFirst()) {
			int ind = 0;
			do {
				// Only the id comes from this cursor; the column values are fetched again by
				// getDayPeriodValues, one extra query per row.
				dayPeriodId = new Long (dayPeriodCursor.getLong(dayPeriodCursor.getColumnIndex(idColumn)));
				plan += (dayOpen + dayPeriodId + tcMore);

				RowEntry dayPeriod = new RowEntry(dayPeriodId, getDayPeriodValues(dayPeriodId, ctx, oDbHelper));
				// Field layout: tcLess, index, tcMore, the Base64 of the integer's decimal text,
				// tcCloseLess, index, tcMore. A value of 7 is coded from the text "7", and its
				// field starts with tcLess + "0" + tcMore when it is the calendar day.
				plan += (tcLess + 0 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_calendar_day))) + tcCloseLess + 0 + tcMore);
				plan += (tcLess + 1 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_day_enabled))) + tcCloseLess + 1 + tcMore);
				plan += (tcLess + 2 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_from_hour24))) + tcCloseLess + 2 + tcMore);
				plan += (tcLess + 3 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_from_mins))) + tcCloseLess + 3 + tcMore);
				plan += (tcLess + 4 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_to_hour24))) + tcCloseLess + 4 + tcMore);
				plan += (tcLess + 5 + tcMore + BackupFile.encodeBase64("" + dayPeriod.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_dp_to_mins))) + tcCloseLess + 5 + tcMore);

				plan += dayOClose;
				// ind always equals the current size, so add appends and the strings keep cursor
				// order.
				aDayPeriodStrings.add(ind, plan);
				ind++;
				plan = "";
			} while (dayPeriodCursor.moveToNext());
		} else
			aDayPeriodStrings = null;

		if (dayPeriodCursor != null) dayPeriodCursor.close();

        return aDayPeriodStrings;
    };

    /**
     * Reads the row with the given _id into ContentValues keyed by the six column names, leaving
     * out the id itself. Returns null when the query returns null or finds no such row.
     */
    public static ContentValues getDayPeriodValues(long lRecId, Context ctx, ReservationDbHelper oDbHelper) {
        ContentValues cvDayPeriod = new ContentValues();
        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        // Query day period by id
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        String[] sqDayPeriodColumns = {"*"};
        String sqSelection = idColumn + " = ?";
        String[] sqSelectionArgs = {lRecId+""};
        Cursor dayPeriodCursor = db.query(tbl, sqDayPeriodColumns, sqSelection,
                sqSelectionArgs, null, null, null, null);

        // Works for not empty result
        if (dayPeriodCursor != null) {
            if (dayPeriodCursor.moveToFirst()) {
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_calendar_day),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_calendar_day))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_day_enabled),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_day_enabled))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_hour24),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_from_hour24))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_mins),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_from_mins))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_hour24),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_to_hour24))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_mins),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_to_mins))));

            } else
                cvDayPeriod = null;
        } else
            cvDayPeriod = null;

        if (dayPeriodCursor != null) dayPeriodCursor.close();

        return cvDayPeriod;

    }

    /**
     * Same reading as getDayPeriodValues but selected by calendar day. When several rows share the
     * day, only the first one the query returns is read.
     */
    public static ContentValues getDayPeriodValuesByDay(int dayNum, Context ctx, ReservationDbHelper oDbHelper) {
        ContentValues cvDayPeriod = new ContentValues();
        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        // Query day period by calendar day
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        String[] sqDayPeriodColumns = {"*"};
        String sqSelection = ctx.getResources().getString(R.string.tc_dp_calendar_day) + " = ?";
        String[] sqSelectionArgs = {dayNum + ""};
        Cursor dayPeriodCursor = db.query(tbl, sqDayPeriodColumns, sqSelection,
                sqSelectionArgs, null, null, null, null);

        // Works for not empty result
        if (dayPeriodCursor != null) {
            if (dayPeriodCursor.moveToFirst()) {
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_calendar_day),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_calendar_day))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_day_enabled),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_day_enabled))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_hour24),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_from_hour24))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_mins),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_from_mins))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_hour24),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_to_hour24))));
                cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_mins),
                        dayPeriodCursor.getInt (dayPeriodCursor.getColumnIndex(ctx.getResources()
                                .getString(R.string.tc_dp_to_mins))));

            } else
                cvDayPeriod = null;
        } else
            cvDayPeriod = null;

        if (dayPeriodCursor != null) dayPeriodCursor.close();

        return cvDayPeriod;

    }


    /**
     * Reads every row into a list of ContentValues without ids. An empty table or a null cursor
     * gives an empty list, never null, unlike getDayPeriodStrings.
     */
    public static ArrayList<ContentValues> getAllDayPeriodValues(Context ctx, ReservationDbHelper oDbHelper) {
        ArrayList<ContentValues> aContentValues = new ArrayList<ContentValues>();
        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        // Query day periods
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        String[] sqDayPeriodColumns = {"*"};
        String sqSelection = null;
        String[] sqSelectionArgs = null;
        // Sorting by calendar day fixes the list order, while getDayPeriodStrings gives no order.
        String sqOrderBy = ctx.getResources().getString(R.string.tc_dp_calendar_day);
        Cursor dayPeriodsCursor = db.query(tbl, sqDayPeriodColumns, sqSelection,
                sqSelectionArgs, null, null, sqOrderBy, null);
Long dayPeriodId;
        // Works for not empty result
        if (dayPeriodsCursor != null) {
            if (dayPeriodsCursor.moveToFirst()) {
                int ind = 0;

                do {
                    dayPeriodId = new Long (dayPeriodsCursor.getLong(dayPeriodsCursor.getColumnIndex(idColumn)));
				 // get day period values
                    ContentValues cvDayPeriod = new ContentValues();
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_calendar_day),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_calendar_day))));
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_day_enabled),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_day_enabled))));
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_hour24),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_from_hour24))));
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_from_mins),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_from_mins))));
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_hour24),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_to_hour24))));
                    cvDayPeriod.put (ctx.getResources().getString(R.string.tc_dp_to_mins),
                            dayPeriodsCursor.getInt (dayPeriodsCursor.getColumnIndex(ctx.getResources()
                                    .getString(R.string.tc_dp_to_mins))));
                    // ind++ tracks the size, so each row is appended in calendar-day order.
                    aContentValues.add(ind++, cvDayPeriod);

                } while (dayPeriodsCursor.moveToNext());
            }
        }
        else
            aContentValues = new ArrayList<ContentValues>(); // return an empty list

        if (dayPeriodsCursor != null) dayPeriodsCursor.close();

        return aContentValues;
    }

    /**
     * Inserts the values as a new row and returns its row id. insertOrThrow raises SQLException
     * instead of returning -1, for example when the given _id already exists.
     */
    public static long insertDayPeriod (ContentValues cvDayPeriod, Context ctx, ReservationDbHelper oDbHelper)
    {
        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        // Insert new day period
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        return db.insertOrThrow(tbl, null, cvDayPeriod);

    }

    /**
     * Restores one day-period row from backup fields and inserts it with _id set to idStored. Each
     * field is matched to a column by its tcLess + index + tcMore prefix, 0 to 5. Its text after
     * the first '>' is Base64-decoded and parsed as an Integer. Fields with any other prefix are
     * skipped.
     */
    public static void saveDayPeriod (Activity activity, ReservationDbHelper oDbHelper, long idStored, String[] backupCodedFields, boolean isDelete)
    {
        ContentValues cvDayPeriod = new ContentValues();
        String tcLess = activity.getResources().getString(R.string.lt);
        String tcMore = activity.getResources().getString(R.string.gt);

        try {
            // put all dayPeriod-table values
            cvDayPeriod.put(idColumn, idStored);

            // Fields may come in any order, since each is matched by its prefix. A repeated index
            // overwrites the earlier value, because put replaces by key.
            for (String sz : backupCodedFields) {
                String tc = "";
                Integer iRet = null;
                if (sz.startsWith(tcLess+0+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_calendar_day);
                    // The value starts after the first '>' in the field, so the field must contain
                    // no earlier '>' than the one ending its prefix.
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                if (sz.startsWith(tcLess+1+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_day_enabled);
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                if (sz.startsWith(tcLess+2+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_from_hour24);
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                if (sz.startsWith(tcLess+3+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_from_mins);
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                if (sz.startsWith(tcLess+4+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_to_hour24);
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                if (sz.startsWith(tcLess+5+tcMore)) {
                    tc = activity.getResources().getString(R.string.tc_dp_to_mins);
                    iRet = new Integer(BackupFile.decodeBase64 (sz.substring(sz.indexOf(">") + 1, sz.length())));
                } else

                    continue;

                cvDayPeriod.put(tc, iRet);

            }

        } catch (Exception e){ cvDayPeriod = null;}

        // Any exception while reading the fields sets cvDayPeriod to null, so one bad field drops
        // the whole row. The insert sits outside the try, so its SQLException reaches the caller.
        if (cvDayPeriod != null) insertDayPeriod(cvDayPeriod, activity, oDbHelper );

    }


    /**
     * Writes the given values to every row whose calendar day equals planDay; columns not in
     * cvDayPeriod keep their values. The result is true whatever number of rows update changed,
     * including none.
     */
    public static boolean updateDayPeriodByDay(int planDay, ContentValues cvDayPeriod, Context ctx, ReservationDbHelper oDbHelper) {
        boolean bChanged;

        String tbl = ctx.getResources().getString(R.string.tbl_cb_day_periods);
        // update the rows of the given calendar day
        SQLiteDatabase db = oDbHelper.getWritableDatabase();
        String whereClause = ctx.getResources().getString(R.string.tc_dp_calendar_day) + " = ?";
        String[] whereArgs = { planDay+"" };
        db.update(tbl, cvDayPeriod, whereClause, whereArgs);
		bChanged = true;
        return bChanged;
    }



    }
