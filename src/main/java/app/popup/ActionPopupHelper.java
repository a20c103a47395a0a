package app.popup;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import gmin.app.reservations.hr.free.R;

import app.backup.ThemeUtils;

/**
 * A dialog layout shown under a title in a PopupWindow over the screen. The caller looks up the
 * layout's views through getContentView and dismisses the popup through getPopupWindow.
 */
public class ActionPopupHelper {

    private View contentView;
    private PopupWindow popup;
    private TextView titleView;

    /** Inflates the layout below an empty title; the content scrolls when it is taller than the screen. */
    public void init(Activity activity, int layoutRes) {
        // The same padding frames the popup and separates the title from the content.
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setPadding(pad, pad, pad, pad);

        titleView = new TextView(activity);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(0, 0, 0, pad);
        // The title is hidden until setTitle gives it text.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView);

        ScrollView scroll = new ScrollView(activity);
        // Inflated against the ScrollView so its layout params fit, but not attached, because it
        // is added once just below.
        contentView = activity.getLayoutInflater().inflate(layoutRes, scroll, false);
        scroll.addView(contentView);
        frame.addView(scroll);

        // The popup width is the screen width less a margin on each side, for example 1080 - 2 ×
        // 24 = 1032 px.
        int width = activity.getResources().getDisplayMetrics().widthPixels
                - 2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        // Focusable, so edit texts in the layout take input. With outsideTouchable, a touch
        // outside dismisses the popup.
        popup = new PopupWindow(frame, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popup;
    }

    /** An empty or null title hides the title line. */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the popup in the middle of the anchor's window, in the background and text colours of
     * the activity's theme, which applyTheme set from the theme index themeId.
     */
    public void show(Activity activity, View anchor, int themeId) {
        // The colours are read from the activity's current theme each time the popup is shown.
        popup.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getAttrColor(activity, android.R.attr.colorBackground)));
        titleView.setTextColor(ThemeUtils.getAttrColor(activity, android.R.attr.textColorPrimary));
        // The popup is centred in the anchor's window with no offset.
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
