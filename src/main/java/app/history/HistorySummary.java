package app.history;

/**
 * One row of the history list as getSummaries reads it: the entry's id, its time (the
 * reservation start, or the task due time) and whether it comes from a reservation.
 */
public class HistorySummary {
    public final long id;
    public final long time;
    public final boolean isRsv;

    /**
     * The id is unboxed to a long, so a null id throws NullPointerException.
     */
    public HistorySummary(Long id, long time, boolean isRsv) {
        this.id = id;
        this.time = time;
        this.isRsv = isRsv;
    }
}
