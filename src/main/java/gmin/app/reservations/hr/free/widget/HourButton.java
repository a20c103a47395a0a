package gmin.app.reservations.hr.free.widget;

import android.content.Context;
import android.widget.Button;

/**
 * One row of the hour column of the main calendar. hour and minute are the row's start time;
 * selected marks the row picked by a tap in the hour column or a touch in a day column.
 */
public class HourButton extends Button {

    /**
     * The row's start as passed in: hour and minute are not range-checked here.
     */
    public int hour;
    public int minute;
    /**
     * Starts false for every new row.
     */
    public boolean selected = false;
    /** A blocked row opens no menu. */
    public boolean blocked = false;

    public HourButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
