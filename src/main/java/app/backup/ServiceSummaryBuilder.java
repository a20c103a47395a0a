/*
 * Turns an appointment's encoded service ids and prices into display rows for a list.
 * buildSummaryItems parses the ids, looks up each service's stored values and adds one row per
 * found service with its duration and price. When at least one service was found, it adds a final
 * total row. The total row carries the summed price as a number and uses totalItemName as its
 * name, so callers can tell it apart from the service rows.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

import app.services.ServiceItem;

public class ServiceSummaryBuilder
{
    /**
     * Used as the name of the total row.
     */
    final public String totalItemName = "S"+"0"+"0"+"R"+"0"+"0"+"U"+"0"+"0"+"N";

    /**
     * Processes serviceIds and prices to form display strings
     */
    public ArrayList<TaskSummary>
    buildSummaryItems(Context context, ReservationDbHelper dbHelper, String serviceIdsPrice)
    {
        ArrayList<TaskSummary> items = new ArrayList<>();
        // Takes the first token of the payment-units setting, split on commas or spaces, and
        // prefixes a space. For example, "EUR, USD" gives " EUR".
        String unitSuffix =  " " + DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        double priceSum = 0d;
        int correctItemsNum = 0;
        int dursum = 0;

        ArrayList<ServiceItem> serviceItems = AppointmentDao.parseServiceItems(serviceIdsPrice);

        for ( ServiceItem si: serviceItems)
        {
            ContentValues vs = ServiceLookup.getServiceValues(si.getId(), context,dbHelper);

            // An id with no stored service is skipped and does not count toward the total.
            if (vs!=null && vs.size()>0)
            {
                ++correctItemsNum;

                // A price of -1 means none was recorded for the appointment, so the service's
                // stored default price is used.
                double itemPrice = si.getPrice() != -1 ? si.getPrice() : vs.getAsDouble(context.getString(R.string.tc_srvc_price));
                priceSum += itemPrice;

                dursum += vs.getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins));

                String duration = TimeFormat.formatDuration(
                        context,
                        vs.getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins))
                );

                // Service rows carry 0 in the numeric price slot; only the total row carries a
                // real amount.
                items.add(
                        new TaskSummary(
                                vs.getAsString(context.getString(R.string.tc_srvc_name)),
                                duration+" / "+itemPrice+" "+ unitSuffix,
                                0,
                                si.getId(),
                                1
                        ));
            }
        }

        if (correctItemsNum > 0) //add total information about all items
        {
            String duration = TimeFormat.formatDuration(
                    context,
                    dursum
            );
            int roundPrice = 0;

            // A whole-number sum prints with no decimals and any other sum with two, so 50.0
            // becomes "50" and 12.5 becomes "12.50".
            if ((priceSum % 1) != 0)
                roundPrice = 0;
            else
                roundPrice = 1;

            String ln = duration+" / "+String.format(roundPrice == 0 ? "%.2f" : "%.0f", priceSum)+ unitSuffix;

            // The total row gets id -1, unlike the service rows, which carry their service id.
            items.add(new TaskSummary(totalItemName, ln, priceSum,-1,1));
        }

        return items;
    }
}
