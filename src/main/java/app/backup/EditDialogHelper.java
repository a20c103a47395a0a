/*
 * Shows a popup editor for one text value and reports the edited text back through a Handler
 * callback. showEditDialog builds the dialog through ActionPopupHelper, hides the label and fills
 * the field with the trimmed value. For titles that start with either password prompt, it switches
 * the field to visible-password input capped at 32 characters. Pressing OK dismisses the popup and
 * hands the trimmed text to postResult. postResult wraps the text in a Message whose obj is the
 * text and whose arg1 is the target view's id, so one callback can tell several edited fields
 * apart.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

public class EditDialogHelper {

    /* @param    target            is the view whose ID is sent as arg1 of the Message. */
    public static boolean postResult(String value, final View target, Handler.Callback callback) {
        // The Handler uses the calling thread's Looper, so the callback runs later from that
        // thread's message queue, not inside this call; the method returns true in every case.
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = target.getId();
        message.obj = value;
        handler.sendMessage(message);
        return true;
    }

    /**
     * Shows the dialog of edit value.
     * @param   target   is the view handed to the popup when it is shown.
     */
    public static void showEditDialog(final Activity act, View target, String dlgTitle, String valueToEdit,
                                      Handler.Callback callback) {
        ActionPopupHelper actionPopupHelper = new ActionPopupHelper();
        actionPopupHelper.init(act, R.layout.name_edit_dlg);
        final View dialogView = actionPopupHelper.getContentView();
        final PopupWindow popup = actionPopupHelper.getPopupWindow();
        actionPopupHelper.setTitle(dlgTitle);
        dialogView.findViewById(R.id.et_lbl).setVisibility(View.GONE);
        // Only the start of the title is compared, so a title that adds text after a password
        // prompt still gets the restricted field.
        if( dlgTitle.startsWith(act.getString(R.string.text_NewPasswordC)) ||
                dlgTitle.startsWith(act.getString(R.string.text_PasswordC))) {
            ((EditText) dialogView.findViewById(R.id.name_edit)).setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) dialogView.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText) dialogView.findViewById(R.id.name_edit)).setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(32)});
        }
        ((EditText) dialogView.findViewById(R.id.name_edit)).setText(valueToEdit.trim());
        dialogView.findViewById(R.id.ok_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the result is posted. The message carries
                        // the target's id as arg1.
                        popup.dismiss();
                        postResult(
                                ((EditText) dialogView.findViewById(R.id.name_edit)).getText().toString().trim(),
                                target,
                                callback
                        );
                    }

                });
        actionPopupHelper.show(act, target, ThemeUtils.getThemeId(act));
    }
}
