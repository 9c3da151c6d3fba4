// Stand-in for the sign-in library's helper, which the app extends to shape the sign-in screen.
package com.solrotix.onboarding.espnonboarding;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.List;

public abstract class AbstractOnboardingHelper {
    public abstract boolean shouldUseLaterText();

    public abstract int getLogoResource();

    public abstract int getColorResource();

    public abstract void onActivityPause(Context applicationContext);

    public abstract void onActivityResume(Context applicationContext);

    public abstract void onActivityDestroy(Context applicationContext);

    public abstract List<WelcomeImagePhoto> getWelcomeImagePhotos();

    public abstract String getLoginUrl();

    public abstract String getRegisterUrl();

    public abstract Uri getFacebookConnectUrl();

    public String getDisneyIDClientID(Context context) {
        return null;
    }

    public String getDisneyIDCSS(Context context) {
        return null;
    }

    public abstract void onTrackPage(String pageName);

    public abstract void setDebugModeUi(View viewContainer);

    public abstract String getRegisterButtonText();

    public abstract String getLoginButtonText();
}
