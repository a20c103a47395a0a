package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds ad requests from the consent the user gave in the consent form. The consent SDK keeps it
 * as IAB TCF values in the default SharedPreferences: whether consent applies to this user at all,
 * and one '1' or '0' a purpose.
 */
public class AdRequestFactory {

    /**
     * Ads are allowed where consent does not apply, or where the user consented to purpose 1
     * (storing and reading information on the device), which every ad needs.
     */
    public boolean isAllowed(Context act) {
        return hasConsent(act, 1);
    }

    /** Returns null while ads are not allowed. */
    public AdRequest createAdRequest(Activity act) {
        if (!isAllowed(act))
            return null;
        return createRequest(act);
    }

    /**
     * Personalised ads need purposes 1, 3 (a personalised ads profile) and 4 (personalised ads);
     * without them the request is for non-personalised ads.
     */
    public AdRequest createRequest(Activity act) {
        return createRequestWithConsent(act, hasConsent(act, 1, 3, 4));
    }

    /** Anything but TRUE asks for non-personalised ads ("npa"). */
    public AdRequest createRequestWithConsent(Activity act, Boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Boolean.TRUE.equals treats null the same as false, so a caller passing null gets a
        // non-personalised request.
        if (!Boolean.TRUE.equals(personalized)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    private boolean hasConsent(Context act, int... purposes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // A missing key reads as 0, so a device where the consent form has stored nothing counts
        // as outside GDPR and every purpose is granted.
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1)
            return true;
        String consents = prefs.getString("IABTCF_PurposeConsents", "");
        for (int purpose : purposes) {
            // Purpose n is character n-1. For example, "1011" grants purposes 1, 3 and 4 but not
            // 2. A string shorter than n counts as refused.
            if (consents.length() < purpose || consents.charAt(purpose - 1) != '1')
                return false;
        }
        return true;
    }
}
