/*
 * Shows one stored photo of a contact, looked up by the "id" row id with the "pfd" folder path and
 * the "cn" contact name taken from the intent. onCreate wires the buttons and builds the full file
 * path and the labels from the CuPhotoDb row. onStart loads the image 100 ms later, and onResume
 * reloads the title and description each time, so edits made in EditDescrTextAct show up on
 * return. Delete goes through ConfirmDeleteDialog, whose confirmation reaches actionHandler, and
 * sharing is offered only when WhatsAppHelper reports the app installed.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.backup.AdsHelper;
import app.backup.ConfirmDeleteDialog;
import app.backup.CuPhotoDb;
import app.backup.PhotoHelper;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;
import app.backup.WhatsAppHelper;

public class PhotoViewAct extends Activity {
    Activity activity = this;
    /**
     * Row id from the "id" extra; -1 means the extra was absent, and onCreate then stops setting
     * up.
     */
    long rowId = -1;
    private ReservationDbHelper dbHelper;
    private String filePath;
    private String contactName;
    /**
     * Folder path plus the stored file name. It stays null when onCreate returns early, and
     * onStart still passes that null to PhotoHelper.loadImage.
     */
    private String sharedFilePath;
    private AdsHelper viewHelper;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_dialog);

        dbHelper = new ReservationDbHelper(getApplicationContext());
        rowId = getIntent().getLongExtra("id", -1);
        filePath = getIntent().getStringExtra("pfd");
        contactName = getIntent().getStringExtra("cn");
        activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
        findViewById(R.id.info_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View infoViews = activity.findViewById(R.id.info_views_ll);
                        // infoVisible mirrors the panel's visibility; it starts false to match the
                        // panel hidden just above.
                        if (!infoVisible) {
                            infoViews.setVisibility(View.VISIBLE);
                            infoVisible = true;
                        } else {
                            infoViews.setVisibility(View.GONE);
                            infoVisible = false;
                        }
                    }
                });

        findViewById(R.id.ico_edit_desc).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, EditDescrTextAct.class);
                        intent.putExtra("rid", rowId);
                        // For example, "cn" = "Anna" gives the title "Anna / " followed by the
                        // take_photo string. The table and the two column names tell the editor
                        // which fields of this row to change.
                        intent.putExtra("tl", contactName + " / " +
                                activity.getString(R.string.take_photo));
                        intent.putExtra("tn", activity.getString(R.string.db_tbl_cuphoto));
                        intent.putExtra("dcn1", activity.getString(R.string.tc_cuphoto_title));
                        intent.putExtra("dcn2", activity.getString(R.string.tc_cuphoto_descr));
                        startActivity(intent);
                    }
                });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reports its result to actionHandler below.
                ConfirmDeleteDialog.showConfirmDelete(view, "?", "", actionHandler, false);
            }
        });
        infoVisible = false;

        // Each early return leaves sharedFilePath null, and it skips the labels, the share button
        // setup, AdsHelper.init and the theme backgrounds.
        if (rowId == -1) {
            return;
        }
        if (filePath == null || filePath.trim().length() == 0) {
            return;
        }
        ContentValues values = CuPhotoDb.loadValues(rowId, activity, dbHelper);
        if (values == null) {
            return;
        }
        // For example, folder "/storage/emulated/0/Pictures" and file name "p1.jpg" give
        // "/storage/emulated/0/Pictures/p1.jpg".
        sharedFilePath = filePath + "/" +
                values.getAsString(activity.getString(R.string.tc_cuphoto_fname));

        // storage root: the part of the app's external files dir before "Android"
        File[] externalDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
        // With a first dir of "/storage/emulated/0/Android/data/pkg/files", indexOf("Android") - 1
        // drops the slash before it and leaves "/storage/emulated/0". The path must contain
        // "Android", or substring gets a negative end and throws.
        String storageRoot = externalDirs[0].toString();
        storageRoot = storageRoot.substring(0, storageRoot.indexOf("Android") - 1);
        // Photos under the storage root get the device storage label; the path shown next has the
        // root removed, so the example above displays "/Pictures/p1.jpg".
        if (filePath.startsWith(storageRoot)) {
            ((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File).replace(":", " ")
                    + "(" + " " + getString(R.string.text_DeviceStorageC).replace(":", "") + " )" + ":" + " ");
        } else {
            ((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File) + ": ");
        }
        ((TextView) findViewById(R.id.file_path_tv)).setText(filePath.replace(storageRoot, "") + "/" +
                values.getAsString(activity.getString(R.string.tc_cuphoto_fname)));

        // Without the app installed the share button is hidden; when it is installed, the chooser
        // intent is bound to that app's package name.
        if (!WhatsAppHelper.isInstalled(activity)) {
            findViewById(R.id.share_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.share_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    File shareFile = new File(sharedFilePath);

                    // The content URI needs a FileProvider with authority package name +
                    // ".provider". It is both the intent's data and EXTRA_STREAM, and the read
                    // grant applies to it.
                    Uri shareUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext()
                            .getPackageName() + ".provider", shareFile);
                    intent.setDataAndType(shareUri, "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage(getString(R.string.whatsApp_pkg_name));
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_Send)));
                }
            });
        }

        viewHelper = new AdsHelper();
        viewHelper.init(activity);

        // Theme ids 5 and above get the light blue footer background on all four buttons.
        if (ThemeUtils.getThemeId(activity) >= 5) {
            findViewById(R.id.share_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
            findViewById(R.id.info_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
            findViewById(R.id.delete_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
            findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // dbHelper is set in onCreate before any early return, so this reload runs on every
        // resume, including after an edit in EditDescrTextAct.
        if (dbHelper != null) {
            ContentValues values = CuPhotoDb.loadValues(rowId, activity, dbHelper);
            if (values == null) {
                return;
            }

            ((TextView) findViewById(R.id.title_tv)).setText(
                    values.getAsString(activity.getString(R.string.tc_cuphoto_title)));

            ((TextView) findViewById(R.id.info_tv)).setText(
                    values.getAsString(activity.getString(R.string.tc_cuphoto_descr)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PhotoHelper.loadImage(activity, sharedFilePath,
                        (ImageView) findViewById(R.id.imageView1),
                        findViewById(R.id.running_circle_progress_rl));

                ((ZoomImageView) activity.findViewById(R.id.imageView1)).setMaxZoom(10.f);
            }
        },
                100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Written only by the info button handler and onCreate; true while info_views_ll is shown.
     */
    boolean infoVisible = false;

    // deletes the photo once the delete dialog is confirmed
    Handler.Callback actionHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The confirming button's id comes in as arg1; any other value leaves the photo
            // untouched.
            switch (msg.arg1) {
                case R.id.ok_btn: {
                    // The row is deleted by rowId. RESULT_OK then tells the caller that the photo
                    // list changed.
                    CuPhotoDb.deleteById(rowId, activity, dbHelper);
                    // set activity result and finish
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            // Returning false tells the Handler that the message was not fully handled here.
            return false;
        }
    };
}
