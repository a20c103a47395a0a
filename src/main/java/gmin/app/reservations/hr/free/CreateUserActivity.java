/*
 * An Android screen that creates or edits one customer row, with its name, phone, e-mail, address
 * and note fields, the servant it belongs to, a strip of photos and an optional linked phone
 * contact. onCreate wires the views and listeners. Each onStart pre-fills a new customer from
 * intent extras and the default servant, then calls loadUser, which fills only the still-empty
 * fields from the database and starts a LoadPhotosTask. onButtonClick saves with an insert or
 * update, or cancels, and returns the id and names to the caller; deletion goes through a confirm
 * dialog and deleteCallback. The field selectedServantId is shared state: -1 means no servant has
 * been shown yet, and showServant sets it.
 */
package gmin.app.reservations.hr.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import app.backup.AdBannerHelper;
import app.backup.AdsHelper;
import app.backup.AppointmentDao;
import app.backup.ButtonPopup;
import app.backup.ConfirmDeleteDialog;
import app.backup.ContactsHelper;
import app.backup.CuPhotoDb;
import app.backup.DatabaseSetup;
import app.backup.GroupSelectDialog;
import app.backup.LicenseUtils;
import app.backup.PermissionHelper;
import app.backup.PhoneDialer;
import app.backup.PhotoHelper;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;
import app.backup.ServantRepository;
import app.backup.ThemeUtils;
import app.backup.UserStore;
import app.backup.WhatsAppHelper;
import app.popup.ActionPopupHelper;
import util.DialogHelper;

/**
 * Results go back to the caller in the extras "user_db_id", the surname and name column keys and
 * "servant_db_id". A deleted customer comes back with unknownId as "user_db_id".
 */
public class CreateUserActivity extends Activity
{
	/**
	 * Absolute path of the temporary camera file made by createPhotoFile. It survives recreation
	 * through onSaveInstanceState, and onActivityResult clears it after every camera result.
	 */
	String photoPath;
	/**
	 * FileProvider URI handed to the camera app. Read and write access is granted to it before the
	 * capture and revoked after a successful one.
	 */
	Uri photoUri;
	
    /**
     * Used through getValue to read the message template and the signature that replace the
     * placeholders in e-mail and SMS text.
     */
    DatabaseSetup appConfig;
	/**
	 * Configuration snapshot loaded once in onCreate. The save, delete and contact-menu paths test
	 * its useGsm entry against the exact string "Y" after trimming.
	 */
	private ContentValues appSettings = null;

	/**
	 * Table name read from a string resource and used for every query, update, insert and delete
	 * of the customer row.
	 */
	private String userTable;
	private AdsHelper adHelper;
	private AdView adView;
	private EditText firstNameEdit = null;
	private EditText nameEdit = null;
	/**
	 * Single intent extra that onStart copies into both name fields of a new customer.
	 */
	private String nameExtra;
	private EditText telEdit = null;
	private String telExtra;
	/**
	 * When false, the next time the phone field gains focus the number-source popup is not opened.
	 * Losing focus sets it back to true.
	 */
	private boolean focusDialogEnabled = true;

	private EditText emailEdit = null;
	private EditText noteEdit = null;
	private Button servantButton = null;
	/**
	 * Id of the default servant, read in onStart only for a new customer.
	 */
	private long defaultServantId = -1;
	/**
	 * Id of the servant currently shown on servantButton, or -1 before any has been shown. It is
	 * saved as the customer's group id. While it is -1, loadUser and onStart may still replace the
	 * servant and reset the contact checkbox.
	 */
	private long selectedServantId = -1;

	/**
	 * Taken from the "servant_id" extra and returned unchanged as "servant_db_id" on save and
	 * cancel.
	 */
	private long servantDbId;
	/**
	 * Row id of the customer, or unknownId while the customer is unsaved. A first save replaces it
	 * with the id the insert returns.
	 */
	private long userId;
	/**
	 * Marker value for "no customer row", read from an integer resource. Being static, it is
	 * shared by every instance of this screen.
	 */
	private static long unknownId;
	/**
	 * Lets the anonymous listeners and the inner task refer to this activity without qualifying
	 * this.
	 */
	private final Activity activity = this;

	/**
	 * Id of the linked phone contact, taken from the customer row. Update and delete of that
	 * contact are done only when it is above 0, and unlinking sets it to -1.
	 */
	private int phonebookId = -1;

	/**
	 * Not cancellable by the user. It is passed to PhotoHelper.showPhotos and hidden again in
	 * onResume and onDestroy.
	 */
	ProgressDialog progressDialog;

	// Clears previously captured photos and creates a new temporary image file
	private File createPhotoFile() throws IOException {
		// Every file already in the app's external pictures directory is deleted first, so the new
		// capture is the only file left there.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(dir.isDirectory())
			for (File file : dir.listFiles())
				file.delete();
		
		// createTempFile inserts a generated unique part between the "photo-" prefix and the
		// ".jpg" suffix, and creates the empty file that the camera writes into.
		File image = File.createTempFile(
				"photo-",
				".jpg",
				dir
			);

			// The path is kept because the camera result handler reads the image from this file,
			// not from the URI.
			photoPath = image.getAbsolutePath();
			return image;
	}

