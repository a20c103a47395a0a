/*
 * Builds one row per offered service from the passed-in choice and the stored service list, and on
 * OK turns the ticked rows back into a choice string. onCreate parses "svi" into a map by id. For
 * each shown service it then appends the id, the stored price, the check box and the two edit
 * fields to five parallel lists. buildCodes walks those lists by index, so they must stay the same
 * length and order.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ServiceLookup;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;

/**
 * Chooses the services of an appointment. The extra "svi" holds the current choice as
 * "id:qty[:price],..."; each enabled service (and each one already chosen) gets a row with a
 * check box, a quantity and a price. OK returns RESULT_OK with the new choice in "svi"; a price is
 * written only where it differs from the service's stored one.
 */
public class ServiceSelectAct extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;
    /**
     * Index i in each of the five lists belongs to the same row; they are only ever appended
     * together.
     */
    private final ArrayList<Long> rowIds = new ArrayList<Long>();
    private final ArrayList<Double> storedPrices = new ArrayList<Double>();
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    private final ArrayList<EditText> qtyEdits = new ArrayList<EditText>();
    private final ArrayList<EditText> priceEdits = new ArrayList<EditText>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_select_act);

        dbHelper = new ReservationDbHelper(getApplicationContext());

        // the current choice by service id: { qty, price } with the price as text, "" when none
        HashMap<Long, String[]> chosen = new HashMap<Long, String[]>();
        String codes = getIntent().getStringExtra("svi");
        if (codes != null) {
            // "12:2:35.5,7" gives 12 → {"2","35.5"} and 7 → {"1",""}. An item whose first part is
            // not a number, such as the single "" from an empty string, is skipped. A repeated id
            // keeps its last entry.
            for (String item : codes.split(",")) {
                String[] parts = item.split(":");
                try {
                    chosen.put(Long.parseLong(parts[0].trim()),
                            new String[] { parts.length > 1 ? parts[1] : "1", parts.length > 2 ? parts[2] : "" });
                } catch (Exception e) {
                    // not a service id
                }
            }
        }

        // The payment unit is shown after each stored price.
        String unit = DatabaseSetup.getConfigValue(activity, getString(R.string.appCfg_paymentUnits)).trim();
        LinearLayout list = (LinearLayout) findViewById(R.id.srvc_list_ll);
        ArrayList<RowEntry> services = ServiceLookup.getAllServices(activity, dbHelper);
        for (RowEntry service : services) {
            ContentValues values = service.getValues();
            String[] current = chosen.get(service.getRowId());
            Integer enabled = values.getAsInteger(getString(R.string.tc_srvc_enabled));
            // Disabled services are hidden unless already chosen; a missing enabled value counts
            // as enabled.
            if (current == null && enabled != null && enabled == 0) {
                continue;
            }
            double price = values.getAsDouble(getString(R.string.tc_srvc_price));
            int minutes = values.getAsInteger(getString(R.string.tc_srvc_def_dur_mins));

            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.service_select_row, list, false);
            CheckBox check = (CheckBox) row.findViewById(R.id.srvc_cb);
            check.setText(values.getAsString(getString(R.string.tc_srvc_name))
                    + (minutes > 0 ? "  (" + TimeFormat.formatDuration(activity, minutes) + ")" : "")
                    + "\n" + price + " " + unit);
            check.setChecked(current != null);
            EditText qty = (EditText) row.findViewById(R.id.qty_et);
            qty.setText(current != null ? current[0] : "1");
            EditText priceEdit = (EditText) row.findViewById(R.id.price_et);
            // Shows the chosen price if one was given, else the stored one: a stored 40 appears as
            // "40.0".
            priceEdit.setText(current != null && !current[1].isEmpty() ? current[1] : "" + price);
            list.addView(row);

            rowIds.add(service.getRowId());
            storedPrices.add(price);
            checkBoxes.add(check);
            qtyEdits.add(qty);
            priceEdits.add(priceEdit);
        }
        findViewById(R.id.empty_tv).setVisibility(rowIds.isEmpty() ? View.VISIBLE : View.GONE);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Gives "" when nothing is ticked.
                result.putExtra("svi", buildCodes());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Joins the checked rows as "id:qty" or "id:qty:price". A quantity that is not a positive
     * number counts as 1; a price that is not a number is left out.
     */
    private String buildCodes() {
        // With service 12 (stored price 40.0) ticked with qty "0" and price "40,0", and service 7
        // (stored price 15.0) ticked with qty "3" and price "18", the result is "12:1,7:3:18.0".
        String codes = "";
        for (int i = 0; i < rowIds.size(); i++) {
            if (!checkBoxes.get(i).isChecked()) {
                continue;
            }
            int qty = 1;
            try {
                // A number below 1 is raised to 1; text that does not parse keeps 1.
                qty = Math.max(1, Integer.parseInt(qtyEdits.get(i).getText().toString().trim()));
            } catch (Exception e) {
                // keeps 1
            }
            String item = rowIds.get(i) + ":" + qty;
            try {
                // A decimal comma is accepted by turning it into a point before parsing.
                double price = Double.parseDouble(priceEdits.get(i).getText().toString().trim().replace(',', '.'));
                // The parsed value is compared exactly, so "40" and "40.00" both match a stored
                // 40.0 and add no price.
                if (price != storedPrices.get(i)) {
                    item += ":" + price;
                }
            } catch (Exception e) {
                // the stored price applies
            }
            // A comma is added only between items, never before the first.
            codes += (codes.isEmpty() ? "" : ",") + item;
        }
        return codes;
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
