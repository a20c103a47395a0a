// Stand-in for the consent SDK's entry point (User Messaging Platform): getConsentInformation()
// gives the consent information, loadConsentForm() loads the consent form. As the SDK does, the
// listeners are called on the main thread.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /** Hears the loaded form. */
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    /** Hears that the form could not be loaded. */
    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // New object per call, unlike the SDK; formAvailable stays per object.
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(final Context context, final OnConsentFormLoadSuccessListener successListener, OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.onConsentFormLoadSuccess(new ConsentForm(context));
            }
        });
    }
}
