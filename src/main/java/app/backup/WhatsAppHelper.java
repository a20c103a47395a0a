package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import gmin.app.reservations.hr.free.R;

/**
 * Opens a chat in WhatsApp, the package named by R.string.whatsApp_pkg_name.
 */
public class WhatsAppHelper {

    public static boolean isInstalled(Activity activity) {
        try {
            // NameNotFoundException means the package is not installed. Any other exception
            // propagates.
            activity.getPackageManager().getPackageInfo(activity.getString(R.string.whatsApp_pkg_name), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the chat with the phone number. The contacts and call permissions (kind 5, request
     * 3893) are asked for first; while one is missing nothing opens, and the calendar opens the
     * chat again once they are granted. The name is not needed to open the chat.
     */
    public static void sendMessage(Activity activity, String phoneNumber, String displayName) {
        // A true result means a permission is still missing and has been requested, so nothing
        // opens now.
        if (PermissionHelper.requestPermissions(activity, null, 5))
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber.replaceAll("[^0-9]", "")));
        // With the package set, the link opens in WhatsApp and not in a browser. Without WhatsApp,
        // startActivity throws ActivityNotFoundException, so check isInstalled first.
        intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
        activity.startActivity(intent);
    }
}
