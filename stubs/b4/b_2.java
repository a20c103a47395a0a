// Stand-in for the consent SDK's ConsentForm under the app's obfuscated name b4.b_2. a() shows the
// form as a plain dialog asking the user to consent to the use of data for ads; the answer is
// stored where the consent information (b4.c_2) keeps it, as IAB TCF purpose consents (all purposes
// given, or none), and the dismiss listener is called with no error.
package b4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class b_2 {
    private final SharedPreferences prefs;

    /** Hears that the form was closed (onConsentFormDismissed). */
    public interface a_2 {
        void a(e_2 formError);
    }

    b_2(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void a(Activity activity, final a_2 dismissListener) {
        new AlertDialog.Builder(activity)
                .setMessage("This app shows ads. Do you consent to the use of your data to select and measure ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString(c_2.PURPOSE_CONSENTS, "1111111111").apply();
                        dismissListener.a(null);
                    }
                })
                .setNegativeButton("Do not consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString(c_2.PURPOSE_CONSENTS, "0000000000").apply();
                        dismissListener.a(null);
                    }
                })
                .show();
    }
}
