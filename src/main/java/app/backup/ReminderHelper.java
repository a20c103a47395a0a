/*
 * Maps reminder options, the integers 1 to 10 with -1 meaning no reminder, to a reminder time, a
 * display label, a themed icon and popup button ids. Options 1 to 6 are fixed offsets before the
 * event and 7 to 10 are fixed clock hours on the day before, and the same numbering has to stay in
 * step across computeReminderTime, describeReminder, getReminderIcon and buttonIdToOption.
 * showReminderPopup labels each listed button through buttonIdToOption and describeReminder. A
 * click closes the popup and hands the option and the button label to the caller's
 * Handler.Callback through sendButtonMessage.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

import app.popup.ActionPopupHelper;

public class ReminderHelper {

    /**
     * From given time-of-event and given option for reminder
     * compute reminder-time (millis in the past), or -1 when no reminder is set
     */
    public static long computeReminderTime(int tcRmdNumber, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Only seconds are zeroed; milliseconds stay as in time. Example: an event at 10:20:45
        // with option 3 gives 9:50:00.
        cal.set(Calendar.SECOND, 0);

        // An option outside 1 to 10 other than -1 falls through and returns the event time with
        // seconds zeroed.
        switch (tcRmdNumber) {
            // 5 Min.
            case 1:
                cal.add(Calendar.MINUTE, -5);
                break;

            // 15 Min.
            case 2:
                cal.add(Calendar.MINUTE, -15);
                break;

            // 30 Min.
            case 3:
                cal.add(Calendar.MINUTE, -30);
                break;

            // 1 Std.
            case 4:
                cal.add(Calendar.MINUTE, -60);
                break;

            // 2 Std.
            case 5:
                cal.add(Calendar.MINUTE, -120);
                break;

            // 4 Std.
            case 6:
                cal.add(Calendar.MINUTE, -240);
                break;

            // 8 of day-before
            case 7:
                // Example: for an event at 0:30, option 7 gives 8:00 on the previous day, so 16
                // hours before.
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 8);
                cal.set(Calendar.MINUTE, 0);
                break;

            // 11 of day-before
            case 8:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 11);
                cal.set(Calendar.MINUTE, 0);
                break;

            // 16 of day-before
            case 9:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 16);
                cal.set(Calendar.MINUTE, 0);
                break;

            // 19 of day-before
            case 10:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 19);
                cal.set(Calendar.MINUTE, 0);
                break;
        }

        // -1 is returned as is instead of a time, so callers can tell that no reminder is set.
        return tcRmdNumber==-1?tcRmdNumber:cal.getTimeInMillis();
    }


    /**
     * Display text for the given reminder option
     */
    public static String describeReminder(Context activity, int rmdNumber) {
        // For options 7 to 10 the calendar only supplies the fixed hour and minute to
        // TimeFormat.formatClock; the date shift does not change the label.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        switch (rmdNumber) {
            case 1:
                return "5 " + activity.getString(R.string.text_unit_minutes);

            case 2:
                return "15 " + activity.getString(R.string.text_unit_minutes);

            case 3:
                return "30 " + activity.getString(R.string.text_unit_minutes);

            case 4:
                return "1 " + activity.getString(R.string.text_unit_hours);

            case 5:
                return "2 " + activity.getString(R.string.text_unit_hours);

            case 6:
                return "4 " + activity.getString(R.string.text_unit_hours);

            case 10:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 19);
                cal.set(Calendar.MINUTE, 0);
                return TimeFormat.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " + activity.getString(R.string.text_rmd_dayBefore);

            case 9:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 16);
                cal.set(Calendar.MINUTE, 0);
                return TimeFormat.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " + activity.getString(R.string.text_rmd_dayBefore);

            case 8:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 11);
                cal.set(Calendar.MINUTE, 0);
                return TimeFormat.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " + activity.getString(R.string.text_rmd_dayBefore);

            case 7:
                cal.add(Calendar.DATE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 8);
                cal.set(Calendar.MINUTE, 0);
                return TimeFormat.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " + activity.getString(R.string.text_rmd_dayBefore);

            // -1 shows the "No" text, while any unknown option gives an empty label.
            case -1:
                return activity.getString(R.string.text_No);

            default:
                return "";
        }
    }

    /**
     * Icon of Reminder
     */
    public static int getReminderIcon(Context activity, int rmdNumber) {
        int ico = 0;
        switch (rmdNumber) {
            case 1:
                ico = R.attr.ic_clock2_5m_drawable;
                break;
            case 2:
                ico = R.attr.ic_clock2_15m_drawable;
                break;
            case 3:
                ico = R.attr.ic_clock2_30m_drawable;
                break;
            case 4:
                ico = R.attr.ic_clock2_1h_drawable;
                break;
            case 5:
                ico = R.attr.ic_clock2_2h_drawable;
                break;
            case 6:
                ico = R.attr.ic_clock2_4h_drawable;
                break;
            case 7:
                ico = R.attr.ic_clock2_8am_drawable;
                break;
            case 8:
                ico = R.attr.ic_clock2_11am_drawable;
                break;
            case 9:
                ico = R.attr.ic_clock2_4pm_drawable;
                break;
            case 10:
                ico = R.attr.ic_clock2_7pm_drawable;
                break;
            default:
                // -1 and every unknown option get the off icon; the attribute is resolved against
                // the context's theme.
                return ThemeUtils.getAttrResourceId(activity, R.attr.ic_clock2_off_drawable);
        }
        return ThemeUtils.getAttrResourceId(activity, ico);

    }

    /**
     * Unknown button ids give -1, the same option as the no-reminder button.
     */
    static int buttonIdToOption(Context ctx, int buttonId) {
        int option = -1;
        switch (buttonId) {
            case R.id.rmd_5m:
                option = 1;
                break;
            case R.id.rmd_15m:
                option = 2;
                break;
            case R.id.rmd_30m:
                option = 3;
                break;
            case R.id.rmd_1h:
                option = 4;
                break;
            case R.id.rmd_2h:
                option = 5;
                break;
            case R.id.rmd_4h:
                option = 6;
                break;
            case R.id.rmd_1d8:
                option = 7;
                break;
            case R.id.rmd_1d11:
                option = 8;
                break;
            case R.id.rmd_1d16:
                option = 9;
                break;
            case R.id.rmd_1d19:
                option = 10;
                break;
            case R.id.btn_normd:
                option = -1;
                break;
            default:
                break;
        }
        return option;
    }

    /**
     * Send the reminder option and the label of the clicked button to the caller
     */
    public static boolean sendButtonMessage(View view, Handler.Callback caller) {
        // The Handler is bound to the looper of the calling thread, so handleMessage runs there
        // after the click handler returns.
        Handler handler = new Handler(caller);
        Message m = new Message();
        // map the button id to its reminder option
        m.arg1 = buttonIdToOption(view.getContext(), view.getId());
        // The view must be a Button; any other view makes this cast throw.
        m.obj = ((Button) view).getText().toString();
        handler.sendMessage(m);  // the caller has to implement handleMessage()
        // Returns true in every case, as the message is only queued here.
        return true;
    }

    /**
     * Show a popup with the reminder option buttons
     */
    public static void showReminderPopup(Activity activity, View anchorView, String title, int layoutRes, final int[] aidArray, Handler.Callback caller) {
        final ActionPopupHelper popupHelper = new ActionPopupHelper();
        popupHelper.init(activity, layoutRes);
        final View popupView = popupHelper.getContentView();
        final PopupWindow pw = popupHelper.getPopupWindow();
        popupHelper.setTitle(title);
        for (int j = 0; j < aidArray.length; j++) {
            int aid = aidArray[j];
            Button b = popupView.findViewById(aid);
            // Ids in aidArray that the layout lacks are skipped without error.
            if (b != null) {
                b.setText(describeReminder(activity, buttonIdToOption(activity, aid)));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup closes before the message is queued, so the caller gets the
                        // choice after it is gone.
                        pw.dismiss();
                        ReminderHelper.sendButtonMessage(view, caller);
                    }
                });
            }
        }
        // The popup is shown with the activity's theme id.
        popupHelper.show(activity, anchorView, ThemeUtils.getThemeId(activity));
    }

}