	/**
	 * Long-lived helper for this screen, closed in onDestroy. The load, save and delete paths open
	 * and close their own short-lived ReservationDbHelper instead.
	 */
	ReservationDbHelper dbHelper;
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	ThemeUtils.applyTheme(CreateUserActivity.this);
	// Android requires window features to be requested before setContentView adds content, so this
	// order must stay.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.create_user);

    // The banner container is shown and filled with a non-personalized ad only when
    // isPurchaseRequired returns false. Otherwise it is removed from the layout.
    if(LicenseUtils.isPurchaseRequired(activity)==false) {
        findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
        (new AdBannerHelper()).showNonPersonalizedAd(activity, (LinearLayout) findViewById(R.id.adViewContainer));
    } else
    	findViewById(R.id.adViewContainer).setVisibility(View.GONE);

	// Both are cleared on creation, except the path of a photo being taken while the system
	// recreated this screen. A non-null photoUri only exists between starting the camera and
	// handling its result.
	photoPath = savedInstanceState == null ? null : savedInstanceState.getString("photoPath");
	photoUri = null;

	appConfig = new DatabaseSetup(getApplicationContext());
	// Being loaded once, a useGsm change made while this screen is open is not seen by the save
	// and delete paths. showContactMenu re-reads that value for its first check.
	appSettings = DatabaseSetup.loadConfig(getApplicationContext());

    dbHelper = new ReservationDbHelper(CreateUserActivity.this);

	progressDialog = new ProgressDialog(CreateUserActivity.this);
	progressDialog.setMessage(activity.getString(R.string.text_Wait));
	progressDialog.setCancelable(false);

	firstNameEdit = (EditText)findViewById(R.id.first_name);
	nameEdit = (EditText)findViewById(R.id.name);
	telEdit = (EditText)findViewById(R.id.tel_no);
	emailEdit = (EditText)findViewById(R.id.email);
	noteEdit = (EditText)findViewById(R.id.note);
	servantButton = (Button)findViewById(R.id.customer_group_sel_btn);

    userTable = getApplicationContext().getResources().getString(R.string.db_tbl_user);
    unknownId = getApplicationContext().getResources().getInteger(R.integer.UNKNOWN_ID);

	// Without a "user_db_id" extra the id is unknownId and the screen works in create mode.
	userId = getIntent().getLongExtra("user_db_id", unknownId);

	telExtra = "";
	servantDbId =  getIntent().getLongExtra("servant_id", unknownId);

