package app.history;

/**
 * One row of the history screen: the entry's id, the reservation it came from (0 or less for a
 * task), its name and closing comment, and whether the user has ticked it.
 */
public class HistoryItem {
    public long id;
    public long reservationId;
    public String name;
    public String comment;
    public boolean selected = false;

    /**
     * selected always starts false and is only changed by the screen.
     */
    public HistoryItem(long id, long reservationId, String name, String comment) {
        this.id = id;
        this.reservationId = reservationId;
        this.name = name;
        this.comment = comment;
    }
}
