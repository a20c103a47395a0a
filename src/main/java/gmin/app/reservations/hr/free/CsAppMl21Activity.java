/*
 * Runs the main calendar screen: a grid of hour and appointment buttons drawn by CalendarRenderer
 * for the selected date range, a strip of cached appointments that have no slot, and a footer that
 * shows details of a tapped appointment. Taps on hour, appointment and cache buttons open
 * ActionPopupHelper menus, and their buttons call back into handleHourMenuClick or
 * handleItemMenuClick, which edit the database and then re-render. The static selectedView holds
 * the last tapped button and is read by those handlers and by the delete callbacks. selectedYear,
 * selectedMonth, selectedDay and viewDays set the shown range and are passed to every render, and
 * date changes come from the arrows, the date listeners and the results handled in
 * onActivityResult. onCreate builds the database helper and listeners, onStart reloads config and
 * viewDays, onResume rebuilds the cache strip and renders, and onDestroy purges old rows before
 * closing the helper.
 */
package gmin.app.reservations.hr.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr.free.timeline.ActTimeLine;
import gmin.app.reservations.hr.free.wdg.WidgetService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.popup.ActionPopupHelper;
import util.AnalyticsChecker;
import app.contacts.ContactList;

import app.backup.AdBannerHelper;
import app.backup.AdLoader;
import app.backup.AppointmentDb;
import app.backup.AppointmentDao;
import app.backup.CallTimerView;
import app.backup.ConfirmDeleteDialog;
import app.backup.DatabaseSetup;
import app.backup.DayPeriodDao;
import app.backup.LicenseUtils;
import app.backup.PermissionHelper;
import app.backup.PhoneDialer;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import app.backup.ServantRepository;
import app.backup.SmsDialog;
import app.backup.ThemeUtils;
import app.backup.TimeFormat;
import app.backup.TimestampDb;
import app.backup.UserStore;
import app.backup.WhatsAppHelper;

import app.reminder.ReminderScheduler;
import app.reminder.SmsReminderSender;
import app.reminder.ReservationSmsSender;

import tasks.TaskNotifier;
import gmin.app.reservations.hr.free.widget.HourButton;
import app.backup.ButtonPopup;

public class CsAppMl21Activity extends Activity
{
    private boolean loaded = false;
    /**
     * Alias of the activity, used inside anonymous listeners and callbacks where a bare this would
     * mean the inner class.
     */
    private final Activity self = this;
    /**
     * Created in onCreate and closed at the end of onDestroy; the reads and writes in this class
     * that take a helper use this one.
     */
    private ReservationDbHelper dbHelper;
    /**
     * Built in onCreate; passed to every CalendarRenderer.render call and read through getValue
     * for the message template and signature.
     */
    private DatabaseSetup appConfig;

    /**
     * Static, so it is shared by every instance and outlives the activity. The four menu builders
     * set it, and the menu handlers, the two delete callbacks and openWhatsApp cast it back to
     * AppointmentButton or HourButton, so its type must match the menu that was opened.
     */
    static View selectedView;

    /**
     * Cleared in onCreate and set from the "to_time" extra of search results in onActivityResult.
     */
    String toTime ="";

    /**
     * Snapshot of the config table from DatabaseSetup.loadConfig. It is reloaded in onCreate,
     * onStart and setViewDays, and read by loadViewDays, by the label choice in loadCacheItems and
     * by the checkSlotFree calls.
     */
    ContentValues configValues = null;

    /**
     * The month uses the zero-based Calendar.MONTH convention, as every assignment here comes from
     * Calendar.get or a picker. A year of -1 means not yet chosen, and onCreate then fills in
     * today.
     */
    int selectedYear=-1, selectedMonth=-1, selectedDay=-1;
    /**
     * Number of days the grid shows. onCreate sets 1, onStart replaces it from config, setViewDays
     * changes it, and shiftDate uses it as its step.
     */
    int viewDays = -1;

    float scale = 1.0f;

    /**
     * Second alias of the activity, passed to helpers that take an Activity or Context.
     */
    private final Activity host = this;

    /**
     * Intent that started the activity, kept in onCreate because onStart reads from it.
     */
    Intent launchIntent = null;

    OrientationEventListener orientationListener = null;

    /**
     * Theme id in effect when onCreate ran. onStart and the settings result compare it with the
     * current theme and restart the activity when they differ; being static, it is overwritten by
     * each new instance.
     */
    private static int themeId;

    /**
     * Filled by timeSetListener and used as the starting values of the time dialog with id 2.
     */
    static int timePickedHour;
    static int timePickedMinute;

	private AdView adView = null;
    /**
     * Created on the first footer display by showAppointmentDetails and refreshed for later ones.
     * Its ticker is stopped whenever the footer is hidden, and in onPause and onDestroy.
     */
    CallTimerView durationControl;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. It is shared with the renderer, permission helper, ad loader and CallTimerView, and
     * used here for the delayed finish.
     */
    Handler handler = new Handler();

    /**
     * Set in onCreate or onResume only when isPurchaseRequired returns false. It is paused in
     * onPause, resumed in onResume and asked for an interstitial on back.
     */
    AdLoader adLoader;

    /**
     * Request codes for the day-menu move and copy pickers. onActivityResult tells the two apart
     * only by these values, so they must stay different from each other and from the other request
     * codes used here.
     */
    final private int moveRequestCode = 12927;
    final private int copyRequestCode = 12928;

