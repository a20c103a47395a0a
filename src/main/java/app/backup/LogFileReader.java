/*
 * Reads the SMS log file from the backup folder into one display string headed by the file's path,
 * taking the backup path from the app configuration.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LogFileReader {

    public static String readLog(Activity activity, DatabaseSetup databaseSetup, ReservationDbHelper database)
    {
        // The result is empty when the configuration or its backup path is missing.
        String log = "";

        ContentValues sysCfg = DatabaseSetup.loadConfig(activity);
        if (sysCfg == null)
            return log;

        String bcpPath = sysCfg.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null)
            return log;

        // The header shows the path with any "\mnt" text removed, but the file is opened at the
        // unchanged path.
        String logText = activity.getResources().getString(R.string.text_File) + ":  " + bcpPath.replace("\\mnt", "") + "/" +
                activity.getResources().getString(R.string.text_smsLogFileName) + "\n\n";

        try
        {
            FileInputStream fis = new FileInputStream(bcpPath + "/" + activity.getResources().getString(R.string.text_smsLogFileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String str;
            while ((str = br.readLine()) != null)
            {
                // Each tab becomes six spaces, and every line keeps its own newline.
                str = str.replace("\t", "      ");
                logText += str + "\n";
            }
            br.close();
            fis.close();

            log = logText;
        }
        catch(Exception ex)
        {
            // On any failure, such as a missing file, the result is the header plus whatever lines
            // were read before the failure.
            log = logText;
        }

        return log;
    }
}
