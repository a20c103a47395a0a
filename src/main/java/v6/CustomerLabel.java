package v6;

import android.content.Context;
import android.widget.TextView;

/**
 * The label of a row of the customer list, carrying the customer's id.
 */
public class CustomerLabel extends TextView {
    /**
     * Public and mutable; the constructor sets it from the caller.
     */
    public long customerId;

    public CustomerLabel(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
