package views;

import android.content.Context;
import android.widget.ImageView;

/**
 * A thumbnail of the photo strip, carrying the row id of its photo.
 */
public class PhotoThumbView extends ImageView {
    /**
     * Public and mutable; the constructor sets it from the caller.
     */
    public long rowId;

    public PhotoThumbView(Context context, long rowId) {
        super(context);
        this.rowId = rowId;
    }
}
