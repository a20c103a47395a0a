/*
 * Runs a form screen that creates a new appointment or edits a stored one, then saves it with its
 * customer, servant group, reminders, services and timer values. onCreate reads the appointment id
 * and optional date and time from the intent and wires each button to a picker activity or dialog.
 * onStart runs on every return to the screen: it reloads config, customers and servants, and fills
 * only the fields still at their -1, -2 or "?" markers, so values already chosen in pickers
 * survive. Picker and customer results come back through onActivityResult, and each change calls
 * checkSlot to enable or block the OK button. OK posts a delayed call to onViewClicked, which
 * checks permissions, resolves the customer from the typed text, inserts or updates the row, sends
 * confirmations and reschedules reminders. Many fields are static, so they are shared by every
 * instance of the activity and keep their values after it is destroyed.
 */
package gmin.app.reservations.hr.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.backup.CustomerAdapter;
import app.backup.AdBannerHelper;
import app.backup.AdsHelper;
import app.backup.AppointmentDao;
import app.backup.CallTimerView;
import app.backup.CustomerRepository;
import app.backup.DatabaseSetup;
import app.backup.ThemeUtils;
import app.backup.LicenseUtils;
import app.backup.PermissionHelper;
import app.backup.PhoneDialer;
import app.backup.AppointmentDb;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import app.backup.ServantRepository;
import app.backup.ServiceSummaryBuilder;
import app.backup.TaggedMap;
import app.backup.TaskSummary;
import app.backup.TimeFormat;
import app.backup.TimerDialog;
import app.backup.TimestampDb;
import app.backup.UserStore;
import app.backup.ReminderHelper;
import app.backup.ListDialog;
import app.backup.ConfirmDeleteDialog;
import app.reminder.ReminderScheduler;
import app.reminder.ReservationSmsSender;
import app.reminder.SmsReminderSender;
import power.BatteryOptimiser;

/**
 * Form state lives in fields rather than in a saved bundle, so onStart must tell fresh values from
 * ones already chosen; it does this with marker values such as -1 for date and time parts, -2 for
 * reminder modes and "?" for service codes.
 */
public class AddAppointmentActivity extends Activity 
{
  /**
   * Alias of the activity, used inside the anonymous listeners and callbacks below, where this
   * would refer to the inner object instead.
   */
  private final Activity                      self                           = this;

  private              ReservationDbHelper      dbHelper               ;
  private              AdsHelper                startupHelper          ;
  private              AdView                   adView;
  private              DatabaseSetup            settingsHelper              ;
  /**
   * Servant names keyed by id, replaced on every onStart; its values are copied into the spinner
   * adapter.
   */
  private static       TaggedMap<Long, String>  servantsById =  new TaggedMap<Long, String>();
  /**
   * Customer display names keyed by row id, each stored as surname, a space, then name.
   * loadCustomers rebuilds it, and the typed text in the customer field is mapped back to an id by
   * exact comparison with these trimmed values.
   */
  private static       TaggedMap<Long, String>  customersById =  new TaggedMap<Long, String>();
  /**
   * Array and adapter behind the customer autocomplete; both are rebuilt by setupCustomerField
   * whenever customers are reloaded.
   */
  private static       String[]                 customerNames;
  private static       ArrayAdapter<String>     customerAdapter;
  AutoCompleteTextView          customerEdit;
  EditText                    titleEdit;
  EditText                    noteEdit;
  /**
   * Group the appointment is saved under; onStart chooses it from the child result, the loaded
   * customer or the default servant.
   */
  static       long                     servantGroupId;
  /**
   * Servant id handed back by the last child activity, or unknownId when the result carried none.
   */
  static       long                     servantDbId;
  /**
   * Customer matched so far; the text watcher sets -1 on no match, while onCreate and the result
   * paths use unknownId.
   */
  static       long                     customerDbId;
	static       String                   appointmentTable;
	/**
	 * Read from an integer resource in onCreate; the checks for "nothing chosen" compare against
	 * it.
	 */
	static       long                     unknownId;
	static       long                     defaultServantId     = -1L;
	/**
	 * Id of the appointment being edited, from the intent; unknownId marks a new appointment.
	 */
	private static long                   appointmentDbId    ;
  static       String                   customerSurname      ;
  static       String                   customerName         ;
  /**
   * Config values, reloaded on each onStart; the save uses them for the slot size when no valid
   * duration is set.
   */
  static       ContentValues            appConfig            ;

  /**
   * Becomes true only when a picker returns a value different from the one it was given. On save
   * it adds y, m and d to the result, writes the OK state and triggers the confirmation calls.
   */
  static       boolean                  dateChanged          = false;

  /**
   * Start date; -1 until set from the intent, the clock or the stored row. month is zero-based,
   * since it is passed straight into Calendar.set and Calendar.MONTH.
   */
  private      int                      year;
  private      int                      month;
  private      int                      day;

  private      int                      hour;
  private      int                      minute;
  /**
   * End time of the range. durationCallback sets endHour to 24 with endMinute 0 when the range
   * would run past midnight.
   */
  private      int                      endHour;
  private      int                      endMinute;
  /**
   * Customer picked in a child activity; onStart writes its name into the field once and then
   * resets it to unknownId.
   */
  private      long                     pendingUserId;


  private      int                      defaultState         = 1;
  /**
   * Request code for the service selection activity; its result carries the new codes under "svi".
   */
  final private int                      APPT_SRVC_ACTIVITY_ID     = 43612; 
  /**
   * Request code used when the exact-alarm settings screen is opened from
   * checkReminderPermissions.
   */
  final private int                      EXACT_ALARM_PERM_ID       = 43613;
  /**
   * onRequestPermissionsResult compares against this code before opening the notification
   * settings.
   */
  final private int                      ASK_NOTIF_PERMISSIONS_ID = 3894;
  
  /**
   * True when the stored row is in the APPOINTMENT_STATE_IN_CACHE state. The header then shows
   * "**" markers, the row cannot be deleted and the first confirmation call on save is skipped.
   */
  private      boolean                  stateInCache;  
  /**
   * Ensures onResume runs the permission checks only the first time the form shows.
   */
  private      boolean                  reminderPermsChecked = false;
	
  /**
   * -1 means not yet known; onStart or loadAppointment fill it, and durationCallback overwrites
   * it.
   */
  private      int                       durationMinutes     = -1;
  /**
   * -2 means not yet loaded and -1 means off. loadAppointment reads the stored value only while it
   * is still -2, and onStart turns any remaining -2 into -1.
   */
  int                                    reminderMode        = -2;
  int                                    smsReminderMode     = -2;
  /**
   * "?" means the codes were never loaded; for a new appointment onStart turns it into "", and on
   * save the column is written only when it is not "?".
   */
  String                                 serviceCodes        = "?";
  private      ArrayAdapter<CharSequence> spinnerAdapter      = null; 
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; the UI
	 * updates posted through it run there.
	 */
	private      final Handler              handler             = new Handler();
  private      LinearLayout               servicesLayout      = null;    
  /**
   * Timer view bound to the row rtcAppointmentId; for a new appointment that is the row with _id
   * 0, otherwise the appointment's own row.
   */
  CallTimerView             rtcTimer;
  long                      rtcAppointmentId = 0;
  
  //original values ------------------------------------------------------------
  private Integer snapYear     = null;
  /**
   * Like snapYear, each snapshot stays null until the first loadAppointment and is never
   * overwritten afterwards. On save, a difference between a snapshot and the current field
   * triggers a reminder reschedule, and a snapshot that is still null counts as no difference.
   */
  private Integer snapMonth    = null;
  private Integer snapDay      = null;
  private Integer snapHour     = null;
  private Integer snapMinute   = null;
  private Integer snapEndHour  = null;
  private Integer snapEndMinute= null;
  private Integer snapDuration = null;
  private Boolean snapStateInCache = null;
  private Long   snapServantId = null;
  private Long   snapRtcId = null;
  
