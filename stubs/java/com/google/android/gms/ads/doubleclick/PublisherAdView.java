// Stand-in for Google Mobile Ads' PublisherAdView: ads are not rebuilt here. It is a plain grey
// placeholder of its ad size; a load keeps the request and serves no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private PublisherAdRequest mRequest;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only the first size is kept, while the library's view takes several sizes and sizes itself
     * to the ad it serves.
     */
    public void setAdSizes(AdSize... adSizes) {
        mAdSize = adSizes[0];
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

    public void destroy() {
        mRequest = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize == null ? 0 : (int) (mAdSize.getWidth() * density);
        int height = mAdSize == null ? 0 : (int) (mAdSize.getHeight() * density);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
