/*
 * Lists the device contacts returned by ContactsHelper.getUnlinkedContacts as check boxes and,
 * when OK is pressed, stores each checked contact as a user row through UserStore. onStart runs
 * LoadContactsTask, which fetches the rows on a worker thread and then rebuilds data_rows_ll on
 * the UI thread, with a select-all row first. SaveContactsTask then walks those same views and
 * reads contact ids from the ContactCheckBox instances, so the view tree is the only record of the
 * selection. Permissions are requested in onCreate; once they are granted, the activity finishes
 * and relaunches itself.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backup.ContactsHelper;
import app.backup.PermissionHelper;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.UserStore;

public class PhoneContactsListAct extends Activity {
    Activity activity = this;
    /**
     * Raw contact rows such as "Anna K cxn:42": a display name followed by the marker and a
     * numeric contact id. Written by LoadContactsTask on its worker thread and read in its
     * onPostExecute; it stays null if loading failed.
     */
    private String[]      contactRows;
    ReservationDbHelper   dbHelper              = null;

    /**
     * Handed to PermissionHelper for both the permission request and the result handling.
     */
    Handler handler = new Handler();

    /**
     * A check box that carries the phonebook contact id of its row, so saving needs no separate
     * list of ids.
     */
    class ContactCheckBox extends CheckBox {
        public ContactCheckBox(Context context, int contactId) {
            super(context);
            this.contactId = contactId;
        }

        private int contactId;

        int getContactId() {
            return contactId;
        }
    }

    /**
     * Builds the row holding the select-all box and inserts it at index 0 of data_rows_ll, above
     * the contact rows. It must be called after removeAllViews, or it lands above stale rows.
     */
    private void addSelectAllRow(LinearLayout.LayoutParams checkBoxParams) {
        ViewGroup rv = (LinearLayout) findViewById(R.id.data_rows_ll);

        LinearLayout rl = new LinearLayout(activity);
        rl.setOrientation(LinearLayout.HORIZONTAL);
        rl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        rl.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) +
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0, 0);

        // Id -1 marks the select-all box; saveSelectedContacts skips it.
        ContactCheckBox checkBox = new ContactCheckBox(getApplicationContext(), -1);
        checkBox.setPadding(0, 0, 0, 0);
        checkBox.setButtonDrawable(ThemeUtils.getAttrResourceId(activity,
                R.attr.cb_custom));
        rl.addView(checkBox, checkBoxParams);

        Button ftv = new Button(getApplicationContext());
        ftv.setBackgroundColor(0xCCCCCC);
        rl.addView(ftv, checkBoxParams);

        // Index 0 puts this row first, even though it is added after the list was cleared.
        rv.addView(rl, 0);

        // toggles every contact check box at once
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // setChecked also reaches this select-all box itself. CompoundButton fires the
            // listener only when the state changes, so setting it to its current value does not
            // recurse.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int ni = 0;
                        ni < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount();
                            ni++) {
                    // Only LinearLayout rows are searched, one level deep; check boxes nested any
                    // deeper are not reached.
                    if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(ni)
                            instanceof LinearLayout) {
                        ViewGroup rl = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(ni);

                        for (int nx = 0;
                                nx < rl.getChildCount();
                                nx++) {
                            if (rl.getChildAt(nx) instanceof ContactCheckBox) {
                                try {
                                    ((ContactCheckBox) rl.getChildAt(nx))
                                            .setChecked(isChecked);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each call starts a fresh AsyncTask, because an AsyncTask instance can run only once; onStart
     * calls this on every return to the screen.
     */
    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Runs on SaveContactsTask's worker thread. It inserts one user per checked contact box,
     * skipping the select-all box with id -1, and reuses a single ContentValues for all of them.
     */
    private void saveSelectedContacts() {
        ContentValues values = new ContentValues();

        for (int ni = 0;
                ni < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount();
                    ni++) {
            if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(ni)
                    instanceof LinearLayout) {
                ViewGroup rl = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll))
                        .getChildAt(ni);

                for (int nx = 0;
                        nx < rl.getChildCount();
                        nx++) {
                    if (rl.getChildAt(nx) instanceof ContactCheckBox) {
                        // Both conditions are needed: a checked select-all box has id -1 and must
                        // not become a user.
                        if (((ContactCheckBox) rl.getChildAt(nx)).isChecked()
                                && ((ContactCheckBox) rl.getChildAt(nx)).getContactId() >= 0) {
                            // The keys "fn", "nm", "tn", "em" and "ad" are read and trimmed below,
                            // so each one must be present with a non-null value, or trim throws
                            // and the task's catch ends the save at this contact.
                            ContentValues cvalues = ContactsHelper
                                    .getContactValues(activity,
                                             ((ContactCheckBox) rl.getChildAt(nx))
                                                    .getContactId());

                            // tc_user_phonebook_id
                            values.clear();
                            // values was cleared just above, so no field, for example a group id,
                            // carries over from the previous contact when the default servant
                            // lookup returns nothing.
                            values.put(getResources().getString(R.string.tc_user_phonebook_id),
                                    ((ContactCheckBox) rl.getChildAt(nx))
                                             .getContactId());
                            values.put(getResources().getString(R.string.tc_user_surname),
                                    cvalues.getAsString("fn").trim());
                            values.put(getResources().getString(R.string.tc_user_name),
                                    cvalues.getAsString("nm").trim());
                            values.put(getResources().getString(R.string.tc_user_tel_no),
                                    cvalues.getAsString("tn").trim());
                            values.put(getResources().getString(R.string.tc_user_email),
                                    cvalues.getAsString("em").trim());
                            values.put(getResources().getString(R.string.tc_user_address),
                                    cvalues.getAsString("ad").trim());

                            // The default servant is looked up again for every checked contact;
                            // its tc_id becomes the user's group id only when a non-empty result
                            // comes back.
                            ContentValues servantsValues = ServantDao.getDefaultServant(activity, dbHelper);

                            if (servantsValues != null && servantsValues.size() > 0) {
                                values.put(getResources().getString(R.string.tc_user_group_id),
                                        servantsValues.getAsLong(getString(R.string.tc_id)));
                            }

                            // One insert per checked contact; the remaining contacts are only
                            // attempted if this call returns normally.
                            UserStore.insertUser(values, activity, dbHelper);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_persons_act);

        // set min.visual properties
        findViewById(R.id.filter_row_rl).setVisibility(View.GONE);
        // The guard is there in case add_btn is absent from this layout; filter_row_rl above is
        // hidden with no guard, so it must exist.
        try {
            findViewById(R.id.add_btn).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        // end of min.visual properties
        dbHelper = new ReservationDbHelper(getApplicationContext());

        // The selection is read from the views, so the save uses whatever boxes are checked at the
        // moment of the click.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveContactsTask().execute();
            }
        });

        // Request code 1 is passed here; the result comes back through onRequestPermissionsResult
        // below.
        PermissionHelper.requestPermissions(this, handler, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dbHelper is created in onCreate, and a save still running in the background would be
        // using it at this point.
        if (dbHelper != null)
            dbHelper.close();
        // dismiss progress indicator
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only a result of PERMISSION_GRANTED from PermissionHelper triggers the restart; any
        // other result leaves the screen as it is.
        if (PermissionHelper.onPermissionsResult(this,
                handler, requestCode, permissions, grantResults) == PackageManager.PERMISSION_GRANTED) {
            // After 400 ms the activity finishes with RESULT_OK and starts a fresh instance of its
            // own class, so the contact list is loaded again with the new permission.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // set activity result and finish
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();

                    // re-run activity
                    activity.startActivity(new Intent(activity, activity.getClass())
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    activity.overridePendingTransition(
                            android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // start load progress indicator
        loadContacts();
    }

    /**
     * Shows the progress view, fills contactRows off the UI thread, then builds one row per
     * contact on the UI thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {

        /** The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected Void doInBackground(Void... sa) {
            try {
                // wait() must be called while holding the monitor of the object it is called on,
                // which is this task; without the lock it throws IllegalMonitorStateException.
                synchronized (this) {

                    // some delay
                    for (int ntd = 0;
                            ntd <= 4;
                            ntd++) {
                        // The loop runs for ntd 0 through 4, five waits of 150 ms, about 750 ms
                        // before the contacts are queried.
                        wait(150);
                    }
                    contactRows = ContactsHelper.getUnlinkedContacts(activity, dbHelper);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... sa) {
        }

        /** invoked on the UI thread before the task is executed. This step is normally used to setup the task, for instance by showing a progress bar
        in the user interface. */
        @Override
        protected void onPreExecute() {
            // show progress indicator
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        /** invoked on the UI thread after the background computation finishes. The result of the background computation is passed to this step as a parameter.
         */
        @Override
        protected void onPostExecute(Void rv) {
            int checkBoxDrawable = ThemeUtils.getAttrResourceId(activity,
                    R.attr.cb_custom);
            int textColor = ThemeUtils.getAttrColor(activity,
                    R.attr.textWhiteColor);

            ViewGroup vg = (LinearLayout) findViewById(R.id.data_rows_ll);
            // Clearing first keeps repeated loads from onStart from stacking duplicate rows.
            vg.removeAllViews();

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            rowParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            rowParams.gravity = Gravity.CENTER_VERTICAL;

            final LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            checkBoxParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

            final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            labelParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            labelParams.gravity = Gravity.CENTER_VERTICAL;

            // A failed load leaves contactRows null; the list then stays empty, without even the
            // select-all row.
            if (contactRows == null) {
                // dismiss progress indicator
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return;
            }

            addSelectAllRow(checkBoxParams);

            for (int i = 0;
                    i < contactRows.length;
                    i++) {
                // The check needs "cxn:" after index 0, so a row with no marker, or one that
                // starts with it and has no name, is skipped.
                if (contactRows[i].indexOf("cxn:") > 0) {
                    // For "Anna K cxn:42", indexOf gives 7, the id is parsed from index 11 to the
                    // end as 42, and the name is "Anna K" once trimmed. The tail must be a plain
                    // decimal integer, or parseInt throws.
                    Integer cxnId = Integer.parseInt(contactRows[i].substring(
                            contactRows[i].indexOf("cxn:") + "cxn:".length(), contactRows[i].length()));
                    String dispName = contactRows[i].substring(
                            0, contactRows[i].indexOf("cxn:")).trim();

                    LinearLayout rl = new LinearLayout(activity);
                    rl.setOrientation(LinearLayout.HORIZONTAL);
                    rl.setPadding(activity.getResources()
                            .getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);

                    // The parsed id is stored in the box, where saveSelectedContacts reads it
                    // back.
                    ContactCheckBox checkBox = new ContactCheckBox(getApplicationContext(), cxnId);
                    checkBox.setPadding(0, 0, 0, 0);
                    checkBox.setButtonDrawable(checkBoxDrawable);

                    rl.addView(checkBox, checkBoxParams);

                    TextView ftv = new TextView(getApplicationContext());
                    ftv.setContentDescription("cn_" + i);
                    ftv.setText(dispName);
                    ThemeUtils.applyTextStyle(activity, ftv, R.style.dataForm_labelStyle);
                    ftv.setTextColor(textColor);
                    ftv.setBackgroundColor(0xCCCCCC);
                    ftv.setPadding(activity.getResources()
                            .getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
                    ftv.setGravity(Gravity.CENTER_VERTICAL);

                    rl.addView(ftv, labelParams);

                    vg.addView(rl, rowParams);
                }
            }

            vg.invalidate();
            // dismiss progress indicator
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }
    }

    /**
     * Waits about 1.1 s, saves the checked contacts off the UI thread, then hides the progress
     * view and closes the activity.
     */
    private class SaveContactsTask extends AsyncTask<Void, Integer, Void> {

        /** The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected Void doInBackground(Void... sa) {
            try {
                Thread.sleep(1100);
            } catch (Exception ex) {
            }
            try {
                // The lock is this task instance, and each click creates a new task.
                synchronized (this) {
                    saveSelectedContacts();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... sa) {
        }

        /** invoked on the UI thread before the task is executed. This step is normally used to setup the task, for instance by showing a progress bar
        in the user interface. */
        @Override
        protected void onPreExecute() {
            // show progress indicator
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        /** invoked on the UI thread after the background computation finishes. The result of the background computation is passed to this step as a parameter.
         */
        @Override
        protected void onPostExecute(Void rv) {
            // dismiss progress indicator
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

            // The activity finishes once the save step returns, whether or not an exception was
            // caught and printed there.
            activity.finish();
        }
    }
}
