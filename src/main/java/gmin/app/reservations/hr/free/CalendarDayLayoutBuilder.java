/*
 * Builds the multi-day calendar grid: renderWeekView walks viewDays consecutive days from a start
 * date and, for each day, creates a header DayButton and a DayLinearLayout body that
 * populateDayAppointments fills. That method reads the day's appointments sorted by start time. It
 * packs overlapping ones into side-by-side RelativeLayout sub-columns, each with grid lines and
 * shaded out-of-service blocks taken from the weekday's period. Views are built on the calling
 * thread, while every change to an attached container goes through handler.post, so those steps
 * run in queue order. buildServantSlots derives a ReservationSlot list without views, and touch
 * listeners drive hour and day highlighting.
 */
package gmin.app.reservations.hr.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr.free.shape.DayLinearLayout;
import gmin.app.reservations.hr.free.widget.DayButton;
import gmin.app.reservations.hr.free.widget.HourButton;
import gmin.app.reservations.hr.free.widget.ReservationSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TimeFormat;
import app.backup.ThemeUtils;
import app.backup.AdsHelper;
import app.backup.CustomerRepository;
import app.backup.ServantRepository;
import app.backup.DatabaseSetup;
import app.backup.ServantDao;
import app.backup.DayPeriodDao;
import app.backup.UserStore;

/**
 * Lint's Range check is turned off because every cursor read below passes getColumnIndex straight
 * into a getter. getColumnIndex returns -1 for a column that is not in the projection, so each
 * name read must also appear in its query's projection list.
 */
@SuppressLint("Range")
public class CalendarDayLayoutBuilder {

    /**
     * Passed to every AppointmentButton constructor; nothing in this class changes it, so all days
     * of a render share one value.
     */
    static float appointmentScale = 1.0f;
    /**
     * Reset to 0 at the start of renderWeekView and incremented once per appointment button, so
     * the content descriptions dayApptBtn0, dayApptBtn1 and so on keep counting across all days of
     * one render instead of restarting for each day.
     */
    static int appointmentButtonCounter = 0;

