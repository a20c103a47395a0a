/*
 * Manages customer photos kept as files in a photo folder under the configured backup path, with
 * one database row per photo. savePhoto moves a picked file into that folder and inserts its row.
 * showPhotos reads a customer's rows, makes or reuses a thumbnail file with a "t" prefix through
 * decodeScaled, and posts one thumbnail view per row into a list. deleteCallback removes one
 * photo's files, its row and its view, while deletePhotos and deletePhoto remove files only. Each
 * method that builds the photo folder path first loads the config and stops when the backup path
 * is null or empty.
 */
package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.hr.free.PhotoViewAct;
import gmin.app.reservations.hr.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import views.PhotoThumbView;

/**
 * Instance methods use the activity and database helper given to the constructor, while the static
 * helpers take them as arguments.
 */
public class PhotoHelper {

    /**
     * Supplies resources, config loading, the view lookups in deleteCallback and the context
     * passed to CuPhotoDb.
     */
    Activity activity;
    /**
     * Passed to every CuPhotoDb call made by the instance methods.
     */
    ReservationDbHelper dbHelper;

    public PhotoHelper(Activity activity,
                       ReservationDbHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    /**
     * Picks a power-of-two sample size from the bounds already read into options. For example, a
     * 4000x3000 image with a 400x300 target has halves 2000 and 1500. The size then goes 1 to 2 to
     * 4 to 8, and stops because 1500/8 = 187 is below 300. It returns 8, which decodes to 500x375.
     */
    public static int calcSampleSize(BitmapFactory.Options options, int width, int height) {

        final int myHeight = options.outHeight;
        final int myWidth = options.outWidth;

        int sampleSize = 1;


        // Images already within both bounds keep a sample size of 1.
        if (myHeight > height || myWidth > width) {

            final int halfHeight = myHeight / 2;
            final int halfWidth = myWidth / 2;

            // Doubling stops before either side would drop below its target, so the sampled image
            // stays at least as large as the target on both sides.
            while ((halfHeight / sampleSize) >= height
                   && (halfWidth / sampleSize) >= width) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 6 gives 90, 3 gives 180 and 8 gives 270. Any other
     * value, a missing tag or any exception while reading gives 0.
     */
    private static int readExifRotation(String filename) {

        int result = 0;
        try {
            File file = new File(filename);
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            int attribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                          ExifInterface.ORIENTATION_NORMAL);
            switch(attribute)
            {
                case 6: result = 90; break;
                case 3: result = 180; break;
                case 8: result = 270; break;
                default: result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight for calcSampleSize,
     * then a real decode uses that sample size. A width of -1 skips both sampling and scaling, so
     * only the EXIF rotation is applied. Returns null when the file cannot be decoded or when
     * every bitmap creation attempt fails.
     */
    public static Bitmap decodeScaled(String filename, int width, int height, int fitMode) {

        Bitmap result;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inScaled = true;
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // With inJustDecodeBounds set, this call returns no bitmap and only fills the size fields
        // of options.
        BitmapFactory.decodeFile(filename,
                                 options);

        int factor = 1;
        if (width != -1)
            options.inSampleSize = PhotoHelper.calcSampleSize(options,
                                                              width * factor,
                                                              height * factor);
        else
            options.inSampleSize = 1;

        // Must be cleared, otherwise the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;

        result = BitmapFactory.decodeFile(filename,
                                          options);

        if (result == null)
            return null;

        int originalWidth = result.getWidth();
        int originalHeight = result.getHeight();

        float scaleHeight = 1f;
        float scaleWidth = 1f;

        if (width != -1) {

            scaleWidth = ((float) width) / originalWidth;
            // When the fitMode argument matches PhotoHelper.fitMode, the height reuses the width's
            // factor and the aspect ratio is kept. A 500x375 decode with width 400 gives 0.8 for
            // both, so 400x300. Otherwise each side is stretched to its own target.
            if (fitMode != PhotoHelper.fitMode)
                scaleHeight = ((float) height) / originalHeight;
            else
                scaleHeight = scaleWidth;
        }

        Matrix matrix = new Matrix();
        if (width != -1)
            matrix.postScale(scaleWidth,
                             scaleHeight);

        // Rotation is applied after scaling, so a rotation of 90 or 270 swaps the output's width
        // and height.
        matrix.postRotate(readExifRotation(filename));

        // Retry with a smaller source area if creating the bitmap fails
        Bitmap scaled = null;
        boolean failed = true;
        // Up to four attempts, each failure cutting the source area to 75% taken from the top-left
        // corner. For example, 1000x800 is tried, then 750x600, 562x450 and 421x337. If all four
        // fail, scaled stays null.
        for (int f = 0; f < 4; f++) {

            try {

                scaled = Bitmap.createBitmap(result,
                                             0, 0,
                                             originalWidth,
                                             originalHeight,
                                             matrix,
                                             false);
                failed = false;
            } catch(Exception | OutOfMemoryError ex) {

                originalWidth = (int) (originalWidth * 0.75);
                originalHeight = (int) (originalHeight * 0.75);
            }
            if (!failed)
                break;
        }

        return scaled;
    }

    /**
     * Loads the file asynchronously with Picasso, fitted inside the view, without reading from or
     * writing to the memory cache. The progress view is hidden whether loading succeeds or fails.
     */
    public static void loadImage(Context context,
                                 String path,
                                 ImageView imageView,
                                 final View progress) {

        Picasso.with(context)
          .load("file:///" + path)
          .fit().centerInside()
          .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
          .into(imageView,
                new Callback() {

                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Deletes the photo and thumbnail files for every record CuPhotoDb.loadRecords returns for
     * rowId, the same lookup showPhotos makes with a customer id. The database rows are left in
     * place. A failed deletion is ignored and the loop moves on to the next record.
     */
    public static void deletePhotos(long rowId,
                                    Activity activity,
                                    ReservationDbHelper dbHelper) {

        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues cfgValues = dbSetup.loadConfig(activity);

        String bcpPathFile = cfgValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPathFile == null)
            return;

        if (bcpPathFile.equals(""))
            return;

        String path = bcpPathFile +
                "/" + activity.getResources().getString(R.string.photo_dir);

        ArrayList<RowEntry> photoRows = CuPhotoDb.loadRecords(rowId,
                                                              activity,
                                                              dbHelper);
        if (photoRows == null)
            return;

        for (RowEntry photoRow: photoRows) {

            String photoFile = photoRow.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            File file = new File(path + "/" + photoFile);

            try {

                file.delete();
            } catch (Exception ex) {}

            // Thumbnails are stored next to the photo with a "t" prefix
            String thumbFileName = path + "/t" + photoFile;
            File thumbFile = new File(thumbFileName);

            try {

                thumbFile.delete();
            } catch (Exception ex) {}
        }
    }

    /**
     * Same file removal as deletePhotos, but only for the single record loaded by photoId. That
     * record stays in the database.
     */
    public static void deletePhoto(long photoId,
                                   Activity activity,
                                   ReservationDbHelper dbHelper) {

        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues cfgValues = dbSetup.loadConfig(activity);

        String bcpPathFile = cfgValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPathFile == null)
            return;

        if (bcpPathFile.equals(""))
            return;

        String path = bcpPathFile +
                "/" + activity.getResources().getString(R.string.photo_dir);

        ContentValues values = CuPhotoDb.loadValues(photoId,
                                                    activity,
                                                    dbHelper);
        if (values == null)
            return;

        String photoFile = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

        File file = new File(path + "/" + photoFile);

        try {

            file.delete();
        } catch (Exception ex) {}

        String thumbFileName = path + "/t" + photoFile;
        File thumbFile = new File(thumbFileName);

        try {

            thumbFile.delete();
        } catch (Exception ex) {}
    }

    /**
     * Moves the file into the photo directory under the backup path and records it for the
     * customer. Nothing is recorded when the file path is empty, no backup path is configured or
     * the copy fails; a failed copy keeps the file.
     */
    public void savePhoto(Context context,
                          long cuId,
                          String filePath) {

        if (filePath == null)
            return;

        if (filePath.equals(""))
            return;

        // Only the name is kept. The copy in the photo folder reuses it, so a file of the same
        // name already there is overwritten.
        String fileName;
        try {
            File file = new File(filePath);

            fileName = file.getName();
            file.getAbsolutePath().replace(file.getName(), "");
        } catch (Exception ex) {
            return;
        }

        // The config is read only after the file path has been checked, so an empty path returns
        // without touching the config.
        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues cfgValues = dbSetup.loadConfig(activity);

        String bcpPathFile = cfgValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPathFile == null)
            return;

        if (bcpPathFile.equals(""))
            return;

        String path = bcpPathFile +
                "/" + activity.getResources().getString(R.string.photo_dir);


        try {

            // Copies in 1 KB chunks, creating the photo folder first if it is missing. The source
            // is deleted only after both streams close without an exception. Any exception returns
            // before the row is inserted.
            int bfSize = 1024;
            byte[] buffer = new byte[bfSize];
            int length;

            File directory = new File(path);
            if (!directory.exists())
                directory.mkdirs();

            FileInputStream fromFile = new FileInputStream(filePath);
            FileOutputStream toFile = new FileOutputStream(path +
                                                           "/" + fileName);
            while ((length = fromFile.read(buffer)) != -1)
                toFile.write(buffer,
                             0,
                             length);

            fromFile.close();
            toFile.flush();
            toFile.close();

            new File(filePath).delete();
        } catch (Exception ex) {
            return;
        }

        // Reached only when the copy above succeeded, so the record names a file that is in the
        // photo directory.
        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId),
                   cuId);
        values.put(activity.getResources().getString(R.string.tc_cuphoto_fname),
                   fileName);

        CuPhotoDb.insert(values,
                         activity,
                         dbHelper);

        new File(filePath).delete();
    }

    /**
     * decodeScaled compares its fitMode argument with this value; a match means width-only scaling
     * that keeps the aspect ratio.
     */
    public static int fitMode = 1;

    /**
     * Clears photoList and refills it with one thumbnail per photo record of cuId. View changes
     * are posted to mainHandler, while the config, database and file work runs on the calling
     * thread. After the clear, it returns early when no backup path is set or no records load.
     */
    public void showPhotos(Handler mainHandler,
                           final ProgressDialog progressDialog,
                           final LinearLayout photoList,
                           final long cuId,
                           final String customerName) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                photoList.removeAllViews();
            }
        });

        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues cfgValues = dbSetup.loadConfig(activity);

