/*
 * Builds one button per servant from the rows ServantDao returns, and rebuilds them on every
 * onResume. Changes made in the edit screen therefore appear when it returns, even though its
 * result is never read. The database helper opened in onCreate serves every rebuild and is closed
 * in onDestroy.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

/**
 * Lists the servants (groups) in their colours, in the order the calendar uses. A tap opens the
 * servant in UpdateServantActivity; the list is read again each time the screen shows.
 */
public class ActGroupMenuItems extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_group_menu_items);

        dbHelper = new ReservationDbHelper(getApplicationContext());

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showServants();
    }

    private void showServants() {
        LinearLayout list = (LinearLayout) findViewById(R.id.items_list_ll);
        // Clearing first keeps repeated onResume calls from stacking duplicate buttons.
        list.removeAllViews();

        ArrayList<RowEntry> servants = ServantDao.getAllServantsSorted(activity, dbHelper);
        // A null list leaves the screen with only the OK button.
        if (servants == null) {
            return;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        for (RowEntry servant : servants) {
            // Copied into a final local so each click listener carries its own servant's id.
            final long servantId = servant.getRowId();
            ContentValues values = servant.getValues();
            // Surname first; the trim below drops the outer space when either part is empty, e.g.
            // an empty surname gives "name" rather than " name".
            String label = values.getAsString(getString(R.string.tc_servant_surname)) + " "
                    + values.getAsString(getString(R.string.tc_servant_name));
            // Only the value 1 marks the default servant, which gains the localized default suffix
            // after two spaces.
            if (values.getAsInteger(getString(R.string.tc_servant_is_default)) == 1) {
                label += "  (" + getString(R.string.sc1_default) + ")";
            }

            Button button = new Button(activity);
            // The background drawable is chosen by the servant's constant id, which gives each
            // group its colour; the white text is set to stand out on it.
            button.setBackgroundResource(ServantDao.getServantIcon(activity,
                    values.getAsInteger(getString(R.string.tc_servant_const_id))));
            button.setTextColor(Color.WHITE);
            button.setText(label.trim());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, UpdateServantActivity.class);
                    intent.putExtra("servant_id", servantId);
                    // The result code is not handled here; the onResume rebuild shows any edit.
                    startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
                }
            });
            list.addView(button, lp);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate; the null check covers a destroy before it was
        // assigned.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
