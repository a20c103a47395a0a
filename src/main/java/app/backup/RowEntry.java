package app.backup;

import android.content.ContentValues;

/**
 * One table row as read by a DAO: the row's _id and its column values. The fields are set only
 * in the constructor; the values may be null when the lookup found no row.
 */
public class RowEntry {
    private long rowId;
    private ContentValues values;

    /**
     * The id is unboxed to a long, so a null rowId throws NullPointerException.
     */
    public RowEntry(Long rowId, ContentValues values) {
        this.rowId = rowId;
        this.values = values;
    }

    public long getRowId() {
        return rowId;
    }

    public ContentValues getValues() {
        return values;
    }
}
