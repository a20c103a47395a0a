/*
 * Screen for editing one history entry, chosen by the long extra "id". It shows the entry's
 * completion date in a header and its closing comment in an edit field, and lets the user change
 * the date through DatePickerAct, save, cancel, or delete after a confirmation. onCreate wires the
 * buttons, onStart loads the entry through HistoryRepository each time the screen becomes visible,
 * and onActivityResult moves the picked date into completeTime. saveEntry writes the comment and
 * completeTime back and finishes with RESULT_OK. The database helper opened in onCreate is used by
 * every step and closed in onDestroy.
 */
package gmin.app.reservations.hr.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr.free.DatePickerAct;
import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

import app.backup.AdsHelper;
import app.backup.ConfirmDeleteDialog;
import app.backup.HistoryRepository;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;

import app.history.HistoryFooterPresenter;

public class ActEditHistoryEntry extends Activity {
    private Activity act=this;

    ReservationDbHelper dbHelper=null;
    Handler handler=null;

    private AdsHelper bannerHelper;

    /**
     * -1 means no id was passed; onCreate then finishes the screen.
     */
    long entryId=-1;
    /**
     * Completion time in milliseconds; it stays -1 until loadEntry reads it, which keeps the
     * header click and saveEntry from using a value that was never loaded.
     */
    long completeTime=-1;

    /**
     * Acts only when an EditText holds focus, since other views have no soft keyboard to hide.
     */
    private void hideKeyboard(){
        if (this.getCurrentFocus() != null && this.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) act.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Builds the update from the comment field and, only once a time is known, the completion
     * timestamp, so an entry that never loaded keeps its stored time.
     */
    private void saveEntry(int dialogBtnId){

        ContentValues newValues = new ContentValues();
        String commentValue = ((EditText) this.findViewById(R.id.comment_et)).getText().toString();
        if (commentValue == null) commentValue = "";
        newValues.put(act.getString(R.string.tc_hist_closing_comment), commentValue);

        if(completeTime!=-1){
            newValues.put(act.getString(R.string.tc_hist_complete_ts), completeTime);
        }

        HistoryRepository.updateById(entryId,newValues,act,dbHelper);

        hideKeyboard();

        this.setResult(RESULT_OK);
        this.finish();
    }

    private void loadEntry(){


        ContentValues values = HistoryRepository.loadValues(entryId,act,dbHelper);
        // If no row is stored, the fields stay empty and completeTime stays -1.
        if (values == null) return;

        Calendar completeDate = Calendar.getInstance();
        // A date already chosen in the picker, and a comment typed before it, are kept over the
        // stored values, because onStart reloads the entry again after returning from the picker.
        boolean firstLoad=completeTime==-1;
        if(completeTime==-1) completeTime= values.getAsLong(this.getString(R.string.tc_hist_complete_ts));
        completeDate.setTimeInMillis(completeTime);

        ((TextView) this.findViewById(R.id.hdr_label)).setText(TimeFormat.formatDayMonthYear(act,completeDate));

        if(firstLoad) ((EditText) this.findViewById(R.id.comment_et)).setText(values.getAsString(act.getString(R.string.tc_hist_closing_comment)));

        new HistoryFooterPresenter().showFooter(act,dbHelper,entryId);

        hideKeyboard();
    }

    /**
     * Handles the message posted by the delete confirmation. Only a message whose arg1 equals the
     * ok_btn id deletes the entry and closes the screen with RESULT_OK; any other message is
     * ignored.
     */
    Handler.Callback messageCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.arg1==R.id.ok_btn){
                HistoryRepository.deleteById(entryId, act, dbHelper);
                ActEditHistoryEntry.this.setResult(RESULT_OK);
                ActEditHistoryEntry.this.finish();
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);


        // Accepts the picker result only when it answers the request code sent from the header
        // click and carries all six extras. The chosen day is stored at 12:01, and seconds and
        // milliseconds keep the current time's values because they are not reset.
        if(requestCode==13926 && data!=null && data.hasExtra("y") && data.hasExtra("fy")){
            if(data.hasExtra("m") && data.hasExtra("fm") && data.hasExtra("d") && data.hasExtra("fd")){
                Calendar cal=Calendar.getInstance();
                cal.set(Calendar.YEAR,data.getIntExtra("y",-1));
                cal.set(Calendar.MONTH,data.getIntExtra("m",-1));
                cal.set(Calendar.DATE,data.getIntExtra("d",-1));
                cal.set(Calendar.HOUR_OF_DAY,12);
                cal.set(Calendar.MINUTE,1);
                completeTime=cal.getTimeInMillis();
                ((TextView) this.findViewById(R.id.hdr_label)).setText(TimeFormat.formatDayMonthYear(act,cal));
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(act);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.act_edit_history_entry);


        // Finishing inside onCreate skips onStart, so loadEntry never runs with id -1, and
        // dbHelper stays null, which the null check in onDestroy covers.
        entryId = this.getIntent().getLongExtra("id", -1);
        if (entryId == -1) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }

        this.dbHelper = new ReservationDbHelper(this.getApplicationContext());
        handler=new Handler();

        this.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                act.setResult(Activity.RESULT_CANCELED, returnIntent);
                act.finish();
            }
        });
        this.findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDelete(v,"?","",messageCallback,false);
            }
        });
        this.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry(v.getId());
            }
        });

        findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only after a completion time has been loaded, and it is seeded
                // with that time's year, month and day.
                if(completeTime==-1) return;
                Calendar completeDate=Calendar.getInstance();completeDate.setTimeInMillis(completeTime);
                Intent pickerIntent=new Intent(getApplicationContext(),DatePickerAct.class);
                pickerIntent.putExtra("svi",R.id.hdr_label);
                pickerIntent.putExtra("y",completeDate.get(Calendar.YEAR));
                pickerIntent.putExtra("m",completeDate.get(Calendar.MONTH));
                pickerIntent.putExtra("d",completeDate.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(pickerIntent, 13926);
            }
        });

        // The banner helper is set up last, after the entry id check, so a screen without an id
        // never initialises it.
        bannerHelper=new AdsHelper();
        bannerHelper.init(this);

    }

    @Override
    protected void onDestroy() {
        if(dbHelper!=null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including the return from the picker; because completeTime is
        // already set by then, loadEntry keeps the chosen date and the typed comment.
        loadEntry();
    }
}
