/*
 * Checks a phone number and hands it to the dialer or to an SMS app through an intent. dial and
 * sendSms reject the number in the same order: null, blank, a caller-ID match key that is null or
 * under three characters, then a device without voice or SMS support, and each rejection returns
 * silently. getLastNumber reads a static field that onReceive overwrites.
 */
package app.backup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

/**
 * Static helpers that hand a number to the system dialer or SMS app; nothing here places a call or
 * sends a message itself. As the receiver of the phone-state broadcast it keeps the number of the
 * last incoming call.
 */
public class PhoneDialer extends BroadcastReceiver {
    /**
     * Starts empty, and a broadcast without a number keeps the previous value.
     */
    private static String lastNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The number comes only with the call-log permission; without it the extra is missing.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (number != null)
            lastNumber = number;
    }

    public static void dial(Activity act, String number) {

        if (number == null)
            return;
        if (number.trim().length() == 0)
            return;

        // toCallerIDMinMatch reduces the number to its short caller-ID match key; fewer than three
        // characters are treated as too short to use.
        if (PhoneNumberUtils.toCallerIDMinMatch(number) == null)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(number).toString().trim().length() < 3)
            return;

        // Devices without voice support get no dial screen.
        if (!isVoiceCapable(act.getApplicationContext())) {
            return;
        }

        Intent dialIntent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // If no app handles ACTION_DIAL, nothing is started.
        if(dialIntent.resolveActivity(act.getPackageManager())!=null)
            act.startActivity(dialIntent);
    }

    public static String getLastNumber() {
        return lastNumber;
    }

    public static boolean isVoiceCapable(Context context) {

        // A missing telephony service counts as no support.
        TelephonyManager telephonyManager = ((TelephonyManager)context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            return false;
        }
        return telephonyManager.isVoiceCapable();
    }

    public static boolean isSmsCapable(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            return false;
        }
        return telephonyManager.isSmsCapable();
    }

    public static void sendSms(Activity act, String phone, String text)
    {

        if (phone == null)
            return;
        if (phone.trim().length() == 0)
            return;

        if (PhoneNumberUtils.toCallerIDMinMatch(phone) == null)
            return;
        if (PhoneNumberUtils.toCallerIDMinMatch(phone).toString().trim().length() < 3)
            return;

        if (!isSmsCapable(act.getApplicationContext()))
            return;

        Uri smsUri = Uri.parse("smsto:" + phone);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);

        // The text is set under both sms_body and EXTRA_TEXT, so an app reading either extra
        // receives it.
        sendIntent.putExtra("sms_body", text);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        act.startActivity(sendIntent);
    }
}
