/*
 * Shows a popup with three fixed target-mode buttons and reports which one was tapped to a Handler
 * callback, passing the button's id and text after dismissing the popup.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

public class MassMessageTargetDialog {

    /**
     * btn must be a Button, or the cast throws; the message carries its view id in arg1 and its
     * label in obj, and is delivered through the calling thread's Looper.
     */
    public static boolean notifyButtonClicked(View btn, Handler.Callback callback) {

        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = btn.getId();
        msg.obj = ((Button) btn).getText().toString();
        h.sendMessage(msg);

        return true;
    }

    public static void showMassMessageTargetDialog(final Activity activity, final View rootView, final String title, final Handler.Callback callback) {

        ActionPopupHelper ph = new ActionPopupHelper();
        ph.init(activity, R.layout.mass_msg_target_dlg);
        View view = ph.getContentView();
        final PopupWindow popupWindow = ph.getPopupWindow();

        ph.setTitle(title);

        // Every button shares one listener body, so callers tell them apart only by msg.arg1.
        int[] buttonIds = {R.id.btn_grpmsg_mode_cugrp, R.id.btn_grpmsg_mode_rsvgrp, R.id.btn_grpmsg_mode_rsvdate};
        for(int n=0; n<buttonIds.length; n++) {
            view.findViewById(buttonIds[n]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    notifyButtonClicked(view, callback);
                }
            });
        }

        ph.show(activity, rootView, ThemeUtils.getThemeId(activity));
    }
}
