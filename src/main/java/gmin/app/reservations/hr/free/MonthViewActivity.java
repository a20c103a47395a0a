/*
 * Shows one month as a grid of day buttons, lets the user step between months with two arrow
 * buttons, and returns the tapped date to the caller. onCreate reads an optional start date into
 * the calendar field, and onStart reloads settings and calls rebuildGrid, so the grid is redrawn
 * each time the screen becomes visible. shiftMonth moves calendar by one month and rebuilds.
 * rebuildGrid styles each day through isDayShown, which reads the weekday list in settings, and
 * through countAppointments, which queries the appointment table once per day.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.TaggedButton;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;

/**
 * Month picker: shows one month as a grid of day buttons and returns the chosen date as "y", "m",
 * "d" and "to_time" with RESULT_OK, or RESULT_CANCELED on cancel.
 */
public class MonthViewActivity extends Activity {

    /**
     * Config values loaded from the database; static, so every instance shares them, and reloaded
     * in both onCreate and onStart. isDayShown reads them, so they must be loaded before
     * rebuildGrid runs.
     */
    static ContentValues settings;
    /**
     * Created in onCreate, used by countAppointments for every in-month day, and closed in
     * onDestroy.
     */
    ReservationDbHelper dbHelper;
    Activity activity = this;
    /**
     * The month on display; rebuildGrid uses only its year and month, and shiftMonth moves it by
     * whole months.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Found in onCreate; rebuildGrid clears and refills it, so rebuildGrid must not run before
     * onCreate.
     */
    TableLayout daysTable = null ;

