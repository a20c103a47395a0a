/*
 * Shows an editable message text in a popup from the sms_msg_dlg layout; the send button closes
 * the popup and hands the edited text and the button to EditDialogHelper.postResult for the
 * caller's callback.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

public class SmsDialog {

    /**
     * Shows the message text for editing. Send posts the edited text in obj and
     * R.id.send_msg_btn in arg1; closing the popup otherwise posts nothing.
     */
    public static void showSmsDialog(Activity activity, String title, String text, final Handler.Callback callback) {
        ActionPopupHelper ph = new ActionPopupHelper();
        ph.init(activity, R.layout.sms_msg_dlg);
        final View view = ph.getContentView();
        final PopupWindow popupWindow = ph.getPopupWindow();
        ph.setTitle(title);

        ((EditText) view.findViewById(R.id.sms_text_et)).setText(text);
        view.findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                popupWindow.dismiss();
                // The text is read at click time, so edits made in the popup are what gets posted.
                EditDialogHelper.postResult(((EditText) view.findViewById(R.id.sms_text_et)).getText().toString(), btn, callback);
            }
        });

        // With no anchor view given, the window's decor view anchors the popup.
        ph.show(activity, activity.getWindow().getDecorView(), ThemeUtils.getThemeId(activity));
    }
}
