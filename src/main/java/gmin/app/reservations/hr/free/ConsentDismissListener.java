/*
 * Handles the dismissal of the consent form that ConsentFormLoadListener shows. It reaches the
 * start activity through the load listener's owner and either launches the main activity or loads
 * the form again, so the user returns to the form until consent is obtained and ads are allowed.
 */
package gmin.app.reservations.hr.free;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import app.backup.AdRequestFactory;

class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener
    {
    final ConsentFormLoadListener loadListener;

    ConsentDismissListener(ConsentFormLoadListener loadListener)
        {
        this.loadListener = loadListener;
        }

    @Override
    public void onConsentFormDismissed(FormError formError)
        {
        // Consent form dismissed: continue only if consent status is 3 (obtained) and ads are allowed, otherwise show the form again.
        if (loadListener.owner.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
            {
            // formError is not checked; only the stored consent status and AdRequestFactory
            // decide.
            if(new AdRequestFactory().isAllowed(loadListener.hostActivity))
                loadListener.owner.launchMainActivity(loadListener.hostActivity,"onConsentFormDismissed()");
            else
                loadListener.owner.showConsentForm(loadListener.hostActivity);
            }
        else
            loadListener.owner.showConsentForm(loadListener.hostActivity);
        }
    }
