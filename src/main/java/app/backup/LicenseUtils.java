/*
 * Works out whether timed licenses are still running from timestamps stored in the
 * SharedPreferences named after the package. Each key holds a start time in milliseconds, and each
 * product adds its fixed length to it; a license counts as active while start plus length is not
 * before the current time. The is...Active checks take the latest end over the keys they cover,
 * while getExpiryText and isExpired work on one key and start value passed in.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LicenseUtils {

    /**
     * These strings are both the SharedPreferences keys read below and the entries returned by
     * getProductKeys.
     */
    private static String adb100Key = "adb.100";
    private static String adb180Key = "adb.180";
    private static String webcal30Key = "webcal.30";
    private static String webcal100Key = "webcal.100";
    private static String webcal180Key = "webcal.180";
    private static String webcal360Key = "webcal.360";
    private static String ntbcp180Key = "ntbcp.180";

    public static String getAdb100Key() {
        return adb100Key;
    }
    public static String getAdb180Key() {
        return adb180Key;
    }
    public static String getNtbcp180Key() {
        return ntbcp180Key;
    }
    public static String getWebcal100Key() {
        return webcal100Key;
    }
    public static String getWebcal180Key() {
        return webcal180Key;
    }

    /**
     * Returns the formatted end date for the given key and start time, or an empty string when the
     * key is empty or the end has passed. An unrecognised key adds no length, so the start time
     * itself is treated as the end.
     */
    public static String getExpiryText(Context ctx, String key, long value) {
        if(key==null || key.isEmpty()) {
            return "";
        }

        if(key.equals(ntbcp180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(adb100Key)) {
            value += 8726400000L;//101 days
        }
        else if(key.equals(adb180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(webcal30Key)) {
            value += 2764800000L;//32 days
        }
        else if(key.equals(webcal100Key)) {
            value += 8640000000L;//100 days
        }
        else if(key.equals(webcal180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(webcal360Key)) {
            value += 31622400000L;//366 days
        }

        if(value<System.currentTimeMillis()) {
            return "";
        }

        Calendar dtmLicense = Calendar.getInstance();
        dtmLicense.setTimeInMillis(value);

        return TimeFormat.formatDateTime(ctx, dtmLicense);
    }

    /**
     * Returns true while either adb license is still running. Once both have ended it returns
     * whether the FCMRC_CMTX_7010 preference is below 1, so a missing preference, read as 0, also
     * gives true.
     */
    public static boolean isPurchaseRequired(Context ctx) {
        SharedPreferences gcSettings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        long value = gcSettings.getLong(ctx.getString(R.string.FCMRC_CMTX_7010), 0);

        long result = 0;

        // A key never stored reads as 0, so its end is only 101 days after the epoch and long
        // past.
        if(result < gcSettings.getLong(adb100Key, 0)+8726400000L) {//+ 101 days
            result = gcSettings.getLong(adb100Key, 0)+8726400000L;
        }
        if(result < gcSettings.getLong(adb180Key, 0)+15811200000L) {//+ 183 dana
            result = gcSettings.getLong(adb180Key, 0)+15811200000L;
        }

        if(result < System.currentTimeMillis()) {
            return value < 1;
        }

        return true;
    }

    public static boolean isAdb100Active(Context ctx) {
        SharedPreferences gcSettings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        //computing max value from both adb100 and adb180 license keys
        long result = 0;

        if(result < gcSettings.getLong(adb100Key, 0)+8726400000L) {//+ 101 days
            result = gcSettings.getLong(adb100Key, 0)+8726400000L;
        }
        if(result < gcSettings.getLong(adb180Key, 0)+15811200000L) {//+ 183 dana
            result = gcSettings.getLong(adb180Key, 0)+15811200000L;
        }

        if(result < System.currentTimeMillis()) {
            return false;
        }

        return true;
    }
    public static boolean isNtbcpActive(Context ctx) {
        SharedPreferences gcSettings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        //computing value
        long result = 0;

        if(result < gcSettings.getLong(ntbcp180Key, 0)+15811200000L) {// 183 dana
            result = gcSettings.getLong(ntbcp180Key, 0)+15811200000L;
        }

        if(result < System.currentTimeMillis()) {
            return false;
        }

        return true;
    }
    public static boolean isWebcalActive(Context ctx) {
        SharedPreferences gcSettings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        //computing max value from webcal30, webcal100, webcal180 and webcal360 license keys
        long result = 0;

        // Takes the latest end among the four webcal keys; for a start S stored under webcal100
        // the end is S + 8640000000 ms, and the license is active while that is not before now.
        if(result < gcSettings.getLong(webcal30Key, 0)+2764800000L) {//+32 dana
            result = gcSettings.getLong(webcal30Key, 0)+2764800000L;
        }
        if(result < gcSettings.getLong(webcal100Key, 0)+8640000000L) {//+100 dana
            result = gcSettings.getLong(webcal100Key, 0)+8640000000L;
        }

        if(result < gcSettings.getLong(webcal180Key, 0)+15811200000L) {//+183 dana
            result = gcSettings.getLong(webcal180Key, 0)+15811200000L;
        }
        if(result < gcSettings.getLong(webcal360Key, 0)+31622400000L) {//+366 dana
            result = gcSettings.getLong(webcal360Key, 0)+31622400000L;
        }

        if(result < System.currentTimeMillis()) {
            return false;
        }

        return true;
    }

    /**
     * Returns the opposite of the active test for one key and start time: true for a null or empty
     * key, or when start plus the product length is before now. Unlike the static checks it needs
     * an instance.
     */
    public boolean isExpired(String key, long value) {
        if(key==null || key.isEmpty()) {
            return true;
        }

        if(key.equals(ntbcp180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(adb100Key)) {
            value += 8726400000L;//101 days
        }
        else if(key.equals(adb180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(webcal30Key)) {
            value += 2764800000L;//32 days
        }
        else if(key.equals(webcal100Key)) {
            value += 8640000000L;//100 days
        }
        else if(key.equals(webcal180Key)) {
            value += 15811200000L;//183 days
        }
        else if(key.equals(webcal360Key)) {
            value += 31622400000L;//366 days
        }

        if(value<System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new list on each call holding five keys in the order adb100, adb180, webcal100,
     * webcal180, ntbcp180.
     */
    public List<String> getProductKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(getAdb100Key());
        keys.add(getAdb180Key());
        keys.add(getWebcal100Key());
        keys.add(getWebcal180Key());
        keys.add(getNtbcp180Key());
        return keys;
    }

}
