/*
 * Drives the Settings tab and the main screen's dialogs. The alerts button passes three checks in
 * order: a registration id stored in the gcm prefs and handed to the controller, then a sign-in,
 * and only then AlertsActivity opens. Before each check is met, a dialog is shown instead. Web
 * pages are read back from the WebView's last loadDataWithBaseURL data. ShadowDialog.reset()
 * clears earlier dialogs so that later checks see only new ones.
 */
package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.dialog;
import static com.solrotix.droid.sftc.StandIn.dialogText;
import static com.solrotix.droid.sftc.StandIn.idle;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.next;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import android.webkit.WebView;

import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.util.SharedPreferenceHelper;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.streakforcash.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of the Settings tab: alerts, the web pages; and asking before exit, and server messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Waits until the WebView has been given data through loadDataWithBaseURL, then returns that
	 * data.
	 */
	private static String page(WebViewActivity activity) {
		WebView web = (WebView) activity.findViewById(R.id.webview);
		waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void alertsNeedARegistrationIdAndSignInThenSubscribeAndUnsubscribe() {
		MainProgramActivity activity = mainScreen();
		SettingsView settings = tab(activity, R.id.settings_tab, SettingsView.class);
		click(settings, R.id.alerts_button);
		// dialogText joins the dialog's title and message with a newline; with no registration id,
		// the notifications error comes first.
		assertEquals("Notifications Error\nUnable to activate Google notifications for this device", dialogText());

		// The id is stored under the app's gcm prefs and the same value is given to the
		// controller. The next click then reaches the sign-in check.
		SharedPreferenceHelper.putValueSharedPrefs(activity, "com.solrotix.streakforcash.gcm_prefs", "registration_id", "device-1");
		controller().setAlertsToken("device-1");
		click(settings, R.id.alerts_button);
		assertEquals("Sign In Required\nPlease sign in to access your alerts preferences.", dialogText());

		signIn(activity, "alerts-" + UUID.randomUUID());
		// The alerts load started by sign-in is left to finish before the alerts screen opens. The
		// later Complete wait then concerns that screen's own load.
		waitFor("the subscription at sign-in", () -> controller().getAlertsLoadState() != LoadingState.InProgress);
		click(settings, R.id.alerts_button);
		AlertsActivity alerts = next(AlertsActivity.class);
		waitFor("the status", () -> controller().getAlertsLoadState() == LoadingState.Complete);
		TextView button = (TextView) alerts.findViewById(R.id.alerts_button);
		assertEquals("Deactivate Alerts", button.getText().toString());
		button.performClick();
		waitFor("the unsubscribe", () -> button.getText().toString().equals("Activate Alerts"));
		// While unsubscribed, the sound checkbox is hidden but still keeps its space.
		assertEquals(android.view.View.INVISIBLE, alerts.findViewById(R.id.sound_checkbox).getVisibility());
		button.performClick();
		waitFor("the subscribe", () -> button.getText().toString().equals("Deactivate Alerts"));
	}

	@Test
	public void eachWebPageOpensWithTheServersContent() {
		SettingsView settings = tab(mainScreen(), R.id.settings_tab, SettingsView.class);
		// buttons and contents are paired by index; each page must contain its title as an h1
		// heading.
		int[] buttons = {R.id.how_to_play_button, R.id.rules_button, R.id.invite_friends_button, R.id.feedback_button,
				R.id.privacy_policy_button, R.id.interest_based_ads_button, R.id.terms_of_use_button, R.id.patents_button};
		String[] contents = {"How to Play", "Official Rules", "Invite Friends", "Feedback", "Privacy Policy",
				"Interest-Based Ads", "Terms of Use", "Patents"};
		for (int i = 0; i < buttons.length; i++) {
			click(settings, buttons[i]);
			assertTrue(contents[i], page(next(WebViewActivity.class)).contains("<h1>" + contents[i] + "</h1>"));
		}
	}

	@Test
	public void aPageTheServerCannotGiveShowsAnError() {
		mainScreen();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "https://streak.example/pages/missing").putExtra("title", "Missing");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// A failed load is shown as error text inside the web view's data rather than as a dialog.
		assertTrue(page(activity).contains("Error, Couldn't load content"));
	}

	@Test
	public void askBeforeExitUntilTheBoxIsCleared() {
		MainProgramActivity activity = mainScreen();
		activity.onBackPressed();
		AlertDialog exit = dialog();
		assertTrue(exit.isShowing());
		((CheckBox) exit.findViewById(R.id.always_ask_checkbox)).setChecked(false);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		// The second screen carries no intent from the first, so only saved state can make it skip
		// the dialog.
		ActivityController<MainProgramActivity> again = Robolectric.buildActivity(MainProgramActivity.class).setup();
		// Resetting clears the first exit dialog, so a null latest dialog proves that no new one
		// was shown.
		ShadowDialog.reset();
		again.get().onBackPressed();
		assertTrue(again.get().isFinishing());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverMessagesShowAsDialogsOnTheMainScreen() {
		mainScreen();
		ShadowDialog.reset();
		controller().beginLoadMessages();
		// Exactly three dialogs are expected. The assertions below fix their order and titles, and
		// check that no message mentioning iPhone is shown.
		waitFor("three dialogs", () -> ShadowDialog.getShownDialogs().size() == 3);
		StringBuilder shown = new StringBuilder();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			shown.append(shadowOf((AlertDialog) d).getTitle()).append(": ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		assertEquals("Update Available: A new version is ready.\nPlease update.\n"
				+ "Tonight: Double points tonight!\nWelcome: Thanks for playing.\n", shown.toString());
		assertFalse(shown.toString().contains("iPhone"));
	}
}
