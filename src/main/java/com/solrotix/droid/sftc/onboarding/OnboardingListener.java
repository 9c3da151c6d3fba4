/*
 * Supplies the app's settings to the onboarding library's helper base: the logo, the background
 * color, the button labels, and a client ID and CSS URL that come from Config. The client ID and
 * CSS URL fall back to the base class defaults when the Config value is empty. When the onboarding
 * activity is destroyed, it sends a local "START_LANDING_INTENT" broadcast so that the app can
 * show its landing screen.
 */
package com.solrotix.droid.sftc.onboarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.onboarding.espnonboarding.AbstractOnboardingHelper;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.WelcomeImagePhoto;
import com.solrotix.streakforcash.R;

import java.util.List;

/**
 * Listener for onboarding events.
 */
public class OnboardingListener extends AbstractOnboardingHelper {

	/**
	 * Private reference to the application context.
	 */
	private final Context context;

    /**
     * Standard constructor.
     */
    public OnboardingListener() {
        // The application context is read from the Program singleton at construction, so Program
        // must be set up before this listener is created; getColorResource uses this context.
        context = Program.getInstance().getApplicationContext();
    }

	@Override
	public boolean shouldUseLaterText() {
		return true;
	}

	@Override
	public int getLogoResource() {
		return R.drawable.sfc_logo;
	}

	@Override
	public int getColorResource() {
        // Despite its name, this returns the resolved ARGB color value, not a resource ID.
        return context.getResources().getColor(R.color.login_background);
	}

	@Override
	public void onActivityPause(Context applicationContext) {
		/* stub */
	}

	@Override
	public void onActivityResume(Context applicationContext) {
		/* stub */
	}

	@Override
	public void onActivityDestroy(Context applicationContext) {
        // ask the app to show the landing screen
        Intent intent = new Intent("START_LANDING_INTENT");
        // The broadcast goes through the onboarding library's application context.
        // LocalBroadcastManager delivers only inside this process, to receivers registered locally
        // for this action string.
        LocalBroadcastManager.getInstance(EspnOnboarding.getInstance().getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public List<WelcomeImagePhoto> getWelcomeImagePhotos() {
		return null;
	}

	@Override
	public String getLoginUrl() {
		return null;
	}

	@Override
	public String getRegisterUrl() {
		return null;
	}

	@Override
	public Uri getFacebookConnectUrl() {
		return null;
	}

    @Override
    public String getDisneyIDClientID(final Context context) {
        final String clientId = Config.getInstance().getDisneyClientID();
        // A null or empty Config value selects the base class default; any other value, such as
        // "abc", is returned unchanged.
        return TextUtils.isEmpty(clientId) ? super.getDisneyIDClientID(context) : clientId;
    }

	@Override
	public String getDisneyIDCSS(Context context) {
        final String cssOverride = Config.getInstance().getCssOverrideUrl();
		return TextUtils.isEmpty(cssOverride) ? super.getDisneyIDCSS(context) : cssOverride;
	}

	@Override
	public void onTrackPage(final String pageName) {
		/* stub */
	}
	
	@Override
	public void setDebugModeUi(View viewContainer) {
		/* stub */
	}

    @Override
    public String getRegisterButtonText() {
        return "Sign Up";
    }

    @Override
    public String getLoginButtonText() {
        return "Log In";
    }

}