	findViewById(R.id.callsms_btn).setOnClickListener(
	new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The popup offers call, SMS and WhatsApp actions for the stored customer, and it is
			// only shown when at least one of them is available.
			showContactMenu(v, "?" );
		}
	});

	// The OK, delete and cancel buttons all go to onButtonClick, which tells them apart by view
	// id.
	ImageButton button = (ImageButton)findViewById(R.id.ok_btn);
	button.setOnClickListener(
		new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onButtonClick(v);
			}
		}
	);

	// The delete button is hidden only when the id equals -1. onStart additionally disables it
	// whenever userId equals unknownId.
	if(userId==-1)
		((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
	else
	{
		button = (ImageButton)findViewById(R.id.delete_btn);
		button.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onButtonClick(v);
				}
			}
		);
	}

	button = (ImageButton)findViewById(R.id.cancel_btn);
	button.setOnClickListener(
		new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onButtonClick(v);
			}
		}
	);

	servantButton.setOnClickListener(
		new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// servantCallback receives the chosen servant id as a Long in msg.obj and redraws
				// the button.
				GroupSelectDialog.showGroupSelectDialog(activity, v, dbHelper, servantCallback);
			}
		}
	);

	findViewById(R.id.add_photo_btn).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// On a device without a camera the button does nothing.
					if (! CreateUserActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
						return;
					}

					// A true result stops here. onRequestPermissionsResult repeats this click when
					// the helper reports 0 and CAMERA is among the answered permissions.
					if(PermissionHelper.requestPermissions(activity, new Handler(), 3))
						return;
					
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					File photoFile = null;
					try {
						// On an IOException the trace is printed and photoFile stays null, so the
						// camera is not started.
						photoFile = createPhotoFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (photoFile != null)
					{
						// The authority is the package name plus ".provider" and has to match a
						// FileProvider declared in the manifest, or getUriForFile throws.
						photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".provider", photoFile);
						// Each activity that can handle the capture intent gets read and write
						// access, because the camera app writes the image through this URI.
						for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY))
							activity.grantUriPermission(resolveInfo.activityInfo.packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

						takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

						// The result comes back to onActivityResult under
						// CAMERA_REQUEST_ACTIVITY_ID, which saves the image from photoPath.
						startActivityForResult(takePictureIntent, getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID));
					}	
				}
			}
	);

	ImageButton imageButton = (ImageButton)findViewById(R.id.edit_cu_group_btn);
	imageButton.setOnClickListener(
		new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				// The result of this request falls into the final else branch of onActivityResult,
				// which reloads the servant and redraws the button.
				intent.putExtra("servant_id", selectedServantId);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
			}
		}
	);

	imageButton = (ImageButton)findViewById(R.id.email_now);
	imageButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only a saved customer can be mailed, because the name placeholders are
					// filled from the stored row through getDisplayName. The address, however, is
					// taken from the field as typed.
					if(userId==unknownId)
						return;
					
					// An address shorter than two characters after trimming does nothing.
					if( ((EditText)findViewById(R.id.email)).getText().toString().trim().length()<2 )
							return;

						String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
						// String.replace swaps every occurrence of each placeholder. Index 0 of
						// getDisplayName fills the first-name pattern and index 1 fills the name
						// pattern.
						String message = appConfig.getValue(activity.getString(R.string.appCfg_msgSimpleTemplate));

						message = message.replace(activity.getString(R.string.smsPattern_fname), UserStore.getDisplayName(activity, dbHelper, userId, 0) );
						message = message.replace(activity.getString(R.string.smsPattern_name), UserStore.getDisplayName(activity, dbHelper, userId, 1));
						message = message.replace(activity.getString(R.string.smsPattern_signature), appConfig.getValue(activity.getString(R.string.app_cfg_param_sms_sign)));

						Intent emailIntent = new Intent(Intent.ACTION_SEND);

						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "... ?");
						emailIntent.putExtra(Intent.EXTRA_TEXT, message);
						// The message/rfc822 type together with createChooser lets the user pick a
						// mail app.
						emailIntent.setType("message/rfc822");
						
						CreateUserActivity.this.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
				}
	});

	ImageView imageView = (ImageView)findViewById(R.id.ico_search_text);
		imageView.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The trimmed note text is passed under the extra "tx".
						Intent i = new Intent(getApplicationContext(), SearchTextAct.class);
						String txt = ((EditText)findViewById(R.id.note)).getText().toString().trim();
						i.putExtra("tx", txt);
						startActivity(i);
					}
				});

	// Appends a dashed separator line to the note.
	imageView = (ImageView)findViewById(R.id.ico_hrsep);
	imageView.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((EditText) findViewById(R.id.note)).append(
							"\n------\n");
				}
			});

	imageView = (ImageView)findViewById(R.id.ico_dt);
	imageView.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Date and time follow the device's user settings. Each part formats its own
					// new Date(), so the two can differ by a tick.
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
					java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

					((EditText) findViewById(R.id.note)).append(
							" * " +
							dateFormat.format(new Date()) +
							"  " +
							timeFormat.format(new Date()) +
							" *  ");
				}
			});

	// When the empty phone field gains focus, the keyboard is shown together with a popup that
	// offers a call-log pick or manual entry. The else branch also runs on focus loss and
	// re-enables the popup.
	telEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
	{
		public void onFocusChange (View v, boolean hasFocus)
		{
			if ( hasFocus && focusDialogEnabled )
			{
				EditText editText = (EditText) v;
				if (editText.getText().toString() == null || editText.getText().toString().isEmpty())
				{
					ThemeUtils.showSoftKeyboard(activity, v);

					ButtonPopup.showPopup(activity, phoneNumberCallback, R.layout.phone_number_dlg , new int[] { R.id.from_calllog_btn, R.id.enter_number_btn }, getString(R.string.text_tel_no), telEdit);
				}
			}
			else
				focusDialogEnabled = true;
		}
	});

	// Set up once on each creation of the screen.
	adHelper = new AdsHelper();
	adHelper.init(activity);
}

/**
 * msg.arg1 carries the id of the popup button the user pressed.
 */
Handler.Callback phoneNumberCallback = new Handler.Callback()
{
	public boolean handleMessage(Message msg)
	{
		final int buttonId = msg.arg1;
		if(buttonId==R.id.from_calllog_btn)
		{
			
			// When the call-log service component cannot be resolved, a dialog pointing to where
			// it can be obtained is shown instead.
			if(!CreateUserActivity.isCallLogLibInstalled(activity))
			{
				showCallLogLibRequired(activity);
				return false;
			}
			
			// An explicit component built from the package and class names in resources. It gets
			// the theme id under "thi", and its result comes back as request 21092 with the number
			// in "cn".
			Intent callLogIntent = new Intent(Intent.ACTION_MAIN);
			callLogIntent.setClassName(getString(R.string.libcalllog_pkg), getString(R.string.libcalllog_clist_act));

			callLogIntent.putExtra("thi", ThemeUtils.getThemeId(activity));
			startActivityForResult(callLogIntent, 21092);
		}
		else if(buttonId==R.id.enter_number_btn)
		{
			// focusDialogEnabled is cleared before requestFocus so that the focus gain does not
			// reopen the popup. The 30 ms delay lets the popup close first. Any exception is
			// swallowed.
			new Handler().postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						focusDialogEnabled = false;
						((EditText)findViewById(R.id.tel_no)).requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					}
					catch (Exception e){}
				}
			}, 30);
		}

		return false;
	}

};

/**
 * The button text is surname and name joined with no separator. For example, "Lee" and "Ann" give
 * "LeeAnn".
 */
