// Stand-in for the sign-in library's user manager: it keeps the signed-in user name and SWID in
// SharedPreferences, so that they outlive a restart.
package com.solrotix.onboarding.espnonboarding;

import android.content.Context;
import android.content.SharedPreferences;

public class EspnUserManager {
    private static final String PREFS = "com.solrotix.onboarding.espnonboarding.user";
    private final SharedPreferences mPrefs;

    private EspnUserManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static EspnUserManager getInstance(Context context) {
        return new EspnUserManager(context);
    }

    public boolean isLoggedIn() {
        return mPrefs.getString("swid", null) != null;
    }

    public String getEspnCredentialSwid() {
        return mPrefs.getString("swid", null);
    }

    public String getUsername() {
        return mPrefs.getString("username", null);
    }

    void logIn(String username, String swid) {
        mPrefs.edit().putString("username", username).putString("swid", swid).commit();
    }

    void logOut() {
        mPrefs.edit().clear().commit();
    }
}
