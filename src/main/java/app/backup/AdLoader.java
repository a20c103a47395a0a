package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import g2.b_2;
import v1.c_2;
import v1.f_2;
import v1.k_2;
import v1.l_2;

import gmin.app.reservations.hr.free.R;

/**
 * Loads a banner and an interstitial ad on the main thread through the given handler; the
 * background work only posts that job.
 */
public class AdLoader extends AsyncTask {
    Activity activity;
    Handler handler;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView= null;
    private g2.a_2 interstitialAd =null;
    LinearLayout contentALayout , contentBLayout = null;

    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if( message == null){
                return false;
            }

            // arg1 0 turns ads off and 1 turns them on; other values leave the flag unchanged.
            if( message.arg1 == 0 ){
                adsEnabled = false;
            }else if(message.arg1 ==1){
                adsEnabled = true;
            }

        if(adsEnabled);
        return false;

        }
    };

    private boolean adsPaused = false;
    private boolean adsEnabled = true;

    public AdLoader(Activity activity, Handler handler){
        this.activity = activity;
        this.adView = null;
        this.interstitialAd = null;
        this.handler = handler;
        contentALayout = (LinearLayout)activity.findViewById(R.id.content_A_ll);
        contentBLayout = (LinearLayout)activity.findViewById(R.id.content_B_ll);

    }
    public AdLoader(Activity activity, Handler handler, AdView adView){
        this.activity = activity;
        this.adView = adView;
        this.interstitialAd = null;
        this.handler = handler;
        contentALayout = (LinearLayout)activity.findViewById(R.id.content_A_ll);
        contentBLayout = (LinearLayout)activity.findViewById(R.id.content_B_ll);
    }
    @Override
    protected void onPreExecute(){ }

    @Override
    protected Integer doInBackground(Object... args) {
        AdLoader myThis = this;

        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    // Initialize the Mobile Ads SDK.
                    MobileAds.a(myThis.activity, new b2.c_2() {
                        @Override
                        public void a(b2.b_2 initializationStatus) {
                        }
                    });
                    AdRequestFactory requestFactory = new AdRequestFactory();

                    o6.a_2.a(myThis.activity);

                    // The banner is requested only when an AdView was passed to the constructor.
                    if (AdLoader.this.adView != null) {
                        f_2 adRequest = null;

                        AdLoader.this.adView.setAdListener(new c_2(){
                            @Override public void Z() {
                                super.Z();
                            }
                            @Override public void e(l_2 adError) {
                                super.e(adError);
                            }
                            @Override public void h() {
                                super.h();
                            }
                            @Override public void n() {
                                super.n();
                            }
                            @Override protected void finalize() throws Throwable {
                                super.finalize();
                            }
                        });

                        adRequest = requestFactory.createAdRequest(myThis.activity);

                        if(adRequest != null)
                            AdLoader.this.adView.b(adRequest);
                    }
                    try{
                        f_2 adRequest = requestFactory.createAdRequest(myThis.activity);
                        SharedPreferences sPref = myThis.activity.getSharedPreferences(""+myThis.activity.getPackageName(), Context.MODE_PRIVATE);

                        // The interstitial loads only when the stored preference value is
                        // non-zero. The same check guards showing it.
                        if( adRequest  != null && sPref.getLong(myThis.activity.getString(R.string.FCMRC_CMTX_7110),0) != 0){
                            g2.a_2.b(AdLoader.this.activity,"ca-app-pub-0000000000000000/0000000000", adRequest,
                                new b_2() {
                                    final AdLoader myThis = AdLoader.this;
                                    @Override
                                    public void a(l_2 adError) {
                                        // Handle the error
                                        myThis.interstitialAd = null;
                                    }
                                    @Override
                                    public void b(g2.a_2 ia) {
                                        myThis.interstitialAd = ia;
                                        myThis.interstitialAd.c(new k_2() {

                                            @Override
                                            public void c(v1.a_2 adError) {

                                            }

                                            // After the interstitial closes, the activity finishes
                                            // 600 ms later, so showing it is expected to come just
                                            // before leaving the screen.
                                            @Override
                                            public void b() {
                                                if (myThis.activity != null) {
                                                    try {
                                                        AdLoader.this.handler.postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                myThis.activity.finish();
                                                            } }, 600);
                                                    }catch( Exception ex){}
                                                }
                                                        }

                                            @Override
                                            public void e() {
                                                // Clearing the reference after the ad shows stops
                                                // the same interstitial from being shown twice.
                                                myThis.interstitialAd = null;
                                            }
                                        }); //end-of-interstitialAd.c
                                    }//end-of-b(method)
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
     * Ads are turned on at once, and the callback may turn them off again once the requested state
     * arrives.
     */
    public void resumeAds() {
        adsEnabled = true;
        AdStarter adStarter = new AdStarter();
        adStarter.requestAdsState(activity, messageCallback);
    }


    /**
     * Returns 0 when the interstitial was shown, 1 when nothing was shown or showing failed.
     */
    public int showInterstitial(){
        if(interstitialAd != null && activity!=null ){
            try {
                SharedPreferences sPref = activity.getSharedPreferences(""+activity.getPackageName(),Context.MODE_PRIVATE);

                if (sPref.getLong(activity.getString(R.string.FCMRC_CMTX_7110), 0) != 0) {
                    interstitialAd.e(AdLoader.this.activity);
                    return 0;
                }
            }catch(Exception ex){}
        }
        return 1;
    }

}