Handler.Callback servantCallback = new Handler.Callback()
{
	public boolean handleMessage(Message msg)
	{
		long servantId = (Long)msg.obj;
		ContentValues servantValues = ServantRepository.getServantValues(CreateUserActivity.this.getApplicationContext(), servantId);
		String servantName = servantValues.getAsString( getResources().getString(R.string.tc_servant_surname) );
		servantName += servantValues.getAsString( getResources().getString(R.string.tc_servant_name) );
		
		// The constant id chooses the button's style in showServant.
		int constServantId = servantValues.getAsInteger( getResources().getString(R.string.tc_servant_const_id) );
		showServant(servantId, constServantId, servantName);
		
		return true;
	}
};

/**
 * Only the confirm dialog's OK button acts. msg.arg2 must be 1 for the phone contact to be removed
 * as well.
 */
Handler.Callback deleteCallback = new Handler.Callback() {
	public boolean handleMessage(Message msg) {
		if( msg.arg1 != R.id.ok_btn )
			return false;

		if(userId!=unknownId) {
			// The customer's photos are removed before the row itself.
			CuPhotoDb.deleteByCuId(userId, activity, dbHelper);

			// A separate helper is used for the two deletes and closed after both.
			ReservationDbHelper dBHelper = new ReservationDbHelper(getApplicationContext());

			String[] args = new String[]{""+userId};

			// The phone contact is deleted only when the device can send SMS, useGsm is "Y", a
			// contact is linked and arg2 is 1.
			if(PhoneDialer.isSmsCapable(activity.getApplicationContext()) &&
					appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") &&
					phonebookId>0 && msg.arg2==1) {
				ContactsHelper.deleteContact(activity, phonebookId);
			}

			// The customer row goes first, then every appointment whose user column equals this
			// id. The args array is reused for the second delete.
			dBHelper.getWritableDatabase().delete(userTable, "_id = ?", args);

			String whereClause = getApplicationContext().getResources().getString(R.string.tc_rsv_user_id)+" = ?";
			args[0] = ""+userId;
			String appointmentTbl = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
			dBHelper.getWritableDatabase().delete(appointmentTbl, whereClause, args);

			dBHelper.close();

			Intent deleteIntent = new Intent();
			// unknownId as the result id with RESULT_OK tells the caller that the customer no
			// longer exists.
			deleteIntent.putExtra("user_db_id", unknownId);
			setResult(Activity.RESULT_OK, deleteIntent);
			finish();
		}

		return false;
	}

};

/**
 * True when the component named in resources resolves to at least one service, checked without
 * starting it.
 */
public static boolean isCallLogLibInstalled(Context context) {
	Intent i = new Intent();
	i.setClassName(context.getString(R.string.libcalllog_pkg),
			context.getString(R.string.libcalllog_clist_srvc));
	PackageManager pm = context.getPackageManager();
	List<ResolveInfo> listServices = pm.queryIntentServices(i, 0);
	if(listServices.size()>0)
		return true;

	return false;
}

/**
 * Created on the main thread when this activity is constructed, so runnables posted by
 * LoadPhotosTask run on the UI thread.
 */
final Handler uiHandler = new Handler();
@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
{
	ContentValues servantValues;
	int constServantId;
	String servantName;

	super.onActivityResult(requestCode, resultCode, data);

	// The call-log pick from request 21092. Missing data or a missing "cn" extra leaves the phone
	// field as it is.
	if(requestCode==21092)
	{
		if(data == null)
			return;
		
		if(!data.hasExtra("cn"))
			return;

		telEdit.setText(data.getStringExtra("cn"));
	}
	else if(requestCode==getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID))
	{
		// The photo is stored for userId from the file at photoPath, and the strip is loaded again
		// after the load onStart began. Failures are ignored. The path and URI are cleared on every
		// camera result, including a cancelled one.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				PhotoHelper photoHelper = new PhotoHelper (this, dbHelper);
				photoHelper.savePhoto(activity, userId, photoPath);
				new LoadPhotosTask(firstNameEdit.getText().toString().trim() + " " + nameEdit.getText().toString().trim(), userId).execute();
				// This runs inside the try, after the save and after the reload has been started,
				// so an exception thrown earlier skips the revoke.
				getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			catch (Exception e) { }
		}
		
		photoPath = null;
		photoUri = null;
	}
	else if(requestCode==21091)
	{
		// After request 21091 returns, the photo list is loaded again for this user, after the
		// load onStart began, so the two do not mix their thumbnails.
		try
		{
			new LoadPhotosTask(firstNameEdit.getText().toString().trim() + " " + nameEdit.getText().toString().trim(), userId).execute();
		}
		catch (Exception e) { }
	}
	else if(requestCode==getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID) && resultCode == Activity.RESULT_OK)
	{
		if(data.getStringExtra("dcn").equals(activity.getString(R.string.tc_user_note)))
		{
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					((EditText) findViewById(R.id.note)).setText(data.getStringExtra("t"));
				}
			});
		}
	}
	else
	{
		// Every other request code ends here, including the servant edit and a note edit that was
		// not OK. With no servant chosen yet, the default servant is used and remembered.
		if(selectedServantId==-1)
		{
			servantValues = ServantDao.getDefaultServant(activity, dbHelper);
			if(servantValues!=null)
				selectedServantId = servantValues.getAsLong(BaseColumns._ID);
		}
		else
			servantValues = ServantRepository.getServantValues(getApplicationContext(), selectedServantId);
		
		// The text is built the same way as in servantCallback: surname followed directly by name.
		servantName = servantValues.getAsString( getResources().getString(R.string.tc_servant_surname) );
		servantName += servantValues.getAsString( getResources().getString(R.string.tc_servant_name) );
		
		constServantId = servantValues.getAsInteger( getResources().getString(R.string.tc_servant_const_id) );
		
		showServant(selectedServantId, constServantId, servantName);
	}
}

