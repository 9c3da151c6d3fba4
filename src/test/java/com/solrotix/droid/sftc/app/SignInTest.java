/*
 * Signs in as streakmaster from the My Entry tab's sign-in button, with logIn driving the sign-in
 * screen. It then checks the controller's id, username and the alerts dialog shown after sign-in.
 * Signing out from Settings must, at the click itself, reset the state to None and relabel the
 * same button.
 */
package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.dialogText;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.logIn;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.SignInState;
import com.solrotix.droid.sftc.view.MyEntryTabPage;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.streakforcash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs: sign in through the sign-in screen, and sign out from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInFromMyEntryThenSignOutFromSettings() {
		MainProgramActivity activity = mainScreen();
		View root = activity.getWindow().getDecorView();
		click(root, R.id.my_entry_tab);
		click(find(root, MyEntryTabPage.class), R.id.sign_in_button);
		logIn("streakmaster");

		assertTrue(controller().isSignedIn());
		assertEquals("231D1CC2-F892-369D-8B6A-75FFA9A80822", controller().getSWID());
		assertEquals("streakmaster", controller().getUsername());
		// A dialog whose text starts with "Streak Alerts" must appear right after sign-in.
		assertTrue(dialogText().startsWith("Streak Alerts"));

		click(root, R.id.settings_tab);
		TextView button = (TextView) find(root, SettingsView.class).findViewById(R.id.sign_in_button);
		assertEquals("Sign Out", button.getText().toString());
		button.performClick();
		// No wait follows the click, so sign-out must take effect synchronously.
		assertEquals(SignInState.None, controller().getSignInState());
		assertFalse(controller().isSignedIn());
		assertEquals("Sign In", button.getText().toString());
	}
}
