// Stand-in for the sign-in library's screen: a user-name field and a "Log In" button. Log In
// keeps the name and a SWID made from it, then tells the app by the local broadcast
// LOGIN_SUCCESSFUL.
package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInActivity extends Activity {
    private EditText mUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbstractOnboardingHelper helper = EspnOnboarding.getInstance().getHelper();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (helper != null) {
            layout.setBackgroundColor(helper.getColorResource());
        }
        mUsername = new EditText(this);
        mUsername.setHint("User name");
        layout.addView(mUsername);
        Button login = new Button(this);
        login.setText(helper != null ? helper.getLoginButtonText() : "Log In");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        layout.addView(login);
        setContentView(layout);
    }

    private void logIn() {
        String username = mUsername.getText().toString().trim();
        if (username.length() == 0) {
            mUsername.setError("Enter a user name");
            return;
        }
        // The SWID here is a name-based UUID, upper-cased and put in braces, so one user name
        // always gives the same SWID on any run or device, rather than an id issued by a sign-in
        // service.
        String swid = "{" + UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase() + "}";
        EspnUserManager.getInstance(this).logIn(username, swid);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("LOGIN_SUCCESSFUL"));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AbstractOnboardingHelper helper = EspnOnboarding.getInstance().getHelper();
        if (helper != null) {
            helper.onActivityResume(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AbstractOnboardingHelper helper = EspnOnboarding.getInstance().getHelper();
        if (helper != null) {
            helper.onActivityPause(getApplicationContext());
        }
    }
}