@Override
public void onConfigurationChanged(Configuration newConfig)
{
	super.onConfigurationChanged(newConfig);
}

@Override
protected void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	// Only the path is saved. After recreation onCreate keeps it and resets photoUri to null.
	outState.putString("photoPath", photoPath);
}

	@Override
	protected void onDestroy()
	{
		// The dialog is hidden rather than dismissed.
		if(progressDialog!=null)
			progressDialog.hide();

		if(adView!=null)
			adView.destroy();

		// Closes the screen-wide helper that the photo, delete-by-photo and contact-menu paths
		// use.
		if(dbHelper!=null)
			dbHelper.close();

		super.onDestroy();
	}

    @Override
    protected void onPause()
	{
		if(adView!=null)
			adView.pause();

		super.onPause();
    }


	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// A result of 0 with CAMERA among the permissions repeats the photo button's click. No
		// save is redone here, so a save stopped for permission 1 needs another press of OK.
		if(PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults) == 0)
		{
			for(String s : permissions)
				if(s.equals(Manifest.permission.CAMERA))
					findViewById(R.id.add_photo_btn).callOnClick();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();

		// Hides a progress dialog that may still be showing after returning from another activity.
		if(progressDialog!=null)
			progressDialog.hide();

		if(adView!=null)
			adView.resume();
    }

@Override
protected void onStart()
{
	// Runs on every return to this screen, including after the camera or an editor. Fields are
	// only filled when empty, so text the user typed is kept.
	super.onStart();

	if(userId==unknownId)
	{
		((ImageButton)findViewById(R.id.delete_btn)).setEnabled(false);
		try
		{
			if(telEdit.getText().toString().trim().length()==0)
			{
				// The extra is keyed by the phone column's name. Any exception is ignored and the
				// field stays as it is.
				telExtra = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
				telEdit.setText(telExtra);
			}
		}
		catch(Exception e)
		{}

		try
		{
			// Only when both name fields are empty, the same name extra goes into each of them.
			if(firstNameEdit.getText().toString().trim().length()==0 && nameEdit.getText().toString().trim().length()==0)
			{
				nameExtra = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));
				firstNameEdit.setText(nameExtra);
				nameEdit.setText(nameExtra);
			}
		}
		catch(Exception e)
		{	}

		// With no servant yet, the default servant is shown. If it has no values the screen
		// finishes without calling setResult, so the caller gets RESULT_CANCELED.
		defaultServantId = ServantRepository.getDefaultServantId(getApplicationContext());
		if(selectedServantId==-1)
		{
			ContentValues servant = ServantRepository.getServantValues(getApplicationContext(), defaultServantId);
			if(servant==null || servant.size()==0)
			{
				finish();
				return;
			}
			int servantId = servant.getAsInteger( getResources().getString(R.string.tc_servant_const_id) );
			String servantName = servant.getAsString(getResources().getString(R.string.tc_servant_surname));
			servantName += servant.getAsString( getResources().getString(R.string.tc_servant_name) );
			
			showServant(defaultServantId, servantId, servantName);
		}
	}

	// Runs for both modes. For unknownId the query finds no row, so only the photo load starts.
	loadUser(userId);
}

/**
 * Loads the user row with the given id into every field that is still empty. If no servant has
 * been picked yet, it also sets the phone-contact checkbox from the stored phonebook id and
 * shows the user's servant. A new user (no row) only gets the photo load.
 */
