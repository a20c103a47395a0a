package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ServantDao, a class that handles persistent storage of Servants in the SERVANT table.
 */
public class ServantDao {
	public static int slotOrder[] = { -1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10 };

	/**
	 * Resets the RDB IDs of all Servants to -1.
	 * 
	 * @param activity
	 *            an Activity
	 * 
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 */
	public static void resetRdbIds(Activity activity, ReservationDbHelper rdbHelper) {
		final String TABLE_SERVANT = activity.getResources().getString(R.string.db_tbl_servant);
		ContentValues values = new ContentValues();
		// Marks every Servant with rdb id -1. deleteTemporary removes rows carrying that mark, so
		// rows that no later step re-tags are deleted by it.
		values.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
		// Getting the database in writable mode is required for update. The whereClause is null,
		// so every row is updated.
		rdbHelper.getWritableDatabase().update(TABLE_SERVANT, values, null, null);
	}

	/**
	 * Deletes all Servants in the SERVANT table.
	 * 
	 * @param activity
	 *            an Activity
	 * 
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return true once the table is cleared, whatever number of rows it held
	 */
	public static boolean deleteAll(Activity activity, ReservationDbHelper rdbHelper) {
		// Source Table
		final String TABLE_SERVANT = activity.getResources().getString(R.string.db_tbl_servant);

		// Delete
		int delStatus = rdbHelper.getWritableDatabase().delete(TABLE_SERVANT, null, null);

		// Return
		return delStatus >= 0 ? true : false;
	}

