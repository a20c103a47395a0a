/*
 * Builds a popup of duration buttons inside the items list of the cu_group_select_dialog layout,
 * one button per entry of two parallel arrays: durationIds gives each button its id and
 * durationMinutes its label. A tap closes the popup and hands the button to ButtonPopup.sendClick
 * with the caller's callback.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

/**
 * A popup with one button per choice of a fixed list; a tap posts the button's id as arg1.
 */
public class ListDialog {

    /** The list of appointment durations, the only list there is. */
    public static final int rsvDurationAutoType = 1;

    /** The durations in minutes, with the button ids the editor reads them by. */
    static final int[] durationIds = {
            R.id.btn_rsvDur_5min, R.id.btn_rsvDur_10min, R.id.btn_rsvDur_15min, R.id.btn_rsvDur_20min,
            R.id.btn_rsvDur_30min, R.id.btn_rsvDur_45min, R.id.btn_rsvDur_1h, R.id.btn_rsvDur_1h5,
            R.id.btn_rsvDur_2h, R.id.btn_rsvDur_2h5, R.id.btn_rsvDur_3h, R.id.btn_rsvDur_3h5,
            R.id.btn_rsvDur_4h, R.id.btn_rsvDur_4h5, R.id.btn_rsvDur_5h, R.id.btn_rsvDur_6h,
            R.id.btn_rsvDur_7h, R.id.btn_rsvDur_8h, R.id.btn_rsvDur_10h, R.id.btn_rsvDur_12h
    };
    /**
     * Same length and order as durationIds: the entry at an index is the duration whose button has
     * the id at that index.
     */
    static final int[] durationMinutes = {
            5, 10, 15, 20, 30, 45, 60, 90, 120, 150, 180, 210, 240, 270, 300, 360, 420, 480, 600, 720
    };

    public static void showListDialog(Activity activity, View anchor, String title, int listType, final Handler.Callback callback) {
        ActionPopupHelper ph = new ActionPopupHelper();
        ph.init(activity, R.layout.cu_group_select_dialog);
        LinearLayout list = ph.getContentView().findViewById(R.id.items_list_ll);
        final PopupWindow popupWindow = ph.getPopupWindow();
        ph.setTitle(title);

        // Emptied first so only the buttons added below are listed, whatever the layout holds.
        list.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        for (int n = 0; n < durationIds.length; n++) {
            Button bv = new Button(activity);
            ThemeUtils.applyTextStyle(activity, bv, R.style.MenuButton);
            // The button id is what reaches the callback, so the id, not the text, tells the
            // caller which duration was picked.
            bv.setId(durationIds[n]);
            // For example index 7 is 90 minutes, which formatDuration shows as one hour and 30
            // minutes using the unit strings.
            bv.setText(TimeFormat.formatDuration(activity, durationMinutes[n]));
            bv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    popupWindow.dismiss();
                    ButtonPopup.sendClick(btn, callback);
                }
            });
            list.addView(bv, lp);
        }

        // The popup takes the user's chosen theme index from ThemeUtils.
        ph.show(activity, anchor, ThemeUtils.getThemeId(activity));
    }
}