private void loadUser(final long id)
{
	// A short-lived helper, closed before the photo task starts.
	ReservationDbHelper dBHelper = new ReservationDbHelper(getApplicationContext());
	String[] projection = {
			BaseColumns._ID,
			getResources().getString(R.string.tc_user_group_id),
			getResources().getString(R.string.tc_user_phonebook_id),
			getResources().getString(R.string.tc_user_name),
			getResources().getString(R.string.tc_user_surname),
			getResources().getString(R.string.tc_user_tel_no),
			getResources().getString(R.string.tc_user_email),
			getResources().getString(R.string.tc_user_address),
			getResources().getString(R.string.tc_user_note)
	};
	String selection =BaseColumns._ID+" = ?";
	String idStr = ""+id;
	String[] selectionArgs = {idStr};
	String sortOrder = null;
	Cursor cur = dBHelper.getReadableDatabase().query(userTable, projection, selection, selectionArgs, null, null, sortOrder, null);
	if(cur!=null && cur.moveToFirst())
	{
		// The group column holds the servant id that a save wrote from selectedServantId.
		long groupId = cur.getLong(cur.getColumnIndex(getResources().getString(R.string.tc_user_group_id)));
		// Each field is overwritten only when it is empty after trimming.
		if(firstNameEdit.getText().toString().trim().length()==0)
			firstNameEdit.setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_surname))));
		if(nameEdit.getText().toString().trim().length()==0)
			nameEdit.setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_name))));
		if(telEdit.getText().toString().trim().length()==0)
			telEdit.setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_tel_no))));
		if(emailEdit.getText().toString().trim().length()==0)
			emailEdit.setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_email))));
		if(((EditText)findViewById(R.id.address)).getText().toString().trim().length()==0)
			((EditText)findViewById(R.id.address)).setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_address))));
		if(noteEdit.getText().toString().trim().length()==0)
			noteEdit.setText(cur.getString(cur.getColumnIndex(getResources().getString(R.string.tc_user_note))));

		// On the first load (no servant shown yet) the checkbox is ticked only for a positive
		// phonebook id; later loads keep the user's tick. The id itself is kept in phonebookId for
		// the save and delete paths.
		Integer colId = cur.getInt(cur.getColumnIndex(getResources().getString(R.string.tc_user_phonebook_id)));
		if(selectedServantId==-1)
			((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(false);
		if(colId!=null)
		{
			phonebookId = colId;
			if(phonebookId>0 && selectedServantId==-1)
				((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(true);
		}

		// The servant stored with the customer is shown only when none has been shown yet, so a
		// choice made on this screen is kept across onStart.
		if(selectedServantId==-1)
		{
			ContentValues servant = ServantRepository.getServantValues(this, groupId);
			int servantId = servant.getAsInteger( getResources().getString(R.string.tc_servant_const_id) );
			String servantName = servant.getAsString(getResources().getString(R.string.tc_servant_surname));
			servantName += servant.getAsString( getResources().getString(R.string.tc_servant_name) );
			
			showServant(groupId, servantId, servantName);
		}
	}
	
	if(cur!=null)
		cur.close();
	
	dBHelper.close();

	// The photo query is surname and name joined by one space. For example, "Lee" and "Ann" give
	// "Lee Ann".
	String photoQuery = firstNameEdit.getText().toString().trim() + " " + nameEdit.getText().toString().trim();
	// It starts whether or not a row was found. A new customer's photos are looked up with
	// unknownId.
	final LoadPhotosTask loadPhotosTask = new LoadPhotosTask(photoQuery, id);
	loadPhotosTask.execute();
}

/**
 * An inner task that uses this activity's helper, handler, dialog and views. execute() runs tasks
 * one at a time on AsyncTask's serial executor, so a reload started later waits for the earlier
 * one.
 */
class LoadPhotosTask extends AsyncTask<Void, Void, Integer>
{
	String query;
	long userId;

	public LoadPhotosTask(String query, long userId)
	{
		this.query = query;
		this.userId = userId;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected Integer doInBackground(Void... arg0)
	{
		// Views may only be changed on the UI thread, so the spinner is toggled through uiHandler.
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
			}
		});

		PhotoHelper photoHelper = new PhotoHelper(activity, dbHelper);
		// Runs on the background thread. The handler is passed so the helper can post its changes
		// to the photo list.
		photoHelper.showPhotos(uiHandler, progressDialog, (LinearLayout) findViewById(R.id.photo_list), userId, query);

		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				activity.findViewById(R.id.photo_progress).setVisibility(View.GONE);
			}
		});

		// The return value is not read, because the task has no onPostExecute.
		return 0;
	}

}

/**
 * Picks one of fifteen selector backgrounds by comparing constServantId with the SERVANT1 to
 * SERVANT15 constants. For example, the value of SERVANT3_CONST_ID gives service3_selector. Every
 * branch sets white text and the name, and records servantId in selectedServantId.
 */
