/*
 * Wraps a matchup cell and, once its children are inflated, adds a fixed-size banner ad centered
 * in its ad container. The ad request marks non-production builds as test traffic and passes the
 * onboarding user manager's swid as a network extra.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.solrotix.streakforcash.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class SponsoredMatchupCell extends LinearLayout {
	public SponsoredMatchupCell(Context context) {
		super(context);
	}

	public SponsoredMatchupCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatchupCell getMatchupCell() {
		return (MatchupCell) findViewById(R.id.matchup_cell);
	}

	/**
	 * Runs after the layout's children exist, so the ad container can be found; each inflation
	 * adds one new ad view.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);

		FrameLayout layout = (FrameLayout) findViewById(R.id.ad_container);
		PublisherAdView adView = new PublisherAdView(getContext());
		
		// The only size offered to the ad server is 304 by 20, so creatives of other sizes are not
		// requested.
		AdSize bannerAdSize = new AdSize(304, 20);
		adView.setAdSizes(bannerAdSize);
		adView.setAdUnitId(Config.getInstance().getAdUnitId() + "/index");
		adView.loadAd(createRequest());
		layout.addView(adView, adLayoutParams);
	}

	private PublisherAdRequest createRequest() {
		Bundle extras = new Bundle();
		// Production builds omit the test extra entirely rather than sending false.
		if (!Config.IS_PRODUCTION) {
			extras.putString("test", "true");
		}
		extras.putString("swid", EspnUserManager.getInstance(getContext()).getEspnCredentialSwid());
		
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder().addNetworkExtras(new AdMobExtras(extras));
		return builder.build();	
	}
}
