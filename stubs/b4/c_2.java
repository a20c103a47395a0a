// Stand-in for the consent SDK's ConsentInformation under the app's obfuscated name b4.c_2. Like
// the SDK it keeps the user's choice as IAB TCF values in the default SharedPreferences:
// IABTCF_gdprApplies (1 once the information is updated: the stand-in treats every user as one who
// must be asked) and IABTCF_PurposeConsents, which the consent form (b4.b_2) writes. a() is the
// consent status: 2 (required) until the form has stored a choice, then 3 (obtained).
package b4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class c_2 {
    static final String GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    private final SharedPreferences prefs;
    private boolean formAvailable = false;

    /** Hears that the information was updated (onConsentInfoUpdateSuccess). */
    public interface b_2 {
        void a();
    }

    /** Hears that the update failed (onConsentInfoUpdateFailure). */
    public interface a_2 {
        void a(e_2 formError);
    }

    c_2(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public int a() {
        return prefs.contains(PURPOSE_CONSENTS) ? 3 : 2;
    }

    public boolean b() {
        return formAvailable;
    }

    /** Updates the information; a user tagged as under the age of consent is offered no form. */
    public void c(Activity activity, final d_2 params, final b_2 successListener, a_2 failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prefs.edit().putInt(GDPR_APPLIES, 1).apply();
                formAvailable = !params.underAgeOfConsent;
                successListener.a();
            }
        });
    }
}
