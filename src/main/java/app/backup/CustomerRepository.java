package app.backup;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * Customer lookups for callers that hold no open database helper; each call opens its own.
 */
public class CustomerRepository {

    /** Returns the customer's values as UserStore.loadUserValues reads them, or null if missing. */
    public static ContentValues getCustomerById(Context context, long customerId) {
        // Each call opens its own helper and closes it once the values are read.
        ReservationDbHelper dbHelper = new ReservationDbHelper(context);
        ContentValues values = UserStore.loadUserValues(customerId, context, dbHelper);
        dbHelper.close();
        return values;
    }

    /**
     * Returns one row per customer, sorted by surname and name, as
     * "id|surname|name|phone|servant group id", or null when there are no customers.
     */
    public static String[] loadCustomerRows(Context context, ReservationDbHelper dbHelper) {
        ArrayList<RowEntry> users = UserStore.loadAllUsers(0, context, dbHelper);
        // Null passes through from loadAllUsers. An empty list gives an empty array.
        if (users == null) return null;
        String[] rows = new String[users.size()];
        for (int i = 0; i < rows.length; i++) {
            ContentValues v = users.get(i).getValues();
            // Fields joined with "|" in the order id, surname, name, phone, group id. A missing
            // value appears as the text "null", for example "7|Smith|null|null|null".
            rows[i] = users.get(i).getRowId() + "|" + v.getAsString(context.getString(R.string.tc_user_surname))
                    + "|" + v.getAsString(context.getString(R.string.tc_user_name))
                    + "|" + v.getAsString(context.getString(R.string.tc_user_tel_no))
                    + "|" + v.getAsLong(context.getString(R.string.tc_user_group_id));
        }
        return rows;
    }
}
