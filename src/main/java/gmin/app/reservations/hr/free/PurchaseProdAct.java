package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import billing.AppStore;

import app.backup.LicenseUtils;
import app.backup.ThemeUtils;

/**
 * Lists the products LicenseUtils knows with their state (the expiry text while one runs) and a
 * buy button for each. A purchase is asked of the app store; only a purchase the store grants
 * stores its start time under the product key, where LicenseUtils reads it. The extra "bd" is a
 * message shown above the list (the licence notification's text).
 */
public class PurchaseProdAct extends Activity {
    Activity activity = this;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_prod_act);

        String message = getIntent().getStringExtra("bd");
        TextView messageView = (TextView) findViewById(R.id.msg_tv);
        messageView.setText(message != null ? message : "");
        // The message area is hidden when the extra is missing or empty.
        messageView.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        showProducts();
    }

    private void showProducts() {
        LinearLayout list = (LinearLayout) findViewById(R.id.prod_list_ll);
        list.removeAllViews();
        // The file LicenseUtils reads: each product key maps to its purchase time in milliseconds,
        // and 0 stands for never bought.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);

        for (final String key : new LicenseUtils().getProductKeys()) {
            View row = getLayoutInflater().inflate(R.layout.purchase_prod_row, list, false);
            ((TextView) row.findViewById(R.id.prod_name_tv)).setText(productName(key));

            // An empty expiry text is shown as not bought.
            String expiry = LicenseUtils.getExpiryText(activity, key, prefs.getLong(key, 0));
            ((TextView) row.findViewById(R.id.prod_state_tv)).setText(expiry.isEmpty()
                    ? getString(R.string.sc1_not_bought)
                    : getString(R.string.sc1_active_until, expiry));

            row.findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buy(key);
                }
            });
            list.addView(row);
        }
    }

    private void buy(String key) {
        // Nothing is stored unless the store grants the purchase; the status line tells which case
        // happened.
        if (!AppStore.purchase(activity, key)) {
            ((TextView) findViewById(R.id.status_tv)).setText(R.string.sc1_purchase_not_completed);
            return;
        }
        // commit writes synchronously, so the list rebuilt below already reads the new time.
        getSharedPreferences(getPackageName(), 0).edit().putLong(key, System.currentTimeMillis()).commit();
        ((TextView) findViewById(R.id.status_tv)).setText(R.string.sc1_purchase_completed);
        // Rebuilding the list shows the new expiry at once.
        showProducts();
    }

    /** "adb.100" reads as the ad-free product for 100 days, and so on. */
    private String productName(String key) {
        // The part before the first dot picks the name, and the rest is shown as the day count;
        // kinds other than adb and webcal get sc1_prod_ntbcp.
        String kind = key.substring(0, key.indexOf('.'));
        String days = key.substring(key.indexOf('.') + 1);
        int name = R.string.sc1_prod_ntbcp;
        if (kind.equals("adb")) {
            name = R.string.sc1_prod_adb;
        } else if (kind.equals("webcal")) {
            name = R.string.sc1_prod_webcal;
        }
        return getString(R.string.sc1_prod_days, getString(name), days);
    }
}
