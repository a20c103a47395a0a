package app.backup;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr.free.R;

/**
 * Servant lookups for callers that hold no open database helper; each call opens its own.
 */
public class ServantRepository {

    /** Returns the servant's values as ServantDao.getServantById reads them, or null if missing. */
    public static ContentValues getServantValues(Context context, long servantId) {
        ReservationDbHelper dbHelper = new ReservationDbHelper(context);
        ContentValues values = ServantDao.getServantById(servantId, context, dbHelper);
        dbHelper.close();
        return values;
    }

    /** Returns the servants' display names (surname and name) by servant id. */
    public static TaggedMap<Long, String> getServantNames(Context context) {
        ReservationDbHelper dbHelper = new ReservationDbHelper(context);
        // The names are copied into a new TaggedMap in the iteration order of the map from
        // getServantNameMap. The tag is not set here and stays 0.
        TaggedMap<Long, String> names = new TaggedMap<>();
        names.putAll(ServantDao.getServantNameMap(context, dbHelper));
        // The helper is closed only after the names have been copied out.
        dbHelper.close();
        return names;
    }

    /** Returns the id of the default servant, or -1 when no servant is marked default. */
    public static long getDefaultServantId(Context context) {
        ReservationDbHelper dbHelper = new ReservationDbHelper(context);
        // getAsLong gives null when the id column is missing or not a number, and that becomes -1
        // below.
        Long id = ServantDao.getDefaultServant(context, dbHelper).getAsLong(context.getString(R.string.tc_id));
        dbHelper.close();
        return id == null ? -1 : id;
    }
}
