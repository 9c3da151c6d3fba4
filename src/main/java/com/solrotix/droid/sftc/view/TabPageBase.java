package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * Base for tab pages: each attach can add a bottom-centred banner ad, removed again at detach, and
 * subclasses provide the ad and tracking page names.
 */
public abstract class TabPageBase extends RelativeLayout implements TabPage {
	private long mAdShownTick;
	private PublisherAdView mAd;
	
	public TabPageBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	/**
	 * Called when the page becomes active. The base class does nothing.
	 */
	public void activate() {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		LayoutParams adLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		adLayoutParams.addRule(CENTER_HORIZONTAL);

		String pageName = getAdPageName();
		
		// A subclass that returns null from getAdPageName gets no ad on that page.
		if (pageName != null) {
			mAd = new PublisherAdView(getContext());
			mAd.setAdSizes(AdSize.BANNER);
			// Ad unit id is the configured base id, a slash, then the page name; for example, base
			// "a/b" and page "scores" give "a/b/scores".
			mAd.setAdUnitId(Config.getInstance().getAdUnitId() + "/" + pageName);
			mAd.loadAd(createRequest());
			
			addView(mAd, adLayoutParams);
		}
	}
		
	@Override
	protected void onDetachedFromWindow() {
		// The banner goes with the detach, so the next attach adds one banner again.
		if (mAd != null) {
			removeView(mAd);
			mAd.destroy();
			mAd = null;
		}
		super.onDetachedFromWindow();
	}
	
	private PublisherAdRequest createRequest() {
		Bundle b = new Bundle();
		// Only non-production builds mark the request as test; the user's swid is sent in every
		// build.
		if (!Config.IS_PRODUCTION) {
			b.putString("test", "true");
		}
		
		b.putString("swid", EspnUserManager.getInstance(getContext()).getEspnCredentialSwid());
		
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder().addNetworkExtras(new AdMobExtras(b));
		return builder.build();
	}
	
	protected abstract String getAdPageName();
	
	protected abstract String getOmniturePageName();
	
	/**
	 * Reports a section view under this page's own tracking name.
	 */
	protected void trackSection(String sectionID) {
		Program.getInstance().trackPage(getOmniturePageName(), sectionID);
	}
}
