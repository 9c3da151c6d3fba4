/*
 * Requests and shows full-screen interstitial ads through the Google Mobile Ads publisher API. One
 * shared instance, created on the first getInstance call, builds each ad request. The request
 * extras carry the user's swid when logged in, a test flag outside production and the interstitial
 * ad type. The instance also listens to the ad, so the ad is shown as soon as it loads and dropped
 * once it is closed or fails.
 */
package com.solrotix.droid.sftc.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class MegaMobileAdController extends AdListener {

    private static MegaMobileAdController sInstance;
    private static final String TAG = MegaMobileAdController.class.getSimpleName();

    /**
     * These are the keys and value placed in the ad request extras bundle.
     */
    public static final String PARAM_AD_TYPE_INTERSTITIAL = "interstitial";
    public static final String PARAM_AD_TYPE = "adtype";
    public static final String PARAM_SWID = "swid";
    public static final String PARAM_TEST = "test";

    private String mMegaMobileAdUnit;

    private PublisherInterstitialAd mDfpInterstitialAd;

    public static MegaMobileAdController getInstance() {
        if (sInstance == null) {
            sInstance = new MegaMobileAdController();
        }
        return sInstance;
    }

    public void showInterstitial(Context activity) {

        // Computed on the first call only and reused afterwards; a configured ad unit id X gives
        // X/pick.
        if (TextUtils.isEmpty(mMegaMobileAdUnit)) {
            mMegaMobileAdUnit = Config.getInstance().getAdUnitId() + "/pick";
        }

        // Each call makes a new ad tied to the context passed in, replacing any earlier ad held in
        // mDfpInterstitialAd.
        mDfpInterstitialAd = new PublisherInterstitialAd(activity);
        mDfpInterstitialAd.setAdUnitId(mMegaMobileAdUnit);
        PublisherAdRequest.Builder adRequest = new PublisherAdRequest.Builder();

        adRequest.addNetworkExtras(new AdMobExtras(getInterstitialBaseKey(activity)));

        mDfpInterstitialAd.loadAd(adRequest.build());
        // This controller receives the ad's callbacks, which is how onAdLoaded comes to show it.
        mDfpInterstitialAd.setAdListener(this);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Shows the ad from the latest request; the null check covers a callback that arrives
        // after the reference was cleared.
        if (mDfpInterstitialAd != null) {
            mDfpInterstitialAd.show();
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // Drops the reference once the user closes the ad, so the next showInterstitial starts
        // fresh.
        mDfpInterstitialAd = null;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // Dropped like a closed ad, so the singleton does not keep the activity it was made with.
        mDfpInterstitialAd = null;
    }

    public static Bundle getBaseAdKey(Context activity) {
        Bundle paramBundle = new Bundle();

        // The swid is added only for a logged-in user, so otherwise the bundle has no swid key.
        if (EspnUserManager.getInstance(activity).isLoggedIn()) {
            paramBundle.putString(PARAM_SWID, EspnUserManager.getInstance(activity).getEspnCredentialSwid());
        }

        // Builds that are not production mark every request as a test request.
        if (!Config.IS_PRODUCTION) {
            paramBundle.putBoolean(PARAM_TEST, true);
        }

        return paramBundle;
    }

    public static Bundle getInterstitialBaseKey(Context activity) {
        Bundle interstitialBundle = getBaseAdKey(activity);
        // Each call gets a new bundle from getBaseAdKey, so adding the ad type changes no shared
        // state.
        interstitialBundle.putString(PARAM_AD_TYPE, PARAM_AD_TYPE_INTERSTITIAL);
        return interstitialBundle;
    }
}
