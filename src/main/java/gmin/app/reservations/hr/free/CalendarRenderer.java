package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gmin.app.reservations.hr.free.widget.HourButton;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;

/**
 * Draws the main calendar: first the hour column, one HourButton per time slot, then the day
 * columns through CalendarDayLayoutBuilder. The grid runs from the configured first hour to the
 * configured last hour, widened to the appointments of the shown days.
 */
public class CalendarRenderer {

    /** The hour of grid row 0, as set by the last render. */
    private static int startHour = 0;
    /** The number of slot rows of the grid, as set by the last render. */
    private static int rowCount = 0;

    /**
     * Both values are static and overwritten by every render, so they describe only the most
     * recently drawn grid.
     */
    public static int getStartHour() {
        return startHour;
    }

    public static int getRowCount() {
        return rowCount;
    }

    /**
     * Renders viewDays days from the given date (month zero-based). A tap on an hour selects it, a
     * long press opens the hour menu of the activity.
     */
    public static void render(final Activity activity, ReservationDbHelper reservationDbHelper,
            DatabaseSetup databaseSetup, Handler handler, int year, int month, int day, int viewDays) {
        // Falls back to 30-minute slots and a whole day when the settings are unreadable, as the
        // day columns do.
        int slotSize = 30;
        int fromHour = 0;
        int toHour = 24;
        // The settings are parsed in order; when one fails, the values parsed before it are kept
        // and the rest keep their defaults.
        try {
            slotSize = Integer.parseInt(
                    databaseSetup.getValue(activity.getString(R.string.app_cfg_param_time_slot_size)));
            // Only the hour part of the "HH:mm" setting counts, so a start of 08:45 draws from
            // 08:00.
            fromHour = Integer.parseInt(databaseSetup.getValue(
                    activity.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
            String[] to = databaseSetup.getValue(
                    activity.getString(R.string.app_cfg_param_show_to_hour)).split(":");
            // "18:30" still shows the 18:30 slot, so the grid runs to 19:00.
            toHour = Integer.parseInt(to[0].trim()) + (Integer.parseInt(to[1].trim()) > 0 ? 1 : 0);
        } catch (Exception e) {
        }
        // A -1 at either end means no bound from appointments; otherwise the grid widens so that
        // no appointment of the shown days falls outside it.
        int[] busy = AppointmentDb.getBusyRangeForDays(activity, reservationDbHelper, year, month, day, viewDays);
        if (busy[0] != -1 && busy[0] < fromHour) {
            fromHour = busy[0];
        }
        if (busy[1] != -1 && busy[1] > toHour) {
            toHour = busy[1];
        }
        // Example: 8 to 18 with 30-minute slots gives (18 - 8) * 60 / 30 + 1 = 21 rows, the last
        // one labelled 18:00.
        startHour = fromHour;
        // One row per slot and a last row for the closing hour, as the report's time labels.
        rowCount = (toHour - fromHour) * 60 / slotSize + 1;

        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(
                activity.getString(R.string.shPref_scaleDivider), 1.0f);
        // The stored scale divider shrinks rows and text alike; 2.0 halves the row height.
        int rowHeight = (int) (activity.getResources()
                .getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
        LinearLayout hours = (LinearLayout) activity.findViewById(R.id.hours);
        hours.removeAllViews();
        for (int row = 0; row < rowCount; row++) {
            // Labels are computed in minutes from startHour, so slots that don't divide an hour
            // still label correctly: row 3 of 20-minute slots from 8 gives 540 minutes, 9:00.
            int minutes = startHour * 60 + row * slotSize;
            HourButton hourButton = new HourButton(activity, minutes / 60, minutes % 60);
            hourButton.setText(TimeFormat.formatClock(activity, hourButton.hour, hourButton.minute));
            hourButton.setBackgroundResource(R.drawable.day_hour_selector);
            hourButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalHourBtnTextColor));
            hourButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hourButton.getTextSize() / scale);
            hourButton.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight), 0);
            // Both listeners cast to CsAppMl21Activity, so render must be called with that
            // activity.
            hourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CsAppMl21Activity) activity).selectHour(view);
                }
            });
            hourButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((CsAppMl21Activity) activity).showHourClickMenu(view, activity);
                    return true;
                }
            });
            hours.addView(hourButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
        // The day columns get the same rowCount, so their rows line up with the hour column.
        CalendarDayLayoutBuilder.renderWeekView(activity, reservationDbHelper, databaseSetup, handler, year, month,
                day, rowCount);
    }
}
