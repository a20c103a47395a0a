/*
 * Shows a popup listing one button per available servant and reports the chosen servant's row id
 * to a Handler callback. The popup comes from ActionPopupHelper; each button dismisses it and then
 * posts the row id through postSelectionMessage.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

import app.popup.ActionPopupHelper;

public class GroupSelectDialog {

    public static void showGroupSelectDialog(final Activity activity, final View rootView, final ReservationDbHelper dbHelper, final Handler.Callback callback) {

        ActionPopupHelper ph = new ActionPopupHelper();
        ph.init(activity, R.layout.cu_group_select_dialog);
        View view = ph.getContentView();
        final PopupWindow popupWindow = ph.getPopupWindow();

        ph.setTitle(activity.getString(R.string.text_Group));

        ArrayList<RowEntry> servants = ServantDao.getServantList(activity, dbHelper);
        // With a null or empty servant list the method returns before show, so no popup appears
        // and the callback is never called.
        if(servants==null) return;
        if(servants.size()==0) return;

        ((LinearLayout)view.findViewById(R.id.items_list_ll)).removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins scale the dialog margin and truncate, e.g. 20 px gives 12 px at each side and 10
        // px below (10.4 cut down).
        lp.leftMargin = lp.rightMargin = (int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6f);
        lp.bottomMargin = (int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.52f);
        lp.topMargin = 0;

        for(int n=0; n<servants.size(); n++) {
            // Servants whose available value is 0 are left out of the list.
            if(servants.get(n).getValues().getAsInteger(activity.getString(R.string.tc_servant_available))!=0) {
                final long rowId = servants.get(n).getRowId();
                final int iconRes = servants.get(n).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
                String txt = servants.get(n).getValues().getAsString(activity.getString(R.string.tc_servant_surname));
                // Surname and name are joined with no separator between them.
                txt += servants.get(n).getValues().getAsString(activity.getString(R.string.tc_servant_name));

                Button bv = new Button(activity);
                bv.setBackgroundResource(ServantDao.getServantIcon(activity, iconRes));
                ThemeUtils.applyTextStyle(activity, bv, R.style.dialog_menu_item_style);

                bv.setSingleLine();
                bv.setEllipsize(TextUtils.TruncateAt.END);
                bv.setTextColor(Color.WHITE);
                bv.setText(txt);
                bv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
                bv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View btn) {
                        popupWindow.dismiss();
                        postSelectionMessage(btn, callback, rowId);
                    }
                });

                ((LinearLayout)view.findViewById(R.id.items_list_ll)).addView(bv, lp);
            }
        }

        ph.show(activity, rootView, ThemeUtils.getThemeId(activity));
    }

    /**
     * Wraps the row id in a Long in msg.obj; the Handler is bound to the calling thread's Looper,
     * so the callback runs later on that thread rather than inside the click.
     */
    public static boolean postSelectionMessage(View btn, Handler.Callback callback, long servantRowId) {
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.obj = new Long(servantRowId);
        h.sendMessage(msg);

        return true;
    }
}
