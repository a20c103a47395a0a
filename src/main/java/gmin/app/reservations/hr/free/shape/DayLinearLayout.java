package gmin.app.reservations.hr.free.shape;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Body of one day column of the main calendar; its sub-columns of appointments sit side by side.
 * month is zero-based and touchY keeps the y of the last touch-down.
 */
public class DayLinearLayout extends LinearLayout {

    public int year;
    public int month;
    public int day;
    public float touchY = 0;
    /**
     * Fixed when the column is built.
     */
    private final boolean dayEnabled;

    public DayLinearLayout(Activity activity, int year, int month, int day, boolean dayEnabled) {
        super(activity);
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayEnabled = dayEnabled;
    }

    public boolean isDayEnabled() {
        return dayEnabled;
    }

    /** Makes this the selected day, the one that isSelected() reports. */
    public void markSelected() {
        // Uses the view's selected state, so state-list drawables on this view show it too.
        setSelected(true);
    }

    public void markDeselected() {
        setSelected(false);
    }
}
