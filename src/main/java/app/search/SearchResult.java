package app.search;

/**
 * One found appointment: its id, its start time and the icon of its servant group. The result row
 * reads its texts from the appointment itself, so the title and detail passed in are not kept.
 */
public class SearchResult {
    private long appointmentId;
    private long startMillis;
    private int iconResId;

    /**
     * Title and detail are accepted but not stored, and no getter returns them.
     */
    public SearchResult(long appointmentId, long startMillis, int iconResId, String title, String detail) {
        this.appointmentId = appointmentId;
        this.startMillis = startMillis;
        this.iconResId = iconResId;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public int getIconResId() {
        return iconResId;
    }
}
