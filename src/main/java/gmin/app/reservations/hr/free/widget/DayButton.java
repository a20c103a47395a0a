package gmin.app.reservations.hr.free.widget;

import android.app.Activity;
import android.widget.Button;

/**
 * Header button of one day column of the main calendar; month is zero-based.
 */
public class DayButton extends Button {

    /**
     * The column's date as passed in; the constructor does not check that it is a real date.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Set once by the constructor; nothing here updates it when the date changes.
     */
    public boolean today;

    public DayButton(Activity activity, int year, int month, int day, int dayOfWeek, boolean dayEnabled,
            boolean today) {
        super(activity);
        this.year = year;
        this.month = month;
        this.day = day;
        this.today = today;
        // no theme minimum: the calendar sizes each header to its day column
        setMinimumWidth(0);
    }
}