	/**
	 * Exports all Servants as encoded data rows, one list element per Servant.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return the exported rows, or null if the SERVANT table is empty
	 */
	public static ArrayList<String> exportServants(Context mContext, ReservationDbHelper rdbHelper) {
		ArrayList<String> ret = null;
		String exportStream = "";

		// Source Table
		final String TABLE_SERVANT = mContext.getResources().getString(R.string.db_tbl_servant);

		// Target Columns
		final String TC_PK_ID = mContext.getResources().getString(R.string.tc_id);

		// Target Column Labels
		final String TCL_SERVANT_ID = mContext.getResources().getString(R.string.a2f);
		final String TCL_SERVANT_PHONEBOOK_ID = mContext.getResources().getString(
				R.string.tc_servant_phonebook_id);
		final String TCL_SERVANT_SURNAME = mContext.getResources().getString(R.string.tc_servant_surname);
		final String TCL_SERVANT_NAME = mContext.getResources().getString(R.string.tc_servant_name);
		final String TCL_SERVANT_TEL_NO = mContext.getResources().getString(R.string.tc_servant_tel_no);
		final String TCL_SERVANT_EMAIL = mContext.getResources().getString(R.string.tc_servant_email);
		final String TCL_SERVANT_NOTE = mContext.getResources().getString(R.string.tc_servant_note);
		final String TCL_SERVANT_IS_DEFAULT = mContext.getResources().getString(
				R.string.tc_servant_is_default);
		final String TCL_SERVANT_AVAILABLE = mContext.getResources().getString(
				R.string.tc_servant_available);
		final String TCL_SERVANT_CONST_ID = mContext.getResources().getString(R.string.tc_servant_const_id);
		final String TCL_GRP_LIST_POSITION = mContext.getResources().getString(
				R.string.tc_grp_list_position);

		final String lt = mContext.getResources().getString(R.string.lt);
		final String nlt = mContext.getResources().getString(R.string.nlt);

		final String gt = mContext.getResources().getString(R.string.gt);

		final String dr = mContext.getResources().getString(R.string.dr);
		final String ndr = mContext.getResources().getString(R.string.ndr);

		// The header opens and closes a tag around the Servant id label. It is only prepended to
		// the first exported row.
		exportStream = mContext.getResources().getString(R.string.ltt) + TCL_SERVANT_ID
				+ mContext.getResources().getString(R.string.nltt);

		String[] columnsId = { TC_PK_ID };
		SQLiteDatabase db = rdbHelper.getWritableDatabase();
		Cursor cursorIds = db.query(TABLE_SERVANT, columnsId, null, null, null, null, null, null);
		// The result stays null when the table is empty, and callers must tell that apart from an
		// empty list.
		if (cursorIds != null && cursorIds.moveToFirst()) {
			ret = new ArrayList<String>();
			int i = 0;
			while (true) {
				Long rowId = new Long(cursorIds.getLong(cursorIds.getColumnIndex(TC_PK_ID)));

				// data row start
				exportStream = exportStream + dr + rowId + gt;

				// Reads the full row again by id so that all ten exported columns are available. A
				// row removed between the two queries would make values null and fail on the next
				// line.
				ContentValues values = getServantById(rowId, mContext, rdbHelper);
				RowEntry entry = new RowEntry(rowId, values);
				// Servant
				exportStream = exportStream + lt + "0" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsInteger(TCL_SERVANT_PHONEBOOK_ID))
						+ nlt + "0" + gt;

				exportStream = exportStream + lt + "1" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsString(TCL_SERVANT_SURNAME)) + nlt
						+ "1" + gt;
				exportStream = exportStream + lt + "2" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsString(TCL_SERVANT_NAME)) + nlt + "2"
						+ gt;
				exportStream = exportStream + lt + "3" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsString(TCL_SERVANT_TEL_NO)) + nlt
						+ "3" + gt;
				exportStream = exportStream + lt + "4" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsString(TCL_SERVANT_EMAIL)) + nlt
						+ "4" + gt;
				exportStream = exportStream + lt + "5" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsString(TCL_SERVANT_NOTE)) + nlt
						+ "5" + gt;
				exportStream = exportStream + lt + "6" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsInteger(TCL_SERVANT_IS_DEFAULT))
						+ nlt + "6" + gt;
				exportStream = exportStream + lt + "7" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsInteger(TCL_SERVANT_AVAILABLE))
						+ nlt + "7" + gt;
				exportStream = exportStream + lt + "8" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsInteger(TCL_SERVANT_CONST_ID)) + nlt
						+ "8" + gt;
				exportStream = exportStream + lt + "9" + gt
						+ BackupFile.encodeBase64("" + entry.getValues().getAsInteger(TCL_GRP_LIST_POSITION))
						+ nlt + "9" + gt;
				// data row end
				exportStream = exportStream + ndr;
				// Each list element holds one complete row with its own framing. The header built
				// before the loop is cleared after the first row, so it appears only in the first
				// element.
				ret.add(i++, exportStream);

				// reset Stream for the next row
				exportStream = "";

				// set next row
				if (!cursorIds.moveToNext())
					break;
			}
		}
		// The cursor is closed on both the empty and the non-empty path.
		if (cursorIds != null) {
			cursorIds.close();
		}
		return ret;
	}

	/**
	 * Returns the Servant marked as default as a ContentValues object.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a ContentValues object representing the default Servant, empty if there is none
	 */
	public static ContentValues getDefaultServant(Context mContext, ReservationDbHelper rdbHelper) {
		ContentValues ret = new ContentValues();

		// Source Table
		final String TABLE_SERVANT = mContext.getResources().getString(R.string.db_tbl_servant);

		// Target Columns
		final String TC_PK_ID = mContext.getResources().getString(R.string.tc_id);
		final String TC_SERVANT_SURNAME = mContext.getResources().getString(R.string.tc_servant_surname);
		final String TC_SERVANT_NAME = mContext.getResources().getString(R.string.tc_servant_name);
		final String TC_SERVANT_IS_DEFAULT = mContext.getResources().getString(
				R.string.tc_servant_is_default);
		final String TC_SERVANT_AVAILABLE = mContext.getResources().getString(
				R.string.tc_servant_available);
		final String TC_SERVANT_CONST_ID = mContext.getResources().getString(
				R.string.tc_servant_const_id);

		String[] columns = { "*" };
		// Only the first row with the default flag set is returned. If no row has the flag, the
		// result is an empty ContentValues, not null.
		String whereClause = TC_SERVANT_IS_DEFAULT + " = ?";
		String[] whereArgs = { "1" };
		SQLiteDatabase db = rdbHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SERVANT, columns, whereClause, whereArgs, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			ret.put(TC_PK_ID, cursor.getLong(cursor.getColumnIndex(TC_PK_ID)));
			ret.put(TC_SERVANT_SURNAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_SURNAME)));
			ret.put(TC_SERVANT_NAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NAME)));
			ret.put(TC_SERVANT_IS_DEFAULT, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_IS_DEFAULT)));
			ret.put(TC_SERVANT_AVAILABLE, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_AVAILABLE)));
			ret.put(TC_SERVANT_CONST_ID, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_CONST_ID)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Returns all Servants sorted by their list position in the database and then alphabetically.
	 * 
	 * @param mActivity
	 *            an Activity instance
	 * 
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return an ArrayList having as elements of type RowEntry representing servants in the SERVANT table,
	 *         or null if the table is empty
	 */
	public static ArrayList<RowEntry> getAllServantsSorted(Activity mActivity,
			ReservationDbHelper rdbHelper) {
		ArrayList<RowEntry> ret = null;

		// Source Table
		final String TABLE_SERVANT = mActivity.getResources().getString(R.string.db_tbl_servant);

		// Target Columns
		final String TC_AUTO_ID = mActivity.getResources().getString(R.string.tc_id);
		final String TC_SERVANT_PHONEBOOK_ID = mActivity.getResources().getString(
				R.string.tc_servant_phonebook_id);
		final String TC_SERVANT_SURNAME = mActivity.getResources()
				.getString(R.string.tc_servant_surname);
		final String TC_SERVANT_NAME = mActivity.getResources().getString(R.string.tc_servant_name);
		final String TC_SERVANT_TEL_NO = mActivity.getResources().getString(R.string.tc_servant_tel_no);
		final String TC_SERVANT_EMAIL = mActivity.getResources().getString(R.string.tc_servant_email);
		final String TC_SERVANT_NOTE = mActivity.getResources().getString(R.string.tc_servant_note);
		final String TC_SERVANT_IS_DEFAULT = mActivity.getResources().getString(
				R.string.tc_servant_is_default);
		final String TC_SERVANT_AVAILABLE = mActivity.getResources().getString(
				R.string.tc_servant_available);
		final String TC_SERVANT_CONST_ID = mActivity.getResources().getString(
				R.string.tc_servant_const_id);
		final String TC_GRP_LIST_POSITION = mActivity.getResources().getString(
				R.string.tc_grp_list_position);

		String[] columns = { "*" };
		String whereClause = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String collSeq = " COLLATE NOCASE";
		// Sorts by list position, then constant id, then surname and name. Only the last column,
		// name, ignores case, because COLLATE applies to a single ordering term.
		String orderBy = TC_GRP_LIST_POSITION + "," + TC_SERVANT_CONST_ID + "," + TC_SERVANT_SURNAME + ","
				+ TC_SERVANT_NAME + collSeq;
		SQLiteDatabase db = rdbHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SERVANT, columns, whereClause, whereArgs, groupBy, having, orderBy,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			ret = new ArrayList<RowEntry>();
			int i = 0;
			while (true) {
				// The id column is read separately and kept as the row id of the entry, not inside
				// its values.
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(TC_AUTO_ID)));
				ContentValues values = new ContentValues();
				values.put(TC_SERVANT_PHONEBOOK_ID,
						cursor.getInt(cursor.getColumnIndex(TC_SERVANT_PHONEBOOK_ID)));
				values.put(TC_SERVANT_SURNAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_SURNAME)));
				values.put(TC_SERVANT_NAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NAME)));
				values.put(TC_SERVANT_TEL_NO, cursor.getString(cursor.getColumnIndex(TC_SERVANT_TEL_NO)));
				values.put(TC_SERVANT_EMAIL, cursor.getString(cursor.getColumnIndex(TC_SERVANT_EMAIL)));
				values.put(TC_SERVANT_NOTE, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NOTE)));
				values.put(TC_SERVANT_IS_DEFAULT,
						cursor.getInt(cursor.getColumnIndex(TC_SERVANT_IS_DEFAULT)));
				values.put(TC_SERVANT_AVAILABLE,
						cursor.getInt(cursor.getColumnIndex(TC_SERVANT_AVAILABLE)));
				values.put(TC_SERVANT_CONST_ID,
						cursor.getInt(cursor.getColumnIndex(TC_SERVANT_CONST_ID)));
				RowEntry entry = new RowEntry(rowId, values);
				ret.add(i++, entry);
				if (!cursor.moveToNext())
					break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Returns a Servant as a ContentValue object by a given id.
	 * 
	 * @param servantId
	 *            the id of the Servant in the SERVANT table
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a ContentValue object representing the wanted Servant, or null if not found
	 */
	public static ContentValues getServantById(long servantId, Context mContext,
			ReservationDbHelper rdbHelper) {
		ContentValues ret = null;

		// Source Table
		final String TABLE_SERVANT = mContext.getResources().getString(R.string.db_tbl_servant);

		// target Columns
		final String TC_PK_ID = mContext.getResources().getString(R.string.tc_id);
		final String TC_SERVANT_PHONEBOOK_ID = mContext.getResources().getString(
				R.string.tc_servant_phonebook_id);
		final String TC_SERVANT_SURNAME = mContext.getResources()
				.getString(R.string.tc_servant_surname);
		final String TC_SERVANT_NAME = mContext.getResources().getString(R.string.tc_servant_name);
		final String TC_SERVANT_TEL_NO = mContext.getResources().getString(R.string.tc_servant_tel_no);
		final String TC_SERVANT_EMAIL = mContext.getResources().getString(R.string.tc_servant_email);
		final String TC_SERVANT_NOTE = mContext.getResources().getString(R.string.tc_servant_note);
		final String TC_SERVANT_IS_DEFAULT = mContext.getResources().getString(
				R.string.tc_servant_is_default);
		final String TC_SERVANT_AVAILABLE = mContext.getResources().getString(
				R.string.tc_servant_available);
		final String TC_SERVANT_CONST_ID = mContext.getResources().getString(
				R.string.tc_servant_const_id);
		final String TC_GRP_LIST_POSITION = mContext.getResources().getString(
				R.string.tc_grp_list_position);

		String[] columns = { "*" };
		String whereClause = TC_PK_ID + " = ?";
		// The id is passed as a bound argument, not spliced into the SQL. A missing id yields
		// null.
		String[] whereArgs = { "" + servantId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		SQLiteDatabase db = rdbHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SERVANT, columns, whereClause, whereArgs, groupBy, having, orderBy,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			ret = new ContentValues();
			ret.put(TC_SERVANT_PHONEBOOK_ID,
					cursor.getInt(cursor.getColumnIndex(TC_SERVANT_PHONEBOOK_ID)));
			ret.put(TC_SERVANT_SURNAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_SURNAME)));
			ret.put(TC_SERVANT_NAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NAME)));
			ret.put(TC_SERVANT_TEL_NO, cursor.getString(cursor.getColumnIndex(TC_SERVANT_TEL_NO)));
			ret.put(TC_SERVANT_EMAIL, cursor.getString(cursor.getColumnIndex(TC_SERVANT_EMAIL)));
			ret.put(TC_SERVANT_NOTE, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NOTE)));
			ret.put(TC_SERVANT_IS_DEFAULT, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_IS_DEFAULT)));
			ret.put(TC_SERVANT_AVAILABLE, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_AVAILABLE)));
			ret.put(TC_SERVANT_CONST_ID, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_CONST_ID)));
			// This is the only reader that also returns the list position, which exportServants
			// needs for field 9.
			ret.put(TC_GRP_LIST_POSITION, cursor.getInt(cursor.getColumnIndex(TC_GRP_LIST_POSITION)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Returns a HashMap containing the Servant ids as keys and the Servant constant ids as values.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a HashMap containing the Servant ids as keys and the Servant constant ids as values
	 */
	public static HashMap<Long, Integer> getServantConstIdMap(Context mContext, ReservationDbHelper rdbHelper) {
		HashMap<Long, Integer> map = new HashMap<Long, Integer>();
		ArrayList<RowEntry> servants = getServantList(mContext, rdbHelper);
		for (RowEntry servant : servants) {
			// The constant id is unboxed, so a row whose constant id column is null throws here.
			map.put(servant.getRowId(), new Integer(servant.getValues().getAsInteger(
					mContext.getResources().getString(R.string.tc_servant_const_id)).intValue()));
		}
		return map;
	}

	/**
	 * Returns a HashMap containing the Servant ids as keys and the Servant names as values.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a HashMap containing the Servant ids as keys and the Servant names as values
	 */
	public static HashMap<Long, String> getServantNameMap(Context mContext, ReservationDbHelper rdbHelper) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		ArrayList<RowEntry> servants = getServantList(mContext, rdbHelper);
		for (RowEntry servant : servants) {
			// Surname and name are joined with no separator, for example "Smith" and "Anna" give
			// "SmithAnna". A null part appears as "null".
			map.put(servant.getRowId(), servant.getValues().getAsString(
					mContext.getResources().getString(R.string.tc_servant_surname))
					+ servant.getValues().getAsString(mContext.getResources().getString(R.string.tc_servant_name)));
		}
		return map;
	}

	/**
	 * Returns all Servants sorted by their list position in the database and then alphabetically.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return an ArrayList containing all defined Servants
	 */
	public static ArrayList<RowEntry> getServantList(Context mContext, ReservationDbHelper rdbHelper) {
		// Unlike getAllServantsSorted, this returns an empty list instead of null when there are
		// no Servants, so the map builders below can iterate without a null check.
		ArrayList<RowEntry> ergList = new ArrayList<RowEntry>();

		// Source Table
		final String TABLE_SERVANT = mContext.getResources().getString(R.string.db_tbl_servant);

		// Target Columns
		final String TC_AUTO_ID = mContext.getResources().getString(R.string.tc_id);
		final String TC_SERVANT_SURNAME = mContext.getResources().getString(R.string.tc_servant_surname);
		final String TC_SERVANT_NAME = mContext.getResources().getString(R.string.tc_servant_name);
		final String TC_SERVANT_CONST_ID = mContext.getResources().getString(
				R.string.tc_servant_const_id);
		final String TC_SERVANT_AVAILABLE = mContext.getResources().getString(
				R.string.tc_servant_available);
		final String TC_GRP_LIST_POSITION = mContext.getResources().getString(
				R.string.tc_grp_list_position);

		// Only the columns that the map builders and list views need are fetched. Phone, email,
		// note and the default flag are absent from these entries.
		String[] columns = { TC_AUTO_ID, TC_SERVANT_SURNAME, TC_SERVANT_NAME, TC_SERVANT_CONST_ID,
				TC_SERVANT_AVAILABLE, TC_GRP_LIST_POSITION };
		String whereClause = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String collSeq = " COLLATE NOCASE";
		// Uses the same ordering as getAllServantsSorted, so both lists show Servants in the same
		// order.
		String orderBy = TC_GRP_LIST_POSITION + "," + TC_SERVANT_CONST_ID + "," + TC_SERVANT_SURNAME + ","
				+ TC_SERVANT_NAME + collSeq;
		SQLiteDatabase db = rdbHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SERVANT, columns, whereClause, whereArgs, groupBy, having, orderBy,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			while (true) {
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(TC_AUTO_ID)));
				ContentValues values = new ContentValues();
				values.put(TC_SERVANT_SURNAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_SURNAME)));
				values.put(TC_SERVANT_NAME, cursor.getString(cursor.getColumnIndex(TC_SERVANT_NAME)));
				values.put(TC_SERVANT_CONST_ID, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_CONST_ID)));
				values.put(TC_SERVANT_AVAILABLE, cursor.getInt(cursor.getColumnIndex(TC_SERVANT_AVAILABLE)));
				values.put(TC_GRP_LIST_POSITION, cursor.getInt(cursor.getColumnIndex(TC_GRP_LIST_POSITION)));
				RowEntry entry = new RowEntry(rowId, values);
				ergList.add(i++, entry);
				if (!cursor.moveToNext())
					break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return ergList;
	}

	/**
	 * Returns a HashMap containing the Servant ids as keys and the matching resources ids of the
	 * Servant icon as values.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a HashMap containing the Servant ids as keys and the matching resources ids of the Servant icon
	 *         as values
	 */
	public static HashMap<Long, Integer> getServantIconMap(Context mContext, ReservationDbHelper rdbHelper) {
		HashMap<Long, Integer> map = new HashMap<Long, Integer>();
		ArrayList<RowEntry> servants = getServantList(mContext, rdbHelper);
		for (RowEntry servant : servants) {
			// The icon is derived from the constant id, not the row id, so a Servant keeps its
			// icon across export and import.
			map.put(servant.getRowId(), new Integer(getServantIcon(mContext, servant.getValues().getAsInteger(
					mContext.getResources().getString(R.string.tc_servant_const_id)).intValue())));
		}
		return map;
	}

	/**
	 * Returns the resources id matching the Servant constant id.
	 * 
	 * @param mContext
	 *            a Context instance
	 * @param servantConstId
	 *            a integer representing the Servant constant id
	 * 
	 * @return a integer representing the requested resources id
	 */
	public static int getServantIcon(Context mContext, int servantConstId) {
		// Any constant id that matches none of the fifteen configured values falls back to the
		// first icon.
		int icon = R.drawable.service1_selector;
		if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			icon = R.drawable.service1_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			icon = R.drawable.service2_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			icon = R.drawable.service3_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			icon = R.drawable.service4_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			icon = R.drawable.service5_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			icon = R.drawable.service6_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			icon = R.drawable.service7_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			icon = R.drawable.service8_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			icon = R.drawable.service9_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			icon = R.drawable.service10_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			icon = R.drawable.service11_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			icon = R.drawable.service12_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			icon = R.drawable.service13_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			icon = R.drawable.service14_selector;
		}
		else if (servantConstId == mContext.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			icon = R.drawable.service15_selector;
		}
		return icon;
	}

	/**
	 * Inserts a Servant into the DB table SERVANT with a given Servants details.
	 * 
	 * @param values
	 *            a ContentValue object containing the values of a servant to insert into the SERVANT table
	 * @param activity
	 *            an Activity
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return a long representing the id of the inserted Servant
	 */
	public static long insertServant(ContentValues values, Activity activity, ReservationDbHelper rdbHelper) {
		final String TABLE_SERVANT = activity.getResources().getString(R.string.db_tbl_servant);
		// insertOrThrow raises an SQLException on a failed insert instead of returning -1.
		long dbRowId = rdbHelper.getWritableDatabase().insertOrThrow(TABLE_SERVANT, null, values);
		return dbRowId;
	}

	/**
	 * Parses the encoded fields of an exported Servant row and inserts the Servant; nothing is inserted
	 * if a field cannot be parsed.
	 */
	public static void importServant(Activity mActivity, ReservationDbHelper rdbHelper, long servantId,
			String[] dataRowSplit, boolean doImport) {
		// Target Column Labels
		final String TCL_SERVANT_PHONEBOOK_ID = mActivity.getResources().getString(
				R.string.tc_servant_phonebook_id);
		final String TCL_SERVANT_SURNAME = mActivity.getResources()
				.getString(R.string.tc_servant_surname);
		final String TCL_SERVANT_NAME = mActivity.getResources().getString(R.string.tc_servant_name);
		final String TCL_SERVANT_TEL_NO = mActivity.getResources().getString(R.string.tc_servant_tel_no);
		final String TCL_SERVANT_EMAIL = mActivity.getResources().getString(R.string.tc_servant_email);
		final String TCL_SERVANT_NOTE = mActivity.getResources().getString(R.string.tc_servant_note);
		final String TCL_SERVANT_IS_DEFAULT = mActivity.getResources().getString(
				R.string.tc_servant_is_default);
		final String TCL_SERVANT_AVAILABLE = mActivity.getResources().getString(
				R.string.tc_servant_available);
		final String TCL_SERVANT_CONST_ID = mActivity.getResources().getString(
				R.string.tc_servant_const_id);
		final String TCL_GRP_LIST_POSITION = mActivity.getResources().getString(
				R.string.tc_grp_list_position);

		final String lt = mActivity.getResources().getString(R.string.lt);
		final String gt = mActivity.getResources().getString(R.string.gt);

		// content
		ContentValues cv = new ContentValues();
		try {
			// The exported row id is reused as the primary key, so ids referenced by other
			// imported rows still point at this Servant. If that id already exists, the insert
			// throws, and the exception is not caught here.
			cv.put(mActivity.getResources().getString(R.string.tc_id), servantId);

			String key = null;
			Integer intValue = null;
			String stringValue = null;
			for (String item : dataRowSplit) {
				intValue = null;
				stringValue = null;
				// Each item is matched by its numeric tag, so fields may arrive in any order, and
				// items with an unknown tag are skipped. The payload is taken as everything after
				// the first '>' character in the item.
				if (item.startsWith(lt + "0" + gt)) {
					key = TCL_SERVANT_PHONEBOOK_ID;
					intValue = new Integer(BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1,
							item.length())));
				}
				else if (item.startsWith(lt + "1" + gt)) {
					key = TCL_SERVANT_SURNAME;
					stringValue = BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1, item
							.length()));
				}
				else if (item.startsWith(lt + "2" + gt)) {
					key = TCL_SERVANT_NAME;
					stringValue = BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1, item
							.length()));
				}
				else if (item.startsWith(lt + "3" + gt)) {
					key = TCL_SERVANT_TEL_NO;
					stringValue = BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1, item
							.length()));
				}
				else if (item.startsWith(lt + "4" + gt)) {
					key = TCL_SERVANT_EMAIL;
					stringValue = BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1, item
							.length()));
				}
				else if (item.startsWith(lt + "5" + gt)) {
					key = TCL_SERVANT_NOTE;
					stringValue = BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1, item
							.length()));
				}
				else if (item.startsWith(lt + "6" + gt)) {
					key = TCL_SERVANT_IS_DEFAULT;
					intValue = new Integer(BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1,
							item.length())));
				}
				else if (item.startsWith(lt + "7" + gt)) {
					key = TCL_SERVANT_AVAILABLE;
					intValue = new Integer(BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1,
							item.length())));
				}
				else if (item.startsWith(lt + "8" + gt)) {
					key = TCL_SERVANT_CONST_ID;
					intValue = new Integer(BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1,
							item.length())));
				}
				else if (item.startsWith(lt + "9" + gt)) {
					key = TCL_GRP_LIST_POSITION;
					intValue = new Integer(BackupFile.decodeBase64(item.substring(item.indexOf(">") + 1,
							item.length())));
				}
				else
					continue;

				// A field tag sets either an integer or a string, never both. Both values are
				// reset per item, so a value from an earlier item cannot leak into the next key.
				if (intValue != null)
					cv.put(key, intValue);
				else
					cv.put(key, stringValue);
			}
			// exportServants writes a NULL column as the text "null": it is read back as NULL
			for (String k : cv.keySet()) if ("null".equals(cv.get(k))) cv.putNull(k);
		}
		// parse problem, values -> null
		catch (Exception e) {
			cv = null;
		}
		// The doImport flag is not consulted, so every row that parses is inserted.
		if (cv != null) {
			insertServant(cv, mActivity, rdbHelper);
		}
	}

	/**
	 * Deletes all Servants from the database whose RDB id is -1.
	 * 
	 * @param activity
	 *            an Activity
	 * 
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 */
	public static void deleteTemporary(Activity activity, ReservationDbHelper rdbHelper) {
		// basic info
		final String TABLE_SERVANT = activity.getResources().getString(R.string.db_tbl_servant);
		// target column
		final String TC_TEMPORARY_RDB_COLUMN = activity.getResources().getString(R.string.tc_rdb_id);
		// where clause
		String whereClause = TC_TEMPORARY_RDB_COLUMN + " = ?";
		// Only rows still carrying the -1 mark set by resetRdbIds are removed.
		String[] whereArg = { "-1" };
		rdbHelper.getWritableDatabase().delete(TABLE_SERVANT, whereClause, whereArg);
	}

	/**
	 * Sets the flag of a servants default setting to true and all others to false in the database. The
	 * servant will also be set as available.
	 * 
	 * @param servantId
	 *            the id of the Servant in the DB table SERVANT
	 * 
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 */
	public static void setDefaultServant(Context mContext, ReservationDbHelper rdbHelper, long servantId) {
		// Source Table
		final String TABLE_SERVANT = mContext.getResources().getString(R.string.db_tbl_servant);

		// The id column is written literally here, while other methods read its name from
		// resources. Both must name the same column.
		final String whereClause = "_id = ?";
		final String[] whereArgs = { "" + servantId };
		ContentValues values = new ContentValues();
		values.put(mContext.getResources().getString(R.string.tc_servant_is_default), new Integer(0));
		// First clears the default flag on every row, then sets it on one row, so at most one
		// Servant stays default. If servantId matches no row, no Servant is left as default.
		rdbHelper.getWritableDatabase().update(TABLE_SERVANT, values, null, null);
		values.clear();
		values.put(mContext.getResources().getString(R.string.tc_servant_is_default), new Integer(1));
		// A default Servant is also forced available, so the default can always be chosen.
		values.put(mContext.getResources().getString(R.string.tc_servant_available), new Integer(1));
		rdbHelper.getWritableDatabase().update(TABLE_SERVANT, values, whereClause, whereArgs);
	}

	/**
	 * Updates the details of a Servant.
	 * 
	 * @param servantId
	 *            the id of the Servant in the DB table SERVANT
	 * @param mActivity
	 *            an Activity
	 * @param rdbHelper
	 *            a ReservationDbHelper instance
	 * 
	 * @return always true
	 */
	public static boolean updateServant(long servantId, ContentValues cv, Activity mActivity,
			ReservationDbHelper rdbHelper) {
		// Update Data
		String servantIdAsString = "" + servantId;
		final String TABLE_SERVANT = mActivity.getResources().getString(R.string.db_tbl_servant);
		String whereClause = "_id = ?";
		String[] whereArgs = { servantIdAsString };
		// The number of updated rows is ignored, so the method reports true even when no row has
		// this id.
		rdbHelper.getWritableDatabase().update(TABLE_SERVANT, cv, whereClause, whereArgs);
		return true;
	}
}
