package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Message dialogs that point the user elsewhere.
 */
public class DialogHelper {

    /** Shows the message; OK opens the web page at url, cancel only closes. */
    public static void showLinkDialog(final Activity activity, String title, String message, final String url) {
        // activity is final so that the click listener can use it; the dialog shows in this
        // activity.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // url is not checked here; with no app to view it, startActivity throws
                        // ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
