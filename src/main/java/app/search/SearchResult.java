package app.search;

/**
 * One found appointment: its id, its start time, the icon of its servant group and two texts
 * for the result row. The fields are set only in the constructor.
 */
public class SearchResult {
    private long appointmentId;
    private long startMillis;
    private int iconResId;
    private String title, detail;

    public SearchResult(long appointmentId, long startMillis, int iconResId, String title, String detail) {
        this.appointmentId = appointmentId;
        this.startMillis = startMillis;
        this.iconResId = iconResId;
        this.title = title;
        this.detail = detail;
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

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
