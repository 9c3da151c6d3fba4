// Stand-in for Google Mobile Ads' PublisherAdRequest: ads are not rebuilt here; it keeps the extras.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest {
    private final List<NetworkExtras> mNetworkExtras;

    private PublisherAdRequest(List<NetworkExtras> networkExtras) {
        mNetworkExtras = networkExtras;
    }

    /**
     * The library's request returns the extras of one given class, while this stub's getter
     * returns the whole list.
     */
    public List<NetworkExtras> getNetworkExtras() {
        return mNetworkExtras;
    }

    public static final class Builder {
        private final List<NetworkExtras> mNetworkExtras = new ArrayList<NetworkExtras>();

        public Builder addNetworkExtras(NetworkExtras extras) {
            mNetworkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new ArrayList<NetworkExtras>(mNetworkExtras));
        }
    }
}
