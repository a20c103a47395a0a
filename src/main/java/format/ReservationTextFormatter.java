package format;

import android.app.Activity;

import gmin.app.reservations.hr.free.R;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.UserStore;

/**
 * The label of a reservation as the calendar shows it, chosen by the config value
 * app_cfg_param_use_as_label.
 */
public class ReservationTextFormatter {

    /**
     * The title option takes the title and falls back to the customer's name when it is empty; the
     * name option takes the name. Any other option, or an empty result, gives the group name. A
     * user id that is not a number counts as no customer; a null group name gives "".
     */
    public static String formatLabel(Activity activity, ReservationDbHelper dbHelper, String groupName,
                                     String title, String userId) {
        // Stays -1 when the value is missing or not a number, so only the group name can be the
        // label.
        int option = -1;
        try {
            option = Integer.parseInt(DatabaseSetup.getConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_use_as_label)));
        } catch (Exception e) { }
        int useTitle = activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
        int useName = activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);

        String label = "";
        // A title of only spaces trims to "" and so falls through to the customer's name.
        if (option == useTitle && title != null)
            label = title.trim();
        if (label.isEmpty() && (option == useTitle || option == useName)) {
            try {
                // A null or non-numeric user id throws here, and the label stays empty.
                label = UserStore.getDisplayName(activity, dbHelper, Long.parseLong(userId), 2).trim();
            } catch (Exception e) { }
        }
        if (label.isEmpty() && groupName != null)
            label = groupName;
        return label;
    }
}