private void showServant(final long servantId, int constServantId, String servantName)
{
	if(constServantId==getResources().getInteger(R.integer.SERVANT1_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service1_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT2_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service2_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT3_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service3_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT4_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service4_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT5_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service5_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT6_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service6_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT7_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service7_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT8_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service8_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT9_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service9_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT10_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service10_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT11_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service11_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT12_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service12_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT13_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service13_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT14_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service14_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else if(constServantId==getResources().getInteger(R.integer.SERVANT15_CONST_ID))
	{
		servantButton.setBackgroundResource(R.drawable.service15_selector);
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
	else
	{
		// An unmatched constant keeps whatever background the button already has.
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(servantName);
		selectedServantId = servantId;
	}
}


	/**
	 * Shows a dialog titled "!" with the explanation text and a link to where the call-log
	 * component can be obtained.
	 */
	public static void showCallLogLibRequired(Activity activity)
	{
		DialogHelper.showLinkDialog(activity, "!", activity.getString(R.string.text_CallLogLibRequired), "http://www.apps-vendor.example/apps/CallLogLib");
	}

	/**
	 * Dispatches on the view id and always returns true.
	 */
	public boolean onButtonClick(View v)
{
	Intent intent = new Intent();
	
	if( v.getId()== R.id.ok_btn)
	{
		
		// A save needs at least one name field with two or more trimmed characters. For example,
		// "A" and "" are ignored, while "Al" and "" are saved.
		if( firstNameEdit.getText().toString().trim().length()<2 && nameEdit.getText().toString().trim().length()<2 )
			return true;
	
		ReservationDbHelper dBHelper = new ReservationDbHelper(getApplicationContext());
		ContentValues cv = new ContentValues();
		cv.clear();

		// The group id of the row is the servant currently shown on the button.
		cv.put(getResources().getString(R.string.tc_user_group_id), selectedServantId);
		cv.put(getResources().getString(R.string.tc_user_surname), firstNameEdit.getText().toString().trim());
		cv.put(getResources().getString(R.string.tc_user_name), nameEdit.getText().toString().trim());
		cv.put(getResources().getString(R.string.tc_user_tel_no), telEdit.getText().toString().trim());
		cv.put(getResources().getString(R.string.tc_user_email), emailEdit.getText().toString().trim());
		cv.put(getResources().getString(R.string.tc_user_address), ((EditText)findViewById(R.id.address)).getText().toString().trim());
		cv.put(getResources().getString(R.string.tc_user_note), noteEdit.getText().toString().trim());

		// With the box ticked, a phone contact is created only when none is linked yet: for an
		// existing customer whose phonebookId equals unknownId, or for any new customer.
		if(((CheckBox)findViewById(R.id.chk_cp_to_phone)).isChecked())
		{
			if((userId!=unknownId && phonebookId==unknownId) || userId==unknownId)
			{
				// A true result from the permission request ends the save here without writing
				// anything.
				if(PermissionHelper.requestPermissions(CreateUserActivity.this, new Handler(), 1))
					return true;
				
				phonebookId = ContactsHelper.insertContact(activity, firstNameEdit.getText().toString().trim(), nameEdit.getText().toString().trim(), telEdit.getText().toString().trim(), emailEdit.getText().toString().trim(), ((EditText)findViewById(R.id.address)).getText().toString().trim());
			}
		}
		else if(PhoneDialer.isSmsCapable(activity.getApplicationContext()) &&
				appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") &&
				phonebookId > 0){
			// Unticking the box with a linked contact, on an SMS-capable device with useGsm "Y",
			// deletes the phone contact and unlinks it with -1.
			if(PermissionHelper.requestPermissions(CreateUserActivity.this, new Handler(), 1))
				return true;
			
			ContactsHelper.deleteContact(activity, phonebookId);
			phonebookId = -1;
		}
			
		
		// Update path. The phonebook id is stored, and a linked contact is refreshed with the
		// current field values.
		if(userId!=unknownId)
		{
			String[] args = new String[]{""+userId};

			cv.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
			if(phonebookId>0)
				ContactsHelper.updateContact(activity, phonebookId, firstNameEdit.getText().toString().trim(), nameEdit.getText().toString().trim(), telEdit.getText().toString().trim(), emailEdit.getText().toString().trim(), ((EditText)findViewById(R.id.address)).getText().toString().trim());
			
			dBHelper.getWritableDatabase().update(userTable, cv, "_id = ?", args);
		}
		else
		{
			// insertOrThrow returns the new row id, which becomes userId. The phonebook id is then
			// written in a second update against that id.
			userId = dBHelper.getWritableDatabase().insertOrThrow(userTable, null, cv);

			String[] args = new String[]{""+userId};
			cv.clear();
			cv.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
			dBHelper.getWritableDatabase().update(userTable, cv, "_id = ?", args);

			// Photos taken before this first save were stored under unknownId. The cancel path
			// deletes by that id, and here assignCuId receives the new id.
			CuPhotoDb.assignCuId(userId, activity, dBHelper);
		}

		// Called on both paths with the final userId and the shown servant.
		AppointmentDao.setGroupIdByUser(activity, dBHelper, userId, selectedServantId);
		dBHelper.close();
		
		// The names are returned untrimmed, unlike the stored values.
		intent.putExtra("user_db_id", userId);
		intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameEdit.getText().toString());
		intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameEdit.getText().toString());
		intent.putExtra("servant_db_id", servantDbId);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	if( v.getId()==R.id.cancel_btn)
	{
		// Cancelling an existing user still returns RESULT_OK with its id and current names, so
		// the caller can refresh. A new user's photos are deleted and it returns RESULT_CANCELED.
		// The servant extra is added after setResult.
		if(userId!=unknownId)
		{
			intent.putExtra("user_db_id", userId);	
			
			intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameEdit.getText().toString());
			intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameEdit.getText().toString());
			setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			CuPhotoDb.deleteByCuId(userId, activity, dbHelper);
			setResult(Activity.RESULT_CANCELED, intent);
		}

		intent.putExtra("servant_db_id", servantDbId);
		finish();
	}
	
	// The last argument is true only when a phone contact is linked. The answer arrives in
	// deleteCallback.
	if( v.getId() == R.id.delete_btn)
	{
		if(userId!=unknownId)
		{
			if(phonebookId>0)
				ConfirmDeleteDialog.showConfirmDelete(v, "?", "", deleteCallback, true);
			else
				ConfirmDeleteDialog.showConfirmDelete(v, "?", "", deleteCallback, false);
		}
	}
	
    return true;
	}

