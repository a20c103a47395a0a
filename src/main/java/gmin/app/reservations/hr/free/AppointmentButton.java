package gmin.app.reservations.hr.free;

import android.content.Context;
import android.widget.Button;

/**
 * An appointment drawn in a day column or in the cache strip. It keeps the row id, the servant
 * (group) whose colour it shows, the start minute and the length in minutes.
 */
public class AppointmentButton extends Button {

    private final long appointmentId;
    private final long servantId;
    private final int minute;
    /**
     * The only mutable field; setDuration changes it after construction while the ids and the
     * minute stay fixed.
     */
    private int duration;

    public AppointmentButton(Context context, long appointmentId, int hour, int minute, int duration,
            long servantId, float scale) {
        super(context);
        this.appointmentId = appointmentId;
        this.servantId = servantId;
        this.minute = minute;
        this.duration = duration;
    }

    /** A cache-strip item: it has no time on the calendar. */
    public AppointmentButton(Context context, long appointmentId, long servantId) {
        // Minute -1 and duration 0 mark an item with no place on the calendar, so getMinute
        // returns -1 for it.
        this(context, appointmentId, -1, -1, 0, servantId, 1.0f);
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getServantId() {
        return servantId;
    }

    public int getMinute() {
        return minute;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
