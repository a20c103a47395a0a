package gmin.app.reservations.hr.free;

import java.util.ArrayList;

/**
 * Occupancy of one grid row while appointments are placed in sub-columns.
 */
public class ColumnInfo {

    public int appointmentCount;
    public int columnCount;
    public int reserved;
    public ArrayList<Integer> occupiedColumns;
}
