/*
 * Loads one servant row through ServantDao and fills the surname and name fields, the default
 * check box and a row of colour-slot buttons, then writes the edited values back on OK. The chosen
 * slot lives in the constId field: the slot buttons change it, showSlots redraws from it, and the
 * OK handler reads it when it builds the update. dbHelper is opened in onCreate and closed in
 * onDestroy, and every ServantDao call here goes through it.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

/**
 * Edits one servant (group), given by the long extra "servant_id": surname, name, colour slot
 * (the constant id that picks its colour) and whether it is the default. The default flag can
 * only be set here, never cleared, so that one servant always stays default. OK saves and
 * returns RESULT_OK; an unknown id closes the screen.
 */
public class UpdateServantActivity extends Activity {
    /**
     * A reference to the activity, for anonymous listeners where "this" is the listener.
     */
    Activity activity = this;
    private ReservationDbHelper dbHelper;
    /**
     * Stays -1 when the "servant_id" extra is absent, and that id is still looked up.
     */
    private long servantId = -1;
    /**
     * The slot chosen on screen: it starts as the stored value, slot taps change it, and OK saves
     * it.
     */
    private int constId;

    /** the fifteen colour slots, in the order they are offered */
    private static final int[] slotIds = {
            R.integer.SERVANT1_CONST_ID, R.integer.SERVANT2_CONST_ID, R.integer.SERVANT3_CONST_ID,
            R.integer.SERVANT4_CONST_ID, R.integer.SERVANT5_CONST_ID, R.integer.SERVANT6_CONST_ID,
            R.integer.SERVANT7_CONST_ID, R.integer.SERVANT8_CONST_ID, R.integer.SERVANT9_CONST_ID,
            R.integer.SERVANT10_CONST_ID, R.integer.SERVANT11_CONST_ID, R.integer.SERVANT12_CONST_ID,
            R.integer.SERVANT13_CONST_ID, R.integer.SERVANT14_CONST_ID, R.integer.SERVANT15_CONST_ID };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_servant_act);

        // The helper is opened before the lookup because every ServantDao call takes it; onDestroy
        // closes it.
        dbHelper = new ReservationDbHelper(getApplicationContext());
        servantId = getIntent().getLongExtra("servant_id", -1);
        ContentValues values = ServantDao.getServantById(servantId, activity, dbHelper);
        // No row means nothing to edit. Returning here also keeps the OK and cancel listeners from
        // being attached.
        if (values == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((EditText) findViewById(R.id.surname_et)).setText(values.getAsString(getString(R.string.tc_servant_surname)));
        ((EditText) findViewById(R.id.name_et)).setText(values.getAsString(getString(R.string.tc_servant_name)));
        CheckBox defaultBox = (CheckBox) findViewById(R.id.default_cb);
        // A stored 1 marks the default servant.
        defaultBox.setChecked(values.getAsInteger(getString(R.string.tc_servant_is_default)) == 1);
        // Disabled only when it loads checked; an unchecked box stays editable so this servant can
        // be made default.
        defaultBox.setEnabled(!defaultBox.isChecked());
        // Read before showSlots, which marks the slot equal to constId.
        constId = values.getAsInteger(getString(R.string.tc_servant_const_id));
        showSlots();

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only surname, name and slot go into the update; the default flag is handled
                // apart, below.
                ContentValues cv = new ContentValues();
                cv.put(getString(R.string.tc_servant_surname),
                        ((EditText) findViewById(R.id.surname_et)).getText().toString().trim());
                cv.put(getString(R.string.tc_servant_name),
                        ((EditText) findViewById(R.id.name_et)).getText().toString().trim());
                cv.put(getString(R.string.tc_servant_const_id), constId);
                // The row is updated first, then made default only if the box is checked. That
                // also happens when it already was default.
                ServantDao.updateServant(servantId, cv, activity, dbHelper);
                if (((CheckBox) findViewById(R.id.default_cb)).isChecked()) {
                    ServantDao.setDefaultServant(activity, dbHelper, servantId);
                }
                setResult(RESULT_OK);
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

    /** One button per colour slot; the chosen one carries a check mark. */
    private void showSlots() {
        LinearLayout slots = (LinearLayout) findViewById(R.id.color_slots_ll);
        // Clearing first lets each redraw replace the row instead of appending a second one.
        slots.removeAllViews();
        // 48 dp in pixels: at density 2.0 that is 96 px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int slotId : slotIds) {
            // The resource holds the const id that is stored in the database, so it can be
            // compared with constId.
            final int slotConstId = getResources().getInteger(slotId);
            Button slot = new Button(activity);
            slot.setBackgroundResource(ServantDao.getServantIcon(activity, slotConstId));
            // Both minimums are cleared so the button's default minimum width can't override the
            // 48 dp set below.
            slot.setMinWidth(0);
            slot.setMinimumWidth(0);
            slot.setTextColor(Color.WHITE);
            // Only the slot matching constId gets the check mark.
            slot.setText(slotConstId == constId ? "\u2713" : "");
            slot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting constId and redrawing the whole row moves the check mark to the
                    // tapped slot.
                    constId = slotConstId;
                    showSlots();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A gap to the right of each slot.
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
            slots.addView(slot, lp);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
