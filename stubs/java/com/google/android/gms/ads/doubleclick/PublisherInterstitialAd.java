// Stand-in for Google Mobile Ads' PublisherInterstitialAd: ads are not rebuilt here. A load keeps
// the request and serves no ad, so the listener is never told of one.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private String mAdUnitId;
    private PublisherAdRequest mRequest;
    private AdListener mAdListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        mRequest = request;
    }

    public PublisherAdRequest getRequest() {
        return mRequest;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void show() {
    }
}