        String bcpPathFile = cfgValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPathFile == null)
            return;

        if (bcpPathFile.equals(""))
            return;

        final String path = bcpPathFile +
                "/" + activity.getResources().getString(R.string.photo_dir);

        ArrayList<RowEntry> photoRows = CuPhotoDb.loadRecords(cuId,
                                                              activity,
                                                              dbHelper);
        if (photoRows == null)
            return;

        for(final RowEntry record : photoRows) {

            final String photoFile = record.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            new File(path + "/" + photoFile);

            String thumbFileName = path + "/t" + photoFile;
            File thumbFile = new File(thumbFileName);

            Bitmap thumbBmp = null;
            // A missing thumbnail is decoded from the full photo at the landscape thumbnail
            // dimensions and saved as a JPEG at quality 100. Later calls then take the else branch
            // and decode the saved thumbnail.
            if (!thumbFile.exists()) {

                // Create the thumbnail file from the full photo
                thumbBmp = PhotoHelper.decodeScaled(path + "/" + photoFile,
                                                    activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth),
                                                    activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
                                                    PhotoHelper.fitMode);
                try {

                    FileOutputStream outThumbFile = new FileOutputStream(thumbFile);

                    thumbBmp.compress(Bitmap.CompressFormat.JPEG,
                                      100,
                                      outThumbFile);
                    outThumbFile.flush();
                    outThumbFile.close();

                } catch (Exception e) {
                }

            } else {

                 // Width and height of -1 make decodeScaled skip sampling and scaling, so the
                 // stored thumbnail is used at its own size.
                 thumbBmp = PhotoHelper.decodeScaled(thumbFileName,
                                                     -1,
                                                     -1,
                                                     PhotoHelper.fitMode);
            }

            // A record whose photo or thumbnail cannot be decoded gets no view.
            if (thumbBmp == null)
                continue;

            // The view carries the record's row id, which deleteCallback matches to find the view
            // to remove.
            final PhotoThumbView photoThumbView = new PhotoThumbView(activity,
                                                                     record.getRowId());

            photoThumbView.setImageBitmap(thumbBmp);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
            params.rightMargin = 0;

            photoThumbView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The click posts the launch to a new Handler on the clicking thread's looper,
                    // so it runs after the current event. PhotoViewAct receives the record id, the
                    // photo folder and the customer name under the keys id, pfd and cn.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            Intent photoViewIntent = new Intent(activity, PhotoViewAct.class);

                            photoViewIntent.putExtra("id", record.getRowId());
                            photoViewIntent.putExtra("pfd", path);
                            photoViewIntent.putExtra("cn", customerName);

                            activity.startActivityForResult(photoViewIntent, 21091);
                        }
                    });
                }
            });

            // Each view is added in its own posted Runnable on the same handler as the earlier
            // clear. The clear therefore runs first, and the thumbnails appear in record order.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    photoList.addView(photoThumbView, params);
                    photoList.invalidate();
                }
            });
        }
    }

    /**
     * Handles only messages whose arg1 is R.id.delete_btn and whose obj holds the photo's row id.
     * It deletes the photo file, then the thumbnail if present, then the database row, then the
     * matching thumbnail view. An exception while deleting files returns before the row is
     * removed. Every path returns false, so the Handler still passes the message to its own
     * handleMessage.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 != R.id.delete_btn)
                return false;

            DatabaseSetup dbSetup = new DatabaseSetup(activity);
            ContentValues cfgValues = dbSetup.loadConfig(activity);

            String bcpPathFile = cfgValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
            if (bcpPathFile == null)
                return false;

            if (bcpPathFile.equals(""))
                return false;

            String path = bcpPathFile +
                          "/" + activity.getResources().getString(R.string.photo_dir);

            // obj must be a non-null Long; any other value throws on this cast or unboxing.
            long rowId = (Long) msg.obj;

            ContentValues values = CuPhotoDb.loadValues(rowId,
                                                        activity,
                                                        dbHelper);
            if (values == null)
                return false;

            String photoFile = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            try {

                new File(path + "/" + photoFile).delete();

                if (new File(path + "/t" + photoFile).exists())
                    new File(path + "/t" + photoFile).delete();

            } catch (Exception ex) {
                return false;
            }

            // Runs only after both file deletions completed without an exception.
            CuPhotoDb.deleteById(rowId,
                                 activity,
                                 dbHelper);

            // Looks up photo_list again on each pass. It removes only the first PhotoThumbView
            // whose rowId matches, then stops, so removing a view never shifts indexes the loop
            // still has to visit.
            for(int t = 0; t < ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount(); t++)
            {
                Boolean found = false;

                if (((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(t) instanceof PhotoThumbView)
                    if (((PhotoThumbView) ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(t)).rowId == rowId) {
                        found = true;
                    }

                if (found) {
                    ((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(t);
                    break;
                }
            }

            return false;
        }
    };
}
