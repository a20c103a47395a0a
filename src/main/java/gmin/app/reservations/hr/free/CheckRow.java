package gmin.app.reservations.hr.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * The check box of a result row, carrying the id of the appointment it selects.
 */
public class CheckRow extends CheckBox {
    private final long entryId;

    public CheckRow(Context context, long entryId) {
        super(context);
        this.entryId = entryId;
    }

    public long getEntryId() {
        return entryId;
    }
}
