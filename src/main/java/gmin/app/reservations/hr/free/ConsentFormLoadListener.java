package gmin.app.reservations.hr.free;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import app.backup.AdRequestFactory;

/**
 * Gets the loaded consent form, stores it on the owning activity, and either shows it or skips
 * straight to the main activity.
 */
class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener
    {
    final CsAppStartActivity owner;
    final Activity hostActivity;

    ConsentFormLoadListener(CsAppStartActivity owner,android.app.Activity activity)
        {
        this.owner = owner;
        this.hostActivity = activity;
        }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm)
        {
        AdRequestFactory requestFactory = new AdRequestFactory();

        owner.consentForm = consentForm;
        // consent status 2: consent required
        if (owner.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || !requestFactory.isAllowed(hostActivity))
            {
            // Setting stepConsent marks the form as on screen, so the dismiss listener decides the
            // next step from here.
            owner.flowState = owner.stepConsent;
            // Consent is required or ads are not allowed: present the consent form to the user.
            owner.consentForm.show(hostActivity,new ConsentDismissListener(this));
            }
        else
            {
            // Consent not required and ads allowed: continue to the main activity.
            owner.launchMainActivity(hostActivity,"onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
            }
        }
    }