    /**
     * The view id picks the direction: the left arrow goes back a month, any other view goes
     * forward. The step is tried on a copy first, so calendar stays unchanged when the target year
     * falls outside 1970 to 2100. For example, stepping back from January 1970 gives December
     * 1969, which is refused, and the header and grid stay as they are. Both paths return false.
     */
    private boolean shiftMonth(View v){
        int dir = v.getId() == R.id.date_arr_left ? -1 : 1;
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(calendar.getTimeInMillis());
        temp.add(Calendar.MONTH, dir);
        if (temp.get(Calendar.YEAR) >= 1970 &&
            temp.get(Calendar.YEAR) <= 2100)
            calendar.add(Calendar.MONTH, dir);
        else
            return false;
        ((TextView) findViewById(R.id.date_buttonH)).setText(
                TimeFormat.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
        // The header is set just above because rebuildGrid never touches it.
        rebuildGrid();
        return false;
    }

    /**
     * Rebuilds the whole table: one header row of weekday names starting on Sunday, then rows of
     * seven cells running from the Sunday on or before the 1st to the last day of the month. Cells
     * before the 1st get no text and no click listener. Each in-month day gets a background from
     * isDayShown and today's date, a text colour from countAppointments, and a listener that
     * returns its date.
     */
    private void rebuildGrid(){
        int margin = getApplicationContext().getResources().
                getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
        TableLayout.LayoutParams trLp = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        trLp.setMargins(0, 0, 0, 0);
        // Every cell, header labels included, uses these params, so all columns get the same fixed
        // width and height from resources.
        TableRow.LayoutParams cellLp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellLp.setMargins(margin,0,margin,0);
        cellLp.height = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        cellLp.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
        daysTable.setPadding(2, 2, 2, 2);
        // Clears the previous month's rows before any new ones are added.
        daysTable.removeAllViews();
        // Today's date is read before currDay is moved to the displayed month, for the isToday
        // check below.
        Calendar currDay = Calendar.getInstance();
        int todayYear = currDay.get(Calendar.YEAR);
        int todayMonth = currDay.get(Calendar.MONTH);
        int todayDay = currDay.get(Calendar.DAY_OF_MONTH);
        currDay.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        currDay.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        currDay.set(Calendar.DATE, 1);
        currDay.set(Calendar.HOUR_OF_DAY, 1);
        // Weekday of the 1st, used later to find the cell where day 1 starts in the first row.
        int firstWeekday = currDay.get(Calendar.DAY_OF_WEEK);
        TableRow weekRow = new TableRow(getApplicationContext());
        // Only the weekday matters here: the header loop starts from a Sunday and steps one day at
        // a time, so the labels run Sunday to Saturday.
        currDay.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i=0; i<7; i++) {
            TextView dayOfWeek = new TextView(getApplicationContext());
            ThemeUtils.applyTextStyle(activity, dayOfWeek, R.style.dataForm_labelStyle);
            dayOfWeek.setContentDescription("dy" + i);
            dayOfWeek.setPadding(0, 0, 0, 0);
            // Sunday's label is red; the other six use the theme's white text colour.
            dayOfWeek.setTextColor(currDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ?
                                ThemeUtils.getAttrColor(activity, R.attr.textRedColor) :
                                ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            dayOfWeek.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            switch (currDay.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Sun));break;
                case Calendar.MONDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Mon));break;
                case Calendar.TUESDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Tue));break;
                case Calendar.WEDNESDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Wed));break;
                case Calendar.THURSDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Thu));break;
                case Calendar.FRIDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Fri));break;
                case Calendar.SATURDAY:dayOfWeek.setText(getApplicationContext().getString(R.string.text_weekday_Sat));break;
            }
            currDay.add(Calendar.DAY_OF_MONTH, 1);
            weekRow.addView(dayOfWeek, cellLp);
        }
        daysTable.addView(weekRow, trLp);
        // Resets to the 1st of the displayed month, because the header loop moved currDay.
        currDay.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        currDay.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        currDay.set(Calendar.DATE, 1);
        currDay.set(Calendar.HOUR_OF_DAY, 1);
        // Steps back to the nearest Sunday on or before the 1st, so the first row lines up with
        // the header. If the 1st is a Sunday, nothing moves.
        while (currDay.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            currDay.add(Calendar.DAY_OF_MONTH, -1);
        // True while the cells are leading filler before the 1st.
        boolean before = true;
        // 52 is only an upper bound: at most six filler cells plus 31 days are needed, and the
        // break below ends the loop earlier. Example: if the 1st is a Wednesday, the loop starts
        // from the Sunday before it. Cells 0 to 2 are filler, and cell 3 is day 1, because it is
        // the first cell whose weekday equals firstWeekday.
        for (int i = 0; i < 52; i++){
            if (currDay.get(Calendar.DAY_OF_WEEK) == firstWeekday)
                before = false;
            // Every seventh cell starts a new row. The finished row is added first, except at cell
            // 0, where the header row has already been added.
            if (i % 7 == 0) {
                if (i > 0)
                    daysTable.addView(weekRow, trLp);
                weekRow = new TableRow(getApplicationContext());
                weekRow.setPadding(margin, margin, margin, margin);
            }
            // Each button is built with the year, zero-based month and date of the cell it stands
            // for.
            TaggedButton dayBtn = new TaggedButton(getApplicationContext(),
                    currDay.get(Calendar.YEAR), currDay.get(Calendar.MONTH), currDay.get(Calendar.DATE));
            ThemeUtils.applyTextStyle(activity, dayBtn, R.style.dataForm_labelStyle);
            dayBtn.setTextColor(Color.WHITE);
            dayBtn.setPadding(0, 0, 0, 0);
            if (!before){
                boolean isToday =
                        (currDay.get(Calendar.YEAR) == todayYear) &&
                        (currDay.get(Calendar.MONTH) == todayMonth) &&
                        (currDay.get(Calendar.DATE) == todayDay);
                // isDayShown only picks the enabled or disabled look; the click listener below is
                // set on every in-month day either way.
                if (isDayShown(currDay.get(Calendar.DAY_OF_WEEK))) {
                    if (!isToday){
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.datePickerDay_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
                    } else {
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.datePickerToday_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayBtn.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (!isToday){
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.datePickerDisabledDay_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
                    } else {
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.datePickerDisabledToday_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayBtn.setTypeface(null, Typeface.BOLD);
                    }
                }
                // One database query per in-month day. The text colour set here replaces the one
                // chosen above: yellow when the day has at least one appointment in the OK state,
                // light grey otherwise.
                int appointmentCount = countAppointments(currDay.get(Calendar.YEAR), currDay.get(Calendar.MONTH), currDay.get(Calendar.DATE));
                if (appointmentCount > 0)
                    dayBtn.setTextColor(Color.YELLOW);
                else
                    dayBtn.setTextColor(Color.LTGRAY);
                dayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns y, m and d from the button's groupId, itemIndex and position,
                        // always with a to_time of 12:00, then finishes the activity.
                        Intent returnIntent = new Intent();
                        TaggedButton tb = (TaggedButton) v;
                        returnIntent.putExtra("y", tb.groupId);
                        returnIntent.putExtra("m", tb.itemIndex);
                        returnIntent.putExtra("d", tb.position);
                        returnIntent.putExtra("to_time", "12:00");
                        setResult(Activity.RESULT_OK, returnIntent);
                        closeActivity();
                    }
                });
            } else {
                // This int has no alpha byte, so as an Android colour it is fully transparent;
                // filler cells also get no text and no listener.
                dayBtn.setBackgroundColor(0x112233);
            }
            dayBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (!before){
                dayBtn.setText("" + currDay.get(Calendar.DATE));
            }
            weekRow.addView(dayBtn, cellLp);
            // After each in-month day, currDay moves on a day. When the month changes, the last
            // day has been placed and the loop stops, so no cells follow the end of the month.
            // Filler cells skip this check because they can lie in the previous month.
            int monthBefore = currDay.get(Calendar.MONTH);
            currDay.add(Calendar.DAY_OF_MONTH, 1);
            if (!before){
                if (currDay.get(Calendar.MONTH) != monthBefore)
                    break;
            }
        }
        // Adds the last, possibly partial row, which the loop itself never adds.
        daysTable.addView(weekRow, trLp);
        daysTable.refreshDrawableState();
    }

    /**
     * The setting is a list of comma-separated weekday numbers where 1 is Monday and 7 is Sunday.
     * Calendar numbers Sunday 1 to Saturday 7, so Sunday is first mapped to 8, and a day matches
     * an entry equal to its number minus one. For example, Monday (2) matches "1" and Sunday (8)
     * matches "7". An empty setting shows no day. An entry that is not a bare integer, such as one
     * with a space, makes parseInt throw.
     */
    private boolean isDayShown(int dayOfWeek){
        String visibleWeekdays = settings.getAsString(getApplicationContext().getResources().
                getString(R.string.app_cfg_param_show_days));
        boolean shown = false;
        if (visibleWeekdays.length() != 0) {
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 8;
            }
            for (String ds : visibleWeekdays.split(",")) {
                if ((Integer.parseInt(ds) - dayOfWeek + 1) == 0) {
                    shown = true;
                    break;
                }
            }
        }
        return shown;
    }

    private void closeActivity(){
        activity.finish();
    }

    /**
     * Counts appointments in the OK state on one date, binding the four values through ?
     * placeholders. m is compared as given, and rebuildGrid passes the zero-based Calendar month,
     * so it matches only rows that store months the same way. getCount is read only when
     * moveToFirst succeeds, so an empty result gives 0. The cursor is closed either way, while the
     * database stays open for the next call.
     */
    int countAppointments(int y, int m, int d) {
        int count = 0;
        String tblName = getResources().getString(R.string.db_tbl_appointment);
        String[] projection = {
                BaseColumns._ID,
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_state),
        };
        String whereClause =
                getResources().getString(R.string.tc_rsv_state) + " = ?" + " AND " +
                        getResources().getString(R.string.tc_rsv_year) + " = ?" + " AND " +
                        getResources().getString(R.string.tc_rsv_month) + " = ?" + " AND " +
                        getResources().getString(R.string.tc_rsv_day) + " = ?";
        String[] whereArgs = {
                "" + getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + y,
                "" + m,
                "" + d
        };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                tblName,
                projection,
                whereClause,
                whereArgs,
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            count = cursor.getCount();
        if (cursor != null)
            cursor.close();
        return count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied and the title bar removed before setContentView, since Android
        // requires window features to be requested before content is set.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.month_view);
        dbHelper = new ReservationDbHelper(getApplicationContext());
        // onStart loads these settings again before the grid is first drawn.
        settings = DatabaseSetup.loadConfig(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
        Intent intent = getIntent();
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        int startYear = intent.getIntExtra("y",-1);
        int startMonth = intent.getIntExtra("m",-1);
        int startDay = intent.getIntExtra("d",-1);
        // The start date from the extras is used when y is above 0 and m (0 is January) is not
        // negative. Otherwise today's month is shown.
        if (startYear > 0 && startMonth >= 0){
            // Only the date fields change; the hour stays at 1 from the line above.
            calendar.set(startYear, startMonth, startDay);
        }
        // The grid is not built here; onStart builds it after this view has been found.
        daysTable = findViewById(R.id.month_days_table);
        ((TextView) findViewById(R.id.date_buttonH)).setText(
                TimeFormat.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR)
        );
        findViewById(R.id.date_arr_left).setOnClickListener( // previous month
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       shiftMonth(v);
                    }
                });
        findViewById(R.id.date_arr_right).setOnClickListener( // next month
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shiftMonth(v);
                    }
                });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() { // Cancel button
            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED with no extras.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Closes the database helper that countAppointments used.
     */
    @Override protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    /**
     * Runs each time the activity becomes visible, so settings and appointment counts are reloaded
     * and the grid is rebuilt after returning from another screen.
     */
    @Override protected void onStart() {
        super.onStart();
        settings = DatabaseSetup.loadConfig(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
        rebuildGrid();
    }

}
