package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands files of the backup folder to other apps through the FileProvider with authority
 * "<package>.provider".
 */
public class BackupSharer {

    /** The content Uri of folder/fileName that other apps may be granted to read. */
    public Uri shareFile(Context context, String folder, String fileName) {
        // The authority must match the provider the app declares. A folder outside the provider's
        // shared paths makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(folder, fileName));
    }

    /** Offers the backup file to the apps that send files, such as e-mail. */
    public void sendBackup(Context context, String folder, String fileName) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/zip");
        send.putExtra(Intent.EXTRA_SUBJECT, fileName);
        send.putExtra(Intent.EXTRA_STREAM, shareFile(context, folder, fileName));
        // Lets the receiving app read the content Uri without holding storage permission.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, fileName);
        // Needed when the context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