    /**
     * Receives the search popup choice as msg.arg1, one of the three button ids listed where
     * app_opt_search opens the popup. Each choice starts a search activity whose result
     * onActivityResult reads under its request id.
     */
    final Handler.Callback searchMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent launchIntent;
            Resources res = CsAppMl21Activity.this.getResources();
            int requestId;
            switch (msg.arg1) {
                case R.id.searchbyname_btn:
                    launchIntent = new Intent(CsAppMl21Activity.this, SearchRsv_v2.class);
                    CsAppMl21Activity.this.startActivityForResult(launchIntent,
                            CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                case R.id.searchbygroup_btn:
                    launchIntent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class);
                    // Extra "m" = 1 is the only setting that goes with the group search.
                    launchIntent.putExtra("m", 1);
                    requestId = res.getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID);
                    CsAppMl21Activity.this.startActivityForResult(launchIntent, requestId);
                    break;
                case R.id.searchbytext_btn:
                    launchIntent = new Intent(CsAppMl21Activity.this, SearchRsv_v2.class);
                    // Same activity as the name search, switched to text mode by the "md" extra.
                    // It returns under the same request id, so onActivityResult handles both the
                    // same way.
                    launchIntent.putExtra("md", SearchReservationActivity.TEXT_SEARCH_MODE);
                    requestId = res.getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID);
                    CsAppMl21Activity.this.startActivityForResult(launchIntent, requestId);
                    break;
                default:
                    // Any other id is ignored, and true is returned in every case.
                    return true;
            }
            return true;
        }
    };

    /**
     * Handles the item picked in the options popup from OptionsMenuBuilder, passed as msg.arg1.
     * Cases that break fall through to the shared startActivityForResult at the end with the
     * requestId they set. Cases that return have already launched or handled everything
     * themselves.
     */
    final Handler.Callback optionsMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent launchIntent;
            Resources res = CsAppMl21Activity.this.getResources();
            int requestId;
            switch (msg.arg1) {
                case R.id.app_opt_customers:
                    launchIntent = new Intent(CsAppMl21Activity.this, CustomersActivity.class);
                    requestId = res.getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID);
                    break;
                case R.id.app_opt_dayWeekSwitch:
                    launchIntent = new Intent(CsAppMl21Activity.this.getApplicationContext(), ActGroupMenuItems.class);
                    // Started with the literal request code 30123 rather than a resource id.
                    CsAppMl21Activity.this.startActivityForResult(launchIntent, 30123);
                    return true;
                case R.id.app_opt_grpmsg:
                    // Started without a result, so nothing here reacts when it closes.
                    launchIntent = new Intent(CsAppMl21Activity.this.host, MassMessageActivity2.class);
                    launchIntent.setAction("android.intent.action.PICK");
                    CsAppMl21Activity.this.startActivity(launchIntent);
                    return true;
                case R.id.app_opt_monthView:
                    // Cycles the grid through 7, 14 and 31 days and stores a scale divider for
                    // each: 7 becomes 14 with 1.5, 14 becomes 31 with 2.0, and 31 becomes 7 with
                    // 1.0. A count outside these three keeps the stored divider and the count, but
                    // the divider is still written back and the grid re-rendered.
                    SharedPreferences pref = CsAppMl21Activity.this.getSharedPreferences(
                            CsAppMl21Activity.this.getPackageName(),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    float scaleDiv = pref.getFloat(CsAppMl21Activity.this.getString(R.string.shPref_scaleDivider), 1.0f);
                    // This local reads the configured count through CalendarDayLayoutBuilder and
                    // hides the field of the same name. The render call below uses the field,
                    // which setViewDays has just updated.
                    int viewDays = CalendarDayLayoutBuilder.getViewDays(CsAppMl21Activity.this.host, CsAppMl21Activity.this.appConfig);
                    if (viewDays == 7) {
                        scaleDiv = 1.5f;
                        CsAppMl21Activity.this.setViewDays(14);
                    } else if (viewDays == 14) {
                        scaleDiv = 2.0f;
                        CsAppMl21Activity.this.setViewDays(31);
                    } else if (viewDays == 31) {
                        scaleDiv = 1.0f;
                        CsAppMl21Activity.this.setViewDays(7);
                    }
                    editor.putFloat(CsAppMl21Activity.this.getString(R.string.shPref_scaleDivider), scaleDiv);
                    // commit writes the preference synchronously, so the divider is stored before
                    // the render call that follows.
                    editor.commit();
                    CalendarRenderer.render(
                            CsAppMl21Activity.this.host,
                            CsAppMl21Activity.this.dbHelper,
                            CsAppMl21Activity.this.appConfig,
                            CsAppMl21Activity.this.handler,
                            CsAppMl21Activity.this.selectedYear,
                            CsAppMl21Activity.this.selectedMonth,
                            CsAppMl21Activity.this.selectedDay,
                            CsAppMl21Activity.this.viewDays);
                    return true;
                case R.id.app_opt_save2file:
                    // Passes the shown range (start date plus viewDays) to the report picker under
                    // the literal code 17482.
                    launchIntent = new Intent(CsAppMl21Activity.this.host, SelRsvItems4rptDlg.class);
                    launchIntent.setAction("android.intent.action.PICK");
                    launchIntent.putExtra("y", CsAppMl21Activity.this.selectedYear);
                    launchIntent.putExtra("m", CsAppMl21Activity.this.selectedMonth);
                    launchIntent.putExtra("d", CsAppMl21Activity.this.selectedDay);
                    launchIntent.putExtra("vd", CsAppMl21Activity.this.viewDays);
                    CsAppMl21Activity.this.startActivityForResult(launchIntent, 17482);
                    return true;
                case R.id.app_opt_search:
                    // The id array must list the same buttons that searchMenuCallback switches on.
                    // The popup is anchored to the date button.
                    ButtonPopup.showPopup(
                            CsAppMl21Activity.this.host,
                            CsAppMl21Activity.this.searchMenuCallback,
                            R.layout.app_opt_search_sel_dlg,
                            new int[]{R.id.searchbyname_btn, R.id.searchbygroup_btn, R.id.searchbytext_btn},
                            CsAppMl21Activity.this.host.getString(R.string.text_search),
                            CsAppMl21Activity.this.findViewById(R.id.date_buttonH));
                    return true;
                case R.id.app_opt_settings:
                    launchIntent = new Intent(CsAppMl21Activity.this, AppConfigActivity.class);
                    requestId = res.getInteger(R.integer.APP_CONFIG_ACTIVITY_ID);
                    break;
                case R.id.app_opt_tasks:
                    launchIntent = new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class);
                    requestId = res.getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID);
                    break;
                default:
                    return true;
            }
            // Shared launch for customers, settings and tasks. Settings comes back under
            // APP_CONFIG_ACTIVITY_ID, where onActivityResult checks ads and theme.
            CsAppMl21Activity.this.startActivityForResult(launchIntent, requestId);
            return true;
        }
    };

    // clears the footer info bar and shows the add button again
    final Runnable clearFooterRunnable = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.fotter_hour_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_dur_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_cu_name)).setText("");
            ((TextView) findViewById(R.id.fotter_text)).setText("");
            ((TextView) findViewById(R.id.fotter_text2)).setText("");
            // Hiding listview_footerA collapses the whole footer; showFooterBar makes it visible
            // again.
            findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        }
    };

	/**
	 * Loads the appointment behind selectedView and then its user, and hands the phone number and
	 * a display name to WhatsAppHelper. It returns false when either lookup yields null and true
	 * once the helper is called. selectedView must be an AppointmentButton. It is called from both
	 * item menus and again from onRequestPermissionsResult for request 3893.
	 */
	private boolean openWhatsApp() {
		ContentValues selectedAppointment = AppointmentDao.getAppointmentValues(((AppointmentButton)selectedView).getAppointmentId(), host, dbHelper),
                  userValues;
		if (selectedAppointment == null) {
			return false;
		}
		userValues = UserStore.loadUserValues(selectedAppointment.getAsLong(getString(R.string.tc_rsv_user_id)), self, dbHelper);
		if (userValues == null) {
			return false;
		}

		// The stored phone text is trimmed before it is passed on.
		String phoneNumber = userValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
		// Surname first, then a space and the first name, only when the surname part is non-empty.
		// For example "S" and "N" give "S N", while an empty surname leaves the display name
		// empty.
		String displayName = ""+
				userValues.getAsString(getString(R.string.tc_user_surname));
		
		if(!displayName.isEmpty())
			displayName += " "+userValues.getAsString(getString(R.string.tc_user_name));

        WhatsAppHelper.sendMessage(self, phoneNumber, displayName);

		return true;
	}

	/**
	 * Changes the day count in three steps: the field, the stored config row, then the cached
	 * configValues. The UPDATE only touches an existing row with the view-days parameter name;
	 * that row is inserted by loadViewDays, which onStart runs first.
	 */
	private void setViewDays(int viewDays) {

		this.viewDays = viewDays;

		String tableName = getResources().getString(R.string.db_tbl_config);
		ContentValues cv = new ContentValues();

		cv.put(getResources().getString(R.string.tc_cfg_param_name),
				getResources().getString(R.string.app_cfg_param_view_days));
		cv.put(getResources().getString(R.string.tc_cfg_param_value), "" + viewDays);

		String selectionClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";

		// The parameter name is bound as a selection argument instead of being written into the
		// WHERE text.
		String[] selectionArgs = {getResources().getString(R.string.app_cfg_param_view_days)};

		SQLiteDatabase dbw = dbHelper.getWritableDatabase();
		dbw.update(tableName, cv, selectionClause, selectionArgs);

		// The reload keeps configValues in step with the row just written, so a later loadViewDays
		// returns the new count instead of the old snapshot.
		configValues = DatabaseSetup.loadConfig(getApplicationContext());
	}

    /**
     * Turns the keep-days config word into a day count: DAY 1, WEEK 7, MONTH 31, YEAR 365, ALWAYS
     * -1, and any other word 0. onDestroy passes the result to AppointmentDb.deleteOlderThan.
     */
    private int getKeepDays() {
        String keepDaysCfg = DatabaseSetup.getConfigValue(self, getString(R.string.app_cfg_param_keep_days));
        if(keepDaysCfg.equals("DAY")) {
        	return 1;
        } else if(keepDaysCfg.equals("WEEK")) {
        	return 7;
        } else if(keepDaysCfg.equals("MONTH")) {
        	return 31;
        } else if(keepDaysCfg.equals("YEAR")) {
            return 365;
        } else if(keepDaysCfg.equals("ALWAYS")) {
            return -1;
        }

        return 0;
    }

    /**
     * Carries out a day-menu button for one date. Move and copy open DatePickerAct with the button
     * id as "svi" and the source date, and the picked target comes back through onActivityResult
     * under moveRequestCode or copyRequestCode. SMS gathers the day's contacts, and delete asks
     * for confirmation first. Any other id returns without action.
     */
    private void runDayMenuAction(int callerButtonId, final int year, final int month,
                                  final int day) {
        Intent launchIntent;
        int requestId;
        switch (callerButtonId) {
            case R.id.move_all_btn:
                launchIntent = new Intent(host, DatePickerAct.class);
                launchIntent.putExtra("svi", R.id.move_all_btn);
                launchIntent.putExtra("y", year);
                launchIntent.putExtra("m", month);
                launchIntent.putExtra("d", day);
                requestId = moveRequestCode;
                break;
            case R.id.copy_all_btn:
                launchIntent = new Intent(host, DatePickerAct.class);
                launchIntent.putExtra("svi", R.id.copy_all_btn);
                launchIntent.putExtra("y", year);
                launchIntent.putExtra("m", month);
                launchIntent.putExtra("d", day);
                requestId = copyRequestCode;
                break;
            case R.id.email_all_btn:
                return;
            case R.id.sms_all_btn:
                // A null contact list ends the action with no dialog.
                ContactList cl = AppointmentDao.getDayContacts(self, dbHelper, year, month, day);
                if (cl == null) {
                    return;
                }
                sendSmsForDay(cl, year, month, day);
                return;
            case R.id.delete_all_btn:
                // Built per call so that it captures the tapped day's year, month and day, which
                // may differ from the date shown in the grid.
                Handler.Callback dayDeleteCallback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // msg.arg1 carries the id of the pressed dialog button, and anything other
                        // than OK leaves the data untouched. All paths return false.
                        if (msg.arg1 != R.id.ok_btn) {
                            return false;
                        }
                        // Removes every appointment on the chosen date through
                        // AppointmentDao.deleteByDate.
                        AppointmentDao.deleteByDate(getApplicationContext(),
                                dbHelper, year, month, day);
                        // After each delete and each day move or copy in this class, reminders are
                        // rebuilt with the same two calls in the same order: resetAndReschedule,
                        // then reschedule from the current time.
                        new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
                        new ReminderScheduler().reschedule(self, System.currentTimeMillis(), 2);

                        // Re-renders the range held in the fields, not the deleted day, so the
                        // grid stays where the user was.
                        CalendarRenderer.render(
                                host,
                                dbHelper,
                                appConfig,
                                handler,
                                selectedYear,
                                selectedMonth,
                                selectedDay,
                                viewDays);

                        return false;
                    }
                };
                // The confirmation dialog is anchored to the date button and uses the fixed texts
                // "?" and "".
                ConfirmDeleteDialog.showConfirmDelete((Button) findViewById(R.id.date_buttonH), "?", "", dayDeleteCallback,
                        false);
                return;
            default:
                return;
        }
        startActivityForResult(launchIntent, requestId);
    }
	
	/**
	 * Despite its name, this is the single-row delete for both hour items and cache items, through
	 * hourDeleteCallback and cacheDeleteCallback. The confirmation call with type 2 runs first,
	 * while the row with this id still exists.
	 */
	private void deleteCachedAppointment(long dbAppointmentId) {
		ReservationSmsSender.sendConfirmation(dbAppointmentId, 2, host, dbHelper);
		
		String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
    	SQLiteDatabase dbw = dbHelper.getWritableDatabase();
		// The locale and locking are reset on the shared writable handle before every delete.
		dbw.setLocale(Locale.getDefault());
		dbw.setLockingEnabled(true);
    	
    	String[] args = { ""+dbAppointmentId };
        
    	// The primary key is bound as a string argument; an id with no row deletes nothing.
    	dbw.delete(tableName, "_id = ?", args);
    	// The reminder calls follow the delete so they are rebuilt without the removed row.
    	new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
    	new ReminderScheduler().reschedule(self, System.currentTimeMillis(), 2);
	}
	
	/**
	 * Deletes every appointment row whose stored start matches the given date, hour and minute
	 * exactly, whatever its group or state. Column names are written literally here. The month
	 * must be zero-based, as the other writes in this class store Calendar.MONTH values. It always
	 * returns true.
	 */
	private boolean deleteAppointmentAt(int year, int month, int day, int hour, int minute) {
		
		String[] args = { ""+year, ""+month, ""+day, ""+hour, ""+minute };
        
		String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
    	SQLiteDatabase dbw = dbHelper.getWritableDatabase();
    	
    	dbw.delete(tableName,
    			"appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?",
    			args);
    	
    	new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
    	new ReminderScheduler().reschedule(self, System.currentTimeMillis(), 2);
    	
		return true;
	}
	
	/**
	 * Resolves a phone number in two queries: the appointment row gives the user id, and the user
	 * row gives the phone column. When the first query finds nothing, userId stays null, the
	 * second query looks for _id "null", and the method returns null. It also returns null when
	 * the user row is missing.
	 */
	private String getAppointmentUserPhone(long dbAppointmentId){
		String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment),
			   tabUser = getApplicationContext().getResources().getString(R.string.db_tbl_user);
		
		String[] selectionArgs = { ""+dbAppointmentId };
        String[] projection = new String[] {
			getApplicationContext().getResources().getString(R.string.tc_rsv_user_id) };
        SQLiteDatabase dbw = dbHelper.getReadableDatabase();
        String phoneNo = null;
		
		Cursor userIdCursor = dbw.query(
			tableName,   	// The table to query
			projection,            	// The columns to return
			"_id = ?",       // The columns for the WHERE clause
			selectionArgs,         	// The values for the WHERE clause
			null,                  	// don't group the rows
			null,                   // don't filter by row groups
			null,
			null
		);

        Long userId = null;
        if (userIdCursor != null && userIdCursor.moveToFirst()) {
	    	int colIdx = userIdCursor.getColumnIndex(
				getApplicationContext().getResources().getString(R.string.tc_rsv_user_id));
	    	userId = userIdCursor.getLong(colIdx);
        }
        
        // The argument array is reused for the second query, so the user id replaces the
        // appointment id in place.
        selectionArgs[0] = ""+userId;
        projection = new String[] {
    			getApplicationContext().getResources().getString(R.string.tc_user_tel_no)
    	};
    		
        Cursor customerCursor = dbw.query(
    			tabUser,   	// The table to query
    			projection,            	// The columns to return
    			"_id = ?",       // The columns for the WHERE clause
    			selectionArgs,         	// The values for the WHERE clause
    			null,                  	// don't group the rows
    			null,                   // don't filter by row groups
    			null,
    			null
    		);

    		// Only the first matching user row is read, since _id is matched by equality.
    		if(customerCursor != null && customerCursor.moveToFirst()){
    	    		int colIdx = customerCursor.getColumnIndex(
    						getApplicationContext().getResources().getString(R.string.tc_user_tel_no));

    	    		phoneNo = customerCursor.getString(colIdx);
    	    	}

    	if(customerCursor!=null)
    		customerCursor.close();
		return phoneNo;
	}

    /**
     * Returns the view-days count from configValues, or 7 when the key is absent. In that case it
     * also inserts a config row holding 7, so that later setViewDays updates have a row to change;
     * insertOrThrow throws if the insert fails. On a fresh config the result is 7 and one row is
     * added.
     */
    private int loadViewDays() {
        int viewDays = 7;

        if(configValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days))) {
    		viewDays = configValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));
    	} else {
    		String tableName = getResources().getString(R.string.db_tbl_config);
    		ContentValues cv = new ContentValues();
    		cv.put(getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
    		cv.put(getResources().getString(R.string.tc_cfg_param_value), ""+viewDays);

            SQLiteDatabase dbw = dbHelper.getWritableDatabase();
            dbw.insertOrThrow(tableName, null, cv);
    	}

        return viewDays;
    }
    
    /**
     * Reads the row of one servant and returns its _id and constant-id column. It returns an empty
     * ContentValues, not null, when no row matches.
     */
    private ContentValues loadServantValues(long servantId) {
    	
    	String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_servant);

        String[] projection = { "_id",
			getApplicationContext().getResources().getString(R.string.tc_servant_const_id) };
        ContentValues values = new ContentValues();
        
        SQLiteDatabase dbw = dbHelper.getReadableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = { ""+servantId };
        Cursor cursor = dbw.query(
        		tableName,   	// The table to query
        	    projection,            	// The columns to return
        	    selection,         		// The columns for the WHERE clause
        	    selectionArgs,         	// The values for the WHERE clause
        	    null,                  	// don't group the rows
        	    null,                   // don't filter by row groups
        	    null,
                null
        );

        if(cursor!=null && cursor.moveToFirst()){

       		int colIdx = cursor.getColumnIndex("_id");
      		int id = cursor.getInt(colIdx);

      		values.put("_id", id);

      		colIdx = cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_const_id));
      		values.put(getApplicationContext().getResources().getString(R.string.tc_servant_const_id),
      				cursor.getString(colIdx));

        }

        if(cursor!=null)
        	cursor.close();
        
        return values;
    }

    /**
     * Rebuilds the cache strip from every appointment whose state equals
     * APPOINTMENT_STATE_IN_CACHE. Each row becomes an AppointmentButton with its duration, servant
     * icon, label and tap handlers, and rows whose user cannot be loaded are skipped. It always
     * returns true. It is called from onResume and after items are moved or copied into the cache.
     */
    @SuppressLint("Range") private boolean loadCacheItems(Activity host) {
        ViewGroup cacheLayout = host.findViewById(R.id.cache_layout);
        // The strip is cleared first so that repeated calls replace the buttons instead of adding
        // duplicates.
        cacheLayout.removeAllViews();

        String tableName = host.getString(R.string.db_tbl_appointment);

        String[] projection = {"_id",
                host.getString(R.string.tc_rsv_hour),
                host.getString(R.string.tc_rsv_minute),
                host.getString(R.string.tc_rsv_end_hour),
                host.getString(R.string.tc_rsv_end_minute),
                host.getString(R.string.tc_rsv_duration),
                host.getString(R.string.tc_rsv_grp_id),
                host.getString(R.string.tc_rsv_user_id),
                host.getString(R.string.tc_rsv_state),
                host.getString(R.string.tc_rsv_title)};
		
        SQLiteDatabase dbw = dbHelper.getReadableDatabase();
        String selection = "appointment_state = ?";
        // The state constant is passed as a string selection argument.
        String[] selectionArgs = { ""+host.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        Cursor cursor = dbw.query(
        		tableName,   	// The table to query
        	    projection,            	// The columns to return
        	    selection,         		// The columns for the WHERE clause
        	    selectionArgs,         	// The values for the WHERE clause
        	    null,                  	// don't group the rows
        	    null,                   // don't filter by row groups
        	    null,
                null
        );
        
        // Maps servant id to a drawable resource. It is fetched once per rebuild and looked up for
        // each row.
        HashMap<Long, Integer> servantsIcons = ServantDao.getServantIconMap(host, dbHelper);

        if(cursor!=null && cursor.moveToFirst()){

        	do{

        		int colIdx = cursor.getColumnIndex("_id");
        		int appointmentId = cursor.getInt(colIdx);
        		String appointmentTitle = "";
        		
        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
        		int hour = cursor.getInt(colIdx);
        		
        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
        		int minute = cursor.getInt(colIdx);

        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_end_hour));
        		int endHour = cursor.getInt(colIdx);
        		
        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_end_minute));
        		int endMinute = cursor.getInt(colIdx);

        		// The length is derived from the stored start and end times and then carried on
        		// the button. Both cache menus later use the button's value for slot checks and
        		// end-time calculation.
        		int duration = TimeFormat.minutesBetween(hour, minute, endHour, endMinute);

        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_user_id));
        		long userId = cursor.getLong(colIdx);

        		colIdx = cursor.getColumnIndex(
        				getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id));
        		long servantId = cursor.getLong(colIdx);
                
                ContentValues userData = UserStore.loadUserValues(userId, host, dbHelper);
        		
                // continue inside a do-while jumps to the while test, so moveToNext still runs and
                // the loop moves on to the next row.
                if (userData == null) continue;
                
                AppointmentButton fav = new AppointmentButton(this.getApplicationContext(), appointmentId, servantId);
                fav.setDuration(duration);
                fav.setBackgroundResource(servantsIcons.get(servantId));

                int hPad = host.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft);
                fav.setPadding(hPad * 3, 1, hPad * 3, 1);
                ThemeUtils.applyTextStyle(host, fav, R.style.cache_queue_item_style);

                // The description is numbered by cursor position, and positions of skipped rows
                // are counted too.
                fav.setContentDescription("cacheApptBtn" + cursor.getPosition());
                fav.setMaxLines(1);
                fav.setSingleLine();
                fav.setGravity(Gravity.CENTER);
                fav.setEllipsize(TextUtils.TruncateAt.END);
                // Tapping resets every strip button to the base style and then paints the tapped
                // one yellow. Yellow text is the marker handleHourMenuClick looks for to decide
                // which cached item to place, so the two must use the same color.
                fav.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

                        for (int i = 0; i < cacheLayout.getChildCount(); i++) {
                            ThemeUtils.applyTextStyle(
                                    getApplicationContext(),
                                    (AppointmentButton)cacheLayout.getChildAt(i),
                                    R.style.cache_queue_item_style);
                        }

                        ((AppointmentButton)v).setTextColor(Color.YELLOW);
                        // Shows the footer details with the toggle color, marking it as opened
                        // from the strip.
                        showAppointmentDetails(v, true);
					}
				});
                fav.setOnLongClickListener(new View.OnLongClickListener() {
			        @Override
			        public boolean onLongClick(View view) {
			        	showCacheItemMenu(view, self);
			            return true;
			        }
            	});
             
                // The label-source option chooses the button text. With the title option, a blank
                // title falls back to "surname name". With the name option, the label is "surname
                // name", or the name alone when the surname is empty. Any other value uses the
                // servant surname and name joined without a space.
                int useAsBtnLabel = configValues.getAsInteger(
                		getResources().getString(R.string.app_cfg_param_use_as_label));
                
                if(useAsBtnLabel==getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)){
                	appointmentTitle = 
                			cursor.getString(cursor.getColumnIndex(
                							getResources().getString(R.string.tc_rsv_title)));

                	if(appointmentTitle.length()==0) {
                		if(userData.getAsString(
                			getResources().getString(R.string.tc_user_surname)).length()>0) {
                			appointmentTitle = userData.getAsString(
                					getResources().getString(R.string.tc_user_surname)) + " ";
                		}
                		appointmentTitle += userData.getAsString(
                					getResources().getString(R.string.tc_user_name));
                	}
                } else if(useAsBtnLabel==getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {

                	appointmentTitle = "";
                	if(userData.getAsString(
                        	getResources().getString(R.string.tc_user_surname)).length()>0) {
                		appointmentTitle += userData.getAsString(
                					getResources().getString(R.string.tc_user_surname)) + " ";
                	}
                	appointmentTitle += userData.getAsString(
               					getResources().getString(R.string.tc_user_name));
                } else {
                	ContentValues servantData = ServantRepository.getServantValues(getApplicationContext(), servantId);
                	appointmentTitle = servantData.getAsString(
            				getResources().getString(R.string.tc_servant_surname)) +
            				servantData.getAsString(
            					getResources().getString(R.string.tc_servant_name));
                	
                }
             
                // A null label becomes empty before the length check.
                if(appointmentTitle==null) appointmentTitle ="";
                // Labels over 20 characters keep 18 and get "..": a 25-character label becomes 20
                // characters, and one of exactly 20 stays unchanged.
                if(appointmentTitle.length()>20) {
                	appointmentTitle = appointmentTitle.substring(0, 18)+"..";
                }
                fav.setText(appointmentTitle);
                
                // Strip buttons are 60% of the normal appointment button minimum width and full
                // height, with equal left and right margins.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) (self.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth)
                                * 0.6f),
                        getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));

                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                
                cacheLayout.addView(fav, lp);
                
        	}while(cursor.moveToNext());

        }
		
        if(cursor!=null)
        	cursor.close();
        
        return true;
	}
	
    /**
     * Sends one message to all of a day's contacts through an external SMS service. If the SMS
     * library is not installed, the user is prompted and nothing is sent. Otherwise an editable
     * dialog opens with a default text, and when the send button confirms it, the edited text
     * replaces every recipient's text before the service is started.
     */
    private void sendSmsForDay(ContactList cl, int year, int month, int day) {

    	if (!SmsReminderSender.isSmsLibInstalled(self)) {
            SmsReminderSender.showSmsLibRequired(self);
    		return;
    	}
    	
    	Calendar calParam = Calendar.getInstance();
    	// 00:00:01 on the given day; only the date part is formatted below.
    	calParam.set(year, month, day, 0, 0, 1);
    	
    	// The default text is the fixed prefix, the formatted date, " ...", a newline and the
    	// configured SMS signature.
    	String msgTxt = getString(R.string.text_AllAppontmentsOnDate) + " ";
    	msgTxt += TimeFormat.formatDayMonthYear(self, calParam) + " ...";
    	msgTxt += " \n" + DatabaseSetup.getConfigValue(
                self, getString(R.string.app_cfg_param_sms_sign));
    	
    	Handler.Callback smsCallback = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				Object obj = msg.obj;

				// Only messages whose obj is a String are acted on, and of those only the send
				// button's. Every path returns false.
				if (obj != null && obj instanceof String) {
					if (msg.arg1 != R.id.send_msg_btn) {
						return false;
					}
					String editedText = (String) obj;

					// Every recipient gets the same edited text. Names, numbers and texts are
					// parallel lists matched by index, so their sizes must stay equal.
					for(int i=0; i<cl.getTexts().size() ; i++) {
						cl.getTexts().set(i, editedText);
					}
					// Analytics is logged only when AnalyticsChecker allows it, and any exception
					// there is swallowed so that logging cannot stop the send.
					if (AnalyticsChecker.isEnabled(self)) {
						try {
							FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(self);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-" + "hr2-free");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c" + "_hr2_free");
							bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
							firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						} catch (Exception e) {

						}
					}
					Intent i = new Intent();
					// The service is addressed by explicit package and class name, so it must be
					// installed for the start to reach anything.
					i.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
					i.putExtra("an", self.getString(R.string.app_name));
					i.putExtra("cn", cl.getNames());
					i.putExtra("tn", cl.getPhoneNumbers());
					i.putExtra("ts", cl.getTexts());
					i.setAction("RUN");
					// From API 26 the platform restricts background service starts, so
					// ContextCompat.startForegroundService is used there; the started service must
					// then promote itself to the foreground promptly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						self.startService(i);
					} else {
						ContextCompat.startForegroundService(self, i);
					}
				}
				
				return false;
			}
		};
    	
    	// The dialog title is the fixed text followed by the date, and the body starts as msgTxt.
    	SmsDialog.showSmsDialog(self,
                getString(R.string.text_sms2all)+":  "+TimeFormat.formatDayMonthYear(self, calParam),
                msgTxt, smsCallback);
	}

    /**
     * Shows the popup for a day label. Each of its five buttons calls runDayMenuAction with the
     * same date and then dismisses the popup. Buttons are dimmed and disabled when the day has no
     * appointments, and SMS also when none of that day's contacts has a phone number.
     */
    public void showDayMenu(final int year, final int month, final int day, View view, Activity host) {
    	
    	ActionPopupHelper aph = new ActionPopupHelper();
    	aph.init(self, R.layout.date_label_lclick_menu);
    	View pv = aph.getContentView();

    	final PopupWindow popup = aph.getPopupWindow();
    	
    	Calendar calParam = Calendar.getInstance();
    	calParam.set(year, month, day, 0, 0, 1);
    	
    	// Builds a two-letter weekday from the locale's short weekday name: the first letter
    	// upper-case and the second lower-case, so "Mon" gives "Mo". A name of one character stays
    	// one letter.
    	String weekday = String.format(Locale.getDefault(),"%ta", calParam, calParam).substring(0, 1).toUpperCase();
    	if (String.format(Locale.getDefault(),"%ta", calParam, calParam).length() > 1) {
    		weekday += String.format(Locale.getDefault(),"%ta", calParam, calParam).substring(1, 2).toLowerCase();
    	}
    	
    	// The title is the weekday, three spaces, then day of month, short month name and
    	// four-digit year.
    	aph.setTitle(weekday +"   "+String.format(Locale.getDefault(),
    											"%te %tb %tY", calParam, calParam, calParam));

    	pv.findViewById(R.id.move_all_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runDayMenuAction(v.getId(), year, month, day);
				popup.dismiss();
			}
		});
    	pv.findViewById(R.id.copy_all_btn).setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			runDayMenuAction(v.getId(), year, month, day);
    			popup.dismiss();
    		}
    	});
    	
    	pv.findViewById(R.id.email_all_btn).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			runDayMenuAction(v.getId(), year, month, day);
    			popup.dismiss();
    		}
    	});
    	
    	pv.findViewById(R.id.sms_all_btn).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			runDayMenuAction(v.getId(), year, month, day);
    			popup.dismiss();
    		}
    	});
    	
    	pv.findViewById(R.id.delete_all_btn).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			runDayMenuAction(v.getId(), year, month, day);
    			popup.dismiss();
    		}
    	});

    	// Without a helper the method returns before show, so the popup is never displayed.
    	if (dbHelper == null) return;

    	// An empty day disables all five actions and dims them to 40% opacity.
    	if (AppointmentDao.isDayEmpty(
                self, dbHelper, year, month, day)) {
       		pv.findViewById(R.id.move_all_btn).setEnabled(false);
       		pv.findViewById(R.id.move_all_btn).setAlpha(0.4f);
       		
       		pv.findViewById(R.id.copy_all_btn).setEnabled(false);
       		pv.findViewById(R.id.copy_all_btn).setAlpha(0.4f);
       		
       		pv.findViewById(R.id.delete_all_btn).setEnabled(false);
       		pv.findViewById(R.id.delete_all_btn).setAlpha(0.4f);
       	
       		pv.findViewById(R.id.sms_all_btn).setEnabled(false);
       		pv.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
       	
       		pv.findViewById(R.id.email_all_btn).setEnabled(false);
       		pv.findViewById(R.id.email_all_btn).setAlpha(0.4f);
       	} else {
       		
       		ContactList cl = AppointmentDao.getDayContacts(
                    self, dbHelper, year, month, day);
       		
       		// A non-empty day still disables SMS when the contact list holds no phone numbers.
       		if (cl.getPhoneNumbers().size() == 0) {
       			pv.findViewById(R.id.sms_all_btn).setEnabled(false);
               	pv.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
       		}
       	}

    	aph.show(self, view, ThemeUtils.getThemeId(self));
	}

    /**
     * Finds the selected hour button in the hour column and offers add, plus put and copy from the
     * cache when the strip has items. It returns without a popup when no selected hour label of at
     * least four characters is found, when the selected view is not an HourButton, or when it is
     * blocked. For example, "9:00" passes and an empty label does not.
     */
    public void showFreeHourMenu(View view, Activity host) {

        Calendar calParam = CalendarDayLayoutBuilder.getSelectedDate(this.host);
        ViewGroup clv = (LinearLayout) findViewById(R.id.hours);
        String selectedHour = "";

        for (int i = 0; i < clv.getChildCount(); i++)
        {
            if (clv.getChildAt(i) instanceof Button) {
                HourButton hb = (HourButton) clv.getChildAt(i);
                if (hb.selected) {
                    selectedHour = ((Button)clv.getChildAt(i)).getText().toString();
                    // The selected hour is also stored in selectedView, because
                    // handleHourMenuClick reads its hour and minute from there.
                    selectedView = (Button) clv.getChildAt(i);
                }
            }
        }

        if (selectedHour.length() < 4) return;

        if (!(selectedView instanceof HourButton)) return;

        if (((HourButton) selectedView).blocked) return;

        // The strip counts as non-empty as soon as any child is an AppointmentButton.
        boolean cachedEmpty = true;
        ViewGroup cacheView = (LinearLayout) findViewById(R.id.cache_layout);
        if (cacheView.getChildCount() != 0)
        {
            for (int i = 0; i < cacheView.getChildCount(); i++)
            {
                if (cacheView.getChildAt(i) instanceof AppointmentButton) {

                    cachedEmpty = false;
                    break;
                }
            }
        }

        ActionPopupHelper aph = new ActionPopupHelper();
        aph.init(self, R.layout.free_place_click_dialog);
        View pv = aph.getContentView();

        final PopupWindow popup = aph.getPopupWindow();
        String headerText =
                        TimeFormat.formatWeekday(getApplicationContext(), calParam) + " - " +
                        TimeFormat.formatDayMonthYear(getApplicationContext(), calParam) +
                        " - "+ selectedHour;

        aph.setTitle(headerText);

        pv.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleHourMenuClick(v);
                popup.dismiss();
            }
        });

        // With an empty strip, both cache rows of the popup are hidden, so handleHourMenuClick is
        // never asked to take from an empty strip.
        if(cachedEmpty) {
            pv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            pv.findViewById(R.id.hour_item_menu_copy_from_cache_ll).setVisibility(View.GONE);
        } else {
            pv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleHourMenuClick(v);
                    popup.dismiss();
                }
            });

            pv.findViewById(R.id.hour_item_menu_copy_from_cache).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleHourMenuClick(v);
                    popup.dismiss();
                }
            });
        }

        aph.show(self, view, ThemeUtils.getThemeId(self));
    }

    /**
     * Same popup flow as showFreeHourMenu, but for a tapped hour button passed in directly.
     * Blocked buttons and views that are not HourButtons get no popup. The delete row is always
     * hidden. With an empty strip the put, copy and delete entries are hidden as well.
     */
    public void showHourClickMenu(View view, Activity host) {

        Button selectedHourBtn = (Button) view;
        // selectedView is set before the type checks, so it points at the tapped button even when
        // no popup follows.
        selectedView = selectedHourBtn;

        if (!(selectedHourBtn instanceof HourButton)) return;

        if (((HourButton) selectedHourBtn).blocked) return;

        boolean cachedEmpty = true;
        ViewGroup cacheView = (LinearLayout) findViewById(R.id.cache_layout);
        if (cacheView.getChildCount() != 0)
        {
            for (int i = 0; i < cacheView.getChildCount(); i++)
            {
                if (cacheView.getChildAt(i) instanceof AppointmentButton) {

                    cachedEmpty = false;
                    break;
                }
            }
        }

        selectedView = selectedHourBtn;
        Calendar calParam = CalendarDayLayoutBuilder.getSelectedDate(this.host);
        ActionPopupHelper aph = new ActionPopupHelper();
        aph.init(self, R.layout.hour_click_dialog);
        View pv = aph.getContentView();

        final PopupWindow popup = aph.getPopupWindow();
        String headerText =
                TimeFormat.formatWeekday(getApplicationContext(), calParam) + " - " +
                        TimeFormat.formatDayMonthYear(getApplicationContext(), calParam) +
                        " - "+ selectedHourBtn.getText().toString();

        aph.setTitle(headerText);

        pv.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleHourMenuClick(v);
                popup.dismiss();
            }
        });

        if(cachedEmpty) {
            pv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            pv.findViewById(R.id.hour_menu_copyFromCache).setVisibility(View.GONE);
            pv.findViewById(R.id.hour_menu_delete).setVisibility(View.GONE);
        } else {
            pv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleHourMenuClick(v);
                    popup.dismiss();
                }
            });

            pv.findViewById(R.id.hour_menu_copyFromCache).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleHourMenuClick(v);
                    popup.dismiss();
                }
            });
        }

        // The delete row is hidden whether or not the strip has items.
        pv.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
        aph.show(self, view, ThemeUtils.getThemeId(self));
    }

    /**
     * Sets the footer height from the dimension resource, makes it visible and runs the slide
     * animation on the inner footer layout.
     */
    final void showFooterBar() {

        ViewGroup.LayoutParams params = ((LinearLayout) findViewById(R.id.listview_footerA)).getLayoutParams();
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;

        params.height = getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);

        ((LinearLayout) findViewById(R.id.listview_footerA)).setLayoutParams(params);
        ((LinearLayout) findViewById(R.id.listview_footerA)).invalidate();

        findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(self, R.anim.anim_fotter_infobar);
        ((LinearLayout) self.findViewById(R.id.listview_footerB)).startAnimation(anim);
    }

	/**
	 * Carries out a button from the cache-item or hour-item popup, using selectedView as the item.
	 * The target date comes from CalendarDayLayoutBuilder and is held in locals that hide the
	 * fields, while the re-render calls use the fields through this. It returns false only when
	 * the slot check stops a move or copy, and true otherwise.
	 */
	public boolean handleItemMenuClick(View view) {

		Calendar calParam = CalendarDayLayoutBuilder.getSelectedDate(host);
		int selectedYear = calParam.get(Calendar.YEAR);
		int selectedMonth = calParam.get(Calendar.MONTH);
		int selectedDay = calParam.get(Calendar.DAY_OF_MONTH);

		ContentValues appointmentData = null;
		
		switch(view.getId()) {
		case R.id.hour_item_menu_edit:
		case R.id.cache_item_menu_edit:
			
            Intent intent = new Intent(this, AddAppointmentActivity.class);
            
            // The appointment id goes in as a Long extra so that AddAppointmentActivity opens that
            // row for editing. The result returns under ADD_APPOINTMENT_ACTIVITY_ID.
            intent.putExtra("appointment_db_id", new Long(((AppointmentButton)selectedView).getAppointmentId()));
            startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			
            break;
		case R.id.cache_item_menu_copy2hr:
		case R.id.cache_item_menu_move2hr:

			// Moving or copying a cached item needs an hour button that selectHour has marked as
			// selected. Without one, a short centered toast is shown and nothing changes.
			AppointmentButton cacheBtn = (AppointmentButton)selectedView;
			ViewGroup cacheLayout = findViewById(R.id.cache_layout);
			ViewGroup hoursLayout = (LinearLayout) findViewById(R.id.hours);

			HourButton targetHourBtn = null;
			boolean hourSelected = false;
			for (int i = 0; i < hoursLayout.getChildCount(); i++) {
				if (hoursLayout.getChildAt(0) instanceof HourButton) {
					targetHourBtn = (HourButton) hoursLayout.getChildAt(i);
					if (targetHourBtn.selected) {
						hourSelected = true;
						break;
					}
				}
			}

			if (!hourSelected) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.alert_none_hour_selected), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				break;
			}

			// The move and the copy are both checked for overlaps.
			if (AppointmentDb.checkSlotFree(
					getApplicationContext(), dbHelper,
					selectedYear,
					selectedMonth,
					selectedDay,
					targetHourBtn.hour,
					targetHourBtn.minute,
					cacheBtn.getDuration(),
					cacheBtn.getServantId(),
					cacheBtn.getAppointmentId(),
					configValues)) {
				// When checkSlotFree returns true, both move and copy stop here with nothing
				// written.
				return false;
			}

			long targetAppointmentId;
			if (view.getId() == R.id.cache_item_menu_move2hr) {
				// A move changes the row in place: state becomes OK and date and time become the
				// selected slot. The strip button is removed and the id stays the same.
				AppointmentDb.updateState(
						getApplicationContext(), dbHelper,
						cacheBtn.getAppointmentId(),
						getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
						selectedYear,
						selectedMonth,
						selectedDay,
						targetHourBtn.hour,
						targetHourBtn.minute);
				cacheLayout.removeView(cacheBtn);
				targetAppointmentId = cacheBtn.getAppointmentId();
			} else {
				// The copy keeps every stored column except the date, time and state, which are
				// replaced so the new row lands on the selected day and hour in the normal state.
				// The end follows from the new start and the cached item's length.
				ContentValues copiedValues = AppointmentDao.getAppointmentValues(cacheBtn.getAppointmentId(), host, dbHelper);

				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
				copiedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));

				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_year),
						selectedYear);
				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_month),
						selectedMonth);
				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_day),
						selectedDay);
				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_hour),
						targetHourBtn.hour);
				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_minute),
						targetHourBtn.minute);
				// The end is start minutes plus the cached length, split into hours and minutes.
				// For example 9:45 with 30 minutes gives 615, so the end is 10:15.
				int copiedEnd = targetHourBtn.hour * 60 + targetHourBtn.minute + cacheBtn.getDuration();
				copiedValues.put(getString(R.string.tc_rsv_end_hour), copiedEnd / 60);
				copiedValues.put(getString(R.string.tc_rsv_end_minute), copiedEnd % 60);
				copiedValues.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_state),
						getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

				targetAppointmentId = AppointmentDb.insert(getApplicationContext(), dbHelper, copiedValues);
			}
			// A confirmation with type 1 goes out for the placed row, which is the moved id or the
			// newly inserted id.
			ReservationSmsSender.sendConfirmation(targetAppointmentId, 1, host, dbHelper);
			// The render uses the fields through this, not the locals read at the top of the
			// method.
			CalendarRenderer.render(host, dbHelper, appConfig, handler,
					this.selectedYear, this.selectedMonth, this.selectedDay, viewDays);
			break;
		case R.id.cache_item_menu_delete:
			
			if(selectedView instanceof AppointmentButton){
				// The delete waits for the dialog, and the row is removed only in
				// cacheDeleteCallback.
				ConfirmDeleteDialog.showConfirmDelete((Button)findViewById(R.id.date_buttonH), "?", "",
						cacheDeleteCallback, false);
			}
			
			break;
		case R.id.hour_item_menu_move2cache:
			
			// Moves a slotted appointment into the cache. The parent is captured before the button
			// is removed.
			final Button movedItem = (AppointmentButton)selectedView;
			
			final RelativeLayout parent = ((RelativeLayout) selectedView.getParent());
			
			if(selectedView instanceof Button) {
												
		    	AppointmentButton ab = (AppointmentButton)selectedView;

		    	// The type 2 confirmation is sent before the state change, while the row still
		    	// holds its date and time.
		    	ReservationSmsSender.sendConfirmation(ab.getAppointmentId(), 2, host, dbHelper);
		    	
		    	// The state becomes IN_CACHE and -1 is passed for year, month, day, hour and
		    	// minute.
		    	AppointmentDb.updateState(
                        getApplicationContext(), dbHelper,
						ab.getAppointmentId(),
                        getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);

		    	parent.removeView(movedItem);
		    	
		    	// The strip is rebuilt from the database, so the moved row appears there, and the
		    	// grid is re-rendered without it.
		    	loadCacheItems(host);
		    	CalendarRenderer.render(host, dbHelper, appConfig, handler,
		    			this.selectedYear, this.selectedMonth, this.selectedDay, viewDays);
			}
			break;
		case R.id.hour_item_menu_copy2cache:
			// Copying into the cache inserts a duplicate row with state IN_CACHE and the original
			// date fields. The source row is left as it was, and loadCacheItems picks up the new
			// one.
			if(selectedView instanceof AppointmentButton) {
				appointmentData = AppointmentDao.getAppointmentValues(
						(((AppointmentButton)selectedView)).getAppointmentId(), host, dbHelper);
				
				appointmentData.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
				appointmentData.put(
						getApplicationContext().getResources().getString(R.string.tc_rsv_state),
						getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
				
				AppointmentDb.insert(getApplicationContext(), dbHelper, appointmentData);
				loadCacheItems(host);
			}
			break;
		case R.id.hour_item_menu_delete:
			if(selectedView instanceof AppointmentButton){
				ConfirmDeleteDialog.showConfirmDelete((Button)findViewById(R.id.date_buttonH), "?", "",
						hourDeleteCallback, false);
			}
			break;
		case R.id.cache_item_menu_call:
			AppointmentButton ab_call = (AppointmentButton)selectedView;
			String phoneNo = getAppointmentUserPhone(ab_call.getAppointmentId());
			
			// A number shorter than four characters after trimming is treated as absent, and no
			// call is started.
			if(phoneNo.trim().length()<4) break;
			
			PhoneDialer.dial(this, phoneNo);
			break;
		case R.id.cache_item_menu_send_sms:
			AppointmentButton ab_s_s = (AppointmentButton)selectedView;
			String phoneNo_s_s = getAppointmentUserPhone(ab_s_s.getAppointmentId());

			if(phoneNo_s_s.trim().length()<4) break;
			
			// The message is the configured template with five placeholders replaced in order:
			// date and time, duration, the two name parts (indexes 0 and 1 of getUserNamePart) and
			// the signature. The same steps repeat for the email and for the hour-item variants
			// below.
			String smsTxt = appConfig.getValue(
					host.getString(R.string.appCfg_msgExtTemplate));
			
			ContentValues aData = AppointmentDao.getAppointmentValues(
					ab_s_s.getAppointmentId(), host, dbHelper);
					
			// cal is the same object as calParam, not a copy; it is overwritten with the
			// appointment's own start, seconds set to 0.
			Calendar cal = calParam;

			cal.set(Calendar.SECOND, 0);
			cal.set(aData.getAsInteger(
					getString(R.string.tc_rsv_year)),
					aData.getAsInteger(
									getString(R.string.tc_rsv_month)),
					aData.getAsInteger(
									getString(R.string.tc_rsv_day)),
					aData.getAsInteger(
									getString(R.string.tc_rsv_hour)),
					aData.getAsInteger(
									getString(R.string.tc_rsv_minute)));
			
			smsTxt = smsTxt.replace(
					getApplicationContext().getString(R.string.smsPattern_date),
					TimeFormat.formatDateTime(
					getApplicationContext(), cal));
			smsTxt = smsTxt.replace(
					getApplicationContext().getString(R.string.smsPattern_duration),
					TimeFormat.formatDuration(
					getApplicationContext(),
					TimeFormat.minutesBetween(aData.getAsInteger(getString(R.string.tc_rsv_hour)),
							aData.getAsInteger(getString(R.string.tc_rsv_minute)),
							aData.getAsInteger(getString(R.string.tc_rsv_end_hour)),
							aData.getAsInteger(getString(R.string.tc_rsv_end_minute)))));
			smsTxt = smsTxt.replace(host.getString(R.string.smsPattern_fname),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_s_s.getAppointmentId(), 0));
			smsTxt = smsTxt.replace(host.getString(R.string.smsPattern_name),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_s_s.getAppointmentId(), 1));
			smsTxt = smsTxt.replace(host.getString(R.string.smsPattern_signature),
					appConfig.getValue(
					host.getString(R.string.app_cfg_param_sms_sign)));
			
			PhoneDialer.sendSms(host, phoneNo_s_s, smsTxt);
			break;
		// Emails a cached appointment's customer. It stops when the appointment or user is
		// missing, or when the trimmed address is shorter than four characters. The appointment
		// row is read a second time for the template values.
		case R.id.cache_item_menu_send_email:
			AppointmentButton ab_s_e = (AppointmentButton)selectedView;

			ContentValues appointmentValues = AppointmentDao.getAppointmentValues(
					ab_s_e.getAppointmentId(), host, dbHelper);
			
			if(appointmentValues==null) break;
			
			ContentValues userData_s_e =
					UserStore.loadUserValues(appointmentValues.getAsLong(
							 host.getString(R.string.tc_rsv_user_id)), host, dbHelper);
				
			if(userData_s_e==null) break;
			String emailTo = userData_s_e.getAsString(
					host.getString(R.string.tc_user_email)).trim();
			
			
			if(emailTo.length()<4) break;

			String template = appConfig.getValue(
					host.getString(R.string.appCfg_msgExtTemplate));
			
			ContentValues aData_s_e = AppointmentDao.getAppointmentValues(
					ab_s_e.getAppointmentId(), host, dbHelper);
			
			Calendar cal_s_e = calParam;

			cal_s_e.set(Calendar.SECOND, 0);
			cal_s_e.set(
					aData_s_e.getAsInteger(
										getString(R.string.tc_rsv_year)),
									aData_s_e.getAsInteger(
										getString(R.string.tc_rsv_month)),
									aData_s_e.getAsInteger(
										getString(R.string.tc_rsv_day)),
									aData_s_e.getAsInteger(
										getString(R.string.tc_rsv_hour)),
									aData_s_e.getAsInteger(
										getString(R.string.tc_rsv_minute)));
			
			template = template.replace(
					getApplicationContext().getString(R.string.smsPattern_date),
					TimeFormat.formatDateTime(
							getApplicationContext(),cal_s_e));
			template = template.replace(
					getApplicationContext().getString(R.string.smsPattern_duration),
					TimeFormat.formatDuration(
							getApplicationContext(),
							TimeFormat.minutesBetween(aData_s_e.getAsInteger(getString(R.string.tc_rsv_hour)),
									aData_s_e.getAsInteger(getString(R.string.tc_rsv_minute)),
									aData_s_e.getAsInteger(getString(R.string.tc_rsv_end_hour)),
									aData_s_e.getAsInteger(getString(R.string.tc_rsv_end_minute)))));
			template = template.replace(host.getString(R.string.smsPattern_fname),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_s_e.getAppointmentId(), 0));
			template = template.replace(host.getString(R.string.smsPattern_name),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_s_e.getAppointmentId(), 1));
			template = template.replace(host.getString(R.string.smsPattern_signature),
					appConfig.getValue(
							host.getString(R.string.app_cfg_param_sms_sign)));

            // ACTION_SEND with the "message/rfc822" type and a chooser lets the user pick a mail
            // app. The subject is the fixed " ... ? ".
            Intent cacheEmailIntent = new Intent(Intent.ACTION_SEND);
            cacheEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
            cacheEmailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ? ");
            cacheEmailIntent.putExtra(Intent.EXTRA_TEXT, template);

            cacheEmailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(cacheEmailIntent,
					getResources().getString(R.string.text_email)));
			
			break;
		// The hour-item call, SMS and email cases repeat the cache-item versions above for an
		// appointment placed in the grid.
		case R.id.hour_item_menu_call:
			AppointmentButton ab_h_call = (AppointmentButton)selectedView;
			String phoneNo_h_call = getAppointmentUserPhone(ab_h_call.getAppointmentId());

			if(phoneNo_h_call.trim().length()<4) break;
			
			PhoneDialer.dial(this, phoneNo_h_call);
			
			break;
		case R.id.hour_item_menu_send_sms:
			AppointmentButton ab_h_s_s = (AppointmentButton)selectedView;
			
			String phoneNo_h_s_s = getAppointmentUserPhone(ab_h_s_s.getAppointmentId());
			
			if(phoneNo_h_s_s.trim().length()<4) break;
			
			String smsTxt_h_s_s = appConfig.getValue(
					host.getString(R.string.appCfg_msgExtTemplate));
			
			ContentValues aData_h_s_s = AppointmentDao.getAppointmentValues(
					ab_h_s_s.getAppointmentId(), host, dbHelper);
			
			Calendar cal_h_s_s = calParam;

			cal_h_s_s.set(Calendar.SECOND, 0);
			cal_h_s_s.set(
					aData_h_s_s.getAsInteger(
										getString(R.string.tc_rsv_year)),
								aData_h_s_s.getAsInteger(
										getString(R.string.tc_rsv_month)),
								aData_h_s_s.getAsInteger(
										getString(R.string.tc_rsv_day)),
								aData_h_s_s.getAsInteger(
										getString(R.string.tc_rsv_hour)),
								aData_h_s_s.getAsInteger(
										getString(R.string.tc_rsv_minute)));
			
			smsTxt_h_s_s = smsTxt_h_s_s.replace(
					getApplicationContext().getString(R.string.smsPattern_date),
					TimeFormat.formatDateTime(getApplicationContext(), cal_h_s_s));
			smsTxt_h_s_s = smsTxt_h_s_s.replace(
					getApplicationContext().getString(R.string.smsPattern_duration),
					TimeFormat.formatDuration(
							getApplicationContext(),
							TimeFormat.minutesBetween(aData_h_s_s.getAsInteger(getString(R.string.tc_rsv_hour)),
									aData_h_s_s.getAsInteger(getString(R.string.tc_rsv_minute)),
									aData_h_s_s.getAsInteger(getString(R.string.tc_rsv_end_hour)),
									aData_h_s_s.getAsInteger(getString(R.string.tc_rsv_end_minute)))));
			smsTxt_h_s_s = smsTxt_h_s_s.replace(host.getString(R.string.smsPattern_fname),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_h_s_s.getAppointmentId(), 0));
			smsTxt_h_s_s = smsTxt_h_s_s.replace(host.getString(R.string.smsPattern_name),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_h_s_s.getAppointmentId(), 1));
			smsTxt_h_s_s = smsTxt_h_s_s.replace(host.getString(R.string.smsPattern_signature),
					appConfig.getValue(
							host.getString(R.string.app_cfg_param_sms_sign)));
			
			PhoneDialer.sendSms(host, phoneNo_h_s_s, smsTxt_h_s_s);
			
			break;
		case R.id.hour_item_menu_send_email:
			AppointmentButton ab_h_s_e = (AppointmentButton)selectedView;

			ContentValues aData_h_s_e_0 = AppointmentDao.getAppointmentValues(
					ab_h_s_e.getAppointmentId(), host, dbHelper);
					
			if(aData_h_s_e_0==null) break;
			
			ContentValues userData_h_s_e =
					UserStore.loadUserValues(aData_h_s_e_0.getAsLong(
							host.getString(R.string.tc_rsv_user_id)), host, dbHelper);
				
			if(userData_h_s_e==null) break;
			String emailTo_h_s_e = userData_h_s_e.getAsString(
					host.getString(R.string.tc_user_email)).trim();
			
			
			if(emailTo_h_s_e.length()<4) break;

			String template_h_s_e = appConfig.getValue(
					host.getString(R.string.appCfg_msgExtTemplate));
			
			ContentValues aData_h_s_e = AppointmentDao.getAppointmentValues(
					ab_h_s_e.getAppointmentId(), host, dbHelper);
			
			Calendar cal_h_s_e = calParam;

			cal_h_s_e.set(Calendar.SECOND, 0);
			cal_h_s_e.set(
					aData_h_s_e.getAsInteger(
										getString(R.string.tc_rsv_year)),
									aData_h_s_e.getAsInteger(
										getString(R.string.tc_rsv_month)),
									aData_h_s_e.getAsInteger(
										getString(R.string.tc_rsv_day)),
									aData_h_s_e.getAsInteger(
										getString(R.string.tc_rsv_hour)),
									aData_h_s_e.getAsInteger(
										getString(R.string.tc_rsv_minute)));
			
			template_h_s_e = template_h_s_e.replace(
					getApplicationContext().getString(R.string.smsPattern_date),
					TimeFormat.formatDateTime(
							getApplicationContext(),cal_h_s_e));
			template_h_s_e = template_h_s_e.replace(
					getApplicationContext().getString(R.string.smsPattern_duration),
					TimeFormat.formatDuration(
							getApplicationContext(),
							TimeFormat.minutesBetween(aData_h_s_e.getAsInteger(getString(R.string.tc_rsv_hour)),
									aData_h_s_e.getAsInteger(getString(R.string.tc_rsv_minute)),
									aData_h_s_e.getAsInteger(getString(R.string.tc_rsv_end_hour)),
									aData_h_s_e.getAsInteger(getString(R.string.tc_rsv_end_minute)))));
			template_h_s_e = template_h_s_e.replace(host.getString(R.string.smsPattern_fname),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_h_s_e.getAppointmentId(), 0));
			template_h_s_e = template_h_s_e.replace(host.getString(R.string.smsPattern_name),
					AppointmentDao.getUserNamePart(host, dbHelper, ab_h_s_e.getAppointmentId(), 1));
			template_h_s_e = template_h_s_e.replace(host.getString(R.string.smsPattern_signature),
					appConfig.getValue(
							host.getString(R.string.app_cfg_param_sms_sign)));

            Intent hourEmailIntent = new Intent(Intent.ACTION_SEND);
            hourEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo_h_s_e});
            hourEmailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ? ");
            hourEmailIntent.putExtra(Intent.EXTRA_TEXT, template_h_s_e);

            hourEmailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(hourEmailIntent,
					getResources().getString(R.string.text_email)));
			
			break;
		// Opens ActTimeLine for the appointment's user, passed as the Long extra "pi" with the
		// literal code 19492. A missing appointment row stops it.
		case R.id.timeline_btn_ll:
		case R.id.timeline_btn:

            appointmentData = AppointmentDao.getAppointmentValues(
                    ((AppointmentButton)selectedView).getAppointmentId(), host, dbHelper);

            if(appointmentData==null) {
            	break;
            }
            Intent timelineIntent = new Intent(self, ActTimeLine.class);
            timelineIntent.putExtra("pi", new Long(
            			appointmentData.getAsLong(
							host.getString(R.string.tc_rsv_user_id))));
             
            self.startActivityForResult(timelineIntent, 19492);
            
			break;
		// The two ids cover the row layout and the button inside it.
		case R.id.whatsapp_ll:
		case R.id.whatsapp_btn:
			openWhatsApp();
			break;
		}
		return true;	
	}

	/**
	 * Carries out a button from the free-hour or hour-click popup. selectedView is cast to
	 * HourButton before the switch, so it must be the hour button those menus stored. The target
	 * date comes from CalendarDayLayoutBuilder. It always returns true.
	 */
	public boolean handleHourMenuClick(View view) {

		Calendar calParam = CalendarDayLayoutBuilder.getSelectedDate(host);
		int selectedYear = calParam.get(Calendar.YEAR);
		int selectedMonth = calParam.get(Calendar.MONTH);
		int selectedDay = calParam.get(Calendar.DAY_OF_MONTH);
		HourButton selectedHBtn = (HourButton)selectedView;

		switch(view.getId()) {
		case R.id.hour_item_menu_copy_from_cache:
		case R.id.hour_menu_copyFromCache:
		case R.id.hour_menu_put_from_cache:
			
			ViewGroup cacheLayout = findViewById(R.id.cache_layout);
    		
    		// An empty strip leaves everything unchanged.
    		if(cacheLayout.getChildCount()==0) break;
    		
    		// the highlighted cache item, or the first one when none is highlighted
    		int selIdx = 0;
    		for(int i=0;i<cacheLayout.getChildCount();i++) {
    			AppointmentButton cacheButton = (AppointmentButton)cacheLayout.getChildAt(i);
    			// Finds the cache button painted yellow by its tap handler in loadCacheItems. If
    			// none is yellow, selIdx stays 0 and the first item is used.
    			if(cacheButton.getTextColors().getDefaultColor()==Color.YELLOW) {
    				selIdx = i;
    				break;
    			}
    		}
    		
    		AppointmentButton selCacheBtn = (AppointmentButton)cacheLayout.getChildAt(selIdx);
    		
    		int startTimeHour = selectedHBtn.hour;
    		int startTimeMinutes = selectedHBtn.minute;
    		
    		int cachedDuration = selCacheBtn.getDuration();
    		long cachedServantId = selCacheBtn.getServantId();
    		long appointmentId = selCacheBtn.getAppointmentId();

    		// The same slot check as in handleItemMenuClick, keyed by the cached item's length,
    		// servant and id. A true result leaves the data and the grid untouched.
    		if (AppointmentDb.checkSlotFree(
                    getApplicationContext(), dbHelper,
            		selectedYear,
            		selectedMonth,
            		selectedDay,
            		startTimeHour,
            		startTimeMinutes,
            		cachedDuration,
            		cachedServantId,
            		appointmentId,
            		configValues)) {
    			break;
    		}

            // Put moves the cached row into the slot by changing it in place; the other two
            // buttons copy it.
            if (view.getId() == R.id.hour_menu_put_from_cache) {
				// moved appointment
				AppointmentDb.updateState(
                        getApplicationContext(), dbHelper,
						appointmentId,
                        getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
						selectedYear,
                        selectedMonth,
                        selectedDay,
						startTimeHour,
                        startTimeMinutes);

                // The strip button is removed at the index found above, so it must still be the
                // chosen item.
                cacheLayout.removeViewAt(selIdx);
				ReservationSmsSender.sendConfirmation(appointmentId, 1, host, dbHelper);
    		} else {
				// copied appointment
                ContentValues newAppointmentValues = AppointmentDao.getAppointmentValues(appointmentId, host, dbHelper);

                // The copy keeps the stored length. The end is found by adding that length to the
                // new start with Calendar.add, and only the hour and minute are kept. For example
                // 10:00 with 90 minutes gives 11:30.
                int durationMinutes =
                        TimeFormat.minutesBetween(
                                newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_hour)),
                                newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_minute)),
                                newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_end_hour)),
                                newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_end_minute)));

                Calendar startDateTime = Calendar.getInstance();
                startDateTime.set(Calendar.SECOND, 0);
                startDateTime.set(
                        newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_year)),
                        newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_month)),
                        newAppointmentValues.getAsInteger(getString(R.string.tc_rsv_day)),
                        startTimeHour,
                        startTimeMinutes);

                startDateTime.add(Calendar.MINUTE, durationMinutes);

                // Date, time and state are replaced, so the inserted row lands on the selected day
                // in the normal state and keeps every other column of the source.
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
                newAppointmentValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));

                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_year),
                        selectedYear);
                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_month),
                        selectedMonth);
                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_day),
                        selectedDay);
                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_hour),
                        startTimeHour);
                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_minute),
                        startTimeMinutes);
                newAppointmentValues.put(
                        getString(R.string.tc_rsv_end_hour),
                        startDateTime.get(Calendar.HOUR_OF_DAY));
                newAppointmentValues.put(
                        getString(R.string.tc_rsv_end_minute),
                        startDateTime.get(Calendar.MINUTE));
                newAppointmentValues.put(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_state),
                        getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

                // appointmentId now holds the inserted row's id, so the confirmation goes to the
                // copy and not the source.
                appointmentId = AppointmentDb.insert(getApplicationContext(), dbHelper, newAppointmentValues);
				ReservationSmsSender.sendConfirmation(appointmentId, 1, host, dbHelper);
    		}
            CalendarRenderer.render(host, dbHelper, appConfig,
					handler,
					this.selectedYear,
					this.selectedMonth,
					this.selectedDay,
					viewDays);
			break;
		case R.id.hour_menu_add:

			// Opens the new-appointment screen preset to the selected date and the hour button's
			// time.
			Intent launchIntent =
                    new Intent(this, AddAppointmentActivity.class);
			launchIntent.putExtra("year", selectedYear);
			launchIntent.putExtra("month", selectedMonth);
			launchIntent.putExtra("day", selectedDay);
			launchIntent.putExtra("hour", selectedHBtn.hour);
			launchIntent.putExtra("minute", selectedHBtn.minute);

            startActivityForResult(
                    launchIntent,
                    getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));

			break;
		case R.id.hour_menu_delete:
			// Removes every appointment that starts exactly at this slot, with no confirmation
			// dialog, then re-renders.
			deleteAppointmentAt(
					selectedYear,
					selectedMonth,
					selectedDay,
					selectedHBtn.hour,
					selectedHBtn.minute);
							
			CalendarRenderer.render(host, dbHelper, appConfig, handler,
					this.selectedYear,
					this.selectedMonth,
					this.selectedDay,
					viewDays);
			break;
		}
		return true;
	}

    /**
     * Moves the shown range backwards for the left arrow and forwards for any other button. Ranges
     * under seven days step one day at a time, up to nine steps, stopping at the first weekday
     * marked enabled in the day-period table. Longer ranges jump by viewDays, so 14 moves two
     * weeks. A result outside 1971 to 2100 returns false with nothing changed. Otherwise the date
     * label is updated and the grid re-rendered.
     */
    public boolean shiftDate(View dateShiftBtn) {

        setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        hideFooter();

        int direction = -1;
        if (dateShiftBtn.getId() == R.id.date_arr_left) {
            direction = -1;
        } else {
            direction = 1;
        }

        // getInstance keeps the current time of day, which does not affect the whole-day steps
        // below.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, selectedYear);
        date.set(Calendar.MONTH, selectedMonth);
        date.set(Calendar.DAY_OF_MONTH, selectedDay);

        int shiftDays = viewDays;

        if (shiftDays < 7) {
            // If none of the nine days is enabled, the loop ends nine days away from the start
            // anyway.
            for (int i = 0; i < 9; i++)
            {
                date.add(Calendar.DAY_OF_MONTH, direction);

                int nd = date.get(Calendar.DAY_OF_WEEK);

                ContentValues cv = DayPeriodDao.getDayPeriodValuesByDay(nd, self, dbHelper);

                // The stored flag is unboxed and compared with 1; only an exact 1 counts as
                // enabled.
                if (cv.getAsInteger(getString(R.string.tc_dp_day_enabled)) == 1) break;
            }
        } else {
            date.add(Calendar.DAY_OF_MONTH, direction * shiftDays);
        }

        if (date.get(Calendar.YEAR) < 1971 || date.get(Calendar.YEAR) > 2100) return false;

        selectedYear = date.get(Calendar.YEAR);
        selectedMonth = date.get(Calendar.MONTH);
        selectedDay = date.get(Calendar.DAY_OF_MONTH);

        updateDateButton();

        CalendarRenderer.render(
                host,
                dbHelper,
                appConfig,
                handler,
                selectedYear,
                selectedMonth,
                selectedDay,
                viewDays);

        return true;
    }

    /**
     * Makes one hour button the selected one. All buttons in the hour column get the normal look
     * and selected = false, then the tapped one gets the selected drawable, bold text, a text
     * scale of 0.942 and selected = true. showFreeHourMenu and handleItemMenuClick find the target
     * slot through that flag. The footer is then hidden, and the method always returns true.
     */
    public boolean selectHour(View view)
    {
        ViewGroup clv = (LinearLayout) findViewById(R.id.hours);

        for (int i = 0; i < clv.getChildCount(); i++)
        {
            if (clv.getChildAt(0) instanceof Button) {

                HourButton hourBtn = (HourButton) clv.getChildAt(i);
                hourBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hourBtn.setBackgroundResource(R.drawable.day_hour_selector);
                hourBtn.setTextColor(ThemeUtils.getAttrColor(self, R.attr.mainCalHourBtnTextColor));

                hourBtn.selected = false;
                hourBtn.setTypeface(null, Typeface.NORMAL);
                hourBtn.setTextScaleX(1.0f);
                hourBtn.invalidate();
            }
        }

        HourButton hb = (HourButton) view;

        hb.setBackgroundResource(R.drawable.day_selected_hour_selector);
        hb.setTextColor(ThemeUtils.getAttrColor(self, R.attr.mainCalHourBtnPressedTextColor));
        hb.selected = true;
        hb.setTypeface(null, Typeface.BOLD);
        hb.setTextScaleX(0.942f);
        hb.invalidate();
        
        hideFooter();

        return true;
    }

    /**
     * Shared way to close the footer: clear its texts, show the add button and stop the timer, if
     * one exists.
     */
    void hideFooter() {

        clearFooterRunnable.run();
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if(durationControl!=null) {
    		durationControl.stopTicker();
    	}
    }
    
    public void showAppointmentAdvancedMenuPopup(View view)
   {
    }
   
   /**
    * Opens the popup for a cached appointment, titled with its stored start between "**" markers.
    * It returns without a popup when the row cannot be loaded, although selectedView has already
    * been set. Bit 2 of the contact options enables email. Bit 1 enables SMS and call, together
    * with the GSM setting and device support, and also WhatsApp when the helper reports it
    * installed.
    */
   public void showCacheItemMenu(View view, Activity host)
   {
    	selectedView = (AppointmentButton)view;
    	
    	ActionPopupHelper aph = new ActionPopupHelper();

		aph.init(host, R.layout.cache_item_click_simple_dialog);
		View pv = aph.getContentView();

    	final PopupWindow popup = aph.getPopupWindow();
    	
    	ContentValues appointmentData = 
        		AppointmentDao.getAppointmentValues(
				(((AppointmentButton)selectedView)).getAppointmentId(), host, dbHelper);
    	
    	if(appointmentData==null) return;
		// Calendar.set takes the stored zero-based month as it is.
		Calendar cal = Calendar.getInstance();
		cal.set(appointmentData.getAsInteger(host.getString(R.string.tc_rsv_year)),
				appointmentData.getAsInteger(host.getString(R.string.tc_rsv_month)),
				appointmentData.getAsInteger(host.getString(R.string.tc_rsv_day)),
				appointmentData.getAsInteger(host.getString(R.string.tc_rsv_hour)),
				appointmentData.getAsInteger(host.getString(R.string.tc_rsv_minute)));

    	String headerText = "** "
    				+ TimeFormat.formatWeekday(
    						getApplicationContext(), cal) + " - "
    				+ TimeFormat.formatDayMonthYear(
    						getApplicationContext(), cal) + " - "
    				+ TimeFormat.formatClockTime(
    						getApplicationContext(), cal) + " **";
    	
    	aph.setTitle(headerText);
        ((Button) pv.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleItemMenuClick(v);
				popup.dismiss();
			}
		});

		((Button) pv.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 handleItemMenuClick(v);
				 popup.dismiss();
			}
		});
		((Button) pv.findViewById(R.id.cache_item_menu_copy2hr)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 handleItemMenuClick(v);
				 popup.dismiss();
			}
		});

		// Appending "" turns the user id into a plain string before the lookup.
		int userContactOptions = AppointmentDao.getContactOptions(
				appointmentData.getAsString(getString(R.string.tc_rsv_user_id)) + "",
				getApplicationContext(), dbHelper);

		if ((userContactOptions & 2) != 0) {
			((Button) pv.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemMenuClick(v);
					popup.dismiss();
				}
			});
		} else {
			pv.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		}

		// The GSM setting counts only when its trimmed value is exactly "Y".
		boolean isGsm = DatabaseSetup.getConfigValue(
				self, self.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

		// Call and SMS are hidden separately when GSM is off or the device cannot place calls or
		// send SMS.
		if (!isGsm || !PhoneDialer.isVoiceCapable(self)) {
			pv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		if (!isGsm || !PhoneDialer.isSmsCapable(self)) {
			pv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}

		// Listeners are attached only when GSM is on and the phone bit is set. Otherwise both rows
		// are hidden, even where the device checks above passed.
		if (isGsm && (userContactOptions & 1) != 0) {
			((Button) pv.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemMenuClick(v);
					popup.dismiss();
				}
			});
			((Button) pv.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemMenuClick(v);
					popup.dismiss();
				}
			});
		} else {
			pv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			pv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		// WhatsApp is offered only when the helper reports it installed and the phone bit is set.
		if (WhatsAppHelper.isInstalled(self)
                && (userContactOptions & 1) != 0) {
			pv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			pv.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemMenuClick(v);
					popup.dismiss();
				}
			});
		} else {
			pv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}

       ((Button) pv.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 handleItemMenuClick(v);
				 popup.dismiss();
			}
		});

       aph.show(self, view, ThemeUtils.getThemeId(self));
   }
   /**
    * Always returns true; the delete item case takes no further action.
    */
   public boolean smsQueueMenuPopupListenner(MenuItem mi) {
	   
	   if(mi.getItemId()==R.id.sms_queue_item_menu_delete) {
		   if(selectedView instanceof Button) {
			   Button sqi = (Button)selectedView;
		   }
	   }
       return true;
   }
   public void showSmsQueueItemMenuPopup(View view) {
   }

   /**
    * Fills the footer for one appointment and shows it. The name line reads "surname name /
    * phone", followed by the note, progress note, servant-colored background, a three-line
    * weekday, day-month and clock label, and the duration. A services line appears only when both
    * the services column and its summary are non-empty. It returns without showing anything when
    * the appointment or its user is missing.
    */
   public void showAppointmentDetails(View selectedView, boolean showAsToggle) {

       AppointmentButton ab = (AppointmentButton)selectedView;
       ContentValues aData = AppointmentDao.getAppointmentValues(
               ab.getAppointmentId(), host, dbHelper);
       if(aData==null) return;

       ContentValues userData =
               UserStore.loadUserValues(aData.getAsLong(
                       host.getString(R.string.tc_rsv_user_id)), host, dbHelper);
       if(userData==null) return;

       int aH = aData.getAsInteger(
    		   host.getString(R.string.tc_rsv_hour)),
				   aM = aData.getAsInteger(
						   host.getString(R.string.tc_rsv_minute)),
				   aHE = aData.getAsInteger(
						   host.getString(R.string.tc_rsv_end_hour)),
				   aME = aData.getAsInteger(
						   host.getString(R.string.tc_rsv_end_minute));

       String apDuration = TimeFormat.formatDuration(host,
               TimeFormat.minutesBetween(
            		   aH, aM, aHE, aME));

       TextView tv = (TextView)findViewById(R.id.fotter_cu_name);

        tv.setText(
        		userData.getAsString(host.getString(R.string.tc_user_surname))+" "+
        		userData.getAsString(host.getString(R.string.tc_user_name))+" / "+
        		userData.getAsString(host.getString(R.string.tc_user_tel_no)));

        tv = (TextView)findViewById(R.id.fotter_text);

        tv.setText(aData.getAsString(
        		host.getString(R.string.tc_rsv_note)));

		tv = (TextView)findViewById(R.id.fotter_text2);

		tv.setText(aData.getAsString(
				host.getString(R.string.tc_rsv_progress_note)));
		
		// Looks up the servant row by the button's servant id to find the constant id for the
		// icon.
		ContentValues servantData =
				loadServantValues(ab.getServantId());

		int buttonColor = ServantDao.getServantIcon(
               host, servantData.getAsInteger(
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id)));
        ((LinearLayout)findViewById(R.id.fotter_btn)).setBackgroundResource(buttonColor);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(
        		aData.getAsInteger(
					getString(R.string.tc_rsv_year)),
	            aData.getAsInteger(
					getString(R.string.tc_rsv_month)),
	            aData.getAsInteger(
					getString(R.string.tc_rsv_day)),
	            aData.getAsInteger(
					getString(R.string.tc_rsv_hour)),
	            aData.getAsInteger(
					getString(R.string.tc_rsv_minute)));

        tv = (TextView)findViewById(R.id.fotter_hour_tv); 
        tv.setText(
        		TimeFormat.formatWeekday(
        				getApplicationContext(), cal)+ 
        				"\n"+
        				TimeFormat.formatDayMonth(
        						getApplicationContext(),cal)+"\n"+ 
        		  TimeFormat.formatClock(
        				  getApplicationContext(),
        				  aData.getAsInteger(
        						  getString(R.string.tc_rsv_hour)),
        				  aData.getAsInteger(
        						  getString(R.string.tc_rsv_minute))));

        // The start label gets a fixed ARGB color when the details were opened from the cache
        // strip, and white otherwise.
        if (showAsToggle) {
			((TextView) findViewById(R.id.fotter_hour_tv)).setTextColor(0xFFF0FF00);
		} else {
			((TextView) findViewById(R.id.fotter_hour_tv)).setTextColor(Color.WHITE);
		}

       tv = (TextView)findViewById(R.id.fotter_dur_tv);
       tv.setText(apDuration);

       String srvcDescription = "";
       
       ContentValues servicesInfo = AppointmentDao.getServicesSummary(
   				aData.getAsString(host.getString(R.string.tc_rsv_srvcs)),
				host, dbHelper);
       
       if (servicesInfo != null && servicesInfo.containsKey("txt"))
       {
    	   srvcDescription = servicesInfo.getAsString("txt");
       }
       
       // The services line shows only when the stored services value and the summary text are both
       // non-empty; otherwise it is hidden, so stale text from an earlier item never shows.
       if (!aData.getAsString(host.getString(R.string.tc_rsv_srvcs)).isEmpty() &&
    		  !srvcDescription.isEmpty())
       {
    	   ((TextView)findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
    	   ((TextView)findViewById(R.id.fotter_srvcs_tv)).setText(srvcDescription);
       }
       else
       {
    	   ((TextView)findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
       }

		// One CallTimerView is reused: created on the first display and refreshed with the new
		// appointment id afterwards.
		if (durationControl != null) {
			durationControl.refresh(
					self,
                    dbHelper,
                    handler,
					null,
					(TextView) findViewById(R.id.rsv_rtc_duration_btn),
					ab.getAppointmentId(),
                    false);
		} else {
			durationControl = new CallTimerView(
                    self,
                    dbHelper,
                    handler,
					null,
					(TextView) findViewById(R.id.rsv_rtc_duration_btn),
					ab.getAppointmentId(),
                    false);
		}

		// The footer becomes visible only after every field has been filled.
		showFooterBar();
   }

    /**
     * Opens the popup for an appointment placed in the grid. It follows showCacheItemMenu, without
     * the "**" title markers and with an extra timeline button. selectedView is set before the row
     * lookup, and a missing row means no popup.
     */
    public void showHourItemMenu(View view, Activity host) {

        selectedView = (AppointmentButton)view;

        ActionPopupHelper aph = new ActionPopupHelper();

        aph.init(self, R.layout.hour_item_click_simple_dialog);
        View pv = aph.getContentView();

        final PopupWindow popup = aph.getPopupWindow();
        ContentValues appointmentData =
                AppointmentDao.getAppointmentValues(
				(((AppointmentButton)selectedView)).getAppointmentId(), this.host, dbHelper);

        if(appointmentData==null) return;
        Calendar cal = Calendar.getInstance();
        cal.set(appointmentData.getAsInteger(
					host.getString(R.string.tc_rsv_year)),
				appointmentData.getAsInteger(
					host.getString(R.string.tc_rsv_month)),
				appointmentData.getAsInteger(
					host.getString(R.string.tc_rsv_day)),
				appointmentData.getAsInteger(
					host.getString(R.string.tc_rsv_hour)),
				appointmentData.getAsInteger(
					host.getString(R.string.tc_rsv_minute)));

        String headerText =
                TimeFormat.formatWeekday(getApplicationContext(), cal) + " - " +
                        TimeFormat.formatDayMonthYear(getApplicationContext(), cal) + " - "+
                        TimeFormat.formatClockTime(getApplicationContext(), cal);

        aph.setTitle(headerText);

        ((Button) pv.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleItemMenuClick(v);
                popup.dismiss();
            }
        });
        ((Button) pv.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleItemMenuClick(v);
                popup.dismiss();
            }
        });

        ((Button) pv.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemMenuClick(v);
                popup.dismiss();
            }
        });

        // Here the user id is read as a Long before being turned into a string, unlike the cache
        // menu, which reads it as a String.
        int userContactOptions = AppointmentDao.getContactOptions(
				appointmentData.getAsLong(getString(R.string.tc_rsv_user_id)) + "",
				getApplicationContext(), dbHelper);

        if ((userContactOptions & 2) != 0) {
            ((Button) pv.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemMenuClick(v);
                    popup.dismiss();
                }
            });
        } else {
            pv.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        }

        boolean isGsm = DatabaseSetup.getConfigValue(
				host, self.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

        if (!isGsm || !PhoneDialer.isVoiceCapable(host)) {
            pv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }

        if (!isGsm || !PhoneDialer.isSmsCapable(host)) {
            pv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        }

        if (isGsm && (userContactOptions & 1) != 0) {
            ((Button) pv.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemMenuClick(v);
                    popup.dismiss();
                }
            });
            ((Button) pv.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemMenuClick(v);
                    popup.dismiss();
                }
            });
        } else {
            pv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            pv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }

        if (WhatsAppHelper.isInstalled(host)
                && (userContactOptions & 1) != 0) {
            pv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            pv.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemMenuClick(v);
                    popup.dismiss();
                }
            });
        } else {
            pv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        pv.findViewById(R.id.timeline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemMenuClick(v);
                popup.dismiss();
            }
        });

        ((Button) pv.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleItemMenuClick(v);
                popup.dismiss();
            }
        });

        aph.show(self, view, ThemeUtils.getThemeId(self));
    }

    /**
     * Runs on the delete dialog for a slotted appointment. Only OK proceeds: the row is deleted
     * through deleteCachedAppointment and the grid re-rendered. Returns false on every path.
     */
    Handler.Callback hourDeleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 != R.id.ok_btn) {
                return false;
            }
            deleteCachedAppointment(((AppointmentButton)selectedView).getAppointmentId());

            CalendarRenderer.render(
                    host,
                    dbHelper,
                    appConfig,
                    handler,
                    selectedYear,
                    selectedMonth,
                    selectedDay,
                    viewDays);
            return false;
        }
    };

    /**
     * Runs on the delete dialog for a cached appointment. After deleting the row it removes the
     * button from the strip directly instead of rebuilding it, and it makes no render call.
     */
    Handler.Callback cacheDeleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 != R.id.ok_btn) {
                return false;
            }
            deleteCachedAppointment(((AppointmentButton)selectedView).getAppointmentId());

            ((LinearLayout)findViewById(R.id.cache_layout)).removeView(
                    (AppointmentButton)selectedView);

            return false;
        }
    };

    /**
     * Listener for the date dialog with id 3. Years outside 1971 to 2100 are ignored. Otherwise
     * the date fields are set, the grid rendered and the footer hidden.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
    				new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth)
                    {
                        if (year < 1971 || year > 2100) return;
                        selectedYear = year;
                        selectedMonth = monthOfYear;
                        selectedDay = dayOfMonth;

                        CalendarRenderer.render(
                        		host,
                                dbHelper,
                                appConfig,
                                handler,
                                selectedYear,
                                selectedMonth,
                                selectedDay,
                                viewDays);
                        
                        hideFooter();
                    }
                };


    /**
     * Only stores the picked time; nothing else here reacts to it.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = 
    		new TimePickerDialog.OnTimeSetListener() {
	    
	    
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			timePickedHour = hourOfDay;
			timePickedMinute = minute;
		}
	};

	/**
	 * Sets the date fields only; callers must render and update the label themselves.
	 */
	void setSelectedDate(int year, int month, int day) {
    	selectedYear = year;
    	selectedMonth = month;
    	selectedDay = day;
    }
	
    /**
     * Writes "weekday - date" for the selected day on the date button.
     */
    void updateDateButton() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, selectedYear);
        c.set(Calendar.MONTH, selectedMonth);
        c.set(Calendar.DAY_OF_MONTH, selectedDay);
        c.set(Calendar.HOUR_OF_DAY, 1);

        Button b = (Button)findViewById(R.id.date_buttonH);
        b.setText(TimeFormat.formatWeekday(getApplicationContext(),c)
        					+" - "+
        		  TimeFormat.formatDayMonthYear(getApplicationContext(),c));
    }

    /**
     * Sets up the screen. applyTheme and requestWindowFeature both come before setContentView,
     * which the platform requires for them to take effect. Ads are loaded only when
     * isPurchaseRequired returns false. The start date comes from the "y", "m" and "d" extras or
     * defaults to today. The database helper, config and listeners are then created. viewDays is 1
     * here until onStart reads the configured count.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(self);
        themeId = ThemeUtils.getThemeId(getApplicationContext());
        launchIntent = getIntent();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        PermissionHelper.requestPermissions(self, handler, 7);

        if (!LicenseUtils.isPurchaseRequired(self)) {
            (adLoader = new AdLoader(host, handler)).execute();
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            new AdBannerHelper().showAd(self, (LinearLayout) findViewById(R.id.adViewContainer));
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }

        toTime = "";
        Calendar today = Calendar.getInstance();
        // An intent that carries a date opens the screen on that day. onKeyDown later uses the
        // same extras to return RESULT_CANCELED instead of running the normal exit.
        if (getIntent() != null && getIntent().hasExtra("y")) {
            selectedYear = getIntent().getIntExtra("y", -1);
            selectedMonth = getIntent().getIntExtra("m", -1);
            selectedDay = getIntent().getIntExtra("d", -1);
        }
        // Only the year is checked for -1; month and day are replaced together with it.
        if (selectedYear == -1) {
            selectedYear = today.get(Calendar.YEAR);
            selectedMonth = today.get(Calendar.MONTH);
            selectedDay = today.get(Calendar.DAY_OF_MONTH);
        }

        dbHelper = new ReservationDbHelper(getApplicationContext());
        appConfig = new DatabaseSetup(getApplicationContext());
        viewDays = 1;
        today.set(selectedYear, selectedMonth, selectedDay);
        configValues = DatabaseSetup.loadConfig(host.getApplicationContext());

        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftDate(v);
            }
        });
        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftDate(v);
            }
        });
        // A tap opens DatePickerAct for the current date. Its result is read under the search
        // request id, which shares the branch that reads "y", "m" and "d".
        findViewById(R.id.date_buttonH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(host, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_buttonH);
                intent.putExtra("y", selectedYear);
                intent.putExtra("m", selectedMonth);
                intent.putExtra("d", selectedDay);
                startActivityForResult(intent,
                        getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });
        // a long press opens the month view, which marks the days with appointments
        findViewById(R.id.date_buttonH).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(host, MonthViewActivity.class);
                intent.putExtra("y", selectedYear);
                intent.putExtra("m", selectedMonth);
                intent.putExtra("d", selectedDay);
                startActivityForResult(intent, getResources().getInteger(R.integer.MONTH_VIEW_ACTIVITY_ID));
                return true;
            }
        });
        findViewById(R.id.hour_btns_topSpare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu icon opens the same popup as onCreateOptionsMenu.
                new OptionsMenuBuilder().show(self, optionsMenuCallback);
            }
        });
        findViewById(R.id.fotter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFooterRunnable.run();
                findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                if (durationControl != null) {
                    durationControl.stopTicker();
                }
            }
        });

        AppStartup.run(host);

        SharedPreferences.Editor editor = getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        // Clears the "alen" preference and stops the alarm audio service on each create.
        editor.putBoolean("alen", false);
        editor.commit();
        AlarmAudioService.stop(self);

        findViewById(R.id.main_add_round_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, AddAppointmentActivity.class);
                startActivityForResult(intent,
                        getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dialog 2 is the time picker seeded from timePickedHour and timePickedMinute. Dialog 3 is the
     * date picker seeded from the selected date. Any other id returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
      switch (id) {
        case 2:
          return new TimePickerDialog(this, timeSetListener,
        		  timePickedHour, timePickedMinute, false);
        case 3:
            return new DatePickerDialog(this,
                                        dateSetListener,
                                        selectedYear,
                                        selectedMonth,
                                        selectedDay);
      }
      return null;
    }

    /**
     * Returning false tells the platform not to show its own menu; the custom popup opened here
     * replaces it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new OptionsMenuBuilder().show(self, optionsMenuCallback);
        return false;
    }

    /**
     * Handles results from every screen started here. onActivityResult runs before onResume, so
     * branches that only change the date fields rely on onResume to re-render. The move and copy
     * branches render themselves because they also change data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Hides the progress indicator that onKeyDown may have shown on back; errors are ignored.
        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception e) {
            // do nothing
        }

        // The settings branch runs before the RESULT_OK check, so ad visibility and a theme change
        // apply however settings was closed. A changed theme restarts the activity with a fade.
        if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {

        	if (LicenseUtils.isPurchaseRequired(self))
    		{
        		findViewById(R.id.adViewContainer).setVisibility(View.GONE);
    		}

        	if (themeId != ThemeUtils.getThemeId(self)) {
        		self.finish();
        		self.startActivity(new Intent(self, self.getClass()));
        		self.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        	}
        }

        // Every other branch needs RESULT_OK.
        if (resultCode != RESULT_OK)            /* activity ended other than with RESULT_OK */
            return;

        if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)) {

            if (intent == null) return;
            // All three of "y", "m" and "d" must be 0 or more; otherwise the date stays unchanged.
            if (intent.getIntExtra("y", -1) <= -1) return;
            if (intent.getIntExtra("m", -1) <= -1) return;
            if (intent.getIntExtra("d", -1) <= -1) return;

            selectedYear = intent.getIntExtra("y", -1);
            selectedMonth = intent.getIntExtra("m", -1);
            selectedDay = intent.getIntExtra("d", -1);
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);
        }
        else if (requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
            if (intent == null) return;
            // This branch reads upper-case keys "Y", "M" and "D", and only the year is checked,
            // which must be above 0.
            if (intent.getIntExtra("Y", -1) <= 0) return;

            selectedYear = intent.getIntExtra("Y", -1);
            selectedMonth = intent.getIntExtra("M", -1);
            selectedDay = intent.getIntExtra("D", -1);
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);
        }
        else if (requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)
                || requestCode == getResources().getInteger(R.integer.MONTH_VIEW_ACTIVITY_ID)) {

            // Search and month-view results change the date only when "y" is above 0, but the
            // scroll reset and the toTime update happen in every case.
            if (intent != null && intent.getIntExtra("y", -1) > 0) {
                selectedYear = intent.getIntExtra("y", -1);
                selectedMonth = intent.getIntExtra("m", -1);
                selectedDay  = intent.getIntExtra("d", -1);
            }
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);

            toTime = "";
            // toTime stays empty unless the result carries a non-empty "to_time".
            if (intent == null || !intent.hasExtra("to_time")) return;
            if (intent.getExtras().getString("to_time").equals("")) return;

            toTime = intent.getExtras().getString("to_time");
        }
        else if (requestCode == getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID)) {

            if (intent != null && intent.getIntExtra("y", -1) > 0) {
                selectedYear = intent.getIntExtra("y", -1);
                selectedMonth = intent.getIntExtra("m", -1);
                selectedDay  = intent.getIntExtra("d", -1);
            }
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);

            toTime = "";
            if (intent == null || !intent.hasExtra("to_time")) return;
            if (intent.getExtras().getString("to_time").equals("")) return;

            toTime = intent.getExtras().getString("to_time");

        }
        else if (requestCode == moveRequestCode) {
            if (intent == null) return;
            int year = intent.getIntExtra("y", -1);
            int month = intent.getIntExtra("m", -1);
            int day = intent.getIntExtra("d", -1);
            int fromYear = intent.getIntExtra("fy", -1);
            int fromMonth = intent.getIntExtra("fm", -1);
            int fromDay = intent.getIntExtra("fd", -1);

            if (year == -1 || month == -1 || day == -1 ||
                    fromYear == -1 || fromMonth == -1 || fromDay == -1) return;

            if (dbHelper == null) return;
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);
            AppointmentDao.updateAppointmentDate(getApplicationContext(), dbHelper, fromYear, fromMonth, fromDay, year, month, day);
            new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
            new ReminderScheduler().reschedule(self, System.currentTimeMillis(), 2);

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            CalendarRenderer.render(host, dbHelper, appConfig, handler, year, month, day, viewDays);
        }
        else if (requestCode == copyRequestCode) {
            if (intent == null) return;
            int year = intent.getIntExtra("y", -1);
            int month = intent.getIntExtra("m", -1);
            int day = intent.getIntExtra("d", -1);
            int fromYear = intent.getIntExtra("fy", -1);
            int fromMonth = intent.getIntExtra("fm", -1);
            int fromDay = intent.getIntExtra("fd", -1);

            if (year == -1 || month == -1 || day == -1 ||
                    fromYear == -1 || fromMonth == -1 || fromDay == -1) return;

            if (dbHelper == null) return;
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0 , 0);
            AppointmentDao.copyAppointmentsToDate(getApplicationContext(), dbHelper, fromYear, fromMonth, fromDay, year, month, day);
            new ReminderScheduler().resetAndReschedule(getApplicationContext(), dbHelper);
            new ReminderScheduler().reschedule(self, System.currentTimeMillis(), 2);

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            CalendarRenderer.render(host, dbHelper, appConfig, handler, year, month, day, viewDays);
        }
    }

    /**
     * Returns true for every item without doing anything, since the menu is the custom popup.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        return true;
    }

    /**
     * Refreshes state each time the activity becomes visible. If the theme changed since onCreate,
     * it finishes and restarts. It then refreshes users, reloads config, sets the title and the
     * menu icon for the theme, hides the footer and reads viewDays last, so the render in onResume
     * uses the configured count.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ReminderScheduler.scheduleCheck(getApplicationContext());

    	SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        if (themeId != ThemeUtils.getThemeId(getApplicationContext())) {
			finish();
			startActivity(new Intent(self, self.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

        UserStore.refresh(host, dbHelper);

        launchIntent.getStringExtra("start_lang");
        
        configValues = DatabaseSetup.loadConfig(host.getApplicationContext());
        
        host.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

        ImageView menuIcon = null;
        // Theme ids below 4 get the white menu icon and the others the dark one.
        if (ThemeUtils.getThemeId(host) < 4) {
            menuIcon = host.findViewById(R.id.hour_btns_topSpare);
            menuIcon.setImageResource(R.drawable.ic_menu2_white);
        } else {
            menuIcon = host.findViewById(R.id.hour_btns_topSpare);
            menuIcon.setImageResource(R.drawable.ic_menu2_dark);
        }

        clearFooterRunnable.run();
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if (durationControl != null) {
    		durationControl.stopTicker();
    	}

        viewDays = loadViewDays();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * After PermissionHelper processes the result, request 3893 with result 0 opens the WhatsApp
     * action again. Any other request with result 1 finishes the activity after 4000 ms, and
     * failures to post the delayed finish are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int permissionResult = PermissionHelper.onPermissionsResult(self, handler, requestCode, permissions, grantResults);

        if (requestCode == 3893
                && permissionResult == 0)
        {
            openWhatsApp();
        }
        else if (requestCode != 3893
                && permissionResult == 1)
        {
            try {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 4000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops ad activity and the footer timer and refreshes the home-screen widgets before
     * super.onPause.
     */
    @Override
    protected void onPause() {
    	if (adView != null) {
            adView.pause();
        }
        if (adLoader != null) {
            adLoader.pauseAds();
        }
    	if(durationControl!=null) {
    		durationControl.stopTicker();
    	}

        WidgetService.refreshWidgets(self.getApplicationContext());
        super.onPause();
    }

    /**
     * Order matters: the cache strip, date label and grid are rebuilt from the current fields,
     * then the footer is hidden. A missing AdLoader is created here when isPurchaseRequired
     * returns false, and ads are resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadCacheItems(host);
        updateDateButton();
        CalendarRenderer.render(host, dbHelper, appConfig, handler, selectedYear, selectedMonth, selectedDay, viewDays);
        hideFooter();

        if (adView != null) {
            adView.resume();
        }
        boolean licensed = LicenseUtils.isPurchaseRequired(getApplicationContext());
        if (licensed == false && adLoader == null) {
            adLoader = new AdLoader(self, handler, null);
        }

        if (adLoader != null) {
            adLoader.resumeAds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (durationControl != null) {
    		durationControl.stopTicker();
    	}
        if (adView != null) {
            adView.destroy();
        }


        if (dbHelper != null) {
			// Old rows are purged only when the activity is destroyed. getKeepDays returns -1 for
			// ALWAYS and 0 for an unknown setting, and deleteOlderThan decides what those mean.
			AppointmentDb.deleteOlderThan(host.getApplicationContext(), dbHelper, getKeepDays());
            // The helper is closed only after the purge, which still needs it.
            dbHelper.close();
        }
    }

    /**
     * Handles the back key in three ways. With the footer open, it closes the footer and returns
     * early without calling super.onKeyDown or finish. When started with date extras, it returns
     * RESULT_CANCELED and finishes. Otherwise it shows the progress indicator, may show
     * TaskNotifier and an interstitial, and finishes after the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean finish = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
				if (findViewById(R.id.listview_footerA).getVisibility()==View.VISIBLE) {
					clearFooterRunnable.run();
					findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
					if (durationControl != null) {
						durationControl.stopTicker();
					}
					return false;
				}

				if(-1!=getIntent().getIntExtra("y", -1) &&
	               -1!=getIntent().getIntExtra("m", -1) &&
	               -1!=getIntent().getIntExtra("d", -1))
				{
					setResult(RESULT_CANCELED);
					finish();
					return true;
				} else {

                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                    boolean alertNotup = false;
                    SharedPreferences pref = getSharedPreferences(
                            getPackageName(), Context.MODE_PRIVATE);
                    // The notice is shown only when pending uploads exist, the "ntbcp" preference
                    // is true and LicenseUtils.isNtbcpActive agrees.
                    boolean hasItems = TimestampDb.hasPendingUpload(self, dbHelper);
                    if (true == hasItems) {
                        alertNotup = pref.getBoolean("ntbcp", false) && LicenseUtils.isNtbcpActive(self);
                    }
                    if (true == alertNotup) {
                        new TaskNotifier().show(self);
                    }
                    if (false == LicenseUtils.isPurchaseRequired(self)) {
                        if (adLoader != null) {
                            // When the loader reports 0 from showInterstitial, the method returns
                            // without finishing.
                            int result = adLoader.showInterstitial();
                            if (result == 0) {
                                return false;
                            }
                        }
                    }
                    finish = true;
				}
				break;
        }
        // super.onKeyDown runs for every key that reaches here, and finish comes after it, only
        // when back set the flag.
        super.onKeyDown(keyCode, event);
        if (finish) {
            finish();
        }
        return false;
    }

}
