// Stand-in for the sign-in library: sign-in services are not rebuilt here. It opens a plain
// sign-in screen (SignInActivity) and forgets the user on logout.
package com.solrotix.onboarding.espnonboarding;

import android.content.Context;
import android.content.Intent;

public class EspnOnboarding {
    private static final EspnOnboarding sInstance = new EspnOnboarding();

    private Context mApplicationContext;
    private AbstractOnboardingHelper mHelper;

    public static void initialize(Context context, String packageName, boolean useDisneyId, AbstractOnboardingHelper helper) {
        sInstance.mApplicationContext = context.getApplicationContext();
        sInstance.mHelper = helper;
    }

    public static EspnOnboarding getInstance() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    AbstractOnboardingHelper getHelper() {
        return mHelper;
    }

    public void startOnboardingActivity(Context context) {
        Intent intent = new Intent(context, SignInActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void logout(Context context, AbstractOnboardingHelper helper) {
        EspnUserManager.getInstance(context).logOut();
    }
}