    /**
     * Adds one vertical line to the day body row and one to the header row, both sized by the same
     * params, in a single posted runnable so the two rows gain their separators together.
     * renderWeekView calls it before the first day and after each day, so N days get N+1 lines per
     * row and the header children keep the same order as the body children.
     */
    private static void addSeparatorLines(final Activity activity, Handler handler, final LinearLayout rowDays,
            final LinearLayout rowDaysHeader) {
        LinearLayout.LayoutParams vLineSeparatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Width is the thin frame border; height follows the row through MATCH_PARENT.
        vLineSeparatorLayoutParams.width = activity.getResources()
                .getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
        vLineSeparatorLayoutParams.rightMargin = 0;
        vLineSeparatorLayoutParams.leftMargin = 0;
        final View bodySeparator = new View(activity);
        // The body line takes its color from a theme attribute, while the header line below uses a
        // fixed color value.
        bodySeparator.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.day_vLineSeparator_color));
        final View headerSeparator = new View(activity);
        headerSeparator.setBackgroundColor(65280);
        // Only the additions are posted; the views and params are built on the calling thread and
        // reach the runnable through final locals.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rowDays.addView(bodySeparator, vLineSeparatorLayoutParams);
                rowDaysHeader.addView(headerSeparator, vLineSeparatorLayoutParams);
            }
        });
    }

    /**
     * Draws thin horizontal lines into one sub-column, one every lineInterval rows starting at row
     * 0, unless the grid-lines preference (default true) is off. Views are added directly, not
     * through the handler, because every caller in this file passes a newly created layout that a
     * posted runnable attaches later.
     */
    private static void addGridLines(Activity activity, Handler handler, SharedPreferences sharedPreferences,
            RelativeLayout relativeLayout, int columnWidth, int startHour, int slotSize, int rowCount,
            int columnMargin) {
        if (!sharedPreferences.getBoolean(activity.getString(R.string.shPref_showGridLines), true)) {
            return;
        }
        // The scale divider preference shrinks every pixel size on this screen: 1.0 leaves
        // resource sizes unchanged, and 2.0 halves them, so a 60 px row becomes 30 px.
        float scale = sharedPreferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        int rowHeight = (int) (activity.getResources()
                .getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
        // number of rows between two drawn grid lines, depending on the slot size
        int lineInterval = 6;
        // Slot sizes of 10, 15, 20 and 30 minutes give a line every 60 minutes (6, 4, 3 and 2
        // rows). A 5-minute slot also uses 6 rows, which is a line every 30 minutes, and any other
        // size draws a line under every row.
        if (slotSize != 5 && slotSize != 10) {
            if (slotSize == 15) {
                lineInterval = 4;
            } else if (slotSize == 20) {
                lineInterval = 3;
            } else if (slotSize != 30) {
                lineInterval = 1;
            } else {
                lineInterval = 2;
            }
        }
        // Row 0 skips the decrement and draws. After each line the counter restarts at
        // lineInterval, so with 30-minute slots (interval 2) lines fall on rows 0, 2, 4 and so on.
        int rowsLeft = lineInterval + 1;
        for (int row = 0; row < rowCount; row++) {
            if (row <= 0 || --rowsLeft <= 0) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each line sits at the top edge of its row, rowHeight * row pixels down; row 4
                // with a 30 px row is 120 px down.
                layoutParams.topMargin = rowHeight * row;
                layoutParams.height = activity.getResources()
                        .getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
                // The empty-day column passes -1, so its lines stay MATCH_PARENT; real sub-columns
                // get a fixed width covering the button plus its left margin.
                if (columnWidth > 0) {
                    layoutParams.width = columnMargin + columnWidth;
                }
                // A TextView serves as the line; widenChildColumns skips TextViews, so these lines
                // keep the width set here.
                TextView textView = new TextView(activity);
                textView.setPadding(0, 0, 0, 0);
                textView.setClickable(false);
                textView.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.day_vLineSeparator_color));
                textView.setAlpha(0.75f);
                relativeLayout.addView(textView, layoutParams);
                rowsLeft = lineInterval;
            }
        }
    }

    /**
     * Adds shaded blocks to a sub-column: one from the grid start down to the opening time and,
     * for an enabled day that closes before the grid's end, one from the closing time down to the
     * grid bottom. A disabled day gets a single block over the whole grid. The top block is added
     * even when its height is 0, and both blocks are oos_date_btn_minWidth divided by the scale
     * wide.
     */
    private static void addOutOfServiceArea(Activity activity, Handler handler, RelativeLayout relativeLayout,
            boolean dayEnabled, int fromHour, int fromMinute, int toHour, int toMinute, int startHour, int slotSize,
            int rowHeight, int rowCount, int columnWidth, int columnMargin, int reserved,
            HashMap<Integer, RelativeLayout> columns) {
        // Reads the scale divider from the package-named preferences, the same store
        // populateDayAppointments reads.
        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        int areaWidth = (int) (activity.getResources()
                .getDimensionPixelSize(R.dimen.oos_date_btn_minWidth) / scale);
        int areaColor = ThemeUtils.getAttrColor(activity, R.attr.calDay_oosArea_color);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams bottomAreaParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        bottomAreaParams.width = areaWidth;
        layoutParams.width = areaWidth;
        // Times are compared in minutes after midnight, and the loop counts whole slots from the
        // grid start, rounding a partial slot up. With a grid start of 8, 30-minute slots and
        // opening at 9:15 (555), the values 480, 510, 540 and 570 give 3 slots, so the block
        // covers 3 rows.
        int openMinutes = fromHour * 60 + fromMinute;
        int slotMinutes = startHour * 60;
        int slotsBeforeOpen = 0;
        int time = slotMinutes;
        while (time < openMinutes) {
            time += slotSize;
            slotsBeforeOpen++;
        }
        layoutParams.topMargin = 0;
        layoutParams.height = 0;
        // With no slots before opening, the block keeps height 0. Under a scale other than 1, the
        // height also grows by appBtn_marginBottom divided by the scale.
        if (slotsBeforeOpen > 0) {
            int height = layoutParams.height = slotsBeforeOpen * rowHeight;
            if (scale != 1.0f) {
                layoutParams.height = height
                        + (int) (activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom) / scale);
            }
        }
        // A disabled day overrides the opening-time height and shades all rowCount rows.
        if (!dayEnabled) {
            layoutParams.height = rowHeight * rowCount;
        }
        View view = new View(activity);
        view.setBackgroundColor(areaColor);
        view.setPadding(0, 0, 0, 0);
        relativeLayout.addView(view, layoutParams);
        // The grid end is taken as startHour plus rowCount hours; the bottom block is drawn only
        // when the closing time falls before it.
        int dayEndMinutes = (startHour + rowCount) * 60;
        int closeMinutes = toHour * 60 + toMinute;
        if (dayEnabled && closeMinutes < dayEndMinutes) {
            int slotsBeforeClose = 0;
            // slotMinutes still holds the grid start because the opening loop advanced a separate
            // variable, and this loop rounds a partial slot up the same way. With a grid start of
            // 8, 30-minute slots and closing at 17:00 (1020), it counts 18 slots.
            while (slotMinutes < closeMinutes) {
                slotMinutes += slotSize;
                slotsBeforeClose++;
            }
            // The block starts at that row edge plus a scaled bottom margin and runs to the grid
            // bottom; a negative remainder is clamped to 0 so the params never carry a negative
            // height.
            int topMargin = bottomAreaParams.topMargin = rowHeight * slotsBeforeClose
                    + (int) (activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom) / scale);
            bottomAreaParams.bottomMargin = 0;
            if ((bottomAreaParams.height = rowHeight * rowCount - topMargin) < 0) {
                bottomAreaParams.height = 0;
            }
        }
        // The same condition guards the view, so bottomAreaParams is used only after its size has
        // been set above.
        if (dayEnabled && closeMinutes < dayEndMinutes) {
            View bottomArea = new View(activity);
            bottomArea.setBackgroundColor(areaColor);
            bottomArea.setPadding(0, 0, 0, 0);
            relativeLayout.addView(bottomArea, bottomAreaParams);
        }
    }

    /**
     * For each sub-column that holds at least one AppointmentButton, widens its plain child views,
     * such as the shaded blocks, to cover the button plus margins. Columns without appointments,
     * such as the lone empty-day column, keep the narrower block width.
     */
    private static void widenChildColumns(Activity activity, Handler handler, long id, boolean enabled,
            int columnWidth, int columnMargin, int mode, HashMap<Integer, RelativeLayout> columns) {
        // Keys are read as 0 to size-1; populateDayAppointments only ever adds the next unused
        // index, so the keys stay contiguous.
        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            boolean hasAppointment = false;
            for (int childIndex = 0; childIndex < columns.get(columnIndex).getChildCount(); childIndex++) {
                if (columns.get(columnIndex).getChildAt(childIndex) instanceof AppointmentButton) {
                    hasAppointment = true;
                    break;
                }
            }
            if (hasAppointment) {
                for (int childIndex = 0; childIndex < columns.get(columnIndex).getChildCount(); childIndex++) {
                    // AppointmentButtons, TextViews (grid lines) and ImageViews (reminder icons)
                    // are left alone; only other views are resized.
                    if (!(columns.get(columnIndex).getChildAt(childIndex) instanceof AppointmentButton)
                            && !(columns.get(columnIndex).getChildAt(childIndex) instanceof TextView)
                            && !(columns.get(columnIndex).getChildAt(childIndex) instanceof ImageView)) {
                        // The last column also takes a right-hand margin, so with width 100 and
                        // margin 4 the inner columns get 104 and the last gets 108.
                        if (columnIndex == columns.size() - 1) {
                            columns.get(columnIndex).getChildAt(childIndex).getLayoutParams().width =
                                    columnMargin * 2 + columnWidth;
                        } else {
                            columns.get(columnIndex).getChildAt(childIndex).getLayoutParams().width =
                                    columnWidth + columnMargin;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the hour highlight after a touch ends: each Button child of the hours column is cast
     * to HourButton and returned to the normal background, text color, typeface and text scale.
     * Any Button child there has to be an HourButton, or the cast throws.
     */
    private static void resetHourButtons(Activity activity) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.hours);
        for (int index = 0; index < linearLayout.getChildCount(); index++) {
            if (linearLayout.getChildAt(index) instanceof Button) {
                ((HourButton) linearLayout.getChildAt(index)).setBackgroundResource(R.drawable.day_hour_selector);
                ((HourButton) linearLayout.getChildAt(index)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.mainCalHourBtnTextColor));
                ((HourButton) linearLayout.getChildAt(index)).selected = false;
                ((HourButton) linearLayout.getChildAt(index)).setTypeface(null, Typeface.NORMAL);
                ((HourButton) linearLayout.getChildAt(index)).setTextScaleX(1.0f);
            }
        }
    }

    /**
     * Reads the number of days shown from the configuration store; a value that is not a decimal
     * integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int getViewDays(Activity activity, DatabaseSetup databaseSetup) {
        return Integer.parseInt(databaseSetup.getValue(activity.getString(
                R.string.app_cfg_param_view_days)));
    }

    /**
     * Returns the date of the selected day body, falling back to the first day body and then to
     * the current date. Only year, month, day and hour are set, so minutes and seconds keep the
     * current time.
     */
    public static Calendar getSelectedDate(Activity activity) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.days_container);
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 1);
        for (int index = 0; index < linearLayout.getChildCount(); index++) {
            if (linearLayout.getChildAt(index) instanceof DayLinearLayout) {
                // Index 1 is the first day body because renderWeekView puts a separator line at
                // index 0; its date is kept as the fallback unless a later child is selected.
                if (index == 1 && (linearLayout.getChildAt(index) instanceof DayLinearLayout)) {
                    // MONTH is zero-based.
                    instance.set(Calendar.YEAR, ((DayLinearLayout) linearLayout.getChildAt(index)).year);
                    instance.set(Calendar.MONTH, ((DayLinearLayout) linearLayout.getChildAt(index)).month);
                    instance.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) linearLayout.getChildAt(index)).day);
                }
                // The first selected day body wins and ends the scan.
                if (((DayLinearLayout) linearLayout.getChildAt(index)).isSelected()) {
                    instance.set(Calendar.YEAR, ((DayLinearLayout) linearLayout.getChildAt(index)).year);
                    instance.set(Calendar.MONTH, ((DayLinearLayout) linearLayout.getChildAt(index)).month);
                    instance.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) linearLayout.getChildAt(index)).day);
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Highlights the hour button level with a touch-down on a day body and moves the day selection
     * to that body; the touch listener that renderWeekView sets on each DayLinearLayout calls it.
     */
    private static void selectHourButton(Activity activity, DayLinearLayout dayLinearLayout, float touchY) {
        // AdsHelper.handleInteraction is invoked on each touch-down before any highlighting.
        new AdsHelper().handleInteraction(activity);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scale = sharedPreferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.hours);
        // Row height is computed the same way as in addGridLines and populateDayAppointments, so
        // touch rows match the drawn rows.
        int rowHeight = (int) (activity.getResources()
                .getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
        // with grid lines the touch point is shifted by half a row before picking the hour
        if (sharedPreferences.getBoolean(activity.getString(R.string.shPref_showGridLines), true)) {
            // With a 40 px row and touchY 70, the shift gives 90 and row 2; without grid lines the
            // same touch gives row 1.
            touchY = (int) (rowHeight / 2 + touchY);
        }
        // The quotient is truncated toward zero and compared with child indexes of the hours
        // column, so any child that is not an HourButton and sits before the buttons also counts
        // toward the index.
        int selectedIndex = (int) (touchY / ((float) rowHeight));
        for (int index = 0; index < linearLayout.getChildCount(); index++) {
            if (linearLayout.getChildAt(index) instanceof HourButton) {
                HourButton hourButton = (HourButton) linearLayout.getChildAt(index);
                if (index != selectedIndex) {
                    hourButton.setBackgroundResource(R.drawable.day_hour_selector);
                    ((HourButton) linearLayout.getChildAt(index)).setTextColor(
                            ThemeUtils.getAttrColor(activity, R.attr.mainCalHourBtnTextColor));
                    ((HourButton) linearLayout.getChildAt(index)).selected = false;
                    ((HourButton) linearLayout.getChildAt(index)).setTypeface(null, Typeface.NORMAL);
                    ((HourButton) linearLayout.getChildAt(index)).setTextScaleX(1.0f);
                } else {
                    // The chosen button gets the selected drawable, the pressed text color, a bold
                    // face and a text scale narrowed to 0.942; every other HourButton is reset the
                    // way resetHourButtons does it.
                    hourButton.setBackgroundResource(R.drawable.day_selected_hour_selector);
                    ((HourButton) linearLayout.getChildAt(index)).setTextColor(
                            ThemeUtils.getAttrColor(activity, R.attr.mainCalHourBtnPressedTextColor));
                    ((HourButton) linearLayout.getChildAt(index)).selected = true;
                    ((HourButton) linearLayout.getChildAt(index)).setTypeface(null, Typeface.BOLD);
                    ((HourButton) linearLayout.getChildAt(index)).setTextScaleX(0.942f);
                }
            }
        }
        // All day bodies are deselected first, so only the touched one ends up marked.
        LinearLayout daysContainer = (LinearLayout) activity.findViewById(R.id.days_container);
        for (int index = 0; index < daysContainer.getChildCount(); index++) {
            if (daysContainer.getChildAt(index) instanceof DayLinearLayout) {
                ((DayLinearLayout) daysContainer.getChildAt(index)).markDeselected();
            }
        }
        dayLinearLayout.markSelected();
    }

    /**
     * Fills one day body with appointment buttons laid out in sub-columns and returns the number
     * of sub-columns. It returns 0 when the period list is null or empty, in which case the layout
     * is left untouched, and also when the day has no appointments. Additions to dayLinearLayout
     * are posted, while its final width is set directly at the end.
     */
    public static int populateDayAppointments(final Activity activity,
            ReservationDbHelper reservationDbHelper, DatabaseSetup databaseSetup, Handler handler,
            HashMap<Long, Integer> groupBackgrounds, HashMap<Long, String> groupNames,
            ArrayList<ContentValues> dayPeriods, final DayLinearLayout dayLinearLayout, int year, int month, int day,
            int weekDay, int layoutType, int rowCount) {
        String packageName = activity.getPackageName();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // scale is final because the posted runnable that sizes hour_btns_topSpare reads it.
        final float scale = sharedPreferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        // One params object sizes every sub-column: its own content width and the full height of
        // the day body.
        final LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (dayPeriods != null && dayPeriods.size() != 0) {
            Iterator<ContentValues> iterator = dayPeriods.iterator();
            boolean dayEnabled;
            int toMinute;
            int fromHour;
            int fromMinute;
            int toHour;
            // Takes the first period row whose weekday matches. Without a match the day counts as
            // disabled with 0:00 times, so addOutOfServiceArea shades the whole grid.
            while (true) {
                if (!iterator.hasNext()) {
                    dayEnabled = false;
                    fromHour = 0;
                    fromMinute = 0;
                    toHour = 0;
                    toMinute = 0;
                    break;
                }
                ContentValues values = iterator.next();
                // weekDay is Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7), so the stored calendar
                // day must use the same numbering; a null stored value throws NullPointerException
                // when unboxed for the comparison.
                if (weekDay != values.getAsInteger(activity.getString(R.string.tc_dp_calendar_day))) {
                    continue;
                }
                dayEnabled = 1 == values.getAsInteger(activity.getString(R.string.tc_dp_day_enabled));
                fromHour = values.getAsInteger(activity.getString(R.string.tc_dp_from_hour24));
                fromMinute = values.getAsInteger(activity.getString(R.string.tc_dp_from_mins));
                toHour = values.getAsInteger(activity.getString(R.string.tc_dp_to_hour24));
                toMinute = values.getAsInteger(activity.getString(R.string.tc_dp_to_mins));
                break;
            }
            // Row height, left margin and column width are resource sizes divided by the scale
            // preference, so 60 px with scale 1.5 becomes 40 px.
            int rowHeight = (int) (activity.getResources()
                    .getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
            int columnMargin = (int) (activity.getResources()
                    .getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft) / scale);
            // columns maps a sub-column index to its layout; columnEnds maps the same index to the
            // end time, in minutes after midnight, of the last appointment placed there.
            final HashMap<Integer, RelativeLayout> columns = new HashMap<>();
            HashMap<Integer, Integer> columnEnds = new HashMap<>();
            // Clearing is posted first, so it runs before the column additions posted later in
            // this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dayLinearLayout.removeAllViews();
                }
            });
            int columnWidth = (int) (activity.getResources()
                    .getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) / scale);
            // 30 minutes is kept when the setting is missing or not a number, because parse
            // failures are swallowed.
            int slotSize = 30;
            try {
                slotSize = Integer.parseInt(
                        databaseSetup.getValue(activity.getString(R.string.app_cfg_param_time_slot_size)));
            } catch (Exception e) {
            }
            int startHour = CalendarRenderer.getStartHour();
            String table = activity.getString(R.string.db_tbl_appointment);
            String[] projection = {"_id", activity.getString(R.string.tc_rsv_year),
                    activity.getString(R.string.tc_rsv_month), activity.getString(R.string.tc_rsv_day),
                    activity.getString(R.string.tc_rsv_hour), activity.getString(R.string.tc_rsv_minute),
                    activity.getString(R.string.tc_rsv_end_hour), activity.getString(R.string.tc_rsv_end_minute),
                    activity.getString(R.string.tc_rsv_grp_id), activity.getString(R.string.tc_rsv_duration),
                    activity.getString(R.string.tc_rsv_user_id), activity.getString(R.string.tc_rsv_state),
                    activity.getString(R.string.tc_rsv_title), activity.getString(R.string.tc_reminder_mode),
                    activity.getString(R.string.tc_sms_reminder_mode)};
            String selection = activity.getString(R.string.tc_rsv_state) + " = ?  AND " + activity.getString(R.string.tc_rsv_year) + " = ?  AND " + activity.getString(R.string.tc_rsv_month) + " = ?  AND " + activity.getString(R.string.tc_rsv_day) + " = ?";
            // Appointments come sorted by start. For equal starts the later end, encoded as
            // hour*100+minute (10:30 is 1030), comes first, so the longer appointment takes the
            // lower sub-column.
            String orderBy = activity.getString(R.string.tc_rsv_hour) + " ASC, " + activity.getString(R.string.tc_rsv_minute) + " ASC, (" + activity.getString(R.string.tc_rsv_end_hour) + "*100+" + activity.getString(R.string.tc_rsv_end_minute) + ") DESC";
            String[] selectionArgs = new String[4];
            // Only appointments in the OK state are drawn. The month is the zero-based Calendar
            // month passed in by renderWeekView, so stored months must use the same numbering.
            selectionArgs[0] = "" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
            selectionArgs[1] = "" + year;
            selectionArgs[2] = "" + month;
            selectionArgs[3] = "" + day;
            // The cursor is closed inside the loop after its last row, or below when the query
            // returns no rows.
            Cursor query = reservationDbHelper.getReadableDatabase().query(table, projection, selection,
                    selectionArgs, null, null, orderBy, null);
            int appointmentCount;
            if (query != null && query.moveToFirst()) {
                appointmentCount = 0;
                while (true) {
                    appointmentCount++;
                    long appointmentId = query.getLong(query.getColumnIndex("_id"));
                    int hour = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                    int minute = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                    // Duration is derived from the start and end columns through
                    // TimeFormat.minutesBetween.
                    int duration = TimeFormat.minutesBetween(hour, minute, query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour))), query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute))));
                    long userId = query.getLong(query.getColumnIndex(activity.getString(R.string.tc_rsv_user_id)));
                    long groupId = query.getLong(query.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));
                    int reminderMode = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_reminder_mode)));
                    int smsReminderMode = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_sms_reminder_mode)));
                    ContentValues user = UserStore.loadUserValues(userId, activity, reservationDbHelper);
                    final AppointmentButton appointmentButton = new AppointmentButton(activity, appointmentId, hour,
                            minute, duration, groupId, appointmentScale);
                    appointmentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    ThemeUtils.applyTextStyle(activity, appointmentButton, R.style.dataForm_labelStyle);
                    appointmentButton.setTextColor(-1);
                    appointmentButton.setContentDescription(activity.getString(R.string.appointment_ok));
                    appointmentButton.setGravity(Gravity.CENTER);
                    // A tap opens the appointment details and a long press opens the item menu;
                    // both cast the activity to CsAppMl21Activity, so this builder works only
                    // inside that activity.
                    appointmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((CsAppMl21Activity) activity).showAppointmentDetails(view, false);
                        }
                    });
                    appointmentButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ((CsAppMl21Activity) activity).showHourItemMenu(view, activity);
                            return true;
                        }
                    });
                    // groupBackgrounds must hold an entry for every group id in use; a missing key
                    // unboxes null and throws NullPointerException.
                    int background = groupBackgrounds.get(groupId);
                    String label = groupNames.get(groupId);
                    // The label defaults to the group name; the configured label mode can replace
                    // it with the title or the customer's name.
                    int labelMode = Integer.parseInt(databaseSetup.getValue(activity.getString(R.string.app_cfg_param_use_as_label)));
                    if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                        label = query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_title)));
                        // An empty title falls back to surname, a space, then first name; with no
                        // surname, only the first name is used.
                        if (label.length() == 0) {
                            if (user.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                                label = user.getAsString(activity.getString(R.string.tc_user_surname)) + " ";
                            }
                            label = label + user.getAsString(activity.getString(R.string.tc_user_name));
                        }
                    } else if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                        if (user.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                            label = user.getAsString(activity.getString(R.string.tc_user_surname)) + " ";
                        } else {
                            label = "";
                        }
                        label = label + user.getAsString(activity.getString(R.string.tc_user_name));
                    }
                    // A group without a name leaves label null, which is turned into empty text.
                    if (label == null) {
                        label = "";
                    }
                    appointmentButton.setBackgroundResource(background);
                    appointmentButton.setContentDescription("dayApptBtn" + appointmentButtonCounter++);
                    float slotSizeF = slotSize;
                    // slotRatio is the appointment length in slots: 45 minutes in 30-minute slots
                    // is 1.5. The height scales the row height by it and subtracts the bottom
                    // margin to leave a gap, so a 60 px row at scale 1 with a 2 px margin gives 88
                    // px.
                    float slotRatio = duration * 1.0f / slotSizeF;
                    int buttonHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) * slotRatio / scale) - activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int startMinutes = (hour * 60) + minute;
                    appointmentButton.setEllipsize(TextUtils.TruncateAt.END);
                    // Appointments up to one slot long show one line, and longer ones get one line
                    // per whole slot, so 1.5 slots still gives 1 line and 3 slots give 3 lines.
                    if (slotRatio <= 1.0f) {
                        appointmentButton.setSingleLine();
                    } else {
                        appointmentButton.setMaxLines((int) slotRatio);
                    }
                    int dayStartMinutes = startHour * 60;
                    for (int time = dayStartMinutes; time < startMinutes; time += slotSize) {
                    }
                    int endMinutes = startMinutes + duration;
                    // first sub-column whose last appointment already ended
                    int column;
                    // The scan stops at the first sub-column whose end is not after this start, or
                    // at columns.size() when all are busy, which creates a new column. For
                    // example, 9:00-10:00 goes to column 0, 9:30-10:00 to column 1, and
                    // 10:00-11:00 back to column 0 because 600 is not after 600.
                    for (column = 0; column < columns.size() && columnEnds.get(column) > startMinutes; column++) {
                    }
                    columns.size();
                    if (columns.containsKey(column)) {
                        columns.get(column);
                    } else {
                        // A new sub-column is as tall as the whole grid and gets its grid lines
                        // and shaded blocks before any button, so those draw beneath the
                        // appointments added to it.
                        RelativeLayout relativeLayout = new RelativeLayout(activity);
                        relativeLayout.setContentDescription("daySubCol" + column);
                        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowCount * rowHeight));
                        addGridLines(activity, handler, sharedPreferences, relativeLayout, columnWidth, startHour, slotSize, CalendarRenderer.getRowCount(), columnMargin);
                        addOutOfServiceArea(activity, handler, relativeLayout, dayEnabled, fromHour, fromMinute, toHour, toMinute, startHour, slotSize, rowHeight, rowCount, columnWidth, columnMargin, 0, columns);
                        columns.put(new Integer(column), relativeLayout);
                        // The starting end time of 0 lets the current appointment fit; it is
                        // replaced by the real end once the button is added.
                        columnEnds.put(column, 0);
                    }
                    ViewGroup viewGroup = columns.get(column);
                    // The top edge follows the start time in rows, fractions included, plus the
                    // bottom margin. With a grid start of 8, 30-minute slots and a 60 px row, 9:15
                    // is 2.5 rows down, so 150 px plus the margin.
                    buttonParams.topMargin = (int) (rowHeight * ((startMinutes * 1.0f - dayStartMinutes) / slotSizeF)) + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                    buttonParams.leftMargin = columnMargin;
                    buttonParams.width = columnWidth;
                    buttonParams.height = buttonHeight;
                    // The theme text size is divided by the scale. For less than one slot it is
                    // then replaced by a size tied to the button height: half a slot on a 28 px
                    // button gives 0.8 * 28 = 22.4 px.
                    appointmentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (appointmentButton.getTextSize() / scale));
                    if (slotRatio < 1.0f) {
                        appointmentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (1.0f - 0.4f * slotRatio) * buttonHeight);
                    }
                    int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                    int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                    // Short buttons get a negative top padding of (1 - ratio) * 0.2 of their
                    // height, truncated: half a slot on a 28 px button gives 2.8, so -2 px, which
                    // pulls the text up.
                    int paddingTop = slotRatio < 1.0f ? ((int) ((1.0f - slotRatio) * 0.2f * buttonHeight)) * -1 : 0;
                    // When either reminder is on, the left padding grows to leave room for the
                    // icon drawn over the button's left edge.
                    if (reminderMode > -1 || smsReminderMode > -1) {
                        paddingLeft = (int) (activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size) / scale + activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft));
                    }
                    appointmentButton.setPadding(paddingLeft, paddingTop, paddingRight, 0);
                    appointmentButton.setText(label);
                    viewGroup.addView(appointmentButton, buttonParams);
                    // The column's end time is updated only after the button is placed; the next
                    // appointment's scan reads it.
                    columnEnds.put(column, endMinutes);
                    // The bell icon is added after the button, so it draws on top of it. Its top
                    // follows the button's and is raised by 1.1 * scale margins when the scale
                    // exceeds 1. Its left margin and width are divided by the scale like the other
                    // sizes.
                    if (reminderMode > -1) {
                        RelativeLayout.LayoutParams bellParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        bellParams.topMargin = buttonParams.topMargin;
                        if (scale > 1.0f) {
                            bellParams.topMargin = bellParams.topMargin - (int) (1.1f * scale * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
                        }
                        bellParams.leftMargin = buttonParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        if (scale > 1.0f) {
                            bellParams.leftMargin = bellParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        }
                        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size);
                        bellParams.leftMargin = (int) (bellParams.leftMargin / scale);
                        bellParams.width = (int) (iconSize / scale);
                        ImageView imageView = new ImageView(activity);
                        imageView.setImageResource(R.drawable.bell);
                        viewGroup.addView(imageView, bellParams);
                    }
                    // The SMS icon follows the same scheme, with an extra scaled top offset and a
                    // left margin based on 1.4 times the button's left margin.
                    if (smsReminderMode > -1) {
                        RelativeLayout.LayoutParams smsIconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        smsIconParams.topMargin = buttonParams.topMargin + (int) (activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset) / scale);
                        if (scale > 1.0f) {
                            smsIconParams.topMargin = smsIconParams.topMargin - (int) (1.1f * scale * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
                        }
                        smsIconParams.leftMargin = (int) (buttonParams.leftMargin * 1.4 + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
                        if (scale > 1.0f) {
                            smsIconParams.leftMargin = smsIconParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        }
                        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_size);
                        smsIconParams.leftMargin = (int) (smsIconParams.leftMargin / scale);
                        smsIconParams.width = (int) (iconSize / scale);
                        ImageView smsIcon = new ImageView(activity);
                        smsIcon.setImageResource(R.drawable.auto_sms_gray);
                        viewGroup.addView(smsIcon, smsIconParams);
                    }
                    // After the last row the cursor is closed and each sub-column is posted for
                    // addition in index order; the index is copied into a final local because the
                    // runnable captures it. Only the last column has its padding cleared.
                    if (!query.moveToNext()) {
                        query.close();
                        for (int index = 0; index < columns.size(); index++) {
                            final int columnIndex = index;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (columnIndex == columns.size() - 1) {
                                        columns.get(columnIndex).setPadding(0, 0, 0, 0);
                                    }
                                    dayLinearLayout.addView(columns.get(columnIndex), columnParams);
                                }
                            });
                        }
                        break;
                    }
                }
            } else {
                if (query != null) {
                    query.close();
                }
                appointmentCount = 0;
            }
            int columnCount;
            // With no appointments or a null cursor, a single empty column is still added with
            // full-width grid lines and shaded blocks, so the day keeps its grid; columnCount
            // stays 0 for this case.
            if (columns.size() == 0) {
                RelativeLayout emptyColumn = new RelativeLayout(activity);
                emptyColumn.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowCount * rowHeight));
                columns.put(0, emptyColumn);
                addGridLines(activity, handler, sharedPreferences, emptyColumn, -1, startHour, slotSize, CalendarRenderer.getRowCount(), columnMargin);
                addOutOfServiceArea(activity, handler, emptyColumn, dayEnabled, fromHour, fromMinute, toHour, toMinute, startHour, slotSize, rowHeight, rowCount, columnWidth, columnMargin, 0, columns);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dayLinearLayout.addView(columns.get(0));
                    }
                });
                columnCount = 0;
            } else {
                columnCount = columns.size();
            }
            // A transparent, textless Button of height 1 is placed in sub-column 0 with a
            // topMargin equal to the full grid height, at the bottom edge of the grid.
            final Button button = new Button(activity);
            button.setId(9999);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setText("");
            int totalHeight = rowHeight * rowCount;
            final RelativeLayout.LayoutParams fillerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, totalHeight);
            fillerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fillerParams.topMargin = totalHeight;
            fillerParams.height = 1;
            // Widening runs on this thread after the column additions were posted; it changes the
            // width fields of the shaded blocks' existing params in columns that hold
            // appointments.
            widenChildColumns(activity, handler, 0L, true, columnWidth, columnMargin, 1, columns);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    columns.get(0).addView(button, fillerParams);
                }
            });
            // The spare area above the hour buttons uses the header button height formula from
            // renderWeekView: date_btn_minHeight divided by 0.75 * scale when the scale exceeds 1,
            // so 48 px at scale 2 becomes 32 px.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int padding = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) * 0.6f / scale);
                    activity.findViewById(R.id.hour_btns_topSpare).setPadding(padding, padding, padding, padding);
                    if (scale > 1.0f) {
                        activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams().height = (int) (activity.getResources().getDimensionPixelSize(
                                R.dimen.date_btn_minHeight) / (scale * 0.75f));
                    } else {
                        activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams().height = activity.getResources().getDimensionPixelSize(
                                R.dimen.date_btn_minHeight);
                    }
                }
            });
            // With no appointments the body width is left alone here; renderWeekView sets it when
            // this returns 0.
            if (appointmentCount == 0) {
                return 0;
            }
            // Otherwise the width is set directly as n columns plus n+1 margins, so 2 columns of
            // 100 px with 4 px margins give 212 px. A runnable posted by renderWeekView later
            // reads this width for the header button.
            dayLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(columnCount * columnWidth + (columnCount + 1) * columnMargin, ViewGroup.LayoutParams.WRAP_CONTENT));
            return columnCount;
        }
        return 0;
    }

    /**
     * Computes one ReservationSlot per appointment of the day whose group matches an available
     * servant, without building views. Each slot carries the day's timestamp, a label of at most
     * 13 characters, a sub-column, a start row, the servant const id and a row span. Returns null
     * when the query finds no rows, and otherwise a list that may be empty.
     */
    public static ArrayList<ReservationSlot> buildServantSlots(Activity activity,
            ReservationDbHelper reservationDbHelper, DatabaseSetup databaseSetup, int rowCount, int year, int month,
            int day, int layoutType) {
        ArrayList<ReservationSlot> slots = new ArrayList<>();
        ArrayList<RowEntry> servantList = ServantDao.getServantList(activity, reservationDbHelper);
        HashMap<Integer, RelativeLayout> columnLayouts = new HashMap<>();
        // One ColumnInfo per grid row records how many sub-columns the row uses and which indexes
        // are taken; every row an appointment covers must be below rowCount, the array length.
        ColumnInfo[] columnInfoArr = new ColumnInfo[rowCount];
        for (int index = 0; index < rowCount; index++) {
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfoArr[index] = columnInfo;
            columnInfo.appointmentCount = 0;
            columnInfo.columnCount = 0;
            columnInfo.reserved = 0;
            columnInfo.occupiedColumns = new ArrayList<>();
        }
        int slotSize = 30;
        try {
            slotSize = Integer.parseInt(
                    databaseSetup.getValue(activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
        }
        int startHour = CalendarRenderer.getStartHour();
        String table = activity.getString(R.string.db_tbl_appointment);
        String[] projection = {"_id", activity.getString(R.string.tc_rsv_year), activity.getString(R.string.tc_rsv_month), activity.getString(R.string.tc_rsv_day), activity.getString(R.string.tc_rsv_hour), activity.getString(R.string.tc_rsv_minute), activity.getString(R.string.tc_rsv_end_hour), activity.getString(R.string.tc_rsv_end_minute), activity.getString(R.string.tc_rsv_grp_id), activity.getString(R.string.tc_rsv_duration), activity.getString(R.string.tc_rsv_user_id), activity.getString(R.string.tc_rsv_state), activity.getString(R.string.tc_rsv_title), activity.getString(R.string.tc_rsv_note)};
        // Unlike the drawing query, this one takes every state except the in-cache state.
        String selection = activity.getString(R.string.tc_rsv_state) + " <> ? AND " + activity.getString(R.string.tc_rsv_year) + " = ? AND " + activity.getString(R.string.tc_rsv_month) + " = ? AND " + activity.getString(R.string.tc_rsv_day) + " = ?";
        String orderBy = activity.getString(R.string.tc_rsv_hour) + " ASC, " + activity.getString(R.string.tc_rsv_minute) + " ASC, (" + activity.getString(R.string.tc_rsv_end_hour) + "*100+" + activity.getString(R.string.tc_rsv_end_minute) + ") DESC";
        String[] selectionArgs = {"" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "" + year, "" + month, "" + day};
        Cursor query = reservationDbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, orderBy, null);
        int appointmentCount;
        if (query != null && query.moveToFirst()) {
            appointmentCount = 0;
            while (true) {
                appointmentCount++;
                int rsvYear = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_year)));
                int rsvMonth = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_month)));
                int rsvDay = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_day)));
                int hour = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                int minute = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                int duration = TimeFormat.minutesBetween(hour, minute, query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour))), query.getInt(query.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute))));
                // The group id comes from the customer record, and the servant const id comes from
                // that group's servant values.
                ContentValues user = CustomerRepository.getCustomerById(activity,
                        query.getLong(query.getColumnIndex(activity.getString(R.string.tc_rsv_user_id))));
                long groupId = user.getAsInteger(activity.getString(R.string.tc_user_group_id));
                int constId = ServantRepository.getServantValues(activity, groupId).getAsInteger(activity.getString(R.string.tc_servant_const_id));
                int servantState = -1;
                Iterator<RowEntry> it = servantList.iterator();
                String label;
                // Finds the first servant entry whose row id equals the group id. If that entry is
                // available, the label becomes surname and name joined without a space and
                // servantState moves off -1. If it is unavailable, or no entry matches, the label
                // is empty and the appointment is skipped below.
                while (true) {
                    if (it.hasNext()) {
                        RowEntry next = it.next();
                        if (next.getRowId() != groupId) {
                            continue;
                        }
                        if (next.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) != 0) {
                            servantState = 999;
                            label = next.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) + next.getValues().getAsString(activity.getString(R.string.tc_servant_name));
                            break;
                        }
                    }
                    label = "";
                    break;
                }
                // Skipped appointments still raise appointmentCount, so the method can return an
                // empty list rather than null.
                if (servantState != -1) {
                    int labelMode = Integer.parseInt(databaseSetup.getValue(activity.getString(R.string.app_cfg_param_use_as_label)));
                    if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                        label = query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_title)));
                        if (label.length() == 0) {
                            if (user.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                                label = user.getAsString(activity.getString(R.string.tc_user_surname)) + " ";
                            }
                            label = label + user.getAsString(activity.getString(R.string.tc_user_name));
                        }
                    } else if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                        label = (user.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0
                                ? user.getAsString(activity.getString(R.string.tc_user_surname)) + " " : "")
                                + user.getAsString(activity.getString(R.string.tc_user_name));
                    }
                    if (label == null) {
                        label = "";
                    }
                    // Labels longer than 12 characters are cut to 10 plus an ellipsis, so a
                    // 15-character name becomes 13 characters.
                    String shortLabel = label.length() > 12 ? label.substring(0, 10) + "..." : label;
                    // slotSpan rounds the duration up to whole slots, with a minimum of 1: 45
                    // minutes in 30-minute slots gives (45 + 29) / 30 = 2.
                    int slotSpan = duration > slotSize ? (duration + slotSize - 1) / slotSize : 1;
                    int startMinutes = (hour * 60) + minute;
                    int time = startHour * 60;
                    int startRow = 0;
                    // startRow rounds a partial slot up: with a grid start of 8, 30-minute slots
                    // and a 9:15 start, time stops at 9:30 (570) and startRow is 3.
                    while (time < startMinutes) {
                        time += slotSize;
                        startRow++;
                    }
                    // The row loop continues from that rounded time, and each covered row records
                    // the chosen column. For example, 9:15-10:00 covers only row 3, because the
                    // loop runs from 570 to below 600.
                    int endMinutes = startMinutes + duration;
                    boolean columnFound = false;
                    int rowOffset = 0;
                    int column = 0;
                    // the first row picks the lowest free sub-column, the following rows reuse it
                    for (; time < endMinutes; time += slotSize) {
                        int row = startRow + rowOffset;
                        if (rowOffset == 0) {
                            // Scans indexes below the row's columnCount for one not yet occupied;
                            // if all are taken, the next index, columnCount, is used.
                            int candidate = 0;
                            while (true) {
                                ColumnInfo columnInfo = columnInfoArr[row];
                                if (candidate < columnInfo.columnCount) {
                                    if (columnInfo.occupiedColumns.contains(candidate)) {
                                        candidate++;
                                        continue;
                                    }
                                    column = candidate;
                                    columnFound = true;
                                }
                                if (!columnFound) {
                                    column = columnInfoArr[row].columnCount;
                                }
                                break;
                            }
                        }
                        // A column found in the first row raises each covered row's count by one;
                        // otherwise each covered row's count is set to column + 1.
                        if (!columnFound) {
                            columnInfoArr[row].columnCount = column + 1;
                        } else {
                            columnInfoArr[row].columnCount++;
                        }
                        columnInfoArr[row].occupiedColumns.add(column);
                        columnInfoArr[row].appointmentCount++;
                        rowOffset++;
                    }
                    if (!columnLayouts.containsKey(column)) {
                        RelativeLayout relativeLayout = new RelativeLayout(activity);
                        relativeLayout.setContentDescription("daySubCol" + column);
                        columnLayouts.put(column, relativeLayout);
                    }
                    // The slot timestamp is the reservation day at 00:00:01, built from the stored
                    // year, zero-based month and day.
                    Calendar instance = Calendar.getInstance();
                    instance.set(Calendar.YEAR, rsvYear);
                    instance.set(Calendar.MONTH, rsvMonth);
                    instance.set(Calendar.DAY_OF_MONTH, rsvDay);
                    instance.set(Calendar.HOUR_OF_DAY, 0);
                    instance.set(Calendar.MINUTE, 0);
                    instance.set(Calendar.SECOND, 1);
                    slots.add(new ReservationSlot(instance.getTimeInMillis(), shortLabel, column, startRow,
                            constId, slotSpan));
                }
                if (!query.moveToNext()) {
                    query.close();
                    break;
                }
            }
        } else {
            if (query != null) {
                query.close();
            }
            appointmentCount = 0;
        }
        if (columnLayouts.size() == 0) {
            columnLayouts.put(0, new RelativeLayout(activity));
        }
        // null signals that the query returned no rows at all.
        if (appointmentCount == 0) {
            return null;
        }
        return slots;
    }

    /**
     * Rebuilds the header and body rows for viewDays days starting at the given date, and does
     * nothing when the configured count is outside 1 to 31. Each day gets a header DayButton and a
     * DayLinearLayout filled by populateDayAppointments, with separator lines between days and
     * listeners for selection, menus and hour highlighting.
     */
    public static void renderWeekView(final Activity activity, final ReservationDbHelper reservationDbHelper,
            final DatabaseSetup databaseSetup, final Handler handler, int year, int month, int day, int rowCount) {
        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(
                activity.getString(R.string.shPref_scaleDivider), 1.0f);
        final int viewDays = Integer.parseInt(databaseSetup.getValue(activity.getString(
                R.string.app_cfg_param_view_days)));
        if (viewDays >= 1 && viewDays <= 31) {
            // Group backgrounds and names are loaded once and shared by every day of this render.
            HashMap<Long, Integer> groupBackgrounds = ServantDao.getServantIconMap(activity, reservationDbHelper);
            HashMap<Long, String> groupNames = ServantDao.getServantNameMap(activity, reservationDbHelper);
            Calendar instance = Calendar.getInstance();
            // Today's date is captured before the calendar moves to the start date; it drives the
            // today styling below.
            int todayYear = instance.get(Calendar.YEAR);
            int todayMonth = instance.get(Calendar.MONTH);
            int todayDay = instance.get(Calendar.DAY_OF_MONTH);
            instance.set(Calendar.YEAR, year);
            instance.set(Calendar.MONTH, month);
            instance.set(Calendar.DAY_OF_MONTH, day);
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 1);
            instance.getTimeInMillis();
            instance.add(Calendar.DAY_OF_MONTH, viewDays);
            instance.getTimeInMillis();
            instance.add(Calendar.DAY_OF_MONTH, viewDays * -1);
            ArrayList<ContentValues> allDayPeriodValues = DayPeriodDao.getAllDayPeriodValues(
                    activity, reservationDbHelper);
            final LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.days_header);
            final LinearLayout daysContainer = (LinearLayout) activity.findViewById(R.id.days_container);
            // Both rows are cleared first in the handler queue, before any separator or day posted
            // below.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    daysContainer.removeAllViews();
                    linearLayout.removeAllViews();
                }
            });
            activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth);
            activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
            addSeparatorLines(activity, handler, daysContainer, linearLayout);
            appointmentButtonCounter = 0;
            for (int dayIndex = 0; dayIndex < viewDays; dayIndex++) {
                boolean dayEnabled = false;
                // Only the enabled flag is read here; populateDayAppointments does its own period
                // lookup for the times.
                if (allDayPeriodValues != null && allDayPeriodValues.size() > 0) {
                    for (ContentValues values : allDayPeriodValues) {
                        if (instance.get(Calendar.DAY_OF_WEEK) != values.getAsInteger(activity.getString(R.string.tc_dp_calendar_day))) {
                            continue;
                        }
                        dayEnabled = 1 == values.getAsInteger(activity.getString(R.string.tc_dp_day_enabled));
                        break;
                    }
                }
                // The header label takes the first two letters of the localized short weekday
                // name, the first in upper case and the second in lower case, so Mon gives Mo; the
                // extra format argument is ignored.
                String upperCase = String.format(Locale.getDefault(), "%ta", instance, instance).substring(0,
                        1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", instance, instance).length() > 1) {
                    upperCase = upperCase + String.format(Locale.getDefault(), "%ta", instance, instance).substring(1,
                            2).toLowerCase();
                }
                // isToday sets the today text color and is passed to DayButton. isSelected
                // compares against the requested start date, which within at most 31 consecutive
                // days matches only the first day.
                boolean isToday = instance.get(Calendar.YEAR) == todayYear && instance.get(Calendar.MONTH) == todayMonth && instance.get(Calendar.DAY_OF_MONTH) == todayDay;
                boolean isSelected = instance.get(Calendar.YEAR) == year && instance.get(Calendar.MONTH) == month && instance.get(Calendar.DAY_OF_MONTH) == day;
                final DayButton dayButton = new DayButton(activity, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH),
                        instance.get(Calendar.DAY_OF_WEEK), dayEnabled, isToday);
                ThemeUtils.applyTextStyle(activity, dayButton, R.style.dataForm_labelStyle);
                dayButton.setGravity(Gravity.CENTER);
                dayButton.setPadding(0, 0, 0, 0);
                // The text is the two letters, three spaces, the day of month without padding and
                // the short month name, for example Mo   5 Jan.
                dayButton.setText(
                        upperCase + "   " + String.format(Locale.getDefault(), "%te %tb", instance, instance));
                dayButton.setContentDescription("weekDayBtn" + dayIndex);
                dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                // SUNDAY gets its own button style.
                dayButton.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, instance.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                        ? R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));
                if (isToday) {
                    dayButton.setTextColor(
                            ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                }
                // Header height is date_btn_minHeight, divided by 0.75 * scale when the scale
                // exceeds 1; the spare area above the hour buttons uses the same formula.
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
                if (scale > 1.0f) {
                    layoutParams.height = (int) (((float) layoutParams.height) / (0.75f * scale));
                }
                // The selected day's header button has no left margin, while the others get one
                // border width on each side; the width runnables below subtract these margins.
                if (isSelected) {
                    layoutParams.setMargins(0, 0, (int) (((float) activity.getResources().getDimensionPixelSize(
                            R.dimen.thinFrame_border_width_1)) / 1.0f), 0);
                } else {
                    layoutParams.setMargins((int) (((float) activity.getResources().getDimensionPixelSize(
                            R.dimen.thinFrame_border_width_1)) / 1.0f), 0, (int) (((float) activity.getResources().getDimensionPixelSize(
                            R.dimen.thinFrame_border_width_1)) / 1.0f), 0);
                }
                // The day body carries its date and enabled flag, which getSelectedDate, the tap
                // handler and the touch handler read.
                final DayLinearLayout dayLinearLayout = new DayLinearLayout(activity, instance.get(Calendar.YEAR),
                        instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH), dayEnabled);
                dayLinearLayout.setContentDescription("dayCont" + dayIndex);
                dayLinearLayout.setPadding(
                        activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0);
                // Returns the number of sub-columns, or 0 for a day without appointments; in the
                // non-zero case the body's width is set inside the call.
                int columnCount = populateDayAppointments(
                        activity, reservationDbHelper, databaseSetup, handler, groupBackgrounds,
                        groupNames, allDayPeriodValues, dayLinearLayout, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
                        instance.get(Calendar.DAY_OF_MONTH), instance.get(Calendar.DAY_OF_WEEK),
                        R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY, rowCount);
                float textSize;
                // At scale 1 the text grows by dividing by 0.85; otherwise it is divided by 0.75 *
                // scale, so 30 px at scale 2 becomes 20 px.
                if (scale == 1.0f) {
                    textSize = (int) (dayButton.getTextSize() / (scale * 0.85));
                } else {
                    textSize = (int) (dayButton.getTextSize() / (scale * 0.75));
                }
                dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Header button and day body are added in one runnable, so both rows keep matching
                // child order.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.addView(dayButton, layoutParams);
                        daysContainer.addView(dayLinearLayout);
                    }
                });
                Runnable runnable;
                // An empty day gets a fixed width: the shaded-block width plus two border widths,
                // divided by the scale. An 80 px block with 1 px borders at scale 2 gives 41 px.
                // Its header button matches that width minus its margins.
                if (columnCount == 0) {
                    int emptyWidth = activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
                    final LinearLayout.LayoutParams emptyDayParams = new LinearLayout.LayoutParams(emptyWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    emptyDayParams.width = (int) ((emptyDayParams.width + activity.getResources().getDimensionPixelSize(
                            R.dimen.thinFrame_border_width_1) * 2) / scale);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            dayLinearLayout.setLayoutParams(emptyDayParams);
                            dayButton.setWidth(emptyDayParams.width - layoutParams.leftMargin - layoutParams.rightMargin);
                        }
                    };
                } else {
                    // The header button takes the body width set by populateDayAppointments, minus
                    // its margins; this runnable is posted after the additions, and the width was
                    // set directly before it runs.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            dayButton.setWidth(dayLinearLayout.getLayoutParams().width - layoutParams.leftMargin - layoutParams.rightMargin);
                        }
                    };
                }
                handler.post(runnable);
                // A tap resets every header button's text color, marks the matching enabled day
                // body selected and the other enabled ones deselected, then stores the date in the
                // activity and renders again from the tapped date. Disabled day bodies are left as
                // they are.
                dayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int index = 0; index < linearLayout.getChildCount(); index++) {
                            if (linearLayout.getChildAt(index) instanceof DayButton) {
                                boolean today = ((DayButton) linearLayout.getChildAt(index)).today;
                                ((Button) linearLayout.getChildAt(index)).setTextColor(
                                        activity.getResources().getColor(R.color.date_td_btn_textColor));
                            }
                        }
                        for (int index = 0; index < daysContainer.getChildCount(); index++) {
                            if ((daysContainer.getChildAt(index) instanceof DayLinearLayout) && ((DayLinearLayout) daysContainer.getChildAt(index)).isDayEnabled()) {
                                if (((DayLinearLayout) daysContainer.getChildAt(index)).year == ((DayButton) view).year && ((DayLinearLayout) daysContainer.getChildAt(index)).month == ((DayButton) view).month && ((DayLinearLayout) daysContainer.getChildAt(index)).day == ((DayButton) view).day) {
                                    ((DayLinearLayout) daysContainer.getChildAt(index)).markSelected();
                                } else {
                                    ((DayLinearLayout) daysContainer.getChildAt(index)).markDeselected();
                                }
                            }
                        }
                        ((DayButton) view).setTextColor(activity.getResources().getColor(R.color.date_btn_selected_textColor));
                        ((CsAppMl21Activity) activity).setSelectedDate(((DayButton) view).year,
                                ((DayButton) view).month, ((DayButton) view).day);
                        ((CsAppMl21Activity) activity).updateDateButton();
                        CalendarRenderer.render((CsAppMl21Activity) activity, reservationDbHelper,
                                databaseSetup, handler, ((DayButton) view).year, ((DayButton) view).month,
                                ((DayButton) view).day, viewDays);
                    }
                });
                dayButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ((CsAppMl21Activity) activity).showDayMenu(
                                ((DayButton) view).year, ((DayButton) view).month, ((DayButton) view).day, view,
                                activity);
                        return true;
                    }
                });
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP: a press stores its y position on the
                // body and highlights the matching hour, and a release clears the hour highlight.
                // Returning false leaves the event unconsumed, so the long-click listener below
                // can still fire.
                dayLinearLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == 0) {
                            ((DayLinearLayout) view).touchY = motionEvent.getY();
                            CalendarDayLayoutBuilder.selectHourButton(activity, (DayLinearLayout) view, motionEvent.getY());
                        } else if (motionEvent.getAction() == 1) {
                            CalendarDayLayoutBuilder.resetHourButtons(activity);
                        }
                        return false;
                    }
                });
                // A long press on the body opens the free-hour menu; returning false reports the
                // long click as not consumed.
                dayLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ((CsAppMl21Activity) activity).showFreeHourMenu(view, activity);
                        return false;
                    }
                });
                // A separator follows every day, and then the calendar moves to the next date.
                addSeparatorLines(activity, handler, daysContainer, linearLayout);
                instance.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Posted last, so the padding reset runs after all days are in place.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    daysContainer.setPadding(0, 0, 0, 0);
                }
            });
        }
    }
}
