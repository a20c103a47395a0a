/*
 * Loads and shows ads for an activity as an AsyncTask whose background step only posts a Runnable
 * to the supplied handler, so SDK initialization, the optional banner load and the interstitial
 * load all run on that handler's thread. The banner is loaded only when an AdView was passed in.
 * The interstitial is loaded only when a long stored in the package-named preferences under a
 * resource key is nonzero, and it is kept in interstitialAd for showInterstitial. Dismissing a
 * shown interstitial finishes the activity after 600 ms. pauseAds, resumeAds and messageCallback
 * share the adsEnabled flag.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.hr.free.R;

public class AdLoader extends AsyncTask {
    Activity activity;
    Handler handler;
    /**
     * Ad unit id passed only to InterstitialAd.load; the banner request goes through the supplied
     * AdView instead.
     */
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView= null;
    private InterstitialAd interstitialAd =null;
    /**
     * Both layouts are looked up by id in each constructor; findViewById yields null when the
     * activity's layout lacks the id.
     */
    LinearLayout contentALayout , contentBLayout = null;

    /**
     * Receives the ads state requested by resumeAds: arg1 0 turns adsEnabled off and 1 turns it
     * on, while any other value or a null message leaves it unchanged.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if( message == null){
                return false;
            }

            if( message.arg1 == 0 ){
                adsEnabled = false;
            }else if(message.arg1 ==1){
                adsEnabled = true;
            }

        return false;

        }
    };

    private boolean adsEnabled = true;

    /**
     * The activity must be non-null, since both layout lookups dereference it; with no AdView,
     * doInBackground skips the banner and only handles the interstitial.
     */
    public AdLoader(Activity activity, Handler handler){
        this.activity = activity;
        this.adView = null;
        this.interstitialAd = null;
        this.handler = handler;
        contentALayout = activity.findViewById(R.id.content_A_ll);
        contentBLayout = activity.findViewById(R.id.content_B_ll);

    }
    public AdLoader(Activity activity, Handler handler, AdView adView){
        this.activity = activity;
        this.adView = adView;
        this.interstitialAd = null;
        this.handler = handler;
        contentALayout = activity.findViewById(R.id.content_A_ll);
        contentBLayout = activity.findViewById(R.id.content_B_ll);
    }
    @Override
    protected void onPreExecute(){ }

    @Override
    protected Integer doInBackground(Object... args) {
        // The worker thread only posts this work and returns 1 at once, so the result says nothing
        // about whether any ad loaded; the actual loading happens later on the handler's thread.
        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    // Initialize the Mobile Ads SDK.
                    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    // One factory serves both loads, but each load gets its own request; a null
                    // request skips that load.
                    AdRequestFactory requestFactory = new AdRequestFactory();

                    o6.a_2.a(activity);

                    if (AdLoader.this.adView != null) {
                        AdRequest adRequest = null;

                        // Every override only calls super, so banner events change no state here.
                        AdLoader.this.adView.setAdListener(new AdListener(){
                            @Override public void onAdClicked() {
                                super.onAdClicked();
                            }
                            @Override public void onAdFailedToLoad(LoadAdError adError) {
                                super.onAdFailedToLoad(adError);
                            }
                            @Override public void onAdLoaded() {
                                super.onAdLoaded();
                            }
                            @Override public void onAdOpened() {
                                super.onAdOpened();
                            }
                        });

                        adRequest = requestFactory.createAdRequest(activity);

                        if(adRequest != null)
                            AdLoader.this.adView.loadAd(adRequest);
                    }
                    // Any exception from the preference lookup or the load call is swallowed,
                    // which leaves interstitialAd null and makes showInterstitial return 1.
                    try{
                        AdRequest adRequest = requestFactory.createAdRequest(activity);
                        SharedPreferences sPref = activity.getSharedPreferences(""+activity.getPackageName(), Context.MODE_PRIVATE);

                        // A missing key reads as the default 0, so no interstitial is requested
                        // until a nonzero value has been stored under that key.
                        if( adRequest  != null && sPref.getLong(activity.getString(R.string.FCMRC_CMTX_7110),0) != 0){
                            InterstitialAd.load(AdLoader.this.activity, adUnitId, adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        // Handle the error
                                        interstitialAd = null;
                                    }
                                    @Override
                                    public void onAdLoaded(InterstitialAd loadedAd) {
                                        // Stored from the load callback, which arrives later than
                                        // doInBackground's return, so showInterstitial returns 1
                                        // until this has run.
                                        interstitialAd = loadedAd;
                                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                if (activity != null) {
                                                    try {
                                                        // The 600 ms delay is posted on the same handler;
                                                        // the try keeps a failing post from escaping the SDK
                                                        // callback.
                                                        AdLoader.this.handler.postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                activity.finish();
                                                            } }, 600);
                                                    }catch( Exception ex){}
                                                }
                                                        }

                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                                // Clearing the reference once the ad is on screen
                                                // means each loaded ad is shown at most once; only
                                                // another doInBackground run loads a new one.
                                                interstitialAd = null;
                                            }
                                        }); //end-of-interstitialAd.setFullScreenContentCallback
                                    }//end-of-onAdLoaded(method)
                                });
                        }//end-of-if-adRequest != null
                    }catch (Exception ex){  }
                }
            }
        );

        return 1;
    }

    public void pauseAds() {
        adsEnabled = false;
    }
    /**
     * adsEnabled is set true at once and may be overwritten when AdStarter delivers a message to
     * messageCallback.
     */
    public void resumeAds() {
        adsEnabled = true;
        AdStarter adStarter = new AdStarter();
        adStarter.requestAdsState(activity, messageCallback);
    }


    /**
     * Returns 0 when show was called and 1 otherwise: no loaded ad, a null activity, a zero or
     * missing preference value, or an exception. For example, with an ad loaded but the stored
     * value 0, nothing is shown and 1 comes back.
     */
    public int showInterstitial(){
        if(interstitialAd != null && activity!=null ){
            try {
                SharedPreferences sPref = activity.getSharedPreferences(""+activity.getPackageName(),Context.MODE_PRIVATE);

                if (sPref.getLong(activity.getString(R.string.FCMRC_CMTX_7110), 0) != 0) {
                    interstitialAd.show(AdLoader.this.activity);
                    return 0;
                }
            }catch(Exception ex){}
        }
        return 1;
    }

}