public void showContactMenu(View v, String title)
{
	final ActionPopupHelper actionPopupHelper = new ActionPopupHelper();
	actionPopupHelper.init(activity, R.layout.cu_list_item_dialog);
	final View popupView = actionPopupHelper.getContentView();
	final PopupWindow pw = actionPopupHelper.getPopupWindow();

	actionPopupHelper.setTitle(title);

	popupView.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
	popupView.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
	popupView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
	popupView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);


	// Call and SMS rows need both a fresh config read of useGsm as "Y" and device capability.
	boolean gsmMode = DatabaseSetup.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

	if(!gsmMode || !PhoneDialer.isVoiceCapable(activity))
		popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);

	if(!gsmMode || !PhoneDialer.isSmsCapable(activity))
		popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);

	// bit 1: valid phone number, bit 2: valid e-mail address
	int flags = UserStore.contactFlags(userId, activity, dbHelper);

	if((flags & 2) !=0)
	{
		Button btn = (Button) popupView.findViewById(R.id.email_btn);
		btn.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						CreateUserActivity.this.contactAction(v, pw);
					}
				});
	}
	else
		popupView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

	// This second check uses the onCreate snapshot of useGsm and bit 1 of the flags. If it fails,
	// both rows are hidden even when the device is capable.
	if(appSettings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") && (flags & 1) !=0)
	{
		Button btn = (Button) popupView.findViewById(R.id.sms_btn);
		btn.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					CreateUserActivity.this.contactAction(v, pw);
				}
			});

		btn = (Button) popupView.findViewById(R.id.call_btn);
		btn.setOnClickListener(
				new Button.OnClickListener()
				{
					public void onClick(View v)
					{
						CreateUserActivity.this.contactAction(v, pw);
					}
				});
	}
	else
	{
		popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
	}
	
	// The WhatsApp row is shown when that app is installed and the stored phone number is valid.
	if(			WhatsAppHelper.isInstalled(activity) &&
				((flags & 1) !=0))
	{
		popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.whatsapp_btn).setOnClickListener(
				new Button.OnClickListener()
				{
					public void onClick(View v)
					{
						CreateUserActivity.this.contactAction(v, pw);
					}
				});
	}
	else
	{
		popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
	}

	// The popup opens only when at least one of the SMS, call or WhatsApp rows is visible. For
	// example, flags of 2 with no valid phone show nothing.
	if(popupView.findViewById(R.id.sms_btn_ll).getVisibility()==View.VISIBLE ||
			popupView.findViewById(R.id.call_btn_ll).getVisibility()==View.VISIBLE ||
			popupView.findViewById(R.id.whatsapp_ll).getVisibility()==View.VISIBLE)
		actionPopupHelper.show(activity, v, ThemeUtils.getThemeId(activity));
}

private void contactAction(View v, PopupWindow pw)
{
	String tel = null;
	String email = null;

	String message = null;

	// The popup is closed before any action, including one that returns early.
	pw.dismiss();

	switch(v.getId())
	{
	case R.id.call_btn:
	case R.id.sms_btn:
		ContentValues cv = UserStore.loadUserValues(userId, activity, dbHelper);
		if(cv==null)
			return;
		
		// The number comes from the stored row, not the edit field, so unsaved edits are not used.
		tel = cv.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

		// The same template and placeholder replacement as the e-mail button in onCreate.
		message = appConfig.getValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
		message = message.replace(activity.getString(R.string.smsPattern_fname), UserStore.getDisplayName(activity, dbHelper, userId, 0));
		message = message.replace(activity.getString(R.string.smsPattern_name), UserStore.getDisplayName(activity, dbHelper, userId, 1));
		message = message.replace(activity.getString(R.string.smsPattern_signature), appConfig.getValue(activity.getString(R.string.app_cfg_param_sms_sign)));

		if(v.getId()==R.id.email_btn)
		{
			email = cv.getAsString(activity.getString(R.string.tc_user_email)).trim();
			
			if(email.length()<4 )
				return;
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
		}
		else if(v.getId()==R.id.sms_btn)
		{
			// Numbers shorter than four characters after trimming send nothing.
			if(tel.length()<4 )
				return;
			
			PhoneDialer.sendSms(this, tel, message);
		}
		else
		{
			if(tel.length()<4 )
				return;
			// Any remaining id in this case, which means the call button, dials the number.
			PhoneDialer.dial(this, tel);
		}
		break;
	case R.id.whatsapp_btn:
	case R.id.whatsapp_ll:
		ContentValues contentValues = UserStore.loadUserValues(userId, activity, dbHelper);
		if(contentValues==null)
			return;

		tel =  contentValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
		// The name is the surname, followed by a space and the name only when the surname is
		// non-empty. For example, "Lee" and "Ann" give "Lee Ann", while an empty surname gives "".
		String name = contentValues.getAsString(getString(R.string.tc_user_surname))+"";
		if(!name.isEmpty())
			name += " " + contentValues.getAsString(getString(R.string.tc_user_name));

		WhatsAppHelper.sendMessage(activity, tel, name);
		break;
	}
}
}
