/*
 * Exercises the Make Pick tab from the main screen: the day's matchup cards, a pick made, changed
 * and cleared, refused picks and forfeits shown as error dialogs, and the links and the ad around
 * the cards. Cards are looked up by matchup id through matchupCell and read as one string of their
 * texts. Each step waits on the Controller's load states or on card text, because saves and
 * reloads finish asynchronously.
 */
package com.solrotix.droid.sftc.view;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.dialog;
import static com.solrotix.droid.sftc.StandIn.dialogText;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.logIn;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.matchupCell;
import static com.solrotix.droid.sftc.StandIn.next;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.WebViewActivity;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.streakforcash.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the Make Pick tab, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MakePickTabPageTest {

	private static String card(MainProgramActivity activity, int matchupId) {
		return texts(matchupCell(activity, matchupId));
	}

	/** Taps a team on a card and waits until the day is loaded again. */
	private static void tapTeam(MainProgramActivity activity, int matchupId, int checkbox) {
		// The click starts a save and a reload of the day. The wait ends only when neither is
		// still in progress.
		matchupCell(activity, matchupId).findViewById(checkbox).performClick();
		waitFor("the reload", () -> !controller().getMatchupsLoadState().equals(LoadingState.InProgress)
				&& !controller().getSavePickLoadState().equals(LoadingState.InProgress));
	}

	private static String webPage(String what) {
		// The link opens a WebViewActivity. Its content is read from the WebView's last
		// loadDataWithBaseURL call through the Robolectric shadow.
		WebViewActivity page = next(WebViewActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		waitFor(what, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void todaysMatchupsThenAnotherDay() {
		MainProgramActivity activity = mainScreen();
		assertTrue(card(activity, 201).contains("Rangers"));
		assertTrue(card(activity, 202).contains("In Progress"));
		assertTrue(card(activity, 203).contains("Dodgers 80-50"));

		signIn(activity, "streakmaster");
		waitFor("the entry", () -> controller().getEntry() != null && controller().getMatchupsLoadState() == LoadingState.Complete);
		// Moving one day back replaces the cards. The wait is on cell 101 because the earlier day
		// loads asynchronously, and afterwards 203 is no longer shown.
		click(activity.getWindow().getDecorView(), R.id.date_button_minus_1);
		waitFor("yesterday", () -> matchupCell(activity, 101) != null);
		assertTrue(card(activity, 101).contains("Lions"));
		// Matchup 103 was picked by this player and ended level, so its card reports a push.
		assertTrue("a pick on a level game", card(activity, 103).contains("This MATCHUP was a PUSH"));
		assertEquals(null, matchupCell(activity, 203));
	}

	@Test
	public void pickTappedSignedOutIsSavedAfterSignInThenChangedAndCleared() {
		MainProgramActivity activity = mainScreen();
		// The team is tapped while signed out. Once logIn completes the sign-in, the pick is saved
		// and the card shows YOUR PICK.
		matchupCell(activity, 203).findViewById(R.id.matchup_checkbox1).performClick();
		logIn("picker-" + UUID.randomUUID());
		waitFor("the saved pick", () -> card(activity, 203).contains("YOUR PICK"));
		assertTrue(matchupCell(activity, 203).getMatchup().getOpponent1().isPicked());

		// Tapping the other team moves the pick from opponent 1 to opponent 2.
		tapTeam(activity, 203, R.id.matchup_checkbox2);
		waitFor("the changed pick", () -> matchupCell(activity, 203).getMatchup().getOpponent2().isPicked());
		assertFalse(matchupCell(activity, 203).getMatchup().getOpponent1().isPicked());

		// Tapping the picked team again clears the pick.
		tapTeam(activity, 203, R.id.matchup_checkbox2);
		waitFor("the cleared pick", () -> !card(activity, 203).contains("YOUR PICK"));
		assertFalse(matchupCell(activity, 203).getMatchup().isPicked());
	}

	@Test
	public void refusedPickShowsPickError() {
		MainProgramActivity activity = mainScreen();
		matchupCell(activity, 203).findViewById(R.id.matchup_checkbox1).performClick();
		// This player already has a locked pick in progress, so the tapped pick is refused with a
		// Pick Error dialog.
		logIn("luckyguess");
		waitFor("the refusal", () -> dialog() != null && dialogText().startsWith("Pick Error"));
		assertTrue(dialogText().contains("you have a locked pick already in progress"));
	}

	@Test
	public void forfeitALockedPickThenARefusedForfeit() {
		MainProgramActivity activity = mainScreen();
		activity.showSignInDialog();
		logIn("forfeiter");
		// This player's pick on 202 is locked, and the concede button is then visible.
		waitFor("the locked pick", () -> card(activity, 202).contains("LOCKED"));
		View concede = matchupCell(activity, 202).findViewById(R.id.concede_button);
		assertEquals(View.VISIBLE, concede.getVisibility());
		concede.performClick();
		// The confirmation warns that the streak becomes L1, and the positive button sends the
		// forfeit.
		assertTrue(dialogText().contains("change your current streak to L1"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the forfeit", () -> card(activity, 202).contains("YOU CHOSE INCORRECTLY (FORFEIT)"));

		// A second forfeit is sent directly through the Controller, and its refusal appears as a
		// Forfeit Error dialog.
		controller().beginConcedePick(202);
		waitFor("the refusal", () -> dialogText().startsWith("Forfeit Error"));
		assertTrue(dialogText().contains("That matchup was already forfeited"));
	}

	@Test
	public void matchupExtras() {
		MainProgramActivity activity = mainScreen();
		matchupCell(activity, 203).findViewById(R.id.matchup_alert).performClick();
		// The alert icon shows its title and text together in one dialog.
		assertEquals("Status Update\nStarting pitcher changed to the left-hander.", dialogText());

		matchupCell(activity, 203).findViewById(R.id.matchup_discuss).performClick();
		// Each link opens its own WebViewActivity, read back through webPage.
		assertTrue(webPage("the conversation").contains("Talk about the matchup."));
		matchupCell(activity, 203).findViewById(R.id.matchup_progress).performClick();
		assertTrue(webPage("the game page").contains("Live score and stats."));
		matchupCell(activity, 204).findViewById(R.id.user_submitted_view).performClick();
		assertTrue(webPage("the suggest page").contains("Send us your matchup."));

		// The ad is found in the parent of cell 204. Its unit is the configured "/6444/streak"
		// followed by "/index".
		View sponsored = matchupCell(activity, 204).getParent() instanceof View ? (View) matchupCell(activity, 204).getParent() : null;
		PublisherAdView ad = find(sponsored, PublisherAdView.class);
		assertEquals("/6444/streak/index", ad.getAdUnitId());
	}
}
