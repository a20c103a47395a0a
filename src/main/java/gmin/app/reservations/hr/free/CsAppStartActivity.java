/*
 * Splash activity that prepares the database and then runs the ad consent flow before handing over
 * to CsAppMl21Activity. onCreate builds a one-shot background thread. Its task creates and
 * initializes the database on its first run, then calls requestConsentInfo when LicenseUtils
 * reports no purchase is required, and otherwise launches the main activity directly. The thread
 * is started from onStart or onRequestPermissionsResult, depending on what
 * PermissionHelper.requestPermissions returned. The consent chain passes through
 * ConsentFormLoadListener and ConsentDismissListener, and each failure and each completed consent
 * ends in launchMainActivity, which starts the main activity and finishes this one.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.backup.DatabaseSetup;
import app.backup.LicenseUtils;
import app.backup.PermissionHelper;
import app.backup.ReservationDbHelper;
import data.DataInitializer;

public class CsAppStartActivity extends Activity
    {

    DatabaseSetup settings = null;
    ReservationDbHelper dbHelper = null;
    int launchCount = 0;

    Runnable startTask = null;
    Thread startThread = null;
    /**
     * Created on the main thread while the activity is constructed, so it is bound to the main
     * looper; PermissionHelper receives it in both permission calls.
     */
    Handler handler = new Handler();
    String startLang = null;

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
        {
        super.onActivityResult(requestCode,resultCode,data);

        // Any returned result, whatever its code, closes this splash.
        finish();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        startLang = getIntent().getStringExtra("start_lang");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_start_activity);

        // The activity field is initialized to this before onCreate runs, so it can stand in for
        // this here.
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null)
            {
            // If the package lookup fails, the label keeps its layout text.
            try
                {
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(),0);
                TextView versionLabel = findViewById(R.id.label2);
                versionLabel.setText("v" + packageInfo.versionName);
                }
            catch (PackageManager.NameNotFoundException e)
                {
                }
            }

        settings = new DatabaseSetup(getApplicationContext());
        dbHelper = new ReservationDbHelper(activity);

        if (startTask == null)
            startTask = new Runnable()
                {
                @Override
                public void run()
                    {
                    // launchCount limits database creation and the DataInitializer run to the
                    // first pass of the task within this activity instance.
                    if (launchCount == 0)
                        {
                        // A missing start_lang extra becomes an empty string, which is also what
                        // launchMainActivity forwards.
                        if (startLang == null) startLang = "";
                        settings.createDatabase(startLang);

                        initDatabase();

                        launchCount++;
                        }

                    // The helper is closed before the consent flow begins; onDestroy() closes it
                    // again if it is still set.
                    dbHelper.close();

                    // The consent flow starts once the database is ready, and then its callbacks
                    // launch the main activity instead of this thread.
                    if (!LicenseUtils.isPurchaseRequired(activity))
                        requestConsentInfo(activity);
                    else
                        {
                        launchMainActivity(activity,"onCreate()");
                        }

                    }
                };

        // A Thread can be started only once, so a second start() throws
        // IllegalThreadStateException, and the catch blocks below finish the activity.
        if (startThread == null) startThread = new Thread(startTask);

        // canStart holds PermissionHelper's result. onStart() starts the thread only while it is
        // false; onRequestPermissionsResult() starts it regardless.
        canStart = PermissionHelper.requestPermissions(this,handler,0);
        }

    public boolean initDatabase()
        {
        final DataInitializer initializer = new DataInitializer();
        initializer.initialize(getApplicationContext(),dbHelper);
        return true;
        }

    @Override
    protected void onDestroy()
        {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
        {
        int ret = PermissionHelper.onPermissionsResult(this,handler,requestCode,permissions,grantResults);

        // A result of 1 from PermissionHelper finishes the activity without starting the thread.
        if (1 == ret)
            {
            finish();
            return;
            }
        else
            {
            // The state test lets through only NEW and TERMINATED. For a TERMINATED thread,
            // start() throws and the catch finishes the activity, so a fresh thread runs while a
            // live one is left alone.
            if (startThread.getState() != Thread.State.RUNNABLE && startThread.getState() != Thread.State.WAITING &&
                startThread.getState() != Thread.State.TIMED_WAITING && startThread.getState() != Thread.State.BLOCKED)
                try
                    {
                    startThread.start();
                    }
                catch (Exception ex)
                    {
                    finish();
                    }

            return;
            }
        }

    @Override
    protected void onStart()
        {
        super.onStart();

        if (!canStart)
            {
            // Either this or onRequestPermissionsResult() may start the thread first. Only a thread
            // not yet started is started: after it has finished (the user left the consent form and
            // came back), the splash stays with its form.
            if (startThread.getState() == Thread.State.NEW)
                try
                    {
                    startThread.start();
                    }
                catch (Exception ex)
                    {
                    finish();
                    }
            }
        }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
        {
        super.onWindowFocusChanged(hasFocus);
        }

    // *********************************************************************************************
    // ***************************************  CONSENT FORM  **************************************
    // *********************************************************************************************


    ConsentInformation consentInformation;
    ConsentForm consentForm;
    /**
     * Progress marker of the consent flow: stepLoading while consent info is requested,
     * stepConsent once the form is shown.
     */
    int flowState = 0;
    private boolean canStart = false;
    final int stepLoading = 1;
    final int stepConsent = 2;
    final int stepDone = 3;

    Activity activity = this;

    private void requestConsentInfo(Activity activity)
        {
        flowState = stepLoading;

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)  // Set tag for underage of consent. false Means users are not under age.
            .build();

        // Kept in a field because ConsentFormLoadListener and ConsentDismissListener read its
        // status later.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(activity,params,new ConsentInformation.OnConsentInfoUpdateSuccessListener()
            {
            @Override
            public void onConsentInfoUpdateSuccess()
                {
                // With no form to show, the flow skips consent entirely and opens the main
                // activity.
                if (consentInformation.isConsentFormAvailable()) showConsentForm(activity);
                else launchMainActivity(activity,"onConsentInfoUpdateSuccess() no form");
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener()
            {
            @Override
            public void onConsentInfoUpdateFailure(FormError requestConsentError)
                {
                // error code 2: no internet connection; any other error goes on to the main
                // activity as well
                if (requestConsentError.getErrorCode() == FormError.ErrorCode.INTERNET_ERROR)
                    {
                    launchMainActivity(activity,"onConsentInfoUpdateFailure() INTERNET_ERROR");
                    }
                else
                    {
                    launchMainActivity(activity,"onConsentInfoUpdateFailure()");
                    }
                }
            }
        );

        }


    final void launchMainActivity(Activity activity,String caller)
        {
        // The activity passed in is the one started from and then finished; all callers pass this
        // activity, directly or through the consent listeners.
        Intent intent = new Intent(this.activity,CsAppMl21Activity.class);
        intent.putExtra("start_lang",startLang);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // start in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  // brings an existing instance to the front

        activity.startActivity(intent);
        activity.finish();
        }


    /**
     * Called from the consent info callback and again by ConsentDismissListener; each call loads a
     * new form and creates a new ConsentFormLoadListener.
     */
    public void showConsentForm(final Activity activity)
        {
        // A failed form load goes on to the main activity without the form.
        UserMessagingPlatform.loadConsentForm(activity,new ConsentFormLoadListener(this,activity),new UserMessagingPlatform.OnConsentFormLoadFailureListener()
            {
            @Override
            public void onConsentFormLoadFailure(FormError formError)
                {
                launchMainActivity(activity,"onConsentFormLoadFailure()");
                }
            }
        );
        }

    }
