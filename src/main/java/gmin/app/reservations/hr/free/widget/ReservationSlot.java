package gmin.app.reservations.hr.free.widget;

/**
 * One appointment placed in the report grid: its sub-column, first row, number of rows, servant
 * colour index and short label.
 */
public class ReservationSlot {

    private final String label;
    private final int column;
    private final int row;
    private final int colorIndex;
    private final int span;

    /**
     * All fields are final, so a slot is fixed once made; span counts grid rows downward from row.
     */
    public ReservationSlot(long dayTimestamp, String label, int column, int row, int colorIndex, int span) {
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = colorIndex;
        this.span = span;
    }

    public String getLabel() {
        return label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getSpan() {
        return span;
    }
}
