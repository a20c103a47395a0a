package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.os.Handler;

import app.backup.ButtonPopup;

/**
 * The options menu of the main calendar, a popup under the menu icon. A tap sends the id of the
 * pressed item in msg.arg1 to the callback.
 */
public class OptionsMenuBuilder {

    public void show(Activity activity, Handler.Callback callback) {
        // The listed ids are the items whose tap reaches the callback; the popup is anchored on
        // the spare view above the hour buttons.
        ButtonPopup.showPopup(activity, callback, R.layout.app_opt_menu_dlg,
                new int[]{R.id.app_opt_customers, R.id.app_opt_dayWeekSwitch, R.id.app_opt_grpmsg,
                        R.id.app_opt_monthView, R.id.app_opt_save2file, R.id.app_opt_search,
                        R.id.app_opt_settings, R.id.app_opt_tasks},
                activity.getString(R.string.app_name), activity.findViewById(R.id.hour_btns_topSpare));
    }
}
