// Stand-in for the consent SDK's ConsentInformation. Like the SDK it keeps the user's choice as
// IAB TCF values in the default SharedPreferences: IABTCF_gdprApplies (1 once the information is
// updated: the stand-in treats every user as one who must be asked) and IABTCF_PurposeConsents,
// which the consent form (ConsentForm) writes. getConsentStatus() is REQUIRED (2) until the form
// has stored a choice, then OBTAINED (3).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    static final String GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    private final SharedPreferences prefs;
    private boolean formAvailable = false;

    /** The consent status values the app compares with. */
    public interface ConsentStatus {
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    /** Hears that the information was updated. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Hears that the update failed. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public int getConsentStatus() {
        // Unlike the SDK, never UNKNOWN before an update nor NOT_REQUIRED.
        return prefs.contains(PURPOSE_CONSENTS) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    /** Updates the information; a user tagged as under the age of consent is offered no form. */
    public void requestConsentInfoUpdate(Activity activity, final ConsentRequestParameters params, final OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        // The failure listener is never called, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prefs.edit().putInt(GDPR_APPLIES, 1).apply();
                formAvailable = !params.underAgeOfConsent;
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }
}
