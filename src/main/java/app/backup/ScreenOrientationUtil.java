/*
 * Pins an activity to the orientation it is showing now, and later releases it.
 * lockOrientationToCurrent compares the configuration's orientation with the display rotation to
 * tell whether the device's natural orientation is landscape or portrait. It then maps the
 * rotation to the matching requested-orientation constant. unlockOrientation sets UNSPECIFIED,
 * which undoes the lock and lets the system choose again.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenOrientationUtil
{
    /** locks the activity to the orientation it currently has */
    @SuppressLint("WrongConstant")public static void lockOrientationToCurrent(Activity act)
    {
        // Any exception is swallowed, and the requested orientation then stays as it was.
        try{
            WindowManager windowManager = ((WindowManager)act.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
            int orientation = act.getResources().getConfiguration().orientation;
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // Landscape at rotation 0 or 180, or portrait at 90 or 270, means the device's natural
            // orientation is landscape. Rotation 0 then maps to LANDSCAPE and 90 to
            // REVERSE_PORTRAIT.
            if (((orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    || (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))))
                switch (rotation)
                {
                    case Surface.ROTATION_0:
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            else switch (rotation)
            {
                case Surface.ROTATION_0:
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
        catch ( Exception ex)
        {

        }
    }

    /**
     * Hands orientation back to the system; exceptions are ignored.
     */
    public static void unlockOrientation(Activity act)
    {
        try{
        act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }catch (Exception ex) {}
    }//unlockOrientation end
}//class ScreenOrientationUtil end
