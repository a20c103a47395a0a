/*
 * Builds an adaptive banner ad and loads it into a given LinearLayout. Each public show method
 * starts Mobile Ads initialization and does not wait for it, since the completion listener ignores
 * the status. It then swaps the layout's children for one fresh AdView with the ad unit id set,
 * and calls loadAd with null, FALSE or TRUE. loadAd sizes the view to the current screen width
 * through getAdSize, and that flag picks which AdRequestFactory method builds the request.
 */
package app.backup;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdBannerHelper
{
    private AdSize getAdSize(Activity act)
    {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts physical pixels to density-independent units, which the adaptive size expects.
        // For example, 1080 px at density 2.75 gives 392.7, truncated by the cast to 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(act, adWidth);
    }

    private void loadAd(Activity act, AdView ad, Boolean is_personalized)
    {
        AdRequestFactory requestFactory = new AdRequestFactory();
        // The size is set before the request is loaded, because the view needs a size when loading
        // starts.
        ad.setAdSize(getAdSize(act));

        // Null means no consent choice was given, so the plain request is used; TRUE or FALSE goes
        // to createRequestWithConsent as the personalization flag.
        AdRequest adRequest =  is_personalized == null? requestFactory.createRequest( act) : requestFactory.createRequestWithConsent( act, is_personalized);

        ad.loadAd(adRequest);
    }

    /** shows a banner ad */
    public void showAd(final Activity act, LinearLayout linearLayoutAdBanner)
    {
        MobileAds.initialize(act, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });

        // Create an ad
        linearLayoutAdBanner.removeAllViews();
        // The layout was emptied just above, so repeated calls leave exactly one banner in it
        // rather than stacking views.
        AdView adView = new AdView( act);
        linearLayoutAdBanner.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        loadAd(act, adView, null);
    }

    /** shows a non personalized banner ad */
    public void showNonPersonalizedAd(final Activity act, LinearLayout linearLayoutAdBanner)
    {
        MobileAds.initialize(act, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });

        // Create a non personalized ad
        linearLayoutAdBanner.removeAllViews();
        AdView adView = new AdView( act);
        linearLayoutAdBanner.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // FALSE sends the request through createRequestWithConsent with personalization turned
        // off.
        loadAd(act, adView, Boolean.FALSE);
    }

    /**
     * Same steps as showAd, but passes TRUE so the consent request asks for personalized ads.
     */
    public void showPersonalizedAd(final Activity act, LinearLayout linearLayoutAdBanner)
    {
        MobileAds.initialize(act, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });

        // Create a personalized ad
        linearLayoutAdBanner.removeAllViews();
        AdView adView = new AdView( act);
        linearLayoutAdBanner.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        loadAd(act, adView, Boolean.TRUE);
    }

}// class AdBannerHelper end
