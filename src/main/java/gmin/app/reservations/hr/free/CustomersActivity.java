/*
 * Shows the stored customers as a scrollable list of tappable rows, filtered as the user types
 * into a search box. populateRows reads every customer row from the database helper, keeps the
 * rows whose name, surname or third field contains the filter text, and builds one horizontal
 * layout per row: a colour icon followed by a CustomerLabel carrying the customer id. Tapping a
 * row does one of two things. In pick mode it returns the id to the caller. Otherwise it opens a
 * popup whose buttons call onActionClick to email, text, call, message, edit or search for that
 * customer. Lifecycle callbacks refresh the user store and rebuild the list so it reflects edits
 * made in other screens.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr.free.timeline.ActTimeLine;

import java.util.HashMap;
import java.util.regex.Pattern;

import app.popup.ActionPopupHelper;
import o6.DisplayHelper;

import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.AdsHelper;
import app.backup.CustomerRepository;
import app.backup.WhatsAppHelper;
import app.backup.DatabaseSetup;
import app.backup.PermissionHelper;
import app.backup.ServantDao;
import app.backup.PhoneDialer;
import app.backup.UserStore;

import v6.CustomerLabel;

public class CustomersActivity extends Activity {	
	private ReservationDbHelper database =null;
	private DatabaseSetup 		prefs=null;
	private Handler 		handler =null;
	LinearLayout	rowsLayout=null;
	AutoCompleteTextView filterInput=null;

	/**
	 * Raw pipe-separated rows, reloaded from the database on every populateRows call; fields are
	 * id, two name parts, a third text field and an optional servant id.
	 */
	String[] customerRows=null;
	Activity activity=this;

	/**
	 * Set from the "ppm" intent extra in onCreate; when true, tapping a row returns its customer
	 * id instead of opening the action popup.
	 */
	private boolean 	pickMode=false;
	private  AdsHelper 	setupHelper;
	/**
	 * Static, so one snapshot is shared across instances; it is reloaded in each onCreate and read
	 * by showCustomerItemMenuPopup.
	 */
	static ContentValues 	settings;
	/**
	 * Label of the last tapped row; onActionClick, the popup and the permission callback all read
	 * its customerId, so it must be set before any popup action runs.
	 */
	CustomerLabel	 	selectedItem=null;
	
	/**
	 * Clears and rebuilds every row, so it can run on each keystroke; an empty filter keeps every
	 * row whose id parses as non-negative.
	 */
	private void populateRows(String flt){
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams iconParams	 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), 
													getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		
		iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 
							getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0);
		iconParams.gravity=Gravity.CENTER_VERTICAL;
		HashMap<Long,Integer> servantIcons=ServantDao.getServantIconMap(activity, database);
		int textColor =ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor);
		
		customerRows=CustomerRepository.loadCustomerRows(getApplicationContext(), database);
		
		rowsLayout.removeAllViews();
		// Screen width minus both dialog margins, used as each row's minimum width; configuration
		// changes therefore rebuild the list.
		final int rowWidth=DisplayHelper.getScreenWidth(activity)-getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2;
		
		if(customerRows==null){
			rowsLayout.invalidate();
			return;
		}
		// The text is quoted so that regex characters typed by the user match literally, e.g.
		// "a.b" becomes ".*\Qa.b\E.*" and matches only a literal "a.b".
		if(flt=="")
			flt=".*";
		else
			flt=".*"+Pattern.quote(flt.toLowerCase())+".*";
		
		for(String customerRow: customerRows){
			// Rows with fewer than four fields are skipped, since the filter reads fields 1 to 3.
			final String[] fields = customerRow.split("[|]");
			if(fields.length <4 )
				continue;
			
			// An id that fails to parse stays -1, and the next check skips that row.
			long parsedId=-1;
			try {parsedId= Long.parseLong(fields[0]); } 
			catch (Exception e) {}
			// find
			if( parsedId<0 || (!fields[1].toLowerCase().matches(flt) && !fields[2].toLowerCase().matches(flt) && !fields[3].toLowerCase().matches(flt)))
				continue;

			final long customerId=parsedId;
			View icon=new View(activity);
			icon.setClickable(false);
			// The servant id is the optional fifth field; if it is missing, unparsable or absent
			// from the icon map, the exception is swallowed and the icon keeps no background.
			try {
				icon.setBackgroundResource(servantIcons.get(Long.parseLong(fields[4].trim())));
			} catch (Exception e) {}
			final LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.todoRowBackground));
			ll.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Searches the row's children for the CustomerLabel rather than using the
					// label directly, then opens the popup anchored on it.
					if(!pickMode){ 
						for(int j=0; j< ll.getChildCount(); j++){
							  if(ll.getChildAt(j) instanceof CustomerLabel){
								  selectedItem=(CustomerLabel)ll.getChildAt(j);
								  showCustomerItemMenuPopup(selectedItem);
								  break;
							  }
						 }
					}else{
						// return ID
						Intent i = new Intent();
						i.putExtra("pid", customerId);
						setResult(Activity.RESULT_OK,i);
						finish();
					}
				}
			});
			ll.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			ll.addView(icon, iconParams);
			
			// Builds "name surname", adding "  /  third" only when the third field is not blank.
			String labelText=fields[1]+" "+fields[2];
			if(fields.length>3 && !fields[3].trim().isEmpty())
				labelText+="  /  "+fields[3];
			final CustomerLabel label = new CustomerLabel(getApplicationContext(),customerId);
			ThemeUtils.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
			label.setTextColor(textColor);
			label.setSingleLine(true);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setText(labelText);
			// Must run after setText, because highlightMatches copies the label's current text
			// into a new Spannable.
			highlightMatches(label);
			// Each label gets a content description of "cu_" plus the raw id field.
			label.setContentDescription("cu_"+fields[0]);
			label.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			
			// Small computed widths (100 px or less) leave the row at its natural width.
			if(rowWidth >100) ll.setMinimumWidth(rowWidth);
			ll.addView(label);
			rowsLayout.addView(ll,rowParams);
		}
		rowsLayout.invalidate();
		
	}	
	/**
	 * Colours every case-insensitive occurrence of the search box text. The text is read straight
	 * from the view, not from populateRows' argument, so it is untrimmed.
	 */
	private void highlightMatches(TextView textView){
		Spannable spannable= new SpannableString(textView.getText());
		String fltStr=((AutoCompleteTextView)findViewById(R.id.cu_filter_input)).getText().toString();
		
		if(fltStr == null || fltStr.isEmpty())
			return; //no need for highlight

		int color=ThemeUtils.getAttrColor(activity, R.attr.textGreenColor);
		// Filters shorter than two non-space characters are not highlighted, so single letters do
		// not colour most of the text.
		if(fltStr.trim().length()<2)
			return;
		
		// Overlapping matches are found by restarting one past each hit. For "anna hanna" and
		// filter "an", spans cover 0-2 and 6-8. The search from 7 returns -1, which sets i to the
		// length and ends the loop.
		for(int i=0;i<textView.getText().length();)
		  if((i=textView.getText().toString().toLowerCase().indexOf(fltStr.toLowerCase(),i))>=0){
			  spannable.setSpan(new ForegroundColorSpan(color), i, i+fltStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			  i++; // next
		  }else i=textView.getText().length();
		
		textView.setText(spannable);
		 
	}
	
	/**
	 * Dispatches a popup button by its view id for the customer in selectedItem; every path
	 * returns true.
	 */
	public boolean onActionClick(View view) {
		switch (view.getId()) {
		case R.id.email_btn:
		case R.id.sms_btn:
		case R.id.call_btn:
				// Email, SMS and call share this lookup; a null record ends the action silently.
				ContentValues userValues=UserStore.loadUserValues(selectedItem.customerId,activity,database);
				if(userValues == null) 
					return true;
				String telNo = userValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
				// Fills the simple message template, replacing the first-name, name and signature
				// placeholders; the two getDisplayName calls differ only in their last argument, 0
				// or 1.
				String 	msg= prefs.getValue(activity.getString(R.string.appCfg_msgSimpleTemplate)).replace(
						activity.getString(R.string.smsPattern_fname),UserStore.getDisplayName(activity, database, selectedItem.customerId, 0))
						.replace(activity.getString(R.string.smsPattern_name),UserStore.getDisplayName(activity, database, selectedItem.customerId, 1))						
						.replace(activity.getString(R.string.smsPattern_signature), prefs.getValue(activity.getString(R.string.app_cfg_param_sms_sign)));
				Intent shareIntent=null;
				if(view.getId() == R.id.email_btn){
					String email=userValues.getAsString(activity.getString(R.string.tc_user_email)).trim();
					// Addresses shorter than four characters are treated as absent and nothing is
					// sent; the same four-character minimum applies to phone numbers below.
					if(email.length() <4)
						return true;
					shareIntent =  new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
					shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					shareIntent.setType("message/rfc822");
					
					//create chooser to let the user select the email client
					shareIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.text_email));
					startActivity(shareIntent);
				}else
				if(view.getId() == R.id.sms_btn){	
					if(telNo.length() <4)
						return true;
					
					PhoneDialer.sendSms(this, telNo, msg);
					return true;
				}else
					if(telNo.length() <4)
						return true;
					else
						PhoneDialer.dial(this, telNo);
					return true;

		// WhatsApp uses only the phone number and a "surname name" string, not the message
		// template.
		case R.id.whatsapp_btn:
		case R.id.whatsapp_ll:
			ContentValues data=UserStore.loadUserValues(selectedItem.customerId,activity,database);
			if(data == null) 
				return true;
			telNo = data.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			// The name is appended only when the surname part produced a non-empty string.
			String displayName=""+data.getAsString(getString(R.string.tc_user_surname));
			if(!displayName.isEmpty()) displayName+=" "+data.getAsString(getString(R.string.tc_user_name));
			WhatsAppHelper.sendMessage(activity, telNo,displayName);
			return true;
			
		// The timeline's result comes back through onActivityResult, which reloads the list
		// whatever the request or result code.
		case R.id.timeline_btn:
				Intent timelineIntent= new Intent(activity, ActTimeLine.class);
			timelineIntent.putExtra("pi",selectedItem.customerId);
			startActivityForResult(timelineIntent,19492);			
			return true;

		case R.id.search_btn:
			Intent searchIntent=new Intent(getApplicationContext(),SearchReservationActivity.class);
			searchIntent.putExtra("cid", selectedItem.customerId);
			startActivity(searchIntent);
			return true;
			
		// Opens the user form on this customer's id; a new customer is opened the same way with id
		// -1 from the add button.
		case R.id.edit_btn:
			Intent editIntent=new Intent(getApplicationContext(), CreateUserActivity.class);
			editIntent.putExtra("user_db_id", selectedItem.customerId);
			int requestCode = getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
			startActivityForResult(editIntent, requestCode);
			return true;
			
		default:			
			break;
		}				
		return true;
	}
	
	/**
	 * Runs after the edit form, the add form or the timeline closes, so changes made there appear;
	 * the filter is reset to empty.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		UserStore.refresh(activity,database);
		populateRows("");
	}	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		String flt="";
		if(filterInput!=null && filterInput.getEditableText().toString()!=null)
			flt=filterInput.getEditableText().toString().trim();
		populateRows(flt);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customers_list);

		// The import button is hidden only when the extra is present; the import listener below is
		// attached only outside pick mode.
		if(getIntent()!=null && getIntent().hasExtra("ppm")){
			pickMode=getIntent().getBooleanExtra("ppm", false);
			this.findViewById(R.id.import_btn).setVisibility(View.GONE);
		}
		
		database 	= new ReservationDbHelper(getApplicationContext());		
		prefs 		= new DatabaseSetup(getApplicationContext());
		settings=DatabaseSetup.loadConfig(getApplicationContext());
		this.setTitle(getApplicationContext().getResources().getString(R.string.app_name));

		handler 	= new Handler();
		rowsLayout	= (LinearLayout)	findViewById(R.id.customerRows_layout);
		filterInput = (AutoCompleteTextView)findViewById(R.id.cu_filter_input);
		filterInput.setHint(getApplicationContext().getResources().getString(R.string.text_name_tel_prompt));
		filterInput.addTextChangedListener(new TextWatcher() {
             @Override
             public void afterTextChanged(Editable s) {}

             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                 // Rebuilds on every text change, with the raw, untrimmed text.
                 populateRows(""+s);
             }
        });
		((ImageButton)findViewById(R.id.add_new_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),CreateUserActivity.class);
				intent.putExtra("user_db_id", -1);
				startActivityForResult(intent,getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
				
			}
		});
		 // Pick mode skips this listener, and if the extra was given the button was already hidden
		 // above.
		 if(!pickMode) this.findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),PhoneContactsListAct.class);
				startActivity(intent);
			}
		});
		
		setupHelper= new AdsHelper();
		setupHelper.init(activity);
	}
	 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // The helper is closed here, so no row building may happen after destroy.
	    database.close();
	}	  
	 
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  // When the helper reports 0, the row of the last selected label is clicked again so the
	  // action that needed the permission can be retried from its popup.
	  switch(PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults)){
	  	// Only result 0 is handled; other results leave the screen as it is.
	  	case 0: 
			if(selectedItem !=null) 
				((View)selectedItem.getParent()).performClick();  
			break;
	  }
	 }
	 
	 /**
	  * Reapplies the current trimmed filter, so returning to the screen keeps the user's search.
	  */
	 @Override
	protected void onResume(){
		super.onResume();
		UserStore.refresh(activity,database);
		String flt="";
		if(filterInput!=null && filterInput.getEditableText().toString()!=null)
			flt=filterInput.getEditableText().toString().trim();
		populateRows(flt);
	}	 	
	 /**
	  * Starting also passes through onResume, so the unfiltered list built here is rebuilt right
	  * after with the current filter.
	  */
	 @Override
	protected void onStart(){
			super.onStart();
			UserStore.refresh(activity,database);
			populateRows("");
	 }	
	 @Override
	protected void onStop() {
		super.onStop();
	}
	 
		/**
		 * The argument must be a TextView, which holds for the CustomerLabel passed by the row
		 * click. Each button's listener dismisses the popup before routing the button to
		 * onActionClick.
		 */
		public void showCustomerItemMenuPopup(View v){
			TextView anchor=(TextView)v;
			ActionPopupHelper popupHelper= new ActionPopupHelper();
			popupHelper.init(activity, R.layout.cu_list_item_dialog);
			final View contentLayout = popupHelper.getContentView();
			final PopupWindow popupWindow = popupHelper.getPopupWindow();
			popupHelper.setTitle(anchor.getText().toString());
			
			contentLayout.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
					onActionClick(v);
				}
			});	
			
			contentLayout.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
					onActionClick(v);
				}
			});	
			contentLayout.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

			contentLayout.findViewById(R.id.timeline_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
					onActionClick(v);
				}
			});	

			// Call and SMS rows are hidden unless the fresh config value is "Y" and the device can
			// place calls or send SMS respectively.
			boolean cfgGsm=DatabaseSetup.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
			if(!cfgGsm || !PhoneDialer.isVoiceCapable(activity))
				contentLayout.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			if(!cfgGsm || !PhoneDialer.isSmsCapable(activity))
				contentLayout.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			// Bit 2 of the flags enables email; bit 1 enables SMS, call and WhatsApp.
			int contactFlag = UserStore.contactFlags(selectedItem.customerId,activity,database);
			if((contactFlag&2) !=0){
				((Button)contentLayout.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						onActionClick(v);}});
			}else contentLayout.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
			// Checks the same GSM setting again, this time from the static snapshot; if it is off
			// or bit 1 is clear, both SMS and call rows are hidden even if they passed the check
			// above.
			if(settings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") 
						&& (contactFlag&1) !=0){
				((Button)contentLayout.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {						
						popupWindow.dismiss();
						onActionClick(v);}});					
				((Button)contentLayout.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {						
						popupWindow.dismiss();
						onActionClick(v);}});
			}else{
				contentLayout.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
				contentLayout.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			}

			// WhatsApp is offered only when the app is installed and the customer has bit 1 set.
			if(WhatsAppHelper.isInstalled(activity) && (contactFlag & 1) !=0){
				contentLayout.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
				contentLayout.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {	
							popupWindow.dismiss();
							onActionClick(v);}});
			}else contentLayout.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
			
			// Shown last, after every row's visibility and listener have been set.
			popupHelper.show(activity,anchor,ThemeUtils.getThemeId(activity));
		}	 

}