  //----------------------------------------------------------------------------
  private void setupCustomerField()
  {
    // With no customers the field gets neither an adapter nor a text watcher from this call.
    if(!customersById.isEmpty())
    {
      //populate list of customers
      customerNames = new String[customersById.size()];
      // Names are copied trimmed, in the map's iteration order, into an array sized to the map.
      int i=0;
      for(String val : customersById.values())
      {
        customerNames[i]=val.trim();
        i+=1;
        
      }
      
      // get reference to the customer name edit box
      customerEdit =(AutoCompleteTextView)findViewById(R.id.customer_edit);
      
      // create the adapter and set it to the AutoCompleteTextView 
      customerAdapter=new CustomerAdapter(this, 
                                          android.R.layout.simple_dropdown_item_1line,
                         customerNames, customersById);
  
      // Each call replaces the adapter with a new one built from the freshly loaded names.
      customerEdit.setAdapter(customerAdapter);
  
              
      customerEdit.addTextChangedListener(new TextWatcher() 
      {
        @Override
        public void afterTextChanged(Editable s) 
        {
          // The watcher looks for an exact match between the trimmed text and each trimmed stored
          // name. When names repeat, the first match in iteration order wins. For example, typing
          // "Doe Ann " matches a stored "Doe Ann" and sets customerDbId to that entry's key.
          String nameString = customerEdit.getText().toString().trim();
          
          // initialize customer search
          customerDbId = -1; 
          
          // loop through existing customers to search for match
          for(Map.Entry<Long, String> val : customersById.entrySet())
          {
            // if typed name equals existing customer name
            if(nameString.equals(val.getValue().trim()))
            {
              // remember customer that was found
              customerDbId = val.getKey();
              
              // Shows the servant icon of the matched customer at once, before the button icon
              // below changes.
              showCustomerColor(customerDbId); 
              break;
            }    
          }
          // Runs on every edit because checkSlot takes the group from the matched customer, so
          // changing the customer can change whether the slot is free.
          checkSlot();
          
          // if customer was not found and its name is not empty string 
          // then suggest creating customer with that name
          if(customerDbId==-1 && !nameString.isEmpty())
          {
            ((ImageView) findViewById(R.id.add_edit_customer_btn)).setImageResource(ThemeUtils.getAttrResourceId(self, R.attr.ic_customer_add_form_btn));
          }
          else if(customerDbId==-1 && nameString.isEmpty())
          {
            // empty name -> offer the customer list
            ((ImageView) findViewById(R.id.add_edit_customer_btn)).setImageResource(ThemeUtils.getAttrResourceId(self, R.attr.ic_customers_form_btn));   
          }
          else
          {
            // if customer name matches existing customer name
            ((ImageView) findViewById(R.id.add_edit_customer_btn)).setImageResource(ThemeUtils.getAttrResourceId(self, R.attr.formBtnEditIco));
            
            // Once a full name matches, the keyboard is hidden and focus dropped, which also
            // closes the suggestion dropdown.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(customerEdit.getWindowToken(), 0);
            
            customerEdit.clearFocus();
          }
        }
  
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) 
        {
          // do nothing
        }
  
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) 
        {
          // do nothing
        }
  
      });  
      
    }
    
  }
  
	//----------------------------------------------------------------------------
  @SuppressLint("Range")
	private void loadAppointment(final long appointmentId)
	{
    // Reads the row whose _id equals appointmentId. Since onStart calls this on every return to
    // the screen, each field is filled only while it still holds its marker value, so intent
    // extras and picker choices are not overwritten. The customer id, the customer name and the
    // servant group are refreshed from the stored row every time.
    ContentValues   customerValues;
    Cursor          localCursor;
    
    // Column names come from string resources, and the same resource keys are used again below to
    // find each column's index.
    String[]        columns                  =  {getResources().getString(R.string.tc_rsv_year),
                                                 getResources().getString(R.string.tc_rsv_month),
                                                 getResources().getString(R.string.tc_rsv_day),
                                                 getResources().getString(R.string.tc_rsv_hour),
                                                 getResources().getString(R.string.tc_rsv_minute),
                                                 getResources().getString(R.string.tc_rsv_end_hour),
                                                 getResources().getString(R.string.tc_rsv_end_minute),
                                                 getResources().getString(R.string.tc_rsv_duration),
                                                 getResources().getString(R.string.tc_rsv_user_id),
                                                 getResources().getString(R.string.tc_rsv_title),
                                                 getResources().getString(R.string.tc_rsv_note),
                                                 getResources().getString(R.string.tc_rsv_grp_id),
                                                 getResources().getString(R.string.tc_rsv_state),
                                                 getResources().getString(R.string.tc_reminder_mode),
                                                 getResources().getString(R.string.tc_sms_reminder_mode),
                                                 getResources().getString(R.string.tc_rsv_progress_note),  
                                                 getResources().getString(R.string.tc_rsv_srvcs)};
    // The id is bound as a query argument rather than concatenated into the SQL text.
    String          whereClause              = "_id = ?";
    String[]        whereArgs                = {appointmentId+""};
    SQLiteDatabase  localDatabase            =  dbHelper.getReadableDatabase();

    localCursor              = localDatabase.query(appointmentTable,            // The table name to query
                                                   columns,                     // The columns to return
                                                   whereClause,                 // The columns for the WHERE clause
                                                   whereArgs,                   // The values for the WHERE clause
                                                   null,                        // don't group the rows
                                                   null,                        // don't filter by row groups
                                                   null,                        // by default, sort ascending
                                                   null);                       // don't limit results 
    
    // If no row matches, nothing is filled, but the snapshot block below still runs with the
    // current field values.
    if(localCursor!=null)
    {
      if(localCursor.moveToFirst())
      {
        // -1 marks a date or time part that is still unset; a value from the intent or a picker
        // stays as it is.
        if(year==-1)
         year= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_year)));

        if(month==-1)
         month= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_month)));

        if(day==-1)
         day= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_day)));
        
        if(hour==-1)
         hour= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_hour)));
        
        if(minute==-1)
         minute= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_minute)));
        
        if(endHour==-1)
         endHour= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_end_hour)));
        
        if(endMinute==-1)
         endMinute= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_end_minute)));
        
        if(durationMinutes==-1)
         durationMinutes= localCursor.getInt(localCursor.getColumnIndex(getString(R.string.tc_rsv_duration)));
        
        // "?" marks codes not loaded yet; once read, they are kept through later onStart calls.
        if(serviceCodes.equals("?"))
         serviceCodes= localCursor.getString(localCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
        
        // The label and icon are refreshed even when the mode was already set, so they match the
        // current field.
        if(reminderMode==-2)
         reminderMode= localCursor.getInt(localCursor.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
        
        ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, reminderMode));
        updateReminderIcon();

        if(smsReminderMode==-2)
         smsReminderMode= localCursor.getInt(localCursor.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
        
        ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, smsReminderMode));
        updateSmsReminderIcon();

        // Unlike the fields above, the customer id is always taken from the row, replacing any id
        // matched earlier.
        customerDbId   = localCursor.getLong(localCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_user_id)));
        showCustomerColor(customerDbId);
        
        //notes
        String noteString = localCursor.getString(localCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_note)));
        //title
        if(titleEdit.getText().toString().trim().length()==0)
         titleEdit.setText(localCursor.getString(localCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_title))));
         
        // Title and note are copied only into empty boxes, so text typed before leaving the screen
        // survives onStart.
        if(noteEdit.getText().toString().trim().length()==0)
         noteEdit.setText(noteString);
        
        // Calendar built from the possibly kept fields, used only for the header text.
        Calendar calendar = Calendar.getInstance(); 
        calendar.set(year, month, day, hour, minute, 0);

        // Compares the stored state with the integer resource for the in-cache state; this decides
        // gray date and time text and the "**" header.
        if(localCursor.getInt(localCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_state)))== 
           getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
        {
          ((Button)findViewById(R.id.date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
          ((TextView)findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
          ((TextView)findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textYellowColor));
          ((TextView)findViewById(R.id.hdr_label)).setText("** " +
                                                           TimeFormat.formatWeekday(getApplicationContext(), calendar)+ " - " + 
                                                           TimeFormat.formatDayMonthYear(getApplicationContext(), calendar)+ " - " + 
                                                           TimeFormat.formatClockTime(getApplicationContext(), calendar) + 
                                                           " **");
          // Set only here; loadAppointment never sets it back to false.
          stateInCache = true;
        }
        else
        {
          ((Button)findViewById(R.id.date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
          ((TextView)findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
          ((TextView)findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
          ((TextView)findViewById(R.id.hdr_label)).setText(TimeFormat.formatWeekday(getApplicationContext(), calendar)+ " - " + 
            TimeFormat.formatDayMonthYear(getApplicationContext(), calendar)+ " - " + TimeFormat.formatClockTime(getApplicationContext(), calendar));
        }
       
        //read customer record
        customerValues = CustomerRepository.getCustomerById(getApplicationContext(), customerDbId);
        
        // If the customer record is missing, the method ends here, so the group, customer text,
        // progress note and snapshots are left as they were.
        if(customerValues==null)
         return; 

        //customer servant
        servantGroupId = customerValues.getAsInteger(getApplicationContext().getResources().getString(R.string.tc_user_group_id));
        customerEdit.setText(customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_surname))+
                  " "+customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_name)));
        // A stored appointment's customer field cannot take typing; the customer can still be
        // changed through the customer button.
        customerEdit.setFocusable(false);

        // Progress note follows the same rule as title and note: only an empty box is filled.
        if(((EditText)findViewById(R.id.progress_edit)).getText().toString().trim().length()==0)
         ((EditText)findViewById(R.id.progress_edit)).setText(localCursor.getString(localCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note))));
      }
    }
    
    if(localCursor!=null)
     localCursor.close();  
    
    
    //original values ------------------------------------------------------------
    if(snapYear==null) snapYear= new Integer(year);
    // Snapshots are taken after the cursor work, and only the first time each is null, so they
    // hold the values from the first load.
    if(snapMonth==null) snapMonth = new Integer(month);
    if(snapDay==null) snapDay = new Integer(day);
    if(snapHour==null) snapHour = new Integer(hour);
    if(snapMinute==null) snapMinute = new Integer(minute);
    if(snapEndHour==null) snapEndHour = new Integer(endHour);
    if(snapEndMinute==null) snapEndMinute = new Integer(endMinute);
    if(snapDuration==null) snapDuration = new Integer(durationMinutes);
    if(snapServantId==null) snapServantId = new Long(servantGroupId);
    if(snapStateInCache==null) snapStateInCache = new Boolean(stateInCache);
  }
  
  
  //----------------------------------------------------------------------------
  @SuppressLint("Range")
  private boolean loadCustomers()
  {
    
    new TaggedMap<Long, String>();
    // Reloads every customer row into the static map as "surname name" keyed by _id, then rebuilds
    // the autocomplete. Each call returns true.
    String          userTable          =  getApplicationContext().getResources().getString(R.string.db_tbl_user);
    String[]        columns            =  {"_id",
                                           getApplicationContext().getResources().getString(R.string.tc_user_name),
                                           getApplicationContext().getResources().getString(R.string.tc_user_surname)};
    SQLiteDatabase  localDatabase      =  dbHelper.getReadableDatabase();
    Cursor          localCursor        = localDatabase.query(userTable,                   // The table name to query
                                                             columns,                     // The columns to return
                                                             null,                        // The columns for the WHERE clause
                                                             null,                        // The values for the WHERE clause
                                                             null,                        // don't group the rows
                                                             null,                        // don't filter by row groups
                                                             null,                        // by default, sort ascending
                                                             null);
    
    
    // The map is cleared first, so customers deleted in a child screen disappear from the
    // suggestions.
    customersById.clear();
    // Tags the map with unknownId; the customer result paths later tag it with the chosen customer
    // id.
    customersById.setTimestamp(unknownId);

             
    if(localCursor!=null && localCursor.moveToFirst())
    {
      Long dbId = new Long(0);
      
			do
			{
			  dbId = localCursor.getLong(localCursor.getColumnIndex("_id"));
        // String concatenation turns a null part into the text "null", so a surname "Doe" with no
        // name is stored as "Doe null".
        customersById.put(dbId, localCursor.getString(localCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname)))+" "+
                                localCursor.getString(localCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name))));

			}while (localCursor.moveToNext());
    }
	
		if(localCursor!=null)
		 localCursor.close();

		// The field setup runs after the map is full, because it copies the map into the adapter.
		setupCustomerField();
		
		return true;
  }
	
  //----------------------------------------------------------------------------
  private void showServices()
  {
    // Clears the services layout and rebuilds it from the items built for serviceCodes. An
    // ordinary item gets a label view and a detail view; the item whose label equals the marker
    // string becomes a single total row.
    ServiceSummaryBuilder serviceBuilder = new ServiceSummaryBuilder();
    ArrayList<TaskSummary> summary;
    TextView textLabel = null;
    TextView textDetail = null;
    
    ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
    
    // The builder receives the raw codes string, which is "" for a new appointment once onStart
    // has run.
    summary = serviceBuilder.buildSummaryItems(self, dbHelper, serviceCodes);
    
    for(TaskSummary item : summary)
    {
      // Items with any other label are listed; the marker label selects the total row in the else
      // branch.
      if(!item.getLabel().equals("S00R00U00N"))
      {
        item.getAmount();

        textLabel = new TextView(self);
        ThemeUtils.applyTextStyle(self, textLabel, R.style.dataForm_labelStyle);
        textLabel.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
        textLabel.setSingleLine();
          
        // Padding is derived from one dimension. If it were 8 px, the label would get 16 left, 4
        // top, 8 right and 4 bottom, and the detail below would get 32 left, so details sit
        // further in than labels.
        textLabel.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2, 
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2);
        
        textLabel.setText(item.getLabel());
        
        textDetail = new TextView(self);
        ThemeUtils.applyTextStyle(self, textDetail, R.style.dataForm_labelStyle);
        textDetail.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
        textDetail.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*4,
                              self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2, 
                              self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
                              self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2);
        
        textDetail.setText(item.getDetail());

        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(textLabel);
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(textDetail);
      }
      else
      {
        // summary row
        textLabel = new TextView(self);
        ThemeUtils.applyTextStyle(self, textLabel, R.style.dataForm_labelStyle);
        // The total row uses a different color attribute from the item rows.
        textLabel.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textColor_r2)); 
        textLabel.setSingleLine();
          
        textLabel.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2, 
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
                             self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)/2);
        
        // Only the detail of the total item is shown, after the resource text and two spaces.
        textLabel.setText(getString(R.string.text_SumC) +"  "+item.getDetail());
        
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(textLabel);
      }
    }
    
  }
  
  //----------------------------------------------------------------------------
	private void updateDateTimeLabels()
	{
	  // Redraws the date button, start and end buttons and header from the current fields; seconds
	  // are zeroed so the header minute is exact.
	  Calendar calendar  =  Calendar.getInstance();
	  
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    
	  ((Button)findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar));
    ((TextView)findViewById(R.id.begin_time_btn)).setText(TimeFormat.formatClock(self, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

    
    // After a change the gray of the in-cache state is replaced with white on every date and time
    // label.
    if(dateChanged)
    {
      ((Button)findViewById(R.id.date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
      ((TextView)findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
      ((TextView)findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
      ((TextView)findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
    }
    
    // The "**" markers are dropped once the date changed or if the header never had them;
    // otherwise they are kept around the new text.
    if(dateChanged || (!((TextView)findViewById(R.id.hdr_label)).getText().toString().contains("**")))
    {
      ((TextView)findViewById(R.id.hdr_label)).setText(TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + 
                                                       TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + 
                                                       TimeFormat.formatClockTime(getApplicationContext(), calendar));
    }
    else
    {
      ((TextView)findViewById(R.id.hdr_label)).setText("** " +
                                                       TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + 
                                                       TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + 
                                                       TimeFormat.formatClockTime(getApplicationContext(), calendar) + 
                                                       " **");
      
    }
    
    
    // The same calendar is reused for the end time. An endHour of 24 is normalized by the lenient
    // Calendar to hour 0 of the next day, so 24:00 shows as 0:00.
    calendar.set(Calendar.HOUR_OF_DAY, endHour);
    calendar.set(Calendar.MINUTE, endMinute);
    ((TextView)findViewById(R.id.end_time_btn)).setText(TimeFormat.formatClock(self, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));      

  }
  
	//----------------------------------------------------------------------------
	private void showCustomerColor(long custTimeTable)
	{
    // Loads the customer for the given id, then that customer's servant group, and sets the
    // bullet's background to the servant's icon. If either record is missing, the method returns
    // and the previous bullet stays.
    ContentValues userValues;
    ContentValues servantValues;

    //load names
    userValues     = UserStore.loadUserNameValues(custTimeTable, self, dbHelper);
    
    if(userValues==null)
     return;
     
    //load servant
    servantValues = ServantDao.getServantById(userValues.getAsLong(self.getString(R.string.tc_user_group_id)), self, dbHelper);
    
    if(servantValues==null)
     return;
   
    View v = self.findViewById(R.id.customer_color_bullet_v);       
    v.setBackgroundResource(ServantDao.getServantIcon(self, servantValues.getAsInteger(self.getString(R.string.tc_servant_const_id))));
	}

	//----------------------------------------------------------------------------
	private void updateDuration()
	{
	  ((TextView)self.findViewById(R.id.rsv_duration_btn)).setText(
        TimeFormat.formatDuration(self, TimeFormat.minutesBetween(hour, minute, endHour, endMinute)));
	}

  //----------------------------------------------------------------------------
	private void updateReminderIcon()
  {
	  // Both reminder icon helpers pick the icon from the current mode, so they must run after the
	  // mode field changes.
	  ImageView reminderIco = (ImageView) findViewById(R.id.rsv_rmdmins_btn_ico);
	  reminderIco.setImageResource(ReminderHelper.getReminderIcon(self, reminderMode));
  }
  
  //----------------------------------------------------------------------------
  private void updateSmsReminderIcon()
  {
    ImageView reminderIco = (ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico);
    reminderIco.setImageResource(ReminderHelper.getReminderIcon(self, smsReminderMode));
  }
  
  //----------------------------------------------------------------------------
  // returns 1 when the user first has to grant a permission or change a setting
	private int checkReminderPermissions()
  {
    // The checks run in a fixed order: exact alarms, the notification permission, notifications
    // enabled, battery optimisation, then exact alarms once more. The first one that fails opens
    // its screen or dialog and ends the method.
    Intent actExactAlarmPerm = null;
	  Intent actNotifications = null;

	  // Permissions are only needed when at least one reminder is set, because -1 means off. Each
	  // branch opens a settings screen or a dialog and returns 1, and the caller then stops
	  // saving. onResume checks only when the form first shows, not on each return to it.
	  if(reminderMode!=-1 || smsReminderMode!=-1)
	  {
	    // canScheduleExactAlarms exists only from API level 31, so older devices skip this check.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
	    {
  	    AlarmManager alarmManager = (AlarmManager)self.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
  
    	  if(!alarmManager.canScheduleExactAlarms()) 
  	    { 
  	      actExactAlarmPerm = new Intent();
          actExactAlarmPerm.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          // The settings screen opens in a new task, and the package URI points it at this app's
          // own entry.
          actExactAlarmPerm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          actExactAlarmPerm.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(actExactAlarmPerm, EXACT_ALARM_PERM_ID);
          return 1;
        }
  	  }
	  
      // The notification runtime permission exists from API level 33; SMS-only reminders skip this
      // and the next check.
      if(reminderMode!=-1 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
      {
        if(PermissionHelper.requestPermissions(this, handler, 6))
        {
          try
          {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); 
          }
          catch(Exception ex)
          {
            
          }
          return 1;
        }
      }
      
      // Even with the permission granted, notifications can be turned off for the app; the app's
      // notification settings are then opened.
      if(reminderMode!=-1 && !NotificationManagerCompat.from(self).areNotificationsEnabled())
      {
        try
        {
          findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); 
        }
        catch(Exception ex)
        {
          
        }
        actNotifications = new Intent();
        actNotifications.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        actNotifications.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivityForResult(actNotifications, 9999);
        return 1;
      }
      

      // The dialog only asks; its callback starts the opt-out request, and the method returns 1
      // without waiting for the answer.
      final BatteryOptimiser batteryOptimisation = new BatteryOptimiser();
      if(!batteryOptimisation.isOptimisationOff(self))
      {
        ThemeUtils.showDialog(self, getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback()
        {
          
          @Override
          public boolean handleMessage(Message msg) 
          {
            batteryOptimisation.requestOptimisationOff(self);
            return false;
          }
        });
        
        try
        {
          findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); 
        }
        catch(Exception ex)
        {
          
        }
        return 1;
      }
      
      // This check runs after the others, and it opens the general exact-alarm screen with
      // startActivity, so no result comes back.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
      {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if(!alarmManager.canScheduleExactAlarms()) 
        {
          Intent exactAlarmPermission = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          try
          {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE); 
          }
          catch(Exception ex)
          {
            
          }
          startActivity(exactAlarmPermission);
          return 1;
        }
      }
	  }
	
	  return 0;
	}
  
	//----------------------------------------------------------------------------
  private void deleteRtcRecord()
  {
	  // Runs only for new appointments: an edited appointment's timer lives on its own row, which
	  // must keep its values.
	  if(appointmentDbId>=0)
	   return;
	  
	   ContentValues updatedValues; 
	   
     // reset the timer values of the temporary record
     updatedValues = new ContentValues();
     
     // The temporary row is kept and its timer start and duration are set to 0, so the next new
     // appointment starts from zero.
     updatedValues.put(getString(R.string.tc_rsv_rtc_start_ts), 0);
     updatedValues.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);

     // Triggers are turned off only for this one update and turned back on right after it; the
     // order of the three calls must stay.
     TimestampDb.setTriggersEnabled(self, dbHelper, 0);
     AppointmentDao.updateById(rtcAppointmentId, updatedValues, self, dbHelper);
     TimestampDb.setTriggersEnabled(self, dbHelper, 1);
	}  
  
  //----------------------------------------------------------------------------
  private void initRtcStart()
  {
    // Ensures the shared temporary row with _id 0 exists, so the timer of a new appointment has a
    // row to write to.
    ContentValues updatedValues;
    
    // the timer of a new appointment uses the record with id 0
    rtcAppointmentId = 0;
    updatedValues = AppointmentDao.getAppointmentValues(0, self, dbHelper);
    
    // create the record with id 0 if it does not exist yet
    if(updatedValues==null || updatedValues.size()==0)
    {
      // A null result is replaced by an empty set, so the insert always gets a value set holding
      // only _id 0.
      if(updatedValues==null)
       updatedValues = new ContentValues();
      
      updatedValues.clear();
      updatedValues.put("_id", 0);
      
      TimestampDb.setTriggersEnabled(self,dbHelper, 0);
      
      // rtcAppointmentId takes the insert's returned id; when the row already exists it stays 0.
      rtcAppointmentId = AppointmentDao.insertAppointment(updatedValues, self, dbHelper);
      
      TimestampDb.setTriggersEnabled(self,dbHelper, 1);
    }

  }
  
  //----------------------------------------------------------------------------
  @SuppressLint("Range")
  private HashMap<Long, String> findCustomersByPhone(String phoneNum)
  {
    // A null or blank number returns null rather than an empty map.
    if(phoneNum==null || phoneNum.trim().length()==0)
     return null;
    
    // The local map shadows the static field of the same name, so the static customer map is not
    // touched here.
    HashMap<Long, String>  customersById =  new HashMap<Long, String>();
    String          userTable          =  getApplicationContext().getResources().getString(R.string.db_tbl_user);
    String[]        columns            =  {"_id",
                                           getApplicationContext().getResources().getString(R.string.tc_user_name),
                                           getApplicationContext().getResources().getString(R.string.tc_user_surname)};
    // Matches the telephone column exactly; formatting differences such as spaces make the number
    // not match.
    String          whereClause        = getApplicationContext().getResources().getString(R.string.tc_user_tel_no)+" = ?";
    String[]        whereArgs          = {phoneNum};
    SQLiteDatabase  localDatabase      =  dbHelper.getReadableDatabase();
    Cursor          localCursor        = localDatabase.query(userTable,                   // The table name to query
                                                             columns,                     // The columns to return
                                                             whereClause,                 // The columns for the WHERE clause
                                                             whereArgs,                   // The values for the WHERE clause
                                                             null,                        // don't group the rows
                                                             null,                        // don't filter by row groups
                                                             null,                        // by default, sort ascending
                                                             null);
    
             
    // Only the first matching row is read, so the result holds at most one customer and is empty
    // when none match.
    if(localCursor!=null && localCursor.moveToFirst())
    {
      Long dbId = new Long(0);
      
      dbId = localCursor.getLong(localCursor.getColumnIndex("_id"));
      customersById.put(dbId, localCursor.getString(localCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname)))+" "+
                              localCursor.getString(localCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name))));
    }
  
    if(localCursor!=null)
     localCursor.close();
    
    return customersById;
  }  
  

  //----------------------------------------------------------------------------
  public boolean onViewClicked(final View view) 
  {
    // Acts on the OK, cancel and customer-form views by id. The OK path returns false when the
    // save stops for permissions or an invalid time range, and true otherwise; it runs from the
    // delayed runnable posted by the OK listener.
    Intent        intent;
    ContentValues servantValues;

    intent = new Intent();
    
    // Finds the customer whose trimmed name equals the typed text; without a match the typed text
    // is passed as the name to prefill.
    if(view.getId()==R.id.add_edit_customer_btn) 
    {
      long customerIdToEdit = unknownId;
      String typedName = customerEdit.getText().toString().trim();
      
      for(Map.Entry<Long, String> val : customersById.entrySet())
      {
        if(typedName.equals(val.getValue().trim()))
        {
          customerIdToEdit = val.getKey();
          break;
        }      
      }
      
      
      Intent customerIntent=new Intent(getApplicationContext(),CreateUserActivity.class);
      
      if(customerIdToEdit==unknownId)
      {
        customerIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), customerEdit.getText().toString());
        customerIdToEdit = unknownId;
      }
      customerIntent.putExtra("user_db_id",customerIdToEdit);
      // The current group goes along, so the customer form opens with it.
      customerIntent.putExtra("servant_id", servantGroupId);
      this.startActivityForResult(customerIntent,
          getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));

    }

    if(view.getId()==R.id.ok_btn)
    {
      // No customer chosen: the spinner is hidden and a message shown instead of saving.
      if(customerDbId==unknownId)
      {
        ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE); 
        ThemeUtils.showMessage(self, getResources().getString(R.string.alert_none_user_selected));
        return true;
      }

      // Any failed check has already opened a screen or dialog; the save stops and the user
      // presses OK again later.
      if((reminderMode!=-1 || smsReminderMode!=-1) && 1==checkReminderPermissions()) 
      {
        return false;
      }
      
      // SMS reminders need the separate SMS helper package. If it is not installed, a notice is
      // posted; if it lacks permissions, its list screen is opened by the class name built from
      // the package resource. Either case ends the save.
      if(PhoneDialer.isSmsCapable(self) && smsReminderMode!=-1)
      {
        SmsReminderSender smsReminderSender = new SmsReminderSender();
        if(!smsReminderSender.isSmsLibInstalled(self))
        {
          handler.post(new Runnable() 
          {
            @Override
            public void run() 
            {
              SmsReminderSender.showSmsLibRequired(self);
            }
          });
          
          return true;
        }
        else if(!smsReminderSender.hasSmsPermissions(self))
        {
          Intent smsLibIntent = new Intent(); 
          smsLibIntent.setClassName(getString(R.string.libsms_pkg),
              getString(R.string.libsms_pkg)+".ItemsListAct");
          smsLibIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
          
          smsLibIntent.putExtra("po", true);
          smsLibIntent.putExtra("thi", ThemeUtils.getThemeId(self));
          self.startActivity(smsLibIntent);
          
          ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE); 
          
          return true;
        }
      }
      
      String customerName;
      long   customerIdToSave;
      
      // Durations under 5 minutes, including the -1 marker, fall back to the configured slot size;
      // for example -1 becomes 15 when the slot size is 15.
      if(durationMinutes<5)
       durationMinutes = appConfig.getAsInteger(self.getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size));
      
      // The customer is resolved again from the typed text, not from customerDbId, so the saved
      // customer is always the one whose name is in the field.
      customerName = customerEdit.getText().toString().trim();
      customerIdToSave = unknownId;
      
      for(Map.Entry<Long, String> val : customersById.entrySet())
      {
        if(val.getValue().trim().equals(customerName))
        {
          customerIdToSave = val.getKey();
          break;
        }
      }
      
      // servant group of the customer
      servantGroupId = CustomerRepository.getCustomerById(getApplicationContext(), customerIdToSave)
                       .getAsLong(getApplicationContext().getResources().getString(R.string.tc_user_group_id));
      //view servant record
      servantValues  = ServantDao.getServantById(servantGroupId, self, dbHelper);

      // A missing group or one whose available flag is 0 blocks the save.
      if(servantValues==null || servantValues.getAsInteger(getString(R.string.tc_servant_available))==0)
      {
        ThemeUtils.showMessage(self, getString(R.string.text_SelectedGroupIsDisabled));
        ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE); 
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        return true;
      }
      
      // An end that is not after the start stops the save and marks the end button with the
      // textColor_d1 color.
      int durMinutes = TimeFormat.minutesBetween(hour, minute, endHour, endMinute);
      if(durMinutes<=0)
      {
        ((TextView)findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textColor_d1));
        ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE); 
        return false;
      }
      
      getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
      ContentValues     appointmentValues  =  new ContentValues();
      Calendar          calendar           =  Calendar.getInstance();

      //result type definition
      if(dateChanged)
      {
        // Only when the date or time changed does the result carry the new date, as y, m and d
        // extras.
        intent.putExtra("y", year);
        intent.putExtra("m", month);
        intent.putExtra("d", day);
      }
      
      appointmentValues.clear();
      appointmentValues.put(getResources().getString(R.string.tc_rsv_year),     year);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_month),    month);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_day),      day);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_hour),     hour);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_minute),   minute);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_end_hour), endHour);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_end_minute), endMinute);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_user_id),  customerIdToSave);
      // The duration column is always written as -1; the length is carried by the start and end
      // times.
      appointmentValues.put(getResources().getString(R.string.tc_rsv_duration), -1);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_title),    titleEdit.getText().toString().trim());
      appointmentValues.put(getResources().getString(R.string.tc_rsv_note),     noteEdit.getText().toString().trim());
      appointmentValues.put(getResources().getString(R.string.tc_rsv_grp_id),   servantGroupId);
      appointmentValues.put(getResources().getString(R.string.tc_reminder_mode), reminderMode);
      appointmentValues.put(getResources().getString(R.string.tc_sms_reminder_mode), smsReminderMode);
      appointmentValues.put(getResources().getString(R.string.tc_rsv_progress_note),  
      ((EditText)findViewById(R.id.progress_edit)).getText().toString().trim());

      // "?" means the codes were never loaded, so the stored column is left as it was.
      if(!serviceCodes.equals("?"))
       appointmentValues.put(getResources().getString(R.string.tc_rsv_srvcs), serviceCodes);
      
      // A changed date resets the state to OK, which also ends the in-cache state.
      if(dateChanged)
      {
        appointmentValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),  getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
      }
      
      // Update path. The confirmation call with 2 runs while the row still holds its old values,
      // and the call with 1 runs after the update; both depend on dateChanged, and the first also
      // needs a row not in the cache state.
      if(appointmentDbId!=unknownId) 
      {
        if(dateChanged && !stateInCache) 
          ReservationSmsSender.sendConfirmation(appointmentDbId, 2, self, dbHelper);
          
          new StringBuilder().append("").append(appointmentDbId);
          AppointmentDao.updateById(appointmentDbId, appointmentValues, self, dbHelper);
        
          if(dateChanged)
          { 
            ReservationSmsSender.sendConfirmation(appointmentDbId, 1, self, dbHelper);
          }
      }
      else
      {
        // Insert path. The timer values collected on the temporary row are copied into the new
        // row, and the temporary row is then reset to zero.
        ContentValues rtcValues = AppointmentDao.getAppointmentValues(rtcAppointmentId, self, dbHelper);
        if(rtcValues!=null && rtcValues.size()>0)
        {
          appointmentValues.put(getString(R.string.tc_rsv_rtc_start_ts), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_start_ts)));
          appointmentValues.put(getString(R.string.tc_rsv_rtc_duration_ms), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms)));
          deleteRtcRecord();
        }

        appointmentValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),  getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        // This local variable shadows the static appointmentDbId, so the field stays unknownId and
        // the snapshot check below does not run for an insert.
        long appointmentDbId = AppointmentDao.insertAppointment(appointmentValues, self, dbHelper);
        // Both timestamps are touched after the insert; the reminders are then rescheduled and the
        // confirmation sent for the new id.
        TimestampDb.touchNtbcpTimestamp(self, dbHelper);
        TimestampDb.touchWebcalTimestamp(self, dbHelper);

        
        ReminderScheduler taskScheduler = new ReminderScheduler();
        taskScheduler.reschedule(self, System.currentTimeMillis(), 2);
        
        ReservationSmsSender.sendConfirmation(appointmentDbId, 1, self, dbHelper);
      }
      
      String          userTable    =  getApplicationContext().getResources().getString(R.string.db_tbl_user);

      appointmentValues.clear();
      // The chosen group is written back to the customer's row, so the customer keeps the group
      // used for this appointment.
      appointmentValues.put(getApplicationContext().getResources().getString(R.string.tc_user_group_id), servantGroupId);
      
      if(customerIdToSave!=unknownId)
      {
        String[]  whereArgs      = {customerIdToSave+""};
        dbHelper.getWritableDatabase().update(userTable,           // The table to update
                                              appointmentValues,   // A map of column names, and new values for each column
                                              "_id = ?",           //  The column to compare the id against
                                              whereArgs);          //  The value to compare the id against
      }


      //original values ------------------------------------------------------------
      if(appointmentDbId>=0 && (
         (snapYear!=null&&snapYear.intValue()!=year)                       ||
         (snapMonth!=null&&snapMonth.intValue()!=month)                    ||      
         (snapDay!=null&&snapDay.intValue()!=day)                          || 
         (snapHour!=null&&snapHour.intValue()!=hour)                       ||      
         (snapMinute!=null&&snapMinute.intValue()!=minute)                 || 
         (snapEndHour!=null&&snapEndHour.intValue()!=endHour)              ||      
         (snapEndMinute!=null&&snapEndMinute.intValue()!=endMinute)        ||
         (snapDuration!=null&&snapDuration.intValue()!=durationMinutes)    || 
         (snapServantId!=null&&snapServantId.longValue()!=servantGroupId)  ||
         (snapStateInCache!=null&&snapStateInCache.booleanValue()!=stateInCache)
         ))
      {
        // An existing appointment is rescheduled when any snapshotted value differs; for example
        // moving 10:00 to 11:00 makes snapHour 10 differ from hour 11.
        ReminderScheduler taskScheduler = new ReminderScheduler();
        taskScheduler.reschedule(self, System.currentTimeMillis(), 2);
      }
      
      // The full reset and reschedule always runs after a save, whether anything changed or not.
      ReminderScheduler reminderScheduler = new ReminderScheduler();
      reminderScheduler.resetAndReschedule(getApplicationContext(), dbHelper);
     
      
      // The result intent may carry y, m and d from above; finishing here ends the form.
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
    
    // cancel button
    if(view.getId()==R.id.cancel_btn)
    {
      // Cancel returns unknownId for both ids, so the caller sees that nothing was chosen.
      intent.putExtra("appointment_db_id", unknownId);
      intent.putExtra("user_id", unknownId);
      
	  	setResult(RESULT_CANCELED, intent);
			finish();
    }
    
    
    return true;
  }
  
  //----------------------------------------------------------------------------
  //Activity result procedure
  //----------------------------------------------------------------------------
  @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// All results except RESULT_OK are ignored.

		//quit if activity has been cancelled 
		if (resultCode != RESULT_OK) 
		{
			return;
		}
																		    
    //set date
		if (requestCode == 13926) 
		{
			// Request code used by the date button in onCreate. Missing parts or a year outside
			// 1971 to 2100 leave the date unchanged.
			final int y = data.getIntExtra("y", -1);
			final int m = data.getIntExtra("m", -1);
			final int d = data.getIntExtra("d", -1);
			
			//quit if no valid date was returned
			if (y  == -1 ||
					m  == -1 ||
					d  == -1 ||
					y < 1971 ||
					y > 2100) 
			{
				return;
			}
			else if(data.getIntExtra("svi", -1)==R.id.date_btn)
			{
			  year =  data.getIntExtra("y", -1);
			  month =  data.getIntExtra("m", -1);
	      day =  data.getIntExtra("d", -1);
			  
			  // The fields are taken from the result first, and only a date differing from the fy,
			  // fm and fd extras counts as a change.
			  if(year         !=data.getIntExtra("fy", -1) ||
	          month        !=data.getIntExtra("fm", -1) ||
	          day          !=data.getIntExtra("fd", -1)) 
        {
          dateChanged = true;
          updateDateTimeLabels();
        }
			  
			}
			// The slot check runs for every accepted date result, changed or not.
			checkSlot();
		}
		
		if (requestCode == 12763) 
		{
			// Both time buttons use this request code; the "svi" extra tells the start and end
			// results apart.
			int h = data.getIntExtra("h", -1);
			int m = data.getIntExtra("m", -1);
			int keptMinutes = 0; 
			
			//quit if no valid time was returned
			if (h  == -1 ||
					m  == -1 ) 
			{
				return;
			}
			else if(data.getIntExtra("svi", -1)==R.id.begin_time_btn)
			{
			  // The length of the range is kept. For example, 10:00 to 11:30 is 90 minutes, so a
			  // new start of 14:15 gives an end of 15:45.
			  keptMinutes = TimeFormat.minutesBetween(hour, minute, endHour, endMinute);
			  
			  hour =  data.getIntExtra("h", -1);
			  minute =  data.getIntExtra("m", -1);
			  
			  
			  if(hour         !=data.getIntExtra("fh", -1) ||
	          minute        !=data.getIntExtra("fm", -1)) 
        {
          //update end time 
          Calendar time  =  Calendar.getInstance();
          
          time.set(Calendar.SECOND, 0);
          time.set(year, month, day, hour, minute);
          time.add(Calendar.MINUTE, keptMinutes);

          // Read back from the Calendar, so endHour is always 0 to 23 on this path.
          endHour = time.get(Calendar.HOUR_OF_DAY);
          endMinute = time.get(Calendar.MINUTE);
          
          dateChanged = true;
          updateDateTimeLabels();
          updateDuration();
        }
			  
			}
      else if(data.getIntExtra("svi", -1)==R.id.end_time_btn)
      {
        // The end is taken as returned, without adjusting the start.
        endHour = h;
        endMinute = m;
        
        if(  endHour         !=data.getIntExtra("fh", -1) ||
           endMinute       !=data.getIntExtra("fm", -1)) 
        {
          dateChanged = true;
          updateDateTimeLabels();
          updateDuration();
        }

      }


		  // After either time change, an end not after the start is marked; otherwise the normal
		  // color is restored.
		  if(TimeFormat.minutesBetween(hour, minute, endHour, endMinute)<=0)
		  {
		    ((TextView)findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textColor_d1)); 
      }
      else
      {
        ((TextView)findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
      }
		  checkSlot();
		}
		
		if (requestCode == getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID)) 
		{
		  // Customers are reloaded first, so a customer just created is in the map before its name
		  // is set.
		  loadCustomers();
		  
		  customerDbId = data.getLongExtra("user_db_id", unknownId);
  
	    // A customer form that returns no id clears the field and closes this form as well.
	    if(customerDbId == unknownId)
	    {
        customerEdit.setText("");
	    	finish();
	    }
	    else
	    {
	      pendingUserId = customerDbId;
        ContentValues   customerValues;

        // The map is tagged with the chosen id; surname and name default to "" when the record
        // lacks them.
        customersById.setTimestamp(customerDbId);
        customerSurname = "";
        customerName    = "";

        // read general data (surname, name, address, ...)
        customerValues = UserStore.loadUserValues(pendingUserId, self, dbHelper);
		  	
        // load surname and name data   
        if (customerValues != null && customerValues.size()>0) 
        {
          customerSurname = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_surname));
          customerName    = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_name));
        }
        
	      if(customerSurname==null)
	      	customerSurname="";
		  	
	      if(customerName==null)
	        customerName="";
		  	
        // Setting the text runs the text watcher, which matches it back to the customer and
        // updates the slot check.
        customerEdit.setText(customerSurname+" "+customerName);
	      showCustomerColor(pendingUserId);
	    }
      
		}
		else if (requestCode == getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID)) 
		{
      // "dcn" names the column that was edited; setText is posted so it runs after the current
      // result handling.
      if(data.getStringExtra("dcn").equals(self.getString(R.string.tc_rsv_note)))
      {
        handler.post(new Runnable() 
        {
          
          @Override
          public void run() 
          {
            ((EditText)findViewById(R.id.appt_note)).setText(data.getStringExtra("t"));
          }
        });
      }
      else if(data.getStringExtra("dcn").equals(self.getString(R.string.tc_rsv_progress_note)))
      {
        handler.post(new Runnable() 
        {
          
          @Override
          public void run() 
          {
            ((EditText)findViewById(R.id.progress_edit)).setText(data.getStringExtra("t"));
          }
        });
      }
		}

		// The servant id is read after every result. Only the customer form sends it; without it
		// the id is unknownId, and onStart takes the loaded or the default servant group.
		try
		{
		// data can be null here; calling getLongExtra on null throws, and the catch then sets
		// unknownId.
		servantDbId   =  data.getLongExtra("servant_db_id", unknownId);
		}
		catch(Exception ex)
		{
		servantDbId   =  unknownId;
		}
		
		// Result of the service picker: the new codes replace the old ones and the list is
		// redrawn.
		if(requestCode == APPT_SRVC_ACTIVITY_ID && data!=null && data.hasExtra("svi"))
		{
		  serviceCodes = data.getStringExtra("svi");
		  showServices();		  
		}
		


		// Result of the customer list; a missing pid or -1 leaves the current customer unchanged.
		if(requestCode == self.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID))
    {
      loadCustomers();

      if(data==null || !data.hasExtra("pid"))
        return;
      
      if(data.getLongExtra("pid", -1)==-1)
        return;
      
      customerDbId = data.getLongExtra("pid", -1);
      pendingUserId = customerDbId;

      customersById.setTimestamp(customerDbId);
      customerSurname = "";
      customerName    = "";
      
      // read general data (surname, name, address, ...)
      ContentValues customerValues = UserStore.loadUserValues(pendingUserId, self, dbHelper); 
      
      // load surname and name data   
      if (customerValues != null && customerValues.size()>0) 
      {
        customerSurname = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_surname));
        customerName    = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_name));
      }
      
      
      if(customerSurname==null)
        customerSurname="";
      
      if(customerName==null)
        customerName="";
      
      customerEdit.setText(customerSurname+" "+customerName);
      showCustomerColor(pendingUserId);
    }
		
	}
	
  //----------------------------------------------------------------------------
	@Override
  public void onConfigurationChanged (Configuration newConfig) 
  {

    // The form keeps its fields when the configuration changes; nothing is reloaded here.
    super.onConfigurationChanged(newConfig);

  }
	@Override
  protected void onCreate(Bundle savedInstanceState) 
	{
		// Order matters: the theme is applied and the title bar removed before setContentView,
		// because the platform rejects requestWindowFeature after content is set.
		Intent sourceIntent;
		int slotSize=0;
		
    super.onCreate(savedInstanceState);
 
    ThemeUtils.applyTheme(self);

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.create_appointment_layout);
    

	  // Ads are shown only when no purchase is required; otherwise their container is hidden.
	  if(LicenseUtils.isPurchaseRequired(self)==false)
	  {
  		findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);     
      AdBannerHelper abh = new AdBannerHelper();
      abh.showNonPersonalizedAd(self, (LinearLayout)findViewById(R.id.adViewContainer));
	  }
	  else
	  findViewById(R.id.adViewContainer).setVisibility(View.GONE);     
    
    
    dbHelper = new ReservationDbHelper(getApplicationContext());
    appointmentTable     =  getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
    // The ids are reset on every creation, because the static fields would otherwise keep values
    // from an earlier instance.
    unknownId            =  (long)getApplicationContext().getResources().getInteger(R.integer.UNKNOWN_ID);
    servantGroupId       =  unknownId;
    customerDbId         =  unknownId;
    pendingUserId        =  unknownId;
    servantDbId          =  unknownId;
    // The appointment id and date parts come from the intent; -1 marks any part that was not
    // passed.
    appointmentDbId      =  getIntent().getLongExtra("appointment_db_id", unknownId);
    
    sourceIntent         =  getIntent();
    year               =  sourceIntent.getIntExtra("year", -1);
    month              =  sourceIntent.getIntExtra("month", -1);
    day                =  sourceIntent.getIntExtra("day", -1);
    hour                 =  sourceIntent.getIntExtra("hour", -1);
    minute               =  sourceIntent.getIntExtra("minute", -1);
    
    endHour              =  -1;
    endMinute            =  -1;

    dateChanged          = false;
    stateInCache         = false;
    
    // A new appointment without a full date starts now, with the minute rounded down to the slot
    // size; for example 10:37 with 15-minute slots gives 10:30.
    if(appointmentDbId==-1 && (hour==-1 || minute==-1 || day==-1 || month==-1 || year==-1)) 
    {
      slotSize = Integer.parseInt(DatabaseSetup.getConfigValue(self, self.getString(R.string.app_cfg_param_time_slot_size)));
      
      year     = Calendar.getInstance().get(Calendar.YEAR);
      month    = Calendar.getInstance().get(Calendar.MONTH);
      day      = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
      hour     = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
      minute   = (Calendar.getInstance().get(Calendar.MINUTE) / slotSize) * slotSize; 
    }
    
    settingsHelper   = new DatabaseSetup(getApplicationContext());
    appConfig        = DatabaseSetup.loadConfig(getApplicationContext());
    
    // The delete button exists only for a stored appointment, and its confirmation uses
    // deleteCallback.
    if(appointmentDbId!=-1)
    ((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener()
        {
      
          @Override
          public void onClick(View v) 
          {
            ConfirmDeleteDialog.showConfirmDelete(v, "",
            getString(R.string.text_DeleteRsvQ), deleteCallback, false);  
          }
        });
    else
      ((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
    
    //put header label    
    Calendar calendar = Calendar.getInstance();
    // Header built from the start values; onStart redraws it through updateDateTimeLabels.
    calendar.set(year, month, day, hour, minute, 0);
    String hdr = TimeFormat.formatWeekday(getApplicationContext(), calendar)+" - "+
                 TimeFormat.formatDayMonthYear(getApplicationContext(), calendar)+" - "+
                 TimeFormat.formatClockTime(getApplicationContext(), calendar);
    ((TextView)findViewById(R.id.hdr_label)).setText(hdr);
     
   //get date display
   findViewById(R.id.date_btn).setOnClickListener( new View.OnClickListener() 
   {
     
     @Override
     public void onClick(View view) 
     { 
       // The picker gets the current date and "svi" naming the date button; onActivityResult
       // checks that same "svi".
       Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
       
       intent.putExtra("svi", R.id.date_btn);
       intent.putExtra("y", year);
       intent.putExtra("m", month);
       intent.putExtra("d", day);
   
       startActivityForResult(intent, 13926);
     }

   });
      
    //get time button
    findViewById(R.id.begin_time_btn_rl).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View btn) 
      {
        
        final int slotSize = Integer.parseInt(
                             DatabaseSetup.getConfigValue(self,
                             self.getString(R.string.app_cfg_param_time_slot_size)));
        // The start picker gets the start time, while the end picker below gets endHour and
        // endMinute.
        Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
        intent.putExtra("h", hour);
        intent.putExtra("m", minute);
        intent.putExtra("mg", 5);
        intent.putExtra("svi", R.id.begin_time_btn);
        intent.putExtra("tt", "");
        
        startActivityForResult(intent,   12763);

      }     
     
    });

    findViewById(R.id.end_time_btn_rl).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View btn) 
      {
        
        final int slotSize = Integer.parseInt(
                             DatabaseSetup.getConfigValue(self,
                             self.getString(R.string.app_cfg_param_time_slot_size)));
        Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
        
        intent.putExtra("h", endHour);
        intent.putExtra("m", endMinute);
        intent.putExtra("mg", 5);
        intent.putExtra("svi", R.id.end_time_btn);
        intent.putExtra("tt", "");
        
        startActivityForResult(intent,   12763);

      }     
     
    });
    
   
    // Fields are bound here, before onStart, whose loaders write into them.
    titleEdit    = (EditText)findViewById(R.id.title_edit);
    noteEdit     = (EditText)findViewById(R.id.appt_note);
    customerEdit = (AutoCompleteTextView)findViewById(R.id.customer_edit);
    customerEdit.setHint(getString(R.string.text_entername_or_click_btn));
 	
  	//button add customer
  	ImageButton customerFormBtn = (ImageButton)findViewById(R.id.add_edit_customer_btn);
  	// An empty field with no matched customer opens the customer list; any other state opens the
  	// customer form, to create the typed name or edit the matched customer.
  	customerFormBtn.setOnClickListener(new View.OnClickListener() 
  	{
      
      @Override
      public void onClick(View v) 
      {
        
        Intent customerIntent;
        String typedName = customerEdit.getText().toString().trim();
        
        if(customerDbId == -1 && typedName.isEmpty())
        {
          // customer not found and field is empty -> open customer list
          
          customerIntent = new Intent(getApplicationContext(), CustomersActivity.class);
          customerIntent.putExtra("ppm", true);
    
          startActivityForResult(customerIntent, 
          getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
        }
        else
        {
          // customer not found and field is not empty -> add new customer with typed name 
          // or
          // customer found -> edit customer data
          customerIntent = new Intent(getApplicationContext(), CreateUserActivity.class);
            
          customerIntent.putExtra("user_db_id", customerDbId);
          customerIntent.putExtra(self.getString(R.string.tc_user_name), customerEdit.getText().toString().trim());
          
          startActivityForResult(customerIntent, 
          getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
        }
      }
    });
  	
    
    //get schedule duration button
    findViewById(R.id.rsv_duration_btn_ll).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        // The chosen entry arrives in durationCallback as msg.arg1.
        ListDialog.showListDialog(self, v, self.getString(R.string.text_reserv_duration),
            ListDialog.rsvDurationAutoType, durationCallback);
      }
    });
    
    
    
    //get task duration
    
    if(appointmentDbId>=0)
    {
      // A stored appointment's timer uses its own row; a new one uses the temporary row with _id
      // 0.
      rtcAppointmentId = appointmentDbId;
    }
    else
    {
      initRtcStart();
    }
    
    findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v) 
      {
        TimerDialog timerDialog = new TimerDialog();
        // When the dialog reports back, the timer view is refreshed from the same row.
        timerDialog.start(self, v, dbHelper, handler, new Handler.Callback() 
        {
          
          @Override
          public boolean handleMessage(Message msg) 
          {
            if(rtcTimer!=null)
            {
              rtcTimer.refresh(self, dbHelper, handler, null, (TextView)findViewById(R.id.rsv_rtc_duration_btn),
                  rtcAppointmentId, true);
            }
            return false;
          }
        }, rtcAppointmentId);
      }
    });
    
    // Created after rtcAppointmentId is chosen above, so it binds to the right row.
    rtcTimer = new CallTimerView(self,
        dbHelper, handler, null, (TextView)findViewById(R.id.rsv_rtc_duration_btn), rtcAppointmentId, true);
    
    findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        // The ids list the entries the popup offers; the choice arrives in reminderCallback.
        ReminderHelper.showReminderPopup(self, v, self.getString(R.string.text_Remind),
            R.layout.sel_rmd_dlg, 
            new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m,
            R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11,
            R.id.rmd_1d16, R.id.rmd_1d19}, reminderCallback);
      }
    });
    
    findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View view) 
      {
        // Devices that cannot send SMS ignore the tap; without the helper package only the notice
        // is shown.
        if(!PhoneDialer.isSmsCapable(self))
         return;
        
        SmsReminderSender smsReminderSender = new SmsReminderSender();
        
        if(!smsReminderSender.isSmsLibInstalled(self))
        {
          handler.post(new Runnable() 
          {
            @Override
            public void run() 
            {
              SmsReminderSender.showSmsLibRequired(self);
            }
          });
          
          
        }
        else
        {
          ReminderHelper.showReminderPopup(self, view, self.getString(R.string.text_SmsRemind),
              R.layout.sel_sms_rmd_dlg, 
              new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h,
              R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19}, smsReminderCallback);
        }
      }
    });
    
    // A new appointment takes its default reminder modes from config; a missing or non-numeric
    // value leaves -1, which means off.
    if(appointmentDbId==-1)
    {
      //default reminder
      reminderMode = -1;
      try
      {
        reminderMode = Integer.parseInt(DatabaseSetup.getConfigValue(self, getString(R.string.appCfg_defaultRsvRmd)));
      }
      catch(Exception ex)
      {
      }
      ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, reminderMode));
      updateReminderIcon();
      
      //default sms reminder
      smsReminderMode = -1;
      try
      {
        smsReminderMode = Integer.parseInt(DatabaseSetup.getConfigValue(self, getString(R.string.appCfg_defaultRsvSmsRmd)));
      }
      catch(Exception ex)
      {
      }
      ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, smsReminderMode));
      updateSmsReminderIcon();
    }
    
    // The SMS reminder row is hidden when the device cannot send SMS or the useGsm setting is "N".
    if(!PhoneDialer.isSmsCapable(self) || appConfig.getAsString(self.getString(R.string.app_cfg_param_useGsm)).trim().equals("N"))
    {
      findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
      findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
    }
    
  	//separator line and timestamp buttons for the notes
    ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() 
    {

      @Override
      public void onClick(View v)
      {
        ((EditText)findViewById(R.id.appt_note)).append("\n------\n");
      }
    });
    
    ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() 
    {

      @Override
      public void onClick(View v)
      {
        // Appends the current date and time in the device's locale formats, framed by asterisks.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(self.getApplicationContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(self.getApplicationContext());
        
        ((EditText)findViewById(R.id.appt_note)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date()) + " *  ");
      }
    });
    
    
    ((ImageView)findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() 
    {
      
          @Override
          public void onClick(View v)
          {
            ((EditText)findViewById(R.id.progress_edit)).append("\n------\n");
          }
        });
    
    ((ImageView)findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() 
    {
      
          @Override
          public void onClick(View v)
          {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(self.getApplicationContext());
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(self.getApplicationContext());
            
            ((EditText)findViewById(R.id.progress_edit)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date()) + " *  ");
          }
        });
    
    ((ImageView)findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() 
    {
          
      @Override
      public void onClick(View v)
      {
        // The picker gets the current codes so it can show what is already selected.
        Intent i = new Intent(getApplicationContext(), ServiceSelectAct.class);
        i.putExtra("svi", serviceCodes);

        startActivityForResult(i, APPT_SRVC_ACTIVITY_ID);     
      }

    });
    
    ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
    ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(final View view) 
      {
        ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
        // The spinner is shown first, and the save runs after a short delay so the spinner can be
        // drawn. An exception thrown during the save hides the spinner and shows a failure message.
        handler.postDelayed(new Runnable() 
        {
          
          @Override
          public void run() 
          {
            try
            {
              // The delayed runnable calls onViewClicked for the OK button; the cancel button
              // below calls it directly.
              onViewClicked(view);
            }
            catch(Exception ex)
            {
              ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
              ThemeUtils.showMessage(self, getString(R.string.text_failed));
            }
          }
        }, 20L);
        
      }
    });
    
    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v) 
      {
        onViewClicked(v);    
      }
    });

    // The ads helper is started last, after the form is set up.
    startupHelper = new AdsHelper();
    startupHelper.init(self);  

	}
	
  //----------------------------------------------------------------------------
  //durationCallback
  //----------------------------------------------------------------------------
  Handler.Callback durationCallback = new Handler.Callback() 
  {
    
    // msg.arg1 is the id of the chosen entry; an unknown id returns without touching any field.
    @Override
    public boolean handleMessage(Message msg) 
    {
      Calendar calendar=null;
      int startDay        =  0;
      
      switch(msg.arg1) 
      {

        case R.id.btn_rsvDur_8h:    { durationMinutes = (int)(  8*60);break;}
        case R.id.btn_rsvDur_7h:    { durationMinutes = (int)(  7*60);break;}
        case R.id.btn_rsvDur_6h:    { durationMinutes = (int)(  6*60);break;}
        case R.id.btn_rsvDur_5h:    { durationMinutes = (int)(  5*60);break;}
        case R.id.btn_rsvDur_4h5:   { durationMinutes = (int)(4*60+30);break;}
        case R.id.btn_rsvDur_4h:    { durationMinutes = (int)(  4*60);break;}
        case R.id.btn_rsvDur_3h5:   { durationMinutes = (int)(3*60+30);break;}
        case R.id.btn_rsvDur_3h:    { durationMinutes = (int)(  3*60);break;}
        case R.id.btn_rsvDur_2h5:   { durationMinutes = (int)(2*60+30);break;}
        case R.id.btn_rsvDur_2h:    { durationMinutes = (int)(  2*60);break;}
        case R.id.btn_rsvDur_1h5:   { durationMinutes = (int)(1*60+30);break;}
        case R.id.btn_rsvDur_1h:    { durationMinutes = (int)(  1*60);break;}
        
        case R.id.btn_rsvDur_12h:   { durationMinutes = (int)( 12*60);break;}
        case R.id.btn_rsvDur_10h:   { durationMinutes = (int)( 10*60);break;}
        case R.id.btn_rsvDur_45min: { durationMinutes = (int)(45);   break;}
        case R.id.btn_rsvDur_30min: { durationMinutes = (int)(30);   break;}
        case R.id.btn_rsvDur_20min: { durationMinutes = (int)(20);   break;}
        case R.id.btn_rsvDur_15min: { durationMinutes = (int)(15);   break;}
        case R.id.btn_rsvDur_10min: { durationMinutes = (int)(10);   break;}
        case R.id.btn_rsvDur_5min:  { durationMinutes = (int)(5);    break;}

        default:
        {
          
          return true;
        }
      }

      calendar               =  Calendar.getInstance();

      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);

      // The end is computed from the start plus the duration. If it falls on another day, it is
      // clamped to 24:00; for example 22:00 plus 3 hours reaches 01:00 the next day, so the end
      // becomes 24:00.
      startDay = calendar.get(Calendar.DAY_OF_MONTH);
      
      calendar.add(Calendar.MINUTE, durationMinutes);

      if(startDay==calendar.get(Calendar.DAY_OF_MONTH))
      {        
        endHour   = calendar.get(Calendar.HOUR_OF_DAY);
        endMinute = calendar.get(Calendar.MINUTE);
        
      }
      else
      {
        endHour=24;
        endMinute=0;
      }
      
     // Labels, duration text and the slot check are refreshed together, because each reads the new
     // end.
     updateDateTimeLabels();  
     updateDuration();
     checkSlot();
     
     return true;
    }
  };

  //----------------------------------------------------------------------------
  // The OK button is made not clickable while checkSlotFree returns true for the chosen range, in
  // the group the appointment is saved in: the chosen customer's.
  private void checkSlot()
  {
    // Called after customer edits, picker results and duration changes, so the button state
    // follows each of them.
    long groupId = servantGroupId;
    if(customerDbId!=unknownId)
      groupId = CustomerRepository.getCustomerById(getApplicationContext(), customerDbId)
                .getAsLong(getString(R.string.tc_user_group_id));

    if(AppointmentDb.checkSlotFree(self, dbHelper, year, month, day, hour, minute, TimeFormat.minutesBetween(hour, minute, endHour, endMinute), groupId, appointmentDbId, appConfig))
    {
      ((ImageButton)findViewById(R.id.ok_btn)).setClickable(false);
    }
    else
    {
      ((ImageButton)findViewById(R.id.ok_btn)).setClickable(true);
    }
  }
  
  //----------------------------------------------------------------------------
  Handler.Callback reminderCallback = new Handler.Callback() 
  {
    
    @Override
    public boolean handleMessage(Message msg) 
    {
      // A null obj means the popup closed without a choice; otherwise arg1 is the mode and obj its
      // label.
      if (msg.obj==null)
        return true;
      
      reminderMode = msg.arg1;
      ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText((String)msg.obj);
      
      updateReminderIcon();
      
      return true;
    }
    
  };
  
  //----------------------------------------------------------------------------
  Handler.Callback smsReminderCallback = new Handler.Callback() 
  {
    
    @Override
    public boolean handleMessage(Message msg) 
    {
      
      // Same rule as the plain reminder callback: without a label nothing changes.
      if (msg.obj==null)
        return true;

      smsReminderMode = msg.arg1;
      ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String)msg.obj);
      
      updateSmsReminderIcon();
      
      return true;
    }
    
  };  
  
  //----------------------------------------------------------------------------
  Handler.Callback deleteCallback = new Handler.Callback()
  {
    
    @Override
    public boolean handleMessage(Message msg) 
    {
      
      // Only the confirm button deletes. An appointment in the cache state is not deleted, and the
      // form stays open.
      if(msg.arg1!=R.id.ok_btn)
       return false;

      if(appointmentDbId!=-1 && !stateInCache)
      {
        // The confirmation is sent while the row still exists; the row is then deleted and the
        // reminders rebuilt.
        ReservationSmsSender.sendConfirmation(appointmentDbId, 2, self, dbHelper);

        AppointmentDao.deleteById(appointmentDbId, self, dbHelper);
        
        ReminderScheduler reminderScheduler = new ReminderScheduler();
        reminderScheduler.resetAndReschedule(getApplicationContext(), dbHelper);

        setResult(Activity.RESULT_OK);
        finish();
      }
      
      return false;
    }
  };
  
  
  //----------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
	  // The ticker is stopped first, so it cannot write to the row after the temporary timer is
	  // reset.
	  if(rtcTimer!=null)
	   rtcTimer.stopTicker();

	  // Resets the temporary timer row of a new appointment that was never saved.
	  if(appointmentDbId==-1)
	   deleteRtcRecord();

	  if(adView!=null)
    {
      adView.destroy();
    }

	  // The database helper is closed last, after the timer reset that still uses it.
	  if(dbHelper!=null)
      dbHelper.close();
		
		super.onDestroy();
	}

  //----------------------------------------------------------------------------
  @Override
  protected void onPause()
  {
    // Pauses the ad view, if one is set, before the activity pauses.
    if(adView!=null)
    {
      adView.pause();
    }
    
    super.onPause();
  }
  
  //----------------------------------------------------------------------------
	@Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) 
  {
    // A result of 0 from the helper ends handling; otherwise a notification request on API 33 or
    // later opens the app's notification settings.
    int result = PermissionHelper.onPermissionsResult(self, new Handler(), requestCode, permissions, grantResults);
    if(result==0)
     return;
    
    if(requestCode==ASK_NOTIF_PERMISSIONS_ID && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
    {
      Intent actNotifications = new Intent();
      actNotifications.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      actNotifications.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
      startActivityForResult(actNotifications, 9999);
      
    }
    
  }

  //----------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// By the first onResume, onCreate or onStart has set the reminder modes, so the check sees
		// the real values.
		if(!reminderPermsChecked && (reminderMode!=-1 || smsReminderMode!=-1))
    {
      checkReminderPermissions();
    }
    reminderPermsChecked = true;
	  
    if(adView!=null)
    {
      adView.resume();
    }
		
	}
		
	//----------------------------------------------------------------------------
  @Override
	protected void onStart() 
	{
		super.onStart();
		
    // Config is reloaded on every start, since a child screen may have changed it.
    appConfig = DatabaseSetup.loadConfig(getApplicationContext());

		//set title 
    setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_appointment));
     
    // Customers are loaded before the appointment, because loading the appointment sets the
    // customer text.
    loadCustomers();
    
    if(appointmentDbId!=unknownId)
     loadAppointment(appointmentDbId);
    else
    {
      if(durationMinutes==-1)
      {
        // A new appointment's duration is the configured default, or the slot size when that
        // default is 0; for example slot size 30 and start 9:00 give an end of 9:30.
        durationMinutes = appConfig.getAsInteger(getApplicationContext().getResources().getString(
          (appConfig.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur))==0)?R.string.app_cfg_param_time_slot_size:R.string.appCfg_defaultRsvDur));
        
        endHour   = TimeFormat.addMinutesToTime(hour, minute, durationMinutes)[0];
        endMinute = TimeFormat.addMinutesToTime(hour, minute, durationMinutes)[1];
      
      }
      
      // A new appointment has no codes, so the "?" marker becomes an empty string.
      if(serviceCodes.equals("?"))
       serviceCodes="";
    }

    
    showServices();
    updateDuration();

    // A mode still at -2 after loading becomes -1, which means off, and its label and icon are
    // refreshed.
    if(reminderMode==-2)
    {
      reminderMode=-1;
      
      ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, reminderMode));
      
      updateReminderIcon();
    }

    if(smsReminderMode==-2)
    {
      smsReminderMode=-1;
      
      ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.describeReminder(self, smsReminderMode));
      
      updateSmsReminderIcon();
    }

    // A customer picked in a child activity takes precedence. Otherwise, while no customer is
    // chosen, the last dialed number, if longer than 3 characters, prefills a matching customer.
    if(pendingUserId!=unknownId)
    {
      try
      {
        // A name missing from the map is caught and ignored; the id is cleared after one use
        // either way.
        customerEdit.setText(customersById.get(pendingUserId));
      } 
      catch(Exception ex)
      {
        
      }
      
      pendingUserId=unknownId;
    }
    // look up the customer by the last phone number
    else if(customerDbId==unknownId && PhoneDialer.getLastNumber().length()>3)
    {
      // The last dialed number can preselect a customer when none is chosen. The id is assigned
      // after setText, so it overrides whatever the text watcher set.
      HashMap<Long, String> customer = findCustomersByPhone(PhoneDialer.getLastNumber().trim());
      if(customer!=null)
      {
        for(Map.Entry<Long, String> e : customer.entrySet())
        {
          customerEdit.setText(e.getValue());
          customerDbId = e.getKey(); 
          
          break;
        }
          
      }
    }

    //load servants and default servant
    
    servantsById      = ServantRepository.getServantNames(getApplicationContext());
    // Servant names and the default id are reloaded on every start.
    defaultServantId  = ServantRepository.getDefaultServantId(getApplicationContext());
	  
    String[] servantNames = new String[servantsById.size()];
    servantsById.values().toArray(servantNames);
    
		spinnerAdapter          = new ArrayAdapter<CharSequence>(this,
                              android.R.layout.simple_spinner_item, servantNames);

    // A servant id returned by a child screen takes priority. Otherwise a new appointment, or one
    // whose customer gave no group, gets the default servant.
    if((appointmentDbId==unknownId || servantGroupId==unknownId) &&     
       servantDbId==unknownId)
    {
      servantGroupId  = defaultServantId;
    }
    else if(servantDbId!=unknownId)
    {
      servantGroupId = servantDbId;
    }
    
    // Labels are drawn last, after every field that feeds them is settled.
    updateDateTimeLabels();
	}

	
}
