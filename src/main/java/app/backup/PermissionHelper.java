/*
 * Groups runtime permissions by feature and asks the system for them. requestPermissions maps a
 * kind number to one of the permission arrays and a request code. It asks for the whole array when
 * any member is not granted. onPermissionsResult takes the system's answer and, for codes 3892 to
 * 3894, turns any refusal into a message and a return of 1.
 */
package app.backup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import gmin.app.reservations.hr.free.R;

/**
 * Runtime permission helpers.
 */
public class PermissionHelper {


    /**
     * All six are install-time permissions, so checkSelfPermission reports them granted when the
     * manifest declares them, and the default kind then requests nothing.
     */
    static final String[] basePermissions =new String[] {

            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.VIBRATE, android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.WAKE_LOCK,
    };

    /** Asked once the calendar is open; they only let PhoneDialer keep an incoming call's number. */
    static final String[] phonePermissions =new String[]{
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG
    };



    static final String[] contactsPermissions =new String[]{
            android.Manifest.permission.READ_CONTACTS,android.Manifest.permission.WRITE_CONTACTS
    };

    //phone call
    static final String[] contactsCallPermissions =new String[]{
            android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE
    };

    static final String[] locationPermissions =new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Used below API 31; from API 31 the runtime Bluetooth permissions in bluetoothScanPermissions
     * take their place.
     */
    static final String[] bluetoothPermissions =new String[]{
            android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN
            , android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    static final String[] bluetoothScanPermissions =new String[]{
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE
            , android.Manifest.permission.BLUETOOTH_CONNECT
    };

    static final String[] cameraPermissions =new String[]{
            android.Manifest.permission.CAMERA
    };

    static final String[] notificationPermissions =new String[]{
            android.Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Returns 1 and shows a message if any permission of a known request was denied, else 0.
     */
    public static int onPermissionsResult(Activity act, Handler hnd,
                                          int requestCode, String permissions[], int[] grantResults) {
        int iRes=0;
        switch(requestCode){
            // request codes used by requestPermissions()
            case 3892:
            case 3893:
            case 3894:
                int i,iDenied=0;
                // One refused permission is enough to set the result. An empty result, which the
                // platform gives when the request is cancelled, refuses nothing and returns 0.
                // grantResults is read by the index of permissions, so the two arrays must be of
                // equal length.
                for(i=0;i<permissions .length;i++) {
                    if(grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                        iDenied=1;
                    }
                }
                if(iDenied==1){
                    iRes=1;
                    // Any exception while showing the message is swallowed, so the caller still
                    // receives 1.
                    try{
                        ThemeUtils.showMessage(act,act.getString(R.string.text_PermissionRequired));
                    }catch(Exception ex){ }
                }
        }
        return iRes;
    }

    /**
     * Requests the permissions of the given kind that are not granted yet.
     * @return true if any of them was missing
     */
    public static boolean requestPermissions(Activity act, Handler h, int iPermissionKind) {
        String[] permissions;
        boolean res=false;

        int iAreExplanations=0;
        int requestCode;
        switch(iPermissionKind){
            // Kinds 1, 2, 3, 4 and any unlisted kind share code 3892, so onPermissionsResult
            // cannot tell them apart; only 5, 6 and 7 get their own codes.
            case 1: permissions =contactsPermissions; requestCode=3892; break;
            case 5: permissions =contactsCallPermissions; requestCode=3893; break;
            case 2: permissions =locationPermissions; requestCode=3892; break;
            // Example: on API 30, kind 4 asks for BLUETOOTH, BLUETOOTH_ADMIN and fine location; on
            // API 31 or later it asks for scan, advertise and connect.
            case 4: permissions =(Build.VERSION.SDK_INT <31?bluetoothPermissions:bluetoothScanPermissions); requestCode=3892; break;
            case 6:
                permissions =notificationPermissions; requestCode=3894; break;
            case 3: permissions =cameraPermissions; requestCode=3892; break;
            // not a known request code for onPermissionsResult, so a refusal stops nothing
            case 7: permissions =phonePermissions; requestCode=3895; break;
            default: permissions =basePermissions; requestCode=3892; break;
        }
        for (int i=0;i<permissions .length;i++) {
            // storage permissions are not checked above API 27
            if (Build.VERSION.SDK_INT > 27
                    && (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                continue;
            // The rationale check runs only for a permission that is not granted. So
            // iAreExplanations can be 1 only when res is already true, and the request below
            // happens exactly when something is missing.
            if (androidx.core.content.ContextCompat.checkSelfPermission(act, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                res=true;
                if(ActivityCompat.shouldShowRequestPermissionRationale(act, permissions[i])) {
                    iAreExplanations=1;
                }
            }
        }
        if(iAreExplanations==1 || res) {
            // The whole array goes to the system, including members already granted. The user's
            // answer arrives later through the activity's onRequestPermissionsResult, not through
            // this method's return value.
            ActivityCompat.requestPermissions(act,
                    permissions , requestCode);
        }
        return res;
    }

}
