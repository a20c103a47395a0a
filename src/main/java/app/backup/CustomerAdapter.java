/*
 * Backs the customer name suggestions: each filter pass replaces the shown list with every name
 * from namesById that contains the typed text, ignoring case and surrounding spaces.
 */
package app.backup;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Suggests customers for the name typed in the appointment editor: every customer whose name
 * holds the typed text, in any case.
 */
public class CustomerAdapter extends ArrayAdapter<String> {

    private final Map<Long, String> namesById;

    public CustomerAdapter(Context context, int rowLayout, String[] names, Map<Long, String> namesById) {
        // Copied into an ArrayList because the filter clears and refills the list, which the
        // fixed-size list from Arrays.asList would refuse.
        super(context, rowLayout, new ArrayList<String>(Arrays.asList(names)));
        this.namesById = namesById;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence typed) {
                // Null or blank input becomes the empty string, which every name contains, so all
                // customers are suggested.
                String text = typed == null ? "" : typed.toString().trim().toLowerCase();
                List<String> found = new ArrayList<String>();
                for (String name : namesById.values()) {
                    if (name.trim().toLowerCase().contains(text))
                        found.add(name.trim());
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence typed, FilterResults results) {
                // Runs on the UI thread after filtering; the old list is replaced, not merged.
                clear();
                addAll((List<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
