// Stand-in for the consent SDK's ConsentForm. show() shows the form as a plain dialog asking the
// user to consent to the use of data for ads; the answer is stored where the consent information
// (ConsentInformation) keeps it, as IAB TCF purpose consents (all purposes given, or none), and the
// dismiss listener is called with no error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConsentForm {
    private final SharedPreferences prefs;

    /** Hears that the form was closed. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void show(Activity activity, final OnConsentFormDismissedListener dismissListener) {
        new AlertDialog.Builder(activity)
                .setMessage("This app shows ads. Do you consent to the use of your data to select and measure ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this key is written; the SDK also stores the TC string
                        // (IABTCF_TCString) and other IABTCF_ keys.
                        prefs.edit().putString(ConsentInformation.PURPOSE_CONSENTS, "1111111111").apply();
                        dismissListener.onConsentFormDismissed(null);
                    }
                })
                .setNegativeButton("Do not consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString(ConsentInformation.PURPOSE_CONSENTS, "0000000000").apply();
                        dismissListener.onConsentFormDismissed(null);
                    }
                })
                .show();
    }
}
