/*
 * Shows a popup asking the user to confirm a delete, built through ActionPopupHelper from the
 * confirm_delete_dlg layout and shown at the anchor view. The popup's activity is found by walking
 * the anchor's context wrappers, and the OK click closes the popup before posting the result to
 * the caller's callback.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

public class ConfirmDeleteDialog {

    /** The activity a view belongs to. */
    static Activity activityOf(View view) {
        Context context = view.getContext();
        // A view's context may wrap the activity, for example in a themed context, so base
        // contexts are followed until an Activity turns up or a context is no longer a wrapper.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }

    /**
     * Asks to confirm a delete. The OK button posts arg1 = R.id.ok_btn; with offerContactDelete the
     * popup also offers to delete the phone contact, and arg2 is 1 when that box is ticked.
     */
    public static void showConfirmDelete(View anchor, String title, String text, final Handler.Callback callback, boolean offerContactDelete) {
        Activity activity = activityOf(anchor);
        ActionPopupHelper ph = new ActionPopupHelper();
        ph.init(activity, R.layout.confirm_delete_dlg);
        final View view = ph.getContentView();
        final PopupWindow popupWindow = ph.getPopupWindow();
        ph.setTitle(title);

        ((TextView) view.findViewById(R.id.dlg_msg_tv)).setText(text);
        // A null or empty text hides the message line, leaving only the title.
        view.findViewById(R.id.dlg_msg_tv).setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.del_contact_cb).setVisibility(offerContactDelete ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                popupWindow.dismiss();
                Message msg = new Message();
                msg.arg1 = btn.getId();
                msg.arg2 = ((CheckBox) view.findViewById(R.id.del_contact_cb)).isChecked() ? 1 : 0;
                // A Handler made here is bound to the looper of the thread running the click, so
                // the callback runs after this click handler returns.
                new Handler(callback).sendMessage(msg);
            }
        });

        ph.show(activity, anchor, ThemeUtils.getThemeId(activity));
    }
}
